/*
 * Base for the ways a track is colored, with T a per-track state and U statistics shared across
 * tracks. computeStats resets the shared stats and, for each enabled track with more than one
 * point, gets or creates its state by track id, accumulates into it and folds it into the stats.
 * It then lets updateScale adjust the ramp and returns whether it changed. processTracks prepares
 * one TrackRender per track, and updateBuffers projects points into vertices and colors them with
 * colorSegment against that ramp.
 */
package com.norrelia.mytrails.track;

import com.norrelia.mytrails.render.RenderContext;
import com.norrelia.mytrails.TrackRender;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.MapPixel;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.MercatorProjection;
import com.norrelia.mytrails.util.Ramp;

import java.util.Collection;
import java.util.HashMap;

public abstract class TrackType <T, U> {

    /**
     * Per-track state keyed by track id, kept between computeStats calls so progress carries over,
     * and dropped by removeState.
     */
    HashMap<Integer, T> states;
    /**
     * When null, computeStats returns false at once and processTracks deletes colors.
     */
    U stats;
    Ramp scale;
    
    /**
     * Both the track's colorize flag and the type's own test must pass.
     */
    public boolean isEnabled(Track t, int zoom) { return t.isColorized() && accepts(t, zoom); }
    protected abstract boolean accepts(Track t, int zoom);
    protected abstract void reset();
    protected abstract T createState(Track t);
    public abstract boolean hasCustomScale();
    public boolean isVisible() { return true; }
    public boolean isCumulative() { return false; }
    /**
     * The null check covers types that never create the map.
     */
    public void removeState(Track t) { if (states != null) states.remove(t.getId()); }

    protected abstract void accumulate(RenderContext context, Track t, T state);
    public abstract void colorSegment(Track track, TrackRender wrapper);

    protected abstract void updateRange(U stats, T entry);
    protected abstract boolean updateScale(U stats);
    public Ramp getScale() { return scale; }
    
    protected void updateBuffers(RenderContext context, Track track, TrackRender wrapper, 
            MercatorProjection proj, int zoom, float scale_factor) {

        MapPixel p = new MapPixel();
        BasicLocation loc1 = new BasicLocation();
        int size2 = track.size2();

        // Points beyond half the vertex buffer's capacity are left out of this pass and a warning
        // is logged.
        if (size2 > (wrapper.vertexBuffer.capacity() / 2)) {
            size2 = wrapper.vertexBuffer.capacity() / 2;
            Logger.warning("MyTrails", "TrackType: updateBuffers: track grew at an inconvenient time");
        }

        int max = size2;
        // Without a color buffer, i starts at max, so only the vertex catch-up can run.
        int i = wrapper.colorBuffer == null ? max : wrapper.nextColorPosition;
        int j = wrapper.nextVertexPosition;

        // Bring colors up to the vertices, or vertices up to the colors
        if (i < j) {
            try {
                while ((i < j) && !context.cancelled) {
                    colorSegment(track, wrapper);
                    i++;
                }

            } catch(Throwable t) {
                // The failure is logged instead of thrown, so drawing goes on with what was built.
                Logger.errorWithThrowable("MyTrails", "TrackType: updateBuffers failed, probably because the trackRecording was cleared", t);
            }
        } else
        if (j < i) {
            try {
                while ((j < i) && !context.cancelled) {
                    loc1.latitude = track.getLatitude(j);
                    loc1.longitude = track.getLongitude(j);
                    proj.fillScaledPixel(loc1, zoom, scale_factor, p);
                    wrapper.addVertex(p.x, p.y, track, proj, zoom, scale_factor);
                    j++;
                }
            } catch(Throwable t) {
                Logger.errorWithThrowable("MyTrails", "TrackType: updateBuffers failed, probably because the trackRecording was cleared", t);
            }
        }

        try {
            // Starts from the vertex position left by the catch-up and adds a vertex and its color
            // together for each remaining point up to max.
            int k = wrapper.nextVertexPosition;
            while ((k < max) && !context.cancelled) {
                loc1.latitude = track.getLatitude(k);
                loc1.longitude = track.getLongitude(k);
                proj.fillScaledPixel(loc1, zoom, scale_factor, p);
                wrapper.addVertex(p.x, p.y, track, proj, zoom, scale_factor);
                colorSegment(track, wrapper);
                k++;
            }
        } catch(Throwable t) {
            Logger.errorWithThrowable("MyTrails", "TrackType: updateBuffers failed, probably because the trackRecording was cleared", t);
        }

    }

    public void processTracks(RenderContext context, Collection<Track> trk_plotlist, HashMap<Integer, TrackRender> trackRenderMap,
            MercatorProjection proj, int zoom, float scale_factor) {
        for (Track track : trk_plotlist) {

            int trackId = track.getId();
            int latLongListSize = track.size2();
            // One point or none gives no segment, so no TrackRender is created for it.
            if (latLongListSize <= 1) {
                // one or fewer points - can't draw
                continue;
            }

            TrackRender wrapper = trackRenderMap.get(trackId);
            if (wrapper == null) {
                wrapper = new TrackRender(trackId);
                trackRenderMap.put(trackId, wrapper);
            }
            // Colors are kept only when this type has stats and is enabled at this zoom; otherwise
            // they are deleted and only vertices are built.
            boolean keepColors = stats != null && isEnabled(track, zoom);
            // the live recording track (id -1) gets extra room to grow
            wrapper.ensureCapacity(latLongListSize + (trackId == -1 ?  100 : 0), keepColors, false);
            if (!keepColors) {
                wrapper.deleteColors();
            }

            // Now generate the projected points
            updateBuffers(context, track, wrapper, proj, zoom, scale_factor);
        }
    }

    public boolean computeStats(RenderContext context, Collection<Track> trk_plotlist) {
        if (stats == null) return false;
        reset();
        for (Track track : trk_plotlist) {
            // Zoom -1 is passed here, so accepts implementations that test zoom see -1.
            if (track.size2() <= 1 || !isEnabled(track, -1)) {
                continue;
            }
            int trackId = track.getId();
            T state = states.get(trackId);
            if (state == null) {
                // A new state is made the first time a track id is seen and reused on later calls.
                state = createState(track);
                states.put(trackId, state);
            }
            accumulate(context, track, state);
            updateRange(stats, state);
        }
        // The return tells whether the ramp changed once all tracks are folded in.
        return updateScale (stats);
    }
}
