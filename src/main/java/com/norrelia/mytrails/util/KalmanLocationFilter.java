package com.norrelia.mytrails.util;

import android.location.Location;

/**
 * One variance is shared by latitude, longitude and altitude. A variance of -1 means no
 * measurement has been taken yet.
 */
public class KalmanLocationFilter
{
	private float variance = -1; // P matrix.  Negative means object uninitialised.  NB: units irrelevant, as long as same units used throughout
	private float processNoise; // Q processNoise; smaller numbers mean the the konstant velocity model is more trusted
	private long timestamp; // time in ms at which we last updated the state
	private double latitude; // estimated lat at the time of the last update
	private double longitude; // estimated lng at the time of the last update
	private double altitude;

	/**
	 * @param processNoiseDev Process noise - variance in acceleration, in m/s
	 */
	public KalmanLocationFilter(float processNoiseDev)
	{
		this.processNoise = processNoiseDev;
	}

	public void reset()
	{
		variance = -1;
	}

	/**
	 * Kalman filter processing for lattitude and longitude.
	 *
	 * @param lat          new measurement of lattidude
	 * @param lng          new measurement of longitude
	 * @param accuracy     measurement of 1 standard deviation error in metres
	 * @param accuracyTime time in ms corresponding to accuracy measurement
	 */
	public void update(double lat, double lng, double altt, float accuracy, long accuracyTime)
	{
		// Clamping accuracy to at least 1 keeps the starting variance above zero and the gain's
		// denominator non-zero.
		if (accuracy < 1)
			accuracy = 1;

		// Both the initial -1 and reset() lead here, where the filter restarts from the first
		// measurement.
		if (variance <= 0)
		{
			// if variance < 0, object is unitialised, so initialise with current values
			timestamp = accuracyTime;
			latitude = lat;
			longitude = lng;
			altitude = altt;
			// For example, an accuracy of 10 m gives a variance of 100.
			variance = accuracy * accuracy;
		}
		else
		{
			// else apply Kalman filter methodology

			long TimeInc = accuracyTime - this.timestamp;
			// A measurement that is older or at the same time does not grow the variance or move
			// the timestamp back, but it is still blended in. For example, 2000 ms with
			// processNoise 3 adds 2000·9/1000 = 18.
			if (TimeInc > 0)
			{
				// time has moved on, so the uncertainty in the current position increases
				variance += TimeInc * processNoise * processNoise / 1000;
				timestamp = accuracyTime;
			}

			// Kalman gain matrix K = Covarariance * Inverse(Covariance + MeasurementVariance)
			// because we have only one state variable, we don't need a matrix, and the above reduces to:
			float K = variance / (variance + accuracy * accuracy);

			// apply K to extrapolated state estimate: x = x + K (x_measured - x)
			latitude += K * (lat - latitude);
			// Uses the same gain as latitude. For example, variance 100 and accuracy 10 m give K =
			// 0.5, so the estimate moves halfway toward the measurement and the variance then
			// halves to 50.
			longitude += K * (lng - longitude);

			// -1000 marks "no altitude". A missing estimate adopts the new value, a missing
			// measurement clears the estimate, and otherwise the two are blended.
			if (altitude == -1000)
			{
				altitude = altt;
			}
			else if (altt == -1000)
			{
				altitude = -1000;
			}
			else
			{
				altitude += K * (altt - altitude);
			}

			// new Covarariance  matrix is (IdentityMatrix - K) * Covarariance
			variance = (1 - K) * variance;
		}
	}

	/**
	 * Kalman filter processing for lattitude and longitude
	 *
	 * @param location location object with a new measurement location, accuracy and accuracyTime
	 */
	public void updateFromLocation(Location location)
	{
		// A missing altitude is passed as -1000, and a missing accuracy is treated as 60 m.
		update(location.getLatitude(), location.getLongitude(), (location.hasAltitude() ? location.getAltitude() : -1000), (location.hasAccuracy() ? location.getAccuracy() : 60), location.getTime());
		// Overwrites the passed Location with the filtered estimate.
		applyTo(location);
	}

	/**
	 * Apply the Kalman filter to the specified location. Use this when you need to apply the state vector to a location that is somewhere in the past.
	 */
	public void applyTo(Location location)
	{
		// Leaves the location untouched until the first update.
		if (variance != -1)
		{
			location.setLatitude(latitude);
			location.setLongitude(longitude);

			if (altitude != -1000)
			{
				// Altitude is written only into a location that already carries a real altitude.
				if (location.hasAltitude() && location.getAltitude() != -1000)
					location.setAltitude(altitude);
			}
		}
	}
}
