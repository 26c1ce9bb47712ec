// Stand-in for Play services location com.google.android.gms.location.LocationRequest (no Play services
// here): interval and smallest displacement for a framework GPS request.
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private long interval = 3600000;
	private float smallestDisplacement;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}

	public float getSmallestDisplacement() {
		return smallestDisplacement;
	}

	/** Requests always go to the GPS provider, whatever the priority. */
	public LocationRequest setPriority(int priority) {
		return this;
	}
}
