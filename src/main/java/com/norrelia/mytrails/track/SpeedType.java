/*
 * Colors tracks that have times by speed, taken as the distance between two points divided by the
 * difference of their times. computeStats adds each point's speed over a centred window to that
 * track's MinMaxBucket. updateRange keeps only the largest value across tracks, and updateScale
 * moves the last ramp stop to it. colorSegment puts a trailing-window speed for each drawn point
 * on that ramp.
 */
package com.norrelia.mytrails.track;

import com.norrelia.mytrails.render.RenderContext;
import com.norrelia.mytrails.TrackRender;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.util.ColorRampFloat;
import com.norrelia.mytrails.util.MinMaxBucket;
import com.norrelia.mytrails.util.MinMaxFloat;
import com.norrelia.mytrails.util.UnitConversion;

import java.util.HashMap;

public class SpeedType extends TrackType<MinMaxBucket, MinMaxFloat> {
    
    public SpeedType() {
        super();
        states = new HashMap<Integer, MinMaxBucket>();
        stats = new MinMaxFloat();
        // Four stops; the last starts at 0 and is the only one updateScale changes, so
        // hasCustomScale tells whether a positive maximum has been applied.
        scale = new ColorRampFloat(new float[] { 0.0f, 0.000277f, 0.000278f, 0.0f }, new int[] { 128, 128, 0, 255 }, new int[] { 128, 128, 0, 0 }, new int[] { 128, 128, 255, 0 } );
    }
    
    @Override
    protected boolean accepts(Track t, int zoom) {
        return t.hasTime();
     }
    
    @Override
    protected void reset() {
        stats.min = Float.MAX_VALUE;
        stats.max = -Float.MAX_VALUE;
    }

    @Override
    public boolean hasCustomScale() {
        return ((ColorRampFloat) scale).inflexions[3] > 0;
    }

    @Override
    public void colorSegment(Track t, TrackRender wrapper) {
        // The first point has nothing behind it, so it takes the color for 0.
        if (wrapper.nextColorPosition == 0) {
            ((ColorRampFloat) scale).applyColorAt(wrapper, 0);
        } else {
            // Trailing window: from the point found 60000 back up to the drawn point.
            int distance_start = t.findBackwardIndex(wrapper.nextColorPosition, 60000);
            float[] results = new float[1];
            UnitConversion.vincentyInverseChecked(t.getLatitude(distance_start), t.getLongitude(distance_start), t.getLatitude(wrapper.nextColorPosition), t.getLongitude(wrapper.nextColorPosition), results);
            ((ColorRampFloat) scale).applyColorAt(wrapper, results[0] / (t.getTimeAt(wrapper.nextColorPosition) - t.getTimeAt(distance_start)));
        }
    }
    
    @Override
    protected MinMaxBucket createState(Track t) { 
        return new MinMaxBucket((int) (t.size2() * 0.05));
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
        if (t.getId() == -1 && (int) (t.size2() * 0.02) > state.getCapacity()) {
            state.setCapacity((int) (t.size2() * 0.05));
            state.nextPosition = 0;
        }

        float[] results = new float[1];
        while ((state.nextPosition < end_position) && !context.cancelled) {
            // Centred window: the points found 30000 back and forward of the current one.
            int distance_start = t.findBackwardIndex(state.nextPosition, 30000);
            int distance_end = t.findForwardIndex(state.nextPosition, 30000);
            UnitConversion.vincentyInverseChecked(t.getLatitude(distance_start), t.getLongitude(distance_start), t.getLatitude(distance_end), t.getLongitude(distance_end), results);
            // For example, a distance of 50 over a time difference of 10000 adds 0.005.
            state.add(results[0] / (t.getTimeAt(distance_end) - t.getTimeAt(distance_start)));
            state.nextPosition++;
        }
    }

    @Override
    protected void updateRange(MinMaxFloat s, MinMaxBucket v) {
        // Only the maximum is tracked; the low stops stay fixed, so s.min keeps the value reset
        // gave it.
        if (v.getMax() > s.max) s.max = v.getMax();
    }

    @Override
    protected boolean updateScale(MinMaxFloat s) {
        // True only when the maximum differs from the current last stop, which reports a scale
        // change to computeStats.
        if (((ColorRampFloat) scale).inflexions[3] != s.max) {
            ((ColorRampFloat) scale).inflexions[3] = s.max;
            return true;
        } else
            return false;
    }
}
