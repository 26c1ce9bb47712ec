/*
 * Colors track segments by altitude on a four-stop ramp stretched between the lowest and highest
 * known altitudes. accumulate scans each track incrementally and keeps the number of points read
 * in range.count. updateRange merges a track's range into stats, which reset returns to sentinels.
 * updateScale moves the ramp stops to fit a range, and colorSegment looks up each point's altitude
 * on that ramp.
 */
package com.norrelia.mytrails.track;

import com.norrelia.mytrails.render.RenderContext;
import com.norrelia.mytrails.TrackRender;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.util.ColorRampInt;
import com.norrelia.mytrails.util.MinMaxInt;

import java.util.HashMap;

public class ElevationOverlay extends TrackType<MinMaxInt, MinMaxInt> {
    
    public ElevationOverlay() {
        states = new HashMap<Integer, MinMaxInt>();
        stats = new MinMaxInt();
        scale = new ColorRampInt(
                new int[] {  0, 0, 0, 0 },
                new int[] {  0, 255, 255, 0 },
                new int[] {  255, 255, 0, 0 },
                new int[] {  0, 0, 0, 0 }
        );
    }

    @Override
    protected boolean accepts(Track track, int renderMode) {        
        return track.hasAltitude();
    }

    @Override
    protected void accumulate(RenderContext renderContext, Track track, MinMaxInt range) {
        int size = track.size2();
        // Every point has already been scanned, so there is nothing new since the last pass.
        if( range.count == size ) {
            return;
        }
        
        // The last point of the track being recorded is left out
        // of the statistics.
        boolean isCurrentTrack = track.getId() == -1;
        // E.g. while recording with 10 points, only indexes 0 to 8 are scanned; the next call
        // resumes at 9 once another point arrives.
        int lastPoint = isCurrentTrack && size > 0 ? size - 1 : size;
        
        // On the first pass, min and max start from sentinels so that only known altitudes set
        // them. Later passes resume from the stored bounds.
        int min = range.count == 0 ? Integer.MAX_VALUE : range.min;
        int max = range.count == 0 ? Integer.MIN_VALUE : range.max;
        while( range.count < lastPoint && !renderContext.cancelled ) {
            short altitude = track.getAltimeterOrAltitude(range.count);
            // Altitudes of -1000 or below are unknown and skipped; if every point is unknown, min
            // and max keep their sentinels.
            if( altitude > -1000 ) {
                if( altitude > max ) {
                    max = altitude;
                }
                if( altitude < min ) {
                    min = altitude;
                }
            }
            range.count ++;
        }
        range.min = min;
        range.max = max;
    }

    @Override
    public void colorSegment(Track track, TrackRender result) {
        ((ColorRampInt)scale).writeColorAt(result, track.getAltimeterOrAltitude(result.nextColorPosition));
    }

    @Override
    protected MinMaxInt createState(Track track) {
        return new MinMaxInt();
    }

    /**
     * False when no known altitude has reached the ramp (stop 3 still Integer.MIN_VALUE) or when
     * the overall range is flat.
     */
    @Override
    public boolean hasCustomScale() {
        return ((ColorRampInt)scale).inflexionAt(3) != Integer.MIN_VALUE && stats.max != stats.min;
    }

    /**
     * Stops go at the minimum, one third, two thirds and the maximum, e.g. min 100 and max 400
     * give 100, 200, 300 and 400. Returns true only when an end stop moved.
     */
    @Override
    protected boolean updateScale(MinMaxInt range) {
        // Update the altitude scale if new elevation information is available
        if( ((ColorRampInt)scale).inflexionAt(0) != range.min ||
                ((ColorRampInt)scale).inflexionAt(3) != range.max ) {
            ((ColorRampInt)scale).setInflexion(0, range.min);
            ((ColorRampInt)scale).setInflexion(1, (int)(range.max * 1f / 3f + range.min * 2 / 3f));
            ((ColorRampInt)scale).setInflexion(2, (int)(range.max * 2 / 3f + range.min * 1f / 3f));
            ((ColorRampInt)scale).setInflexion(3, range.max);
            return true;
        } else {
            return false;
        }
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

    /**
     * Sentinels let the first updateRange take any track's min and max.
     */
    @Override
    protected void reset() {
        stats.min = Integer.MAX_VALUE;
        stats.max = Integer.MIN_VALUE;
    }

}
