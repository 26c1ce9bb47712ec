/*
 * Converts between metric and imperial units, turns stored metric values into display strings, and
 * parses or formats coordinates in several notations. formatValue picks a per-quantity formatter
 * for a Quantity and returns the text with a unit label, and Quantity.preferredUnit picks that
 * unit from the global MyTrailsApp.metric flag. Distances and bearings come from an iterative
 * WGS84 Vincenty inverse, whose distance MyTrailsApp.altDistanceCalculation can swap for a
 * haversine distance. Coordinate parsing tries plain degree text first and then UTM, MGRS and
 * British grid references through the jcoord library. Shared static number and time formats are
 * built once when the class loads.
 */
package com.norrelia.mytrails.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.util.Pair;
import android.widget.EditText;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.PreferenceNames;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.model.BasicLocation;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formatting and conversion of units
 */
public class UnitConversion {
	/**
	 * Chooses the branch in formatLatLng, formatLatLngParts and parseCoordinatesIn; TILE has no
	 * branch of its own, so those formatters print it as decimal degrees.
	 */
	public enum CoordinateFormat {
		DECIMAL, // lat lon in decimal degrees (default)
		DMS, // lat lon in degrees, minutes and seconds
		UTM,
		GB,
		USMIL,
		DECIMAL_MINUTES,
		TILE
	}
	
	/**
	 * Shared formatters, reused by every call; "0.0" always keeps one decimal (3.456 gives "3.5")
	 * and uses the default locale's decimal separator.
	 */
	private static DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
	private static DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
	/**
	 * Integer instance rounds half-even and may add grouping separators, so 12.5 gives "12" and
	 * 12345 may give "12,345".
	 */
	private static NumberFormat integerFormat = NumberFormat.getIntegerInstance();
	/**
	 * Assigned in initFormats; can be a short time pattern with its am/pm marker removed.
	 */
	private static DateFormat timeFormat;

	/**
	 * Stays null unless the locale's short time pattern ends in an am/pm marker. This declaration
	 * must stay above the static block, because initializers run in textual order and a later "=
	 * null" would wipe the value set by initFormats.
	 */
	private static DateFormat amPmFormat = null;

	static {
		initFormats();
	}

	/**
	 * Converts square meters to whole km² or square miles by integer division, so the result
	 * truncates: 2,500,000 m² gives "2". Any unit other than KM2 is treated as square miles
	 * (2,589,988 m² each).
	 */
	public static String formatAreaValue(long a, Unit unit) {
		return ""+(a / (unit == Unit.KM2 ? 1000000L : 2589988L));
	}

	/**
	 * Uses the same divisors as formatAreaValue but picks the unit from the metric flag; the
	 * truncated long fills the resource string.
	 */
	public static String formatAreaWithUnit(long a, Context ctx) {
		if (MyTrailsApp.metric) {
			return ctx.getString(R.string.area_km2, a / 1000000L);
		} else {
			return ctx.getString(R.string.area_sqmi, a / 2589988L);
		}
	}

	public static float yardsToMeters(float yards) {
		return 0.9144f * yards;
	}

	/**
	 * Uses a two-slot array so vincentyInverse fills the initial bearing but skips the final
	 * bearing.
	 */
	public static float bearingBetween(Location start, Location finish) {
		float[] results = new float[2];
		vincentyInverse(
				start.getLatitude(), start.getLongitude(), 
				finish.getLatitude(), finish.getLongitude(),
				results
		);
		
		// Degrees in −180..180 from atan2, measured at the start point.
		return results[1]; 
	}

	/**
	 * WGS84 Vincenty inverse formula for determing distance and heading
	 * 
	 * @param results
	 *          array for the results. 
	 *          results[0]=distance, results[1]=initial bearing 
	 *          (-180 <= bearing <= 180), results[2]= final bearing, if this parameter
	 *          is present. (-180 <= bearing <= 180).
	 */
	private static void vincentyInverse(double latitude1, double longitude1, double latitude2,
			double longitude2, float[] results) {
	  // The static final coefficients used for the Vincenty inverse formula
	  final double a = 6378137.0;
	  // WGS84 semi-major and semi-minor axes in meters; f is the flattening and the next value is
	  // the second eccentricity squared used for uSquared.
	  final double b = 6356752.3142;
	  final double f = (a - b) / a;
	  final double aSqMinusBSqOverBSq = (a * a - b * b) / (b * b);
		double latitude1Radians = latitude1 * (Math.PI / 180.0);
		double latitude2Radians = latitude2 * (Math.PI / 180.0);
		double longitude1Radians = longitude1 * (Math.PI / 180.0);
		double longitude2Radians = longitude2 * (Math.PI / 180.0);

		double longitudeDifference = longitude2Radians - longitude1Radians;

		// Reduced latitudes on the auxiliary sphere; every later sin/cos product is computed once
		// here and reused in each loop pass.
		double tanU1 = (1 - f) * Math.tan(latitude1Radians);
		double tanU2 = (1 - f) * Math.tan(latitude2Radians);

		double u1 = Math.atan(tanU1);
		double u2 = Math.atan(tanU2);

		double sinU1 = Math.sin(u1);
		double cosU1 = Math.cos(u1);
		double sinU2 = Math.sin(u2);
		double cosU2 = Math.cos(u2);

		double sinU1sinU2 = sinU1 * sinU2;
		double cosU1sinU2 = cosU1 * sinU2;
		double sinU1cosU2 = sinU1 * cosU2;
		double cosU1cosU2 = cosU1 * cosU2;

		// Eq 13
		double lambda = longitudeDifference;

		// Intermediates we'll need to compute 's'
		double a_coefficient = 0;
		double b_coefficient = 0;
		double cos2SM = 0;
		double cosSqAlpha = 0;
		double sinSigma = 0;
		double cosSigma = 0;
		double sigma = 0;
		double sinLambda = 0;
		double cosLambda = 0;
		double deltaSigma = 0;

		double lambdaPrime;
		// At most 20 passes; the loop leaves early once lambda changes by less than 1e-12 relative
		// to its value. When both points share a longitude, lambda stays 0, the ratio below is NaN
		// and the loop runs all 20 passes with the same result. Without convergence, the last
		// iterate is used as is.
		int iterationLimit = 20;
		do {
			cosLambda = Math.cos(lambda);
			sinLambda = Math.sin(lambda);

			// Eq 14
			double t = (cosU2 * sinLambda);
			double t2 = (cosU1sinU2 - sinU1cosU2 * cosLambda);

			sinSigma = Math.sqrt(t * t + t2 * t2);

			// Eq 15
			cosSigma = sinU1sinU2 + cosU1cosU2 * cosLambda;

			// Eq 16
			sigma = Math.atan2(sinSigma, cosSigma);

			// Eq 17
			double sinAlpha = (sinSigma == 0) ? 0.0 : cosU1cosU2 * sinLambda / sinSigma;
			// The sinSigma == 0 guard above covers coincident points, where sinAlpha would
			// otherwise be 0/0.
			cosSqAlpha = 1.0 - sinAlpha * sinAlpha;
			
			// Eq 18
			cos2SM = (cosSqAlpha == 0) ? 0 : (cosSigma - 2 * sinU1sinU2 / cosSqAlpha);

			// The cosSqAlpha == 0 guard above covers lines along the equator, where the division
			// in Eq 18 would fail.
			double uSquared = cosSqAlpha * aSqMinusBSqOverBSq;

			// Eq 3
			a_coefficient = 1 + (uSquared / 16384) * (4096 + uSquared * (-768 + uSquared * (320 - 175 * uSquared)));

			// Eq 4
			b_coefficient = (uSquared / 1024) * (256 + uSquared * (-128 + uSquared * (74 - 47 * uSquared)));

			// Eq 6
			double c_coefficient = (f / 16) * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));

