/*
 * Simulates GPS by scheduling run on the service handler every second, starting from
 * setupPlatform. Each run moves the current point a few pixels at zoom 15 in a randomly drifting
 * direction and passes the result to onLocationChanged. The walk starts at the track's last point
 * or at a fixed spot. It stops when teardownPlatform clears running, because run then returns
 * without rescheduling itself.
 */
package com.norrelia.mytrails;

import android.location.Location;

import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.MapPixel;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.MercatorProjection;
import com.norrelia.mytrails.util.UnitConversion;

import java.util.Random;

/**
 * Produces simulated locations once per second by randomly walking from the last track point.
 */
public class TrackerFake extends TrackerService implements Runnable {

    BasicLocation currentPoint = null;
    /**
     * bearing and direction wander independently; only direction moves the point.
     */
    int bearing = 180;
    int direction = 0;
    int altitude;
    boolean running = true;

    int timeOffset = 0;

    MapPixel pixelPoint = new MapPixel();
    Location lastLocation2 = null;

    Random random = new Random();

    boolean active = true;

    @Override
    public void setupPlatform() {
        Logger.debug("MyTrails", "TrackerFake: Starting TrackerFake");
        handler.postDelayed(this, 1000);
    }

    @Override
    public void teardownPlatform() {
        super.teardownPlatform();
        Logger.debug("MyTrails", "TrackerFake: onDestroyTracker");
        running = false;
    }

    @Override
    public void onKeepAliveChanged(boolean active) {
        super.onKeepAliveChanged(active);
        this.active = active;
    }

    @Override
    public void onTrackerStopped() {
        super.onTrackerStopped();
        trackerEnabled = false;
    }

    /**
     * Jumps 0.2 degrees north-east and one hour (3600000 ms) ahead in reported fix time;
     * currentPoint must already have been set by an earlier run.
     */
    public void advanceTime() {
        currentPoint.longitude += 0.2;
        currentPoint.latitude += 0.2;
        timeOffset += 3600000;
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }

        if (currentPoint == null) {
            if (track != null && track.size2() > 0) {
                currentPoint = track.getLastPoint();

                // A stored altitude of -1000 is replaced by 350 as the starting altitude.
                if ((altitude = track.getAltitude(track.size2() - 1)) == -1000) {
                    altitude = 350;
                }
            } else {
                // Start at Eiffel tower
                currentPoint = new BasicLocation(48.8583899, 2.294509);
                altitude = 350;
            }
        }

        // The compound assignments truncate to int: nextFloat 0.9 adds (0.4 * 45) = 18, so each
        // step turns by -22 to +22 degrees, and altitude changes by -5 to +4.
        bearing += (random.nextFloat() - 0.5) * 45;
        direction += (random.nextFloat() - 0.5) * 45;
        altitude += (random.nextFloat() - 0.5) * 10;

        // Step length of 0 to 9 pixels; it also scales the reported accuracy.
        int position = random.nextInt(10);

        MercatorProjection.INSTANCE.fillPixel(currentPoint, 15, pixelPoint);

        // Direction 0 moves straight up, toward north, because pixel y grows downward; 90 moves
        // east.
        pixelPoint.x += (int) (position * Math.sin(Math.toRadians(direction)));
        pixelPoint.y -= (int) (position * Math.cos(Math.toRadians(direction)));

        MercatorProjection.INSTANCE.fillLatLon(pixelPoint, 15, currentPoint);


        notifyGeoidHeight(bearing);

        Location locationFake = currentPoint.toLocation();
        locationFake.setTime(System.currentTimeMillis() + timeOffset);
        locationFake.setAccuracy(random.nextFloat() * position * 2);
        locationFake.setAltitude(altitude);

        if (lastLocation2 != null) {
            // The first fix has no predecessor, so it carries no bearing or speed; later fixes use
            // the distance from the previous fix as their speed.
            locationFake.setBearing(UnitConversion.bearingBetween(lastLocation2, locationFake));
            locationFake.setSpeed(UnitConversion.distanceBetween(lastLocation2, locationFake));
        }

        onLocationChanged(locationFake);
        lastLocation2 = locationFake;

        handler.postDelayed(this, 1000);
    }

    /**
     * Recording follows the last keep-alive state reported to the service.
     */
    @Override
    public boolean isRecordingAllowed() {
        return active;
    }
}
