/*
 * Paints distance-based markers along tracks. In distance mode it alternates black and white bands
 * every spacing meters and flags large gaps in red; otherwise it cycles the hue once per spacing.
 * It keeps no statistics, so accumulate, updateRange and reset do nothing, and updateScale only
 * resets spacing to 100 meters or to 100 yards in meters, depending on the unit setting.
 */
package com.norrelia.mytrails.track;

import android.graphics.Color;

import com.norrelia.mytrails.render.RenderContext;
import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.TrackRender;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.util.UnitConversion;

import java.util.HashMap;

public class MarkerOverlay extends TrackType<Integer, Integer> {

    public int spacing = 100;

    boolean distanceMarkers;
    public float[] hsv = new float[] { 0, 1f, 1f };

    public MarkerOverlay(boolean distanceMarkers) {
        this.distanceMarkers = distanceMarkers;
        states = new HashMap<Integer, Integer>();
        stats = 0;
        scale = null;
    }

    @Override
    protected boolean accepts(Track track, int renderMode) {        
        // Needs points denser than spacing/5 on average, e.g. under 20 m per point at spacing 100.
        // The render mode must be -1, or at least 15 for distance markers and at least 13
        // otherwise.
        return track.getDistanceInt() / track.size2() < spacing / 5 && (renderMode == -1 || (distanceMarkers ? renderMode >= 15 : renderMode >= 13));
    }

    @Override
    public boolean isVisible() {
        return !distanceMarkers;
    }

    @Override
    protected void accumulate(RenderContext renderContext, Track track, Integer range) {
    }

    @Override
    public void colorSegment(Track track, TrackRender result) {
        if( distanceMarkers ) {
            // A gap from the previous point larger than spacing/4 paints opaque red; putColor
            // takes red, green, blue and alpha, with byte -1 standing for 255.
            if( result.nextColorPosition > 0 && track.getDistance(result.nextColorPosition) - 
                    track.getDistance(result.nextColorPosition - 1) > spacing / 4 ) {
                result.putColor((byte)-1, (byte)0, (byte)0, (byte)-1);
            } else if( track.getDistance(result.nextColorPosition) % (spacing * 2) > spacing ) {
                // With spacing 100, distance 350 leaves 150 after the modulo and gets white, while
                // 250 leaves 50 and gets black.
                result.putColor((byte)-1, (byte)-1, (byte)-1, (byte)-1);
            } else {
                result.putColor((byte)0, (byte)0, (byte)0, (byte)-1);
            }
        } else {
            // E.g. distance 25 with spacing 100 gives hue 90. The hsv array is reused, and only
            // its hue is rewritten.
            hsv[0] = 360f * (track.getDistance(result.nextColorPosition) % spacing) / spacing;
            int color = Color.HSVToColor(255, hsv);
            result.putColor((byte)Color.red(color), (byte)Color.green(color), (byte)Color.blue(color), (byte)Color.alpha(color));
        }
    }

    @Override
    protected Integer createState(Track track) {
        return 0;
    }

    @Override
    public boolean hasCustomScale() {
        return false;
    }

    @Override
    protected boolean updateScale(Integer range) {
        spacing = MyTrailsApp.metric ? 100 : (int)(UnitConversion.yardsToMeters(100));
        return false;
    }

    @Override
    protected void updateRange(Integer mainRange, Integer trackRange) {
    }

    @Override
    protected void reset() {
    }

    @Override
    public boolean isCumulative() {
        return true;
    }

}
