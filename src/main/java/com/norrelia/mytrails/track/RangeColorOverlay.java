/*
 * Colors segments by each point's recorded accuracy on a fixed three-stop ramp set from
 * MapRenderer's small and full ranges. accumulate and updateScale do nothing, so the ramp never
 * moves and the per-track ranges stay as created. updateRange and reset still maintain stats.
 */
package com.norrelia.mytrails.track;

import com.norrelia.mytrails.MapRenderer;
import com.norrelia.mytrails.render.RenderContext;
import com.norrelia.mytrails.TrackRender;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.util.ColorRampInt;
import com.norrelia.mytrails.util.MinMaxInt;

import java.util.HashMap;

public class RangeColorOverlay extends TrackType<MinMaxInt, MinMaxInt> {

    public RangeColorOverlay() {
        states = new HashMap<Integer, MinMaxInt>();
        stats = new MinMaxInt();
        scale = new ColorRampInt(
                new int[] { MapRenderer.smallRange / 2, MapRenderer.fullRange / 2, MapRenderer.fullRange },
                new int[] { 0, 255, 255 },
                new int[] { 255, 140, 0 },
                new int[] { 0, 0, 0 }
        );
    }

    @Override
    protected boolean accepts(Track track, int renderMode) {        
        // Only tracks with accuracy data can be colored this way.
        return track.hasAccuracy();
    }

    @Override
    protected void accumulate(RenderContext renderContext, Track track, MinMaxInt range) {
    }

    @Override
    public void colorSegment(Track track, TrackRender result) {
        ((ColorRampInt)scale).writeColorAt(result, track.getAccuracy(result.nextColorPosition));
    }

    @Override
    protected MinMaxInt createState(Track track) {
        return new MinMaxInt();
    }

    @Override
    public boolean hasCustomScale() {
        // Always true, whatever the tracks contain.
        return true;
    }

    @Override
    protected boolean updateScale(MinMaxInt range) {
        // Leaves the fixed ramp untouched and reports no change.
        return false;
    }

    @Override
    protected void updateRange(MinMaxInt mainRange, MinMaxInt trackRange) {
        if( trackRange.min < mainRange.min ) {
            mainRange.min = trackRange.min;
        }
        if( trackRange.max > mainRange.max ) {
            mainRange.max = trackRange.max;
        }
    }

    @Override
    protected void reset() {
        stats.min = Integer.MAX_VALUE;
        stats.max = Integer.MIN_VALUE;
    }

}
