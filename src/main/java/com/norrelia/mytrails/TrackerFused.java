/*
 * Supplies positions from the Play services fused location provider and passes each result's last
 * location to onLocationChanged. setupPlatform creates the client before the superclass setup
 * runs. setGpsQuickStart requests updates once per enable. stopLocationListening removes the
 * callback before the superclass stops its own listening.
 */
package com.norrelia.mytrails;

import com.norrelia.mytrails.util.Logger;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

@SuppressWarnings("deprecation")
public class TrackerFused extends TrackerGps {
    FusedLocationProviderClient locationClient;

    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationAvailability(LocationAvailability availability) {
            super.onLocationAvailability(availability);
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only the newest location of a batched result is forwarded.
            onLocationChanged(locationResult.getLastLocation());
        }
    };

    public TrackerFused() {
    }

    @Override
    public void setupPlatform() {
        Logger.info("MyTrails", "TrackerFused: onCreateTracker");
        // Created before super.setupPlatform() so the client already exists when later calls use
        // it.
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        super.setupPlatform();
    }

    @Override
    protected void setGpsQuickStart(boolean enableGpsForQuickStart) {
        // A null flag means the state was never set; repeating the current state returns early, so
        // enabling twice does not register a second request.
        if (quickStartFlag != null && enableGpsForQuickStart == quickStartFlag) {
            return;
        }
        if (TrackerService.trackerDebug) Logger.debug("MyTrails", "TrackerFused: gpsQuickStart "+enableGpsForQuickStart);
        if (enableGpsForQuickStart) {
            quickStartFlag = enableGpsForQuickStart;
            try {
                // Requests high-accuracy updates at temporalResolution intervals with a minimum
                // displacement of spatialResolution.
                locationClient.requestLocationUpdates(LocationRequest.create().setInterval(temporalResolution).
                        setSmallestDisplacement(spatialResolution).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY), locationCallback, null);
            } catch (SecurityException se) {
                // A missing location permission is logged instead of crashing the tracker.
                Logger.errorWithThrowable("MyTrails", "TrackerFused: gpsQuickStart", se);
            }
        }
    }

    /** Stops location updates. */
    @Override
    public void stopLocationListening() {
        locationClient.removeLocationUpdates(locationCallback);
        super.stopLocationListening();
    }

    /**
     * An empty override, so the superclass handling is not run for this tracker.
     */
    @Override
    public void onTrackerStopped() {
    }
}
