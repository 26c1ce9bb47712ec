/*
 * Contract between a location tracker and its client: GPS and shutdown events, location fixes with
 * tracking and download state, and track and display commands.
 */
package com.norrelia.mytrails.util;

import android.location.Location;

public interface TrackingListener {
	void onGpsEnabledChanged(boolean enabled);

	void onTrackerShutdown();

	void stopTracking();

	void pauseTracking();
	
	void onLocationUpdate(Location location, int trackingState, int downloadState, boolean firstFix); 

	void setSmoothing(boolean nextBoolean);

	void setZoom(float nextFloat);

	void resetTrack();

	void refresh();

}
