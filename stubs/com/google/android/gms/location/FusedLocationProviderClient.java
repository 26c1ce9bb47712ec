// Stand-in for Play services location com.google.android.gms.location.FusedLocationProviderClient (no
// Play services here): requests go to the framework LocationManager's GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
	private final LocationManager locationManager;
	private final Map<LocationCallback, LocationListener> listeners = new HashMap<LocationCallback, LocationListener>();

	FusedLocationProviderClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Returns nothing where Play services returns a Task, and availability is reported only when
	 * the GPS provider is switched on or off.
	 */
	public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
				callback.onLocationAvailability(new LocationAvailability(true));
			}

			@Override
			public void onProviderDisabled(String provider) {
				callback.onLocationAvailability(new LocationAvailability(false));
			}
		};
		removeLocationUpdates(callback);
		synchronized (listeners) {
			listeners.put(callback, listener);
		}
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
				request.getSmallestDisplacement(), listener, looper != null ? looper : Looper.myLooper());
	}

	public void removeLocationUpdates(LocationCallback callback) {
		LocationListener listener;
		synchronized (listeners) {
			listener = listeners.remove(callback);
		}
		if (listener != null)
			locationManager.removeUpdates(listener);
	}
}