			double cos2SMSq = cos2SM * cos2SM;
			
			// Eq 10
			deltaSigma = b_coefficient * sinSigma
			    * (cos2SM + (b_coefficient / 4)
			        * (cosSigma * (-1 + 2 * cos2SMSq) - (b_coefficient / 6) * cos2SM
			            * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SMSq)));

			// Eq 11
			lambdaPrime = lambda;
			lambda = longitudeDifference
			    + (1 - c_coefficient) * f * sinAlpha
			    * (sigma + c_coefficient * sinSigma * (cos2SM + c_coefficient * cosSigma * (-1 + 2 * cos2SM * cos2SM)));
			// Relative change of lambda between passes; the loop keeps iterating until this is
			// tiny.
			double delta = (lambda - lambdaPrime) / lambda;
			if (Math.abs(delta) < 1.0e-12) {
				break;
			}
		} while (--iterationLimit > 0);

		// Geodesic length in meters, b·A·(σ − Δσ), narrowed to float.
		float distance = (float) (b * a_coefficient * (sigma - deltaSigma));
		results[0] = distance;

		// Bearings are filled only when the caller's array has room, so a one-slot array from
		// distanceBetween gets just the distance.
		if (results.length > 1) {
			float initialBearing = (float) Math.atan2(cosU2 * sinLambda, cosU1sinU2 - sinU1cosU2 * cosLambda);
			initialBearing *= 180.0 / Math.PI;
			results[1] = initialBearing;

			if (results.length > 2) {
				float finalBearing = (float) Math.atan2(cosU1 * sinLambda, -sinU1cosU2 + cosU1sinU2 * cosLambda);
				finalBearing *= 180.0 / Math.PI;
				results[2] = finalBearing;
			}
		}
		
		// With the alternate flag on, only the distance is replaced by the spherical haversine
		// value; the bearings stay from Vincenty. The radian variables are passed because
		// haversineDistance expects radians.
		if (MyTrailsApp.altDistanceCalculation) {
			results[0] = (float) haversineDistance(latitude1Radians, longitude1Radians, latitude2Radians, longitude2Radians);			
		}
	}

	/**
	 * Computes the distance on the ellipsoid between the two specified
	 * locations.
	 * 
	 * @param results
	 *          array for the results. results[0] will contain the distance in
	 *          meters.
	 * @throws IllegalArgumentException
	 *           if the results array is null or does not
	 *           have length at least 1.
	 */
	public static void vincentyInverseChecked(
			double latitude1, 
			double longitude1, 
			double latitude2,
			double longitude2, 
			float[] results)
	{
		// Rejects null or empty arrays before the unchecked method writes results[0].
		if (results == null || results.length < 1) {
			throw new IllegalArgumentException("results is null or has length < 1");
		}
		vincentyInverse(latitude1, longitude1, latitude2, longitude2, results);
	}
	
	/**
	 * Computes the approximate distance in meters between two locations using the Vincenty inverse
	 * formula for ellipsoids
	 * 
	 * @param start
	 *          the first coordinate
	 * @param finish
	 *          the second coordinate
	 * @return the approximate distance in meters
	 */
	public static float distanceBetween(
			Location start,
			Location finish)
	{
		
		// One slot, so vincentyInverse computes no bearings.
		float[] results = new float[1];
		vincentyInverse(
				start.getLatitude(), start.getLongitude(), 
				finish.getLatitude(), finish.getLongitude(),
				results
		);
		
		return results[0];
	}

	/**
	 * Returns (value text, label). The label is the am/pm marker for ABS_TIME when one exists,
	 * otherwise the unit label, or null for quantities without a unit such as HEADING and
	 * DURATION.
	 */
	public static Pair<String, String> formatValue(Number value, Quantity quantity, Context ctx) {
		String str;
		String unitLabel = null;
		String picker = null;
		// Byte values act as markers rather than numbers: 2 shows "N/A" and any other byte shows
		// "…", both without a label.
		if (value instanceof Byte) {
			str = ((Byte) value == 2) ? "N/A" : "…";
		} else {
			Unit unit = null;
			
			switch (quantity) {
			case SPEED:
				unit = quantity.preferredUnit();
				str = formatSpeed(value.floatValue(), unit);
				break;
				
			case ISPEED:
				unit = quantity.preferredUnit();
				str = formatPace(value.floatValue(), unit);
				break;
				
			case ALTITUDE:
				unit = quantity.preferredUnit();
				str = formatAltitude(value.intValue(), unit);
				break;
				
			case ASCENT:
				unit = quantity.preferredUnit();
				str = formatAscent(value.floatValue(), unit);
				break;
				
			case SLOPE:
				unit = quantity.preferredUnit();
				str = formatSlope(value.floatValue());
				break;
				
			case AREA:
				unit = quantity.preferredUnit();
				str = formatAreaValue(value.longValue(), unit);
				break;
				
			case PRESSURE:
				unit = quantity.preferredUnit();
				str = formatPressure(value.floatValue(), unit);
				break;
				
			case TEMPERATURE:
				unit = quantity.preferredUnit();
				str = formatTemperature(value.floatValue(), unit);
				break;
				
			case HEADING:
				str = formatHeading(value.intValue());
				break;
				
			case DISTANCE:
				// The distance unit follows the value's own size, so in metric 1500 m picks KM and
				// shows "1.5", while 800 m shows "800" in M.
				unit = distanceUnitFor(value);
				str = formatDistanceIn(value.intValue(), unit);
				break;

			case DURATION:
				str = formatDurationShort(value.intValue(), ctx);
				break;

			case ABS_TIME:
				// The marker comes from the same time as formatTime, which then prints the time
				// without it.
				picker = (amPmFormat != null) ? amPmFormat.format(value.longValue()) : null;
				str = formatTime(value.longValue());
				break;

			case NONE:
				str = value.toString();
				break;

			default:
				str = null;
			}
			// An am/pm marker takes the label slot, so the unit label is only looked up when there
			// is none.
			if (picker == null && unit != null) {
				unitLabel = unit.getLabel(ctx);
			}
		}
		
		return Pair.create(str, picker != null ? picker : unitLabel);
	}

	/**
	 * Input is meters per minute; MH multiplies by 60, so 5 m/min shows "300". An unknown unit
	 * prints the raw float.
	 */
	public static String formatAscent(float mpmin, Unit unit) {
		switch (unit) {
		case MMIN:
			return oneDecimalFormat.format(mpmin);
		case FTMIN:
			return oneDecimalFormat.format(metersToFeet(mpmin));
		case MH:
			return integerFormat.format(mpmin * 60.0f);
		case FTH:
			return integerFormat.format(metersToFeet(mpmin) * 60.0f);
		default:
			return ""+mpmin;
		}
	}

	/**
	 * Any unit other than M is treated as feet and truncated: 100 m gives "328".
	 */
	public static String formatAltitude(int meters, Unit unit) {
		return "" + (unit != Unit.M ? (int) metersToFeet(meters) : meters);
	}

	/**
	 * Metric switches to kilometers at 1000 m. Imperial shows miles only above one mile, so 1609 m
	 * (0.99984 mi) still shows as 1759 yards.
	 */
	public static String formatDistance(int meters, Context ctx) {
		if (MyTrailsApp.metric) {
			if (meters < 1000) {
				return ctx.getString(R.string.distance_m, meters);
			} else {
				return ctx.getString(R.string.distance_km, meters / 1000f);
			}
		} else {
			if (metersToMiles(meters) > 1f) {
				return ctx.getString(R.string.distance_mi, metersToMiles(meters));
			} else {
				return ctx.getString(R.string.distance_yd, (int) metersToYards(meters));
			}
		}
	}

	/**
	 * Feet are truncated to an int; meters pass through unchanged.
	 */
	public static String formatShortDistance(int meters, Context ctx) {
		if (MyTrailsApp.metric) {
			return ctx.getString(R.string.distance_m, meters);
		} else {
			return ctx.getString(R.string.distance_ft, (int) metersToFeet(meters));
		}
	}

	public static float feetToMeters(float feet) {
		return feet / 3.28084f;
	}

	public static float metersToFeet(float meters) {
		return meters * 3.28084f;
	}

	public static float metersToMiles(float meters) {
		return meters * 0.0006213712f;
	}

	public static float metersToYards(float meters) {
		return meters * 1.0936133f;
	}

	public static float milesToMeters(float miles) {
		return miles * 1609.344f;
	}

	public static float milesToYards(float miles) {
		return miles * 1760.0f;
	}

	public static float celsiusToFahrenheit(float c) {
		return c * 1.8f + 32.0f;
	}

	public static float fahrenheitToCelsius(float f) {
		return (f - 32.0f) / 1.8f;
	}

	/**
	 * Divides by the same factor mbarToInHg multiplies by, so a round trip returns the start value
	 * up to float rounding; 1013.25 mbar is about 29.92 inHg.
	 */
	public static float inHgToMbar(float inHg) {
		return inHg / 0.029529983f;
	}

	public static float mbarToInHg(float mbar) {
		return mbar * 0.029529983f;
	}

	/**
	 * Zero returns "0" before the unit is checked, so zero never reaches the exception.
	 */
	public static String formatDistanceIn(int meters, Unit unit) {
		if (meters == 0) {
			return "0";
		}
		switch (unit) {
		case KM:
			return oneDecimalFormat.format(meters / 1000.0f);
		case M:
			return ""+meters;
		case MI:
			return oneDecimalFormat.format(metersToMiles(meters));
		case YD:
			return "" + (int) metersToYards(meters);
		// FT and all non-distance units end here.
		default:
			throw new RuntimeException("Incorrect unit");
		}
	}

	/**
	 * Takes seconds and drops the smallest part at each level: 90061 s gives 1 day 1 h, and 3725 s
	 * gives 1 h 2 min.
	 */
	public static String formatDuration(int s, Context ctx) {
		if (s >= 86400) { // >= 1 day
			int days = s / 86400;
			int hours = (s - days * 86400) / 3600;
			return ctx.getString(days == 1 ? R.string.duration_d1_h : R.string.duration_d_h, days, hours);
		} else if (s >= 3600) { // >= 1 hr
			int h = s / 3600;
			int m = (s % 3600) / 60;
			return ctx.getString(R.string.duration_h_min, h, m);
		} else if (s >= 60) {
			int m = s / 60;
			s = s % 60;
			return ctx.getString(R.string.duration_min_s, m, s);
		} else {
			return ctx.getString(R.string.duration_s, s);
		}
	}

	/**
	 * Takes minutes rather than seconds: 1501 min gives 1 day, 1 h, 1 min, and the one-day case
	 * uses its own singular resource.
	 */
	public static String formatDurationLong(int min, Context ctx) {
		if (min >= 1440) { // >= 1 day
			int days = min / 1440;
			int hours = (min % 1440) / 60;
			int m = min - days * 1440 - hours * 60;
			return ctx.getString(days == 1 ? R.string.duration_d1_h_m : R.string.duration_d_h_m, days, hours, m);
		} else if (min >= 60) {
			int h = min / 60;
			int m = min % 60;
			return ctx.getString(R.string.duration_h_min, h, m);
		} else {
			return ctx.getString(R.string.duration_min, min);
		}
	}

	/**
	 * Below two minutes the value stays in seconds, so 90 s shows as seconds while 150 s shows "2"
	 * minutes.
	 */
	public static String formatDurationShort(int s, Context ctx) {
		if (s >= 86400) { // >= 1 day
			int days = s / 86400;
			int hours = (s - days * 86400) / 3600;
			return ctx.getString(R.string.duration_d_h_short, days, hours);
		} else if (s >= 3600) { // >= 1 hour
			int h = s / 3600;
			int m = (s % 3600) / 60;
			return ctx.getString(R.string.duration_h_min1, h, m);
		} else if (s >= 120) { // >= 2 mins
			int m = s / 60;
			return ctx.getString(R.string.duration_min, m);
		} else if (s == 0) { // No duration
			// Zero skips the resource string and shows a bare "0".
			return ("0");
		} else { // < 2 mins
			return ctx.getString(R.string.duration_s, s);
		}
	}

	/**
	 * Normalizes the bearing with a period of 360 through MercatorProjection.wrapCoordinate before
	 * printing.
	 */
	public static String formatHeading(int bearing) {
		return "" + MercatorProjection.wrapCoordinate(bearing, 360);
	}

	/**
	 * Takes seconds per meter, not meters per second, as the math below shows: 0.3 s/m gives
	 * 0.3/60·1000 = 5.0 min/km.
	 */
	public static String formatPace(float mpsec, Unit unit) {
		double speed;
		if (unit == Unit.MINMI) { // min/mi
			// Inverts to m/s, converts to miles per second, inverts again to seconds per mile and
			// divides by 60: 0.3 s/m becomes 3.33 m/s, then 482.8 s/mi, then about 8.05 min/mi.
			speed = 1 / metersToMiles(1 / mpsec) / 60f;
		} else { // min/km
			speed = (mpsec / 60.0f) * 1000f;
		}
		// Values that would print as "10.0" with one decimal switch to integer form, so 9.96 shows
		// "10" and not "10.0".
		if (speed < 9.95) {
			return oneDecimalFormat.format(speed);
		} else {
			return integerFormat.format(speed);
		}
	}

	public static String formatPressure(float mbar, Unit unit) {
		switch (unit) {
		case MBAR:
			return oneDecimalFormat.format(mbar);
		case INHG:
			return twoDecimalFormat.format(mbarToInHg(mbar));
		default:
			return ""+mbar;
		}
	}

	public static String formatSlope(float percent) {
		return integerFormat.format(percent);
	}

	/**
	 * Input is m/s: 2 m/s gives 7.2 km/h and shows "7.2", while 12 m/s gives 43.2 and shows "43".
	 */
	public static String formatSpeed(float mpsec, Unit unit) {
		// speed in km/h or mph
		double speed;
		if (unit == Unit.MPH) {
			speed = metersToMiles(mpsec) * 3600.0f;
		} else { // km/h
			speed = mpsec * 3.6f;
		}
		if (speed < 9.95) {
			return oneDecimalFormat.format(speed);
		} else {
			return integerFormat.format(speed);
		}
	}

	public static String formatTemperature(float celsius, Unit unit) {
		switch (unit) {
		case DC:
			return oneDecimalFormat.format(celsius);
		case DF:
			return oneDecimalFormat.format(celsiusToFahrenheit(celsius));
		default:
			return ""+celsius;
		}
	}

	/**
	 * Uses the shared timeFormat, which may have its am/pm marker removed; formatValue supplies
	 * that marker separately.
	 */
	public static String formatTime(long time) {
		return timeFormat.format(new Date(time));
	}

	/**
	 * The tests are strict, so exactly 1,048,576 bytes is reported as 1024 KB, while 1,572,864
	 * bytes gives 1.5 MB.
	 */
	public static String formatFileSize(long sizeBytes, Context ctx) {
		if (sizeBytes > 1073741824) { // 1 GB
			return ctx.getString(R.string.volume_gb, 1f * sizeBytes / 1073741824f);
		} else if (sizeBytes > 1048576) { // 1 MB
			return ctx.getString(R.string.volume_mb, 1f * sizeBytes / 1048576f);
		} else {
			return ctx.getString(R.string.volume_kb, 1f * sizeBytes / 1024f);
		}
	}

	public static String formatKilobytes(int kilobytes, Context ctx) {
		// The cast to long comes before the multiply, so counts above about 2 million KB do not
		// overflow int.
		return formatFileSize((long) kilobytes * 1024, ctx);
	}

	/*
	 * Parsing
	 */

	/** Split string at last space, if any. */
	public static String[] splitOnLastSpace(String s) {
		// Gives null when there is no space, otherwise the head and the last word: "30U 123 456"
		// becomes ["30U 123", "456"].
		int p = s.lastIndexOf(' ');
		if (p == -1) {
			return null;
		}
		return new String[]{s.substring(0, p), s.substring(p + 1)};
	}
	
	/**
	 * Groups are signed degrees, minutes, seconds and a hemisphere letter; each number may use a
	 * comma or a dot, and separators between parts are optional.
	 */
	static Pattern coordinatePattern = Pattern
			.compile("^(-?\\d*[,\\.]?\\d*)[d°:\\s]?\\s?(\\d*[,\\.]?\\d*)[m'?:\\s]?\\s?(\\d*[,\\.]?\\d*)?[s\"?:\\s]?\\s?([NnSsEeWwOo]?)$");
	
	/**
	 * Returns signed decimal degrees, or null on empty or unparseable text. It also sets or clears
	 * the field's error as a side effect.
	 */
	public static Double parseCoordinate(EditText et) {

		NumberFormat nf = NumberFormat.getInstance();

		String s = et.getText().toString().trim();
		Double value = null;

		// An empty field is not an error: any earlier error is cleared, and null tells the caller
		// there is no value.
		if (s.length() == 0) {
			// clear error
			if (et.getWindowToken() != null) {
				AppUtil.clearErrorLater(et);
			}
			return null;
		}

		// A lone minus is accepted as −0.0, so typing the sign first does not flag an error.
		if (s.equals("-")) {
			value = -0.0;
		}

		if (value == null) {
			Matcher m = coordinatePattern.matcher(s);
			if (m.matches()) {
				try {
					// Parsing goes through the default locale's NumberFormat, so the accepted
					// decimal mark depends on the locale.
					double a = nf.parse(m.group(1)).doubleValue(); // degrees
					double magnitude = Math.abs(a);
					if (m.group(2).length() > 0)
						magnitude += nf.parse(m.group(2)).doubleValue() / 60.0; // minutes
					if (m.group(3).length() > 0)
						magnitude += nf.parse(m.group(3)).doubleValue() / 60.0 / 60.0; // seconds
					// copySign keeps a minus even on zero degrees: "-0 30" gives −0.5, which
					// multiplying by signum of −0.0 would lose.
					value = Math.copySign(magnitude, a);
					// Western and Southern hemispheres negative
					if (m.group(4).equalsIgnoreCase("s") || m.group(4).equalsIgnoreCase("w")
					    || m.group(4).equalsIgnoreCase("o")) {
						value = -value;
					}
				} catch (ParseException e) {
					// A parse failure leaves value null, and the error is shown below.
					Logger.debugWithThrowable("MyTrails", "UnitConversion: parseCoordinate", e);
				}
			}
		}

		// Errors are set only on a field attached to a window.
		if (et.getWindowToken() != null) {
			et.setError((value == null) ? MyTrailsApp.getInstance().getText(R.string.offliner_coordinate_error) : null);
		}
		return value;
	}

	/**
	 * Zone digits, band letter C–X, easting and northing. An empty zone makes Integer.parseInt
	 * throw, which parseUtm turns into null.
	 */
	static Pattern utmPattern = Pattern
			.compile("^\\s*(\\d*)\\s*([C-X])\\s*(\\d+)\\s+(\\d+)\\s*$");

	public static BasicLocation parseCoordinates(EditText etLat, EditText etLng) {
		return parseCoordinatesIn(etLat, etLng, PreferenceNames.getDefaultCoordinates());
	}
	
	/**
	 * Plain degrees win first; only if either field fails are the grid formats tried, with the
	 * selected one first.
	 */
	public static BasicLocation parseCoordinatesIn(EditText etLat, EditText etLng, CoordinateFormat format) {

		Double lat = parseCoordinate(etLat);
		Double lng = parseCoordinate(etLng);

		BasicLocation result = null;
		
		// In-range degrees return at once. Out-of-range degrees return null without trying any
		// grid format. Longitude up to 360 is allowed.
		if (lat != null && lng != null) {
			// decimal degrees
			if (lat > 90 || lat < -90 || lng < -180 || lng > 360)
				return null;

			return new BasicLocation(lat, lng);
		}
		
		// Upper-casing lets lower-case band letters and grid squares match.
		String s1 = etLat.getText().toString().toUpperCase(Locale.US).trim();
		String s2 = etLng.getText().toString().toUpperCase(Locale.US).trim();
		// Try the selected format first
		switch (format) {
		case UTM:
			result = parseUtm(s1, s2);
			break;
		case USMIL:
			result = parseUsMil(s1, s2);
			break;
		case GB:
			result = parseGb(s1, s2);
			break;
		default:
			break;
		}
		// Then the other formats
		if (result == null && format != CoordinateFormat.UTM) {
			// Each remaining format runs only while nothing has matched, in the order UTM, MGRS,
			// British grid.
			result = parseUtm(s1, s2);
		}
		if (result == null && format != CoordinateFormat.USMIL) {
			result = parseUsMil(s1, s2);
		}
		if (result == null && format != CoordinateFormat.GB) {
			result = parseGb(s1, s2);
		}
		
		// Errors set by parseCoordinate during the degree attempt are cleared once a grid format
		// succeeds.
		if (result != null) {
			if (etLat.getWindowToken() != null && etLng.getWindowToken() != null) {
				// clear error
				AppUtil.clearErrorLater(etLat);
				AppUtil.clearErrorLater(etLng);
			}
		}
		return result;
	}

	/**
	 * Both fields are joined into one OS grid reference, converted to lat/lng and then to WGS84.
	 * Any failure gives null so the caller can try the next format.
	 */
	private static BasicLocation parseGb(String s1, String s2) {
		try {
			uk.me.jstott.jcoord.LatLng ll = new uk.me.jstott.jcoord.OSRef(s1 + s2).toLatLng();
			ll.toWGS84();
			Logger.debug("MyTrails", "UnitConversion: parseGb "+s1+" "+s2+" -> " + ll.toString());
			return new BasicLocation(ll.getLatitude(), ll.getLongitude());
		} catch (Throwable t) {
			Logger.debugWithThrowable("MyTrails", "UnitConversion: parseGb", t);
			return null;
		}
	}
	
	/**
	 * Joins both fields into one MGRS string. Unlike parseGb and parseUtm, no datum step is
	 * applied.
	 */
	private static BasicLocation parseUsMil(String s1, String s2) {
		try {
			uk.me.jstott.jcoord.LatLng ll = new uk.me.jstott.jcoord.MGRSRef(s1 + s2).toLatLng();
			Logger.debug("MyTrails", "UnitConversion: parseUsMil "+s1+" "+s2+" -> " + ll.toString());
			return new BasicLocation(ll.getLatitude(), ll.getLongitude());
		} catch (Throwable t) {
			Logger.debugWithThrowable("MyTrails", "UnitConversion: parseUsMil", t);
			return null;
		}
	}

	private static BasicLocation parseUtm(String s1, String s2) {
		try {
			// The fields are joined with a space so the pattern can separate the easting from the
			// northing, as in "30 U 500000 5700000".
			Matcher m = utmPattern.matcher(s1 + " " + s2);
			if (m.matches()) {
				uk.me.jstott.jcoord.UTMRef utm = new uk.me.jstott.jcoord.UTMRef(Integer.parseInt(m.group(1)), m
						.group(2).charAt(0), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
				// When the app has a NAD27 datum set, the grid reference is read in that datum.
				uk.me.jstott.jcoord.datum.Datum ref = MyTrailsApp.nad27Datum;
				if (ref != null)
					utm.setDatum(ref);
				uk.me.jstott.jcoord.LatLng ll = utm.toLatLng();
				Logger.debug("MyTrails", "UnitConversion: parseUtm "+s1+" "+s2+" -> " + ll.toString()+" / " + utm.toString());
				return new BasicLocation(ll.getLatitude(), ll.getLongitude());
			}
		} catch (Throwable t) {
			Logger.debugWithThrowable("MyTrails", "UnitConversion: parseUtm", t);
			return null;
		}
		return null;
	}
	
	/**
	 * Inputs are radians on a sphere of mean radius 6371 km: one degree of latitude (0.0174533
	 * rad) gives about 111,195 m.
	 */
	public static double haversineDistance(double lat1, double lng1, double lat2, double lng2) {
		final double r = 6371000; // avg radius earth in m
		double a= Math.sin((lat2-lat1)/2.0)*Math.sin((lat2-lat1)/2.0); 
		double c=a + Math.cos(lat1)*Math.cos(lat2)*Math.sin((lng2-lng1)/2.0)*Math.sin((lng2-lng1)/2.0);
		double d=r*2.0*Math.atan2(Math.sqrt(c),Math.sqrt(1.0-c));
		return d;
	}

	/**
	 * Latitude is clamped. Longitude is wrapped with period 360, and anything above 180 is shifted
	 * negative.
	 */
	public static String formatDms(double coordinate, boolean isLat) {
		final StringBuilder sb = new StringBuilder();
		double c;
		if (isLat) {
			c = MercatorProjection.clampDouble(coordinate, -90, 90);
		} else {
			c = MercatorProjection.wrapValue(coordinate, 360);
			if (c > 180) {
				c = c - 360;
			}
		}
		// The sign is applied only to the degree count in the output; minutes and seconds come
		// from the absolute value.
		int s = (int) Math.signum(c);
		c = Math.abs(c);
		int deg = (int) Math.floor(c);

		c = c-deg;
		// The tiny epsilon stops a fraction like 29.99999999 (float error from removing the
		// degrees) from dropping a whole minute. For 12.5125, this gives 30 minutes.
		int min = (int) Math.floor(c*60+0.00000001); // remainder + eps if there is no fraction
		
		// Continuing 12.5125: (0.5125 − 30/60)·3600 = 45.0, so the output is 12°30'45.0".
		float sec = (float) Math.abs((c-min/60f)*3600f);
		
		sb.append(s*deg).append("°").append(min).append("'").append(String.format("%.1f", sec)).append("\"");

		return sb.toString();
	}

	public static String formatLocation(Context ctx, Location location, CoordinateFormat format) {
		return formatLatLng(ctx, new BasicLocation(location), format);
	}

	/**
	 * A null format means decimal. Any exception thrown by a conversion is logged and turned into
	 * the out-of-range string.
	 */
	public static String formatLatLng(Context ctx, BasicLocation location, CoordinateFormat format) {
		try {

			if (format == null) {
				format = CoordinateFormat.DECIMAL; // default
			}

			String result;
			switch (format) {
			case UTM:
				uk.me.jstott.jcoord.LatLng mll = new uk.me.jstott.jcoord.LatLng(location.latitude, location.longitude);
				uk.me.jstott.jcoord.datum.Datum ref = MyTrailsApp.nad27Datum;
				if (ref != null)
					mll.toDatum(ref);
				result = mll.toUTMRef().toString();
				return result;
			case USMIL:
				mll = new uk.me.jstott.jcoord.LatLng(location.latitude, location.longitude);
				result = mll.toMGRSRef().toString();
				return result;
			case GB:
				mll = new uk.me.jstott.jcoord.LatLng(location.latitude, location.longitude);
				mll.toOSGB36();
				result = mll.toOSRef().toString(4);
				return result;
			case DECIMAL_MINUTES:
				// Whole degrees plus decimal minutes from (value·60) mod 60: 45.5 gives "45°
				// 30.000" and the north letter. Zero counts as south or west because the tests use
				// > 0.
				result = String.format("%02d° %.3f%s, %03d° %.3f%s", (int)Math.floor(Math.abs(location.latitude)),
						Math.abs((location.latitude*60)%60),
						location.latitude > 0 ? ctx.getString(R.string.north) : ctx.getString(R.string.south),
						(int)Math.floor(Math.abs(location.longitude)),
						Math.abs((location.longitude*60)%60),
						location.longitude > 0 ? ctx.getString(R.string.east) : ctx.getString(R.string.west));
				return result;
			case DMS:
				result = formatDms(location.latitude, true) + ", " + formatDms(location.longitude, false);
				return result;
			case DECIMAL:
			default:
				result = String.format("%.5f%s, %.5f%s", Math.abs(location.latitude),
						location.latitude > 0 ? ctx.getString(R.string.north) : ctx.getString(R.string.south),
						Math.abs(location.longitude), location.longitude > 0 ? ctx.getString(R.string.east)
								: ctx.getString(R.string.west));
				return result;
			}
		} catch (Exception e) {
			Logger.debugWithThrowable("MyTrails", "UnitConversion: ", e);
		}
		return ctx.getString(R.string.out_of_range);
	}

	/**
	 * Returns a separate string for each input field, using signed values instead of hemisphere
	 * letters. Returns null on any exception, including a null format hitting the switch.
	 */
	public static String[] formatLatLngParts(BasicLocation location, CoordinateFormat format) {
		try {
			String result[];
			switch (format) {
			case UTM:
				uk.me.jstott.jcoord.LatLng mll = new uk.me.jstott.jcoord.LatLng(location.latitude, location.longitude);
				uk.me.jstott.jcoord.datum.Datum ref = MyTrailsApp.nad27Datum;
				if (ref != null)
					mll.toDatum(ref);
				// UTM and grid references split at the last space into head and northing; null if
				// the text has none.
				result = splitOnLastSpace(mll.toUTMRef().toString());
				return result;
			case USMIL:
				mll = new uk.me.jstott.jcoord.LatLng(location.latitude, location.longitude);
				// MGRS stays whole in the first slot, and the second slot is empty.
				result = new String[] { mll.toMGRSRef().toString(), "" };
				return result;
			case GB:
				mll = new uk.me.jstott.jcoord.LatLng(location.latitude, location.longitude);
				mll.toOSGB36();
				result = splitOnLastSpace(mll.toOSRef().toString(5));
				return result;
			case DECIMAL_MINUTES:
				result = new String[] {
						String.format("%02d° %.3f", (int)(Math.signum(location.latitude) * Math.floor(Math.abs(location.latitude))),
								Math.abs((location.latitude*60)%60)),
								String.format("%02d° %.3f", (int)(Math.signum(location.longitude) * Math.floor(Math.abs(location.longitude))),
										Math.abs((location.longitude*60)%60)) };
				return result;
			case DMS:
				result = new String[] { formatDms(location.latitude, true), formatDms(location.longitude, false) };
				return result;
			default:
				result = new String[] { String.format("%.5f", location.latitude), String.format("%.5f", location.longitude)};
				return result;
			}
		} catch (Exception e) {
			Logger.debugWithThrowable("MyTrails", "UnitConversion: ", e);
		}
		return null;
	}
	
	public enum Quantity {
		SPEED, ISPEED, ALTITUDE, DISTANCE, ASCENT, SLOPE, DURATION, AREA, HEADING, ABS_TIME, PRESSURE, TEMPERATURE, 
		NONE;

		/**
		 * Returns null for DISTANCE, DURATION, HEADING, ABS_TIME and NONE; distance picks its unit
		 * per value through distanceUnitFor.
		 */
		public Unit preferredUnit() {
			Unit d = null;
			switch (this) {
			case SPEED:
				d = MyTrailsApp.metric ? Unit.KMH : Unit.MPH;
				break;
			case ISPEED:
				d = MyTrailsApp.metric ? Unit.MINKM : Unit.MINMI;
				break;
			case ALTITUDE:
				d = MyTrailsApp.metric ? Unit.M : Unit.FT;
				break;
			case ASCENT:
				d = MyTrailsApp.metric ? Unit.MMIN : Unit.FTMIN;
				break;
			case SLOPE:
				d = Unit.PERCENT;
				break;
			case AREA:
				d = MyTrailsApp.metric ? Unit.KM2 : Unit.SQMI;
				break;
			case PRESSURE:
				d = MyTrailsApp.metric ? Unit.MBAR : Unit.INHG;
				break;
			case TEMPERATURE:
				d = MyTrailsApp.metric ? Unit.DC : Unit.DF;
				break;
			}
			return d;
		}
		
		public String preferredLabel(Context ctx) {
			Unit d = preferredUnit();
			if (d==null) return null;
			
			return d.getLabel(ctx);
		}
		
		/**
		 * Compares raw metric values with tolerances set to roughly what the display would show,
		 * so tiny changes do not count as different.
		 */
		public boolean isDisplayEqual(Number a, Number b) {
			if (a==null || b == null) return false;
			// Different Number classes never count as equal, so Integer 5 and Long 5 are
			// different.
			if (a.getClass() != b.getClass()) return false;
			
			switch (this) {
			case SPEED:
				// Above 2.78 m/s (10 km/h) a 0.138 m/s (0.5 km/h) difference is allowed; below it,
				// only 0.0138 m/s.
				if (a.floatValue() > 2.78f) { // > 10 kph
					return Math.abs(b.floatValue()-a.floatValue()) < 0.138f; // 0.5kph
				} else {
					return Math.abs(b.floatValue()-a.floatValue()) < 0.0138f; // 0.05kph
				}
			case ISPEED:
				return Math.abs(b.floatValue()-a.floatValue()) < 0.5;
			case ALTITUDE:
			case AREA:
				return a.longValue() == b.longValue();
			case HEADING:
				return MercatorProjection.wrapCoordinate(a.intValue(), 360) == MercatorProjection.wrapCoordinate(b.intValue(), 360);
			case ASCENT:
				return Math.abs(b.floatValue()-a.floatValue()) < 0.05;
			case SLOPE:
				return Math.abs(b.floatValue()-a.floatValue()) < 0.5;
			case PRESSURE:
				return Math.abs(b.floatValue()-a.floatValue()) < 0.1;
			case TEMPERATURE:
				return Math.abs(b.floatValue()-a.floatValue()) < 0.1;
			case DISTANCE:
				// Beyond 1000 m the display is in kilometers, so differences under 50 m are
				// treated as equal.
				if (a.intValue() > 1000) { // > 1km
					return Math.abs(b.intValue()-a.intValue()) < 50;
				} else {
					return b.intValue() == a.intValue();
				}
			case DURATION:
				// Seconds tolerance grows with size: 1800 s beyond a day, 30 s beyond an hour,
				// exact below.
				if (a.intValue() > 86400) {
					return Math.abs(b.intValue()-a.intValue()) < 1800;
				} else if (a.intValue() > 3600) {
					return Math.abs(b.intValue()-a.intValue()) < 30;
				} else {
					return b.intValue() == a.intValue();
				}
			case ABS_TIME:
				// Times are milliseconds; anything within one second counts as equal.
				return Math.abs(b.longValue()-a.longValue()) < 1000;
			case NONE:
				return a.equals(b);
			default: return false;
			}
		}
	}
	
	public enum Unit {
		KMH, MPH, MS, MINKM, MINMI, 
		KM, M, MI, YD, FT, 
		D,H,MIN,S,
		KM2, SQMI,
		DEGREE,
		MMIN, FTMIN,
		MH, FTH,
		PERCENT, 
		MBAR, INHG, 
		DC, DF;
		
		/**
		 * Filled by the first getLabel call and kept for the process lifetime, so later locale
		 * changes are not picked up.
		 */
		private String cachedLabel = null;
		
		public String getLabel(Context context) {
			if (cachedLabel == null) {
			 	// Looks up a string resource named "unit_label_" plus the constant name, such as
			 	// unit_label_KMH, and falls back to the bare name if it is missing.
			 	int labelId = context.getResources().getIdentifier("unit_label_" + this.name(), "string", context.getPackageName());
			 	if (labelId != 0) {
			 		cachedLabel = (String) context.getText(labelId);
			 	} else {
					cachedLabel = this.name();
			 	}
			}
		 	
			return cachedLabel;
		}
	}

	/**
	 * One value above the threshold is enough: metric (500, 1200) picks KM. Null entries are
	 * skipped, and no values gives M or YD.
	 */
	public static Unit distanceUnitFor(Number... values) {
		if (MyTrailsApp.metric) {
			for (Number v : values) {
				if (v != null && v.intValue() > 1000) {
					return Unit.KM;
				}
			}
			return Unit.M;
		} else {
			for (Number v : values) {
				if (v != null && v.intValue() > 1609) {
					return Unit.MI;
				}
			}
			return Unit.YD;
		}
	}

	/**
	 * Converts a value typed in the preferred display unit back to metric storage; only altitude,
	 * temperature and pressure are handled, and other quantities throw. A converted value comes
	 * back as a Float, an unconverted one as the original object.
	 */
	public static Number toMetric(Number value, Quantity quantity) {
		switch (quantity) {
			case ALTITUDE:
				if (quantity.preferredUnit() == Unit.M) {
					// no conversion needed
				} else {
					// input was in feet
					value = feetToMeters(value.floatValue()); 
				}
				break;
			case TEMPERATURE:
				if (quantity.preferredUnit() == Unit.DC) {
					// no conversion needed
				} else {
					// input was in F 
					value = fahrenheitToCelsius(value.floatValue()); 
				}
				break;
			case PRESSURE:
				if (quantity.preferredUnit() == Unit.MBAR) {
					// no conversion needed
				} else {
					// input was in INHG
					value = inHgToMbar(value.floatValue()); 
				}
				break;
			default:
				throw new RuntimeException("Not implemented yet");
		}
		return value;
	}
	
	/**
	 * Mirror of toMetric: a value held in the preferred unit becomes imperial, and is returned
	 * unchanged when that unit is already imperial.
	 */
	public static Number toImperial(Number value, Quantity quantity) {
		switch (quantity) {
			case ALTITUDE:
				if (quantity.preferredUnit() == Unit.M) {
					// input was in meters
					value = metersToFeet(value.floatValue()); 					
				} else {
					// no conversion needed
				}
				break;
			case TEMPERATURE:
				if (quantity.preferredUnit() == Unit.DC) {
					// input was in C 
					value = celsiusToFahrenheit(value.floatValue()); 
				} else {
					// no conversion needed
				}
				break;
			case PRESSURE:
				if (quantity.preferredUnit() == Unit.MBAR) {
					// input was in MBAR 
					value = mbarToInHg(value.floatValue()); 
				} else {
					// no conversion needed
				}
				break;
			default:
				throw new RuntimeException("Not implemented yet");
		}
		return value;
	}

	@SuppressLint("SimpleDateFormat")
	private static void initFormats() {
		// The locale's short time style is the starting point; a format that is not a
		// SimpleDateFormat is kept unchanged.
		timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		if (timeFormat instanceof SimpleDateFormat) {
			String s = ((SimpleDateFormat)timeFormat).toPattern();
			Logger.debug("MyTrails", "UnitConversion: timeFormat "+((SimpleDateFormat)timeFormat).toPattern());
			// A pattern ending in the am/pm letter is split so the marker can be shown as a
			// separate label.
			if (s.endsWith("a")) {
				// Drops the last two characters, the marker and the space before it: "h:mm a"
				// becomes "h:mm".
				timeFormat = new SimpleDateFormat(s.substring(0,s.length()-2).trim());
				// Formats only the marker, so formatValue can return it as the label for ABS_TIME.
				amPmFormat = new SimpleDateFormat("a");
				Logger.debug("MyTrails", "UnitConversion: timeFormat override "+((SimpleDateFormat)timeFormat).toPattern());
			}
		}
	}
}
