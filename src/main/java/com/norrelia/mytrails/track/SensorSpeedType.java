/*
 * Colors by the speed values stored in the track, not by positions and times. It reuses
 * SpeedType's ramp, buckets, range and scale updates.
 */
package com.norrelia.mytrails.track;

import com.norrelia.mytrails.render.RenderContext;
import com.norrelia.mytrails.TrackRender;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.util.ColorRampFloat;
import com.norrelia.mytrails.util.MinMaxBucket;

public class SensorSpeedType extends SpeedType {

	@Override
	protected boolean accepts(Track t, int zoom) {
	    return t.hasSpeed();
	}
	
    @Override
    public void colorSegment(Track t, TrackRender wrapper) {
        ((ColorRampFloat) scale).applyColorAt(wrapper, t.getSpeed2(wrapper.nextColorPosition) / 1000.0f);
    }
	
    @Override
    protected void accumulate(RenderContext context, Track t, MinMaxBucket state) {
        int end_position = t.size2();

        // Nothing new to process
        if ((state.nextPosition == end_position) ) 
            return;
        
        // Leave out the last point of the live recording track (id -1)
        if (t.getId() == -1) {
            if (end_position > 0)
                end_position--;
        }

        // Reprocess the live recording track when it has outgrown the bucket
        if (t.getId() == -1 && (int) (t.size2() * 0.02f) > state.getCapacity()) {
            // Same regrowth rule as SpeedType: a capacity of 50 is outgrown at 2550 points.
            state.setCapacity((int) (t.size2() * 0.05f));
            state.nextPosition = 0;
        }

        // Each point adds its own stored value, so no window or distance is needed.
        while ((state.nextPosition < end_position) && !context.cancelled) {
            state.add(t.getSpeed2(state.nextPosition) / 1000.0f);
            state.nextPosition++;
        }
    }
}
