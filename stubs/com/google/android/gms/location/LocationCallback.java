// Stand-in for Play services location com.google.android.gms.location.LocationCallback (no Play services
// here).
package com.google.android.gms.location;

public class LocationCallback {
	public void onLocationResult(LocationResult result) {
	}

	public void onLocationAvailability(LocationAvailability availability) {
	}
}
