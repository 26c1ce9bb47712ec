// Stand-in for Jcoord uk.me.jstott.jcoord.OSRef (not served by any registry here): an OS National Grid
// reference (OSGB36); the projection is handed on to proj4j.
package uk.me.jstott.jcoord;

import org.locationtech.proj4j.ProjCoordinate;

import java.util.Locale;

import uk.me.jstott.jcoord.datum.Datum;

public class OSRef {
	private final double easting;
	private final double northing;

	OSRef(double easting, double northing) {
		this.easting = easting;
		this.northing = northing;
	}

	/** Parses a grid reference such as "TG514131" or "TG 51401 31739" (two letters, even digit count). */
	public OSRef(String ref) {
		String s = ref.replaceAll("\\s", "").toUpperCase(Locale.US);
		if (!s.matches("[A-HJ-Z]{2}(\\d\\d){0,5}"))
			throw new IllegalArgumentException("Not a grid reference: " + ref);
		int l1 = s.charAt(0) - 'A';
		int l2 = s.charAt(1) - 'A';
		if (l1 > 7)
			l1--;
		if (l2 > 7)
			l2--;
		int e100km = ((l1 - 2) % 5) * 5 + (l2 % 5);
		int n100km = (19 - (l1 / 5) * 5) - l2 / 5;
		if (e100km < 0 || e100km > 6 || n100km < 0 || n100km > 12)
			throw new IllegalArgumentException("Not on the OS National Grid: " + ref);
		int digits = (s.length() - 2) / 2;
		double unit = Math.pow(10, 5 - digits);
		double e = digits == 0 ? 0 : Integer.parseInt(s.substring(2, 2 + digits));
		double n = digits == 0 ? 0 : Integer.parseInt(s.substring(2 + digits));
		easting = e100km * 100000 + e * unit;
		northing = n100km * 100000 + n * unit;
	}

	/** The position on OSGB36 (see LatLng.toWGS84). */
	public LatLng toLatLng() {
		ProjCoordinate c = Proj.transform(Proj.nationalGrid(), Proj.geographic(Datum.OSGB36), easting, northing);
		return new LatLng(c.y, c.x, Datum.OSGB36);
	}

	/** The grid reference with the given number of digits (1 to 5) for each of easting and northing, e.g. "TG 5140 1317". */
	public String toString(int digits) {
		if (easting < 0 || easting >= 700000 || northing < 0 || northing >= 1300000)
			throw new IllegalArgumentException("Not on the OS National Grid: " + easting + ", " + northing);
		int e100km = (int) Math.floor(easting / 100000);
		int n100km = (int) Math.floor(northing / 100000);
		int l1 = (19 - n100km) - (19 - n100km) % 5 + (e100km + 10) / 5;
		int l2 = (19 - n100km) * 5 % 25 + e100km % 5;
		if (l1 > 7)
			l1++;
		if (l2 > 7)
			l2++;
		int unit = (int) Math.pow(10, 5 - digits);
		String format = "%c%c %0" + digits + "d %0" + digits + "d";
		return String.format(Locale.US, format, (char) ('A' + l1), (char) ('A' + l2),
				(int) Math.floor(easting % 100000 / unit), (int) Math.floor(northing % 100000 / unit));
	}
}
