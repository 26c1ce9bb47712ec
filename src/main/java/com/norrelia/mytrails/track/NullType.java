/*
 * Does nothing: it accepts no track, is not visible, and every hook is empty. Its stats and states
 * are never assigned and stay null. As a result computeStats in TrackType returns false at once,
 * processTracks deletes the colors of every drawn track, and removeState skips the map.
 */
package com.norrelia.mytrails.track;

import com.norrelia.mytrails.render.RenderContext;
import com.norrelia.mytrails.TrackRender;
import com.norrelia.mytrails.model.Track;

public class NullType extends TrackType<Void, Void> {

    @Override
    protected Void createState(Track t) {
        return null;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    protected boolean accepts(Track t, int zoom) {
        return false;
    }

    @Override
    public boolean isCumulative() {
        return true;
    }

    @Override
    protected void accumulate(RenderContext context, Track t, Void state) {
    }

    @Override
    public void colorSegment(Track track, TrackRender wrapper) {
    }

    @Override
    protected void updateRange(Void stats, Void entry) {
    }

    @Override
    protected boolean updateScale(Void stats) {
        return false;
    }

    @Override
    protected void reset() {
    }

    @Override
    public boolean hasCustomScale() {
        return false;
    }

}
