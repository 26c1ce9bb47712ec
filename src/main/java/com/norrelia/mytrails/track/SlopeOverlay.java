/*
 * Colors segments by slope, the altitude change divided by the time change between nearby points,
 * on a five-stop ramp centered on zero. accumulate samples each track's slopes into a MinMaxBucket
 * sized to 5% of its points and resumes at range.nextPosition. updateRange merges the bucket
 * extremes into stats, and updateScale widens the outer stops only when measured slopes go beyond
 * the default bounds.
 */
package com.norrelia.mytrails.track;

import com.norrelia.mytrails.render.RenderContext;
import com.norrelia.mytrails.TrackRender;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.util.ColorRampFloat;
import com.norrelia.mytrails.util.MinMaxBucket;
import com.norrelia.mytrails.util.MinMaxFloat;

import java.util.HashMap;

public class SlopeOverlay extends TrackType<MinMaxBucket, MinMaxFloat> {

    public SlopeOverlay() {
        states = new HashMap<Integer, MinMaxBucket>();
        stats = new MinMaxFloat();

        scale = new ColorRampFloat(
                new float[] {  -1.6667e-05F, -1.6667e-05F, 0f, 1.6667e-05F, 1.6667e-05F },
                new int[] {  0, 0, 128, 255, 255 },
                new int[] {  0, 255, 128, 0, 0 },
                new int[] {  255, 255, 128, 255, 0 }
        );
    }

    @Override
    protected boolean accepts(Track track, int renderMode) {        
        return track.hasAltitude() && track.hasTime();
    }

    @Override
    protected void accumulate(RenderContext renderContext, Track track,
            MinMaxBucket range) {

        int size = track.size2();
        // Every point has already been sampled.
        if( range.nextPosition == size ) {
            return;
        }

        // The last point of the track being recorded is left out
        // of the statistics.
        boolean isCurrentTrack = track.getId() == -1;
        int lastPoint = isCurrentTrack && size > 0 ? size - 1 : size;

        // With current track recording, the number of points keeps on
        // increasing, so the MinMaxBucket created with 5% may become short.
        // Re-create it if the sampling rate gets reduced by more than 2.5x.
        if(isCurrentTrack && (int)(track.size2() * 0.02) > range.getCapacity()) {
            // E.g. a bucket built at 1000 points holds 50; at 2550 points int(51) exceeds 50, so
            // capacity becomes 127 and sampling restarts from point 0.
            range.setCapacity((int)(track.size2() * 0.05));
            range.nextPosition = 0;
        }
        
        // A fresh scan first adds the ramp's inner bounds, inflexions 1 and 3, as samples.
        if( range.nextPosition == 0 ) {
            range.add(((ColorRampFloat)scale).inflexions[1]);
            range.add(((ColorRampFloat)scale).inflexions[3]);
        }

        while( range.nextPosition < lastPoint && !renderContext.cancelled ) {
            // The slope spans from findBackwardIndex to findForwardIndex around the point, not
            // just to the adjacent points.
            int prevPoint = track.findBackwardIndex(range.nextPosition, 150000);
            int nextPoint = track.findForwardIndex(range.nextPosition, 150000);

            range.add(((float) track.getAltimeterOrAltitude(nextPoint) - track.getAltimeterOrAltitude(prevPoint)) / 
                    (track.getTimeAt(nextPoint) - track.getTimeAt(prevPoint)) );
            range.nextPosition ++;
        }
    }

    @Override
    public void colorSegment(Track track, TrackRender result) {
        // The first point has no predecessor, so it gets the color for slope 0, the ramp's middle
        // stop.
        if( result.nextColorPosition == 0 ) {
            ((ColorRampFloat)scale).applyColorAt(result, 0f);
        } else {
            int prevPoint = track.findBackwardIndex(result.nextColorPosition, 300000);
            ((ColorRampFloat)scale).applyColorAt(result, 
                    ((float) track.getAltimeterOrAltitude(result.nextColorPosition) - 
                    track.getAltimeterOrAltitude(prevPoint)) / 
                    (track.getTimeAt(result.nextColorPosition) - track.getTimeAt(prevPoint)));
        }
    }

    @Override
    protected MinMaxBucket createState(Track track) {
        return new MinMaxBucket((int)(track.size2() * 0.05));
    }

    @Override
    public boolean hasCustomScale() {
        // True once either outer stop has moved off its default bound.
        return ((ColorRampFloat)scale).inflexions[4] != 1.6667e-05F ||
                ((ColorRampFloat)scale).inflexions[0] != -1.6667e-05F;
    }

    /**
     * && binds tighter than ||, so an end stop moves only when it both differs from the range and
     * lies beyond its default bound; inner stops never change.
     */
    @Override
    protected boolean updateScale(MinMaxFloat range) {
        // Update the slope scale if new slope information is available
        if( ((ColorRampFloat)scale).inflexions[0] != range.min && range.min < -1.6667e-05F ||
                ((ColorRampFloat)scale).inflexions[4] != range.max && range.max > 1.6667e-05F ) {
            ((ColorRampFloat)scale).inflexions[0] = range.min; 
            ((ColorRampFloat)scale).inflexions[4] = range.max; 
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void updateRange(MinMaxFloat mainRange, MinMaxBucket trackRange) {
        if( trackRange.getMin() < mainRange.min ) {
            mainRange.min = trackRange.getMin();
        }
        if( trackRange.getMax() > mainRange.max ) {
            mainRange.max = trackRange.getMax();
        }
    }

    @Override
    protected void reset() {
        // -Float.MAX_VALUE is used because Float.MIN_VALUE is the smallest positive float, not the
        // lowest value.
        stats.min = Float.MAX_VALUE;
        stats.max = -Float.MAX_VALUE;
    }

}
