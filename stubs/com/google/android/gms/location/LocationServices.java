// Stand-in for Play services location com.google.android.gms.location.LocationServices (no Play services
// here): hands out a FusedLocationProviderClient that is fed by the framework's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return new FusedLocationProviderClient(context);
	}
}
