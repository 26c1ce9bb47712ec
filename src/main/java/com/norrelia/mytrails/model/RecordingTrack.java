/*
 * Track grown one point at a time, with latitude, longitude and time buffers only; it always
 * reports having directions.
 */
package com.norrelia.mytrails.model;

public class RecordingTrack extends TrackReadOnly {
    public RecordingTrack() {
        version = 8;
        int estimate = 100;
        allocate(estimate, false, true, false, false);
        this.visible = true;
        applyTrackColor();
    }

    @Override
    public boolean hasDirections() {
        return true;
    }

    public void appendPoint(float lat, float lon, long time) {
        ensureCapacity(size + 1);
        lats.put(size, (float)lat);
        lons.put(size, (float)lon);
        // Time is divided by 100 and truncated, so 12345 is stored as 123.
        times.put(size, (int)(time / 100));
        size++;
    }

}
