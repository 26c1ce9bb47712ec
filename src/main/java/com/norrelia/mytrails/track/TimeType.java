/*
 * Colors tracks by the time of each point rather than by a statistic, in one of two modes. Plain
 * mode cycles the hue once every 60000 of time. Cyclic mode alternates black and white every
 * 60000, marks gaps over 15000 in red, and reports itself as not visible. No statistics are
 * gathered: the hooks are empty and updateScale returns false.
 */
package com.norrelia.mytrails.track;

import android.graphics.Color;

import com.norrelia.mytrails.render.RenderContext;
import com.norrelia.mytrails.TrackRender;
import com.norrelia.mytrails.model.Track;

import java.util.HashMap;

public class TimeType extends TrackType<Integer, Integer> {

    /**
     * Reused for every point; only the hue is rewritten, while saturation and value stay at 1.
     */
    public float[] hsv = new float[]{0, 1, 1};
    
    boolean cyclicMode;
    
    public TimeType(boolean cyclicMode) {
        super();
        this.cyclicMode = cyclicMode;
        states = new HashMap<Integer, Integer>();
        // Non-null stats let computeStats run, but it ends by returning updateScale's false.
        stats = 0;
        this.scale = null;
    }
    
    @Override
    protected boolean accepts(Track t, int zoom) {
        // Example: a duration of 600000 over 100 points averages 6000, under 12000, so the track
        // is accepted at zoom 13 or above, or 14 in cyclic mode. computeStats passes zoom -1, so
        // no track is accepted there.
        return ((t.getRecordingDuration() / t.size2()) < 12000) && (cyclicMode ? zoom >= 14 : zoom >= 13);
    }
    
    @Override
    public boolean isVisible() {
        return !cyclicMode;
    }

    @Override
    public void colorSegment(Track t, TrackRender wrapper) {
        if (cyclicMode) {
            // A gap over 15000 since the previous point paints red, using the same red, green,
            // blue, alpha order as the plain branch.
            if (wrapper.nextColorPosition > 0 && (t.getTimeAt(wrapper.nextColorPosition) - t.getTimeAt(wrapper.nextColorPosition - 1) > 15000))
                wrapper.putColor((byte) 255, (byte) 0, (byte) 0, (byte) 255);
            else
            if ((t.getTimeAt(wrapper.nextColorPosition) % 120000) > 60000)
                wrapper.putColor((byte) 255, (byte) 255, (byte) 255, (byte) 255);
            else
                wrapper.putColor((byte) 0, (byte) 0, (byte) 0, (byte) 255);
        } else {
            // Example: time 75000 leaves 15000 after the modulo, which gives a hue of 90.
            hsv[0] = (t.getTimeAt(wrapper.nextColorPosition) % 60000) * 360f / 60000f;
            int color = Color.HSVToColor(255, hsv);
            wrapper.putColor((byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color), (byte) Color.alpha(color));
        }
    }
    
    @Override
    protected Integer createState(Track t) { 
        return 0;
    }
    
    @Override
    protected void reset() {
    }

    @Override
    public boolean hasCustomScale() {
        return false;
    }

    @Override
    public boolean isCumulative() {
        return true;
    }

    @Override
    protected void accumulate(RenderContext context, Track t, Integer state) {
    }

    @Override
    protected void updateRange(Integer s, Integer v) {
    }

    @Override
    protected boolean updateScale(Integer s) {
        return false;
    }
}
