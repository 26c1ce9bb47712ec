/*
 * Colors tracks that have altitude by grade, taken as altitude change divided by the distance
 * between two points of the track. computeStats in TrackType calls accumulate for each track,
 * which adds each point's grade over a centred window to that track's MinMaxBucket. updateRange
 * folds each bucket into the shared min and max, and updateScale moves the two outer stops of the
 * five-stop ramp to them. colorSegment then puts each drawn point's grade, measured over a
 * trailing window, on that ramp.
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

public class GradeType extends TrackType<MinMaxBucket, MinMaxFloat> {
    
    public GradeType() {
        super();
        states = new HashMap<Integer, MinMaxBucket>();
        stats = new MinMaxFloat();
        // The ramp starts with its outer stops equal to the inner ones, -0.01 and 0.01, with 0 in
        // the middle; in this class only stops 0 and 4 are changed later, by updateScale.
        scale = new ColorRampFloat(new float[] { -0.01f, -0.01f, 0.0f, 0.01f, 0.01f }, new int[] { 0, 0, 128, 255, 255 }, new int[] { 0, 255, 128, 0, 0 }, new int[] { 255, 255, 128, 255, 0 } );
    }
    
    @Override
    protected boolean accepts(Track t, int zoom) {
        return t.hasAltitude();
     }
    
    @Override
    protected void reset() {
        stats.min = Float.MAX_VALUE;
        stats.max = -Float.MAX_VALUE;
    }

    @Override
    public boolean hasCustomScale() {
        // True once updateScale has moved either outer stop away from its starting value.
        return (((ColorRampFloat) scale).inflexions[4] != 0.01f) || (((ColorRampFloat) scale).inflexions[0] != -0.01f) ;
    }

    @Override
    public void colorSegment(Track t, TrackRender wrapper) {
        // The first point has nothing behind it, so it takes the color for a grade of 0.
        if (wrapper.nextColorPosition == 0) {
            ((ColorRampFloat) scale).applyColorAt(wrapper, 0);
        } else {
            int distance_start = t.findBackwardIndex(wrapper.nextColorPosition, 300000);
            float[] results = new float[1];
            UnitConversion.vincentyInverseChecked(t.getLatitude(distance_start), t.getLongitude(distance_start), t.getLatitude(wrapper.nextColorPosition), t.getLongitude(wrapper.nextColorPosition), results);
            // Distances of 1 or less give grade 0 instead of a division by a near-zero value;
            // otherwise a rise of 12 over 400 gives 0.03.
            if (results[0] > 1) 
                ((ColorRampFloat) scale).applyColorAt(wrapper, ((float) t.getAltimeterOrAltitude(wrapper.nextColorPosition) - t.getAltimeterOrAltitude(distance_start)) / results[0]);
            else
                ((ColorRampFloat) scale).applyColorAt(wrapper, 0);
        }
    }

    @Override
    protected MinMaxBucket createState(Track t) { 
        // Capacity is 5% of the point count, for example 50 for 1000 points.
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
            // Example: with capacity 50, growing to 2550 points gives 51 > 50, so capacity becomes
            // 127 and every point is added again from index 0.
            state.setCapacity((int) (t.size2() * 0.05));
            state.nextPosition = 0;
        }
        
        // Seed a new bucket with the inner limits of the scale
        if (state.nextPosition == 0) {
            // Adding the inner stops as values on a fresh pass makes updateRange see -0.01 and
            // 0.01 alongside the track's own grades.
            state.add(((ColorRampFloat) scale).inflexions[1]);
            state.add(((ColorRampFloat) scale).inflexions[3]);
        }
        
        float[] results = new float[1];
        while ((state.nextPosition < end_position) && !context.cancelled) {
            // Each grade spans the points found 150000 back and forward from the current one, a
            // centred window, unlike the trailing one colorSegment uses.
            int distance_start = t.findBackwardIndex(state.nextPosition, 150000);
            int distance_end = t.findForwardIndex(state.nextPosition, 150000);
            UnitConversion.vincentyInverseChecked(t.getLatitude(distance_start), t.getLongitude(distance_start), t.getLatitude(distance_end), t.getLongitude(distance_end), results);
            if (results[0] > 1)
                state.add(((float) t.getAltimeterOrAltitude(distance_end) - t.getAltimeterOrAltitude(distance_start)) / results[0]);
            // The index advances even when the distance is too small, so a later call resumes
            // where this one stopped or was cancelled.
            state.nextPosition++;
        }
    }

    @Override
    protected void updateRange(MinMaxFloat s, MinMaxBucket v) {
        // reset leaves min and max at the extreme floats, so the first bucket's values replace
        // them.
        if (v.getMin() < s.min) s.min = v.getMin();
        if (v.getMax() > s.max) s.max = v.getMax();
    }

    @Override
    protected boolean updateScale(MinMaxFloat s) {
        // Changes only when min is below -0.01 or max above 0.01 and differs from its stop; both
        // outer stops are then set together from min and max, and true reports the change to
        // computeStats.
        if ((((ColorRampFloat) scale).inflexions[0] != s.min && s.min < -0.01f) || (((ColorRampFloat) scale).inflexions[4] != s.max && s.max > 0.01f)) {
            ((ColorRampFloat) scale).inflexions[0] = s.min;
            ((ColorRampFloat) scale).inflexions[4] = s.max;
            return true;
        } else
            return false;
    }
}
