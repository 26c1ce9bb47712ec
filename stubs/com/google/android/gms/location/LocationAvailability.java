// Stand-in for Play services location com.google.android.gms.location.LocationAvailability (no Play
// services here).
package com.google.android.gms.location;

public class LocationAvailability {
	private final boolean available;

	LocationAvailability(boolean available) {
		this.available = available;
	}

	public boolean isLocationAvailable() {
		return available;
	}
}
