/*
 * A GLSurfaceView that owns a MapRenderer and forwards to it track, waypoint and rectangle data,
 * layout changes, touch, key and joystick input, and activity lifecycle calls. initialize must run
 * before any other method, because it creates the renderer, the managers and the preferences that
 * the other methods use. Rendering is started and stopped in onActivityStart and onActivityStop,
 * or in onResume and onPause when the "stop_opengl" preference is set. Tracks requested through
 * loadTracks can arrive later through onTrackLoaded, which adds them to the renderer's track map.
 */
package com.norrelia.mytrails;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.Keep;

import com.norrelia.mytrails.compat.TouchDetector;
import com.norrelia.mytrails.loader.TileLoader;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.manager.WaypointManager;
import com.norrelia.mytrails.model.AreaSelection;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.model.Waypoint;
import com.norrelia.mytrails.state.TrackEvent;
import com.norrelia.mytrails.state.TrackEvent2;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.Rectangle;

import java.util.HashMap;
import java.util.List;

import de.greenrobot.event.EventBus;

public class MapView extends GLSurfaceView implements TrackManager.TrackListener, SharedPreferences.OnSharedPreferenceChangeListener {

    MapRenderer mapRenderer;
    TrackManager manager;
    WaypointManager dataManager;
    SharedPreferences preferences;
    /**
     * Holds the renderer's tile loader between stopRendering and startRendering so a restart can
     * give it back.
     */
    TileLoader loader = null;
    /**
     * Read from "stop_opengl" in initialize; it decides whether rendering stops on pause or only
     * on activity stop.
     */
    boolean stopWhenPaused = false;
    /**
     * Zoom flag from the last loadTracks call, kept so that tracks arriving later through
     * onTrackLoaded also trigger a zoom.
     */
    private boolean reloadPending;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reads the current sample when historyPos is negative, otherwise that historical sample, and
     * zeroes anything inside the device's flat range. With flat 0.1, a value of 0.05 gives 0 and
     * -0.5 gives -0.5. It also gives 0 when the device reports no range for the axis.
     */
    private static float getAxisWithDeadzone(MotionEvent event,
                                             InputDevice device, int axis, int historyPos) {
        InputDevice.MotionRange range =
                device.getMotionRange(axis, event.getSource());
        if (range != null) {
            float flat = range.getFlat();
            float value = historyPos < 0 ?
                    event.getAxisValue(axis) :
                    event.getHistoricalAxisValue(axis, historyPos);
            if (Math.abs(value) > flat) {
                return value;
            }
        }
        return 0;
    }

    /**
     * Scales each axis by -1000 into a fling velocity; for example, X at 0.5 gives vx = -500. The
     * same event is passed as both fling events. It returns true only when at least one axis is
     * outside its dead zone.
     */
    private boolean handleJoystickMotion(MotionEvent event, int historyPos) {
        InputDevice device = event.getDevice();
        float vx = getAxisWithDeadzone(event, device, MotionEvent.AXIS_X, historyPos) * -1000;
        float vy = getAxisWithDeadzone(event, device, MotionEvent.AXIS_Y, historyPos) * -1000;
        if (vx != 0 || vy != 0) {
            mapRenderer.gestureListener.onFling(event, event, vx, vy);
            return true;
        }
        return false;
    }

    public void appendRectangles(String s, int color, boolean renderLabels) {
        // The renderer's list is changed only under its own lock. requestRender is needed because
        // the view renders only when dirty.
        synchronized (mapRenderer.rectangles) {
            mapRenderer.rectangles.addAll(Rectangle.parse(s, color, renderLabels));
        }
        requestRender();
    }

    @Keep
    public void addRectangles(String s, int color) {
        appendRectangles(s, color, true);
    }

    public void clearRectangles() {
        synchronized (mapRenderer.rectangles) {
            mapRenderer.rectangles.clear();
        }
        requestRender();
    }

    public void resetMap() {
        mapRenderer.resetMap();
    }

    public void loadTrack(int trackId) {
        // -1 clears the display: an empty array leaves the renderer with an empty map rather than
        // null.
        if (trackId == -1)
            loadTracks(new int[0], false);
        else
            loadTracks(new int[]{trackId}, false);
    }

    public void loadTracks(int[] tracks, boolean zoom) {
        this.reloadPending = zoom;
        // A null array sets the renderer's tracks to null, after which onTrackLoaded ignores
        // arriving tracks.
        if (tracks == null) {
            mapRenderer.setTracks(null);
            return;
        }
        // This view is passed as listener, so entries whose track is still null are skipped here
        // and added later by onTrackLoaded.
        TrackManager.CachedTrack[] cache = manager.loadTracks(tracks, this);
        HashMap<Integer, TrackReadOnly> map = new HashMap<Integer, TrackReadOnly>();
        for (TrackManager.CachedTrack cachedTrack : cache)
            if (cachedTrack.track != null)
                map.put(cachedTrack.trackId, cachedTrack.track);
        mapRenderer.setTracks(map);
        if (zoom) {
            mapRenderer.zoomToTracks(-2);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        Logger.debug("MyTrails", "MapView: fitSystemWindows " + insets);
        // Insets become padding; returning false leaves them unconsumed.
        setPadding(insets.left, insets.top, insets.right, insets.bottom);
        mapRenderer.updateLayout();
        return false;
    }

    public void showTracks(List<Waypoint> waypoints) {
        mapRenderer.setWaypoints(waypoints);
    }
    
    public AreaSelection getAreaSelection() {
        return mapRenderer.areaSelection;
    }

    public MapRenderer getMapRenderer() {
        return mapRenderer;
    }

    @Override
    public int getPaddingBottom() {
        int padding = super.getPaddingBottom();
        // Only when no bottom padding is set and the MyTrails legend is visible is the legend
        // height reserved. Padding 0 with a legend 120 high gives 120, while padding 48 stays 48.
        if (padding == 0 && getContext() instanceof MyTrails && ((MyTrails) getContext()).getLegendView() != null && ((MyTrails) getContext()).getLegendView().getVisibility() == VISIBLE)
            padding += ((MyTrails) getContext()).getLegendView().getHeight();
        return padding;
    }

    public void addTracks(boolean scroll, Waypoint... segments) {
        mapRenderer.addWaypoints(segments);
        if (scroll)
            mapRenderer.zoomToWaypoints(-2);
    }

    public void setTracksByIds(int... trackIds) {
        showTracks(dataManager.getWaypointsForTracks(trackIds));
    }

    public void startRendering() {
        Logger.debug("MyTrails", "MapView: doStart");
        // The saved loader is reattached only if the renderer has none of its own.
        if (loader != null && mapRenderer.tileLoader == null) {
            mapRenderer.setLoader(loader);
        }
        mapRenderer.doStart();
    }

    public void stopRendering() {
        Logger.debug("MyTrails", "MapView: doStop");
        loader = mapRenderer.tileLoader;
        mapRenderer.doStop();
    }

    public void initialize(Activity activity, boolean initFinished) {
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        manager = TrackManager.getOrCreate(activity.getApplicationContext());
        dataManager = WaypointManager.getOrCreate(activity.getApplicationContext());

        mapRenderer = new MapRenderer(this, preferences, activity, initFinished, false);
        // setRenderMode must follow setRenderer, since GLSurfaceView has no render thread before
        // then.
        setRenderer(mapRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setOnKeyListener(mapRenderer);
        setOnTouchListener(new TouchDetector(activity, mapRenderer));
        setFocusable(true);
        setFocusableInTouchMode(true);
        stopWhenPaused = preferences.getBoolean("stop_opengl", false);

        // Runs on every layout pass so the renderer tracks size and padding changes.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mapRenderer.updateLayout();
            }
        });
    }

    public void onActivityDestroy() {
        Logger.debug("MyTrails", "MapView: onDestroy");
        mapRenderer.destroy();
        // Detaches this view from every track it was listening to, so no further load callbacks
        // reach it.
        manager.removeListenerOnAll(this);
    }

    public void onActivityStart() {
        Logger.debug("MyTrails", "MapView: onStart");
        if (!stopWhenPaused)
            startRendering();
        // Registration pairs with the unregister call in onActivityStop, so the onEvent handlers
        // fire only between the two.
        EventBus.getDefault().register(this);
    }

    @Keep
    public void onEvent(TrackEvent2 event) {
        mapRenderer.refresh();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        Logger.warning("MyTrails", "MapView: " + AppUtil.describeObject(event));
        // Check that the event came from a joystick since a generic motion event
        // could be almost anything.
        boolean handled = false;
        // Only joystick move events are handled. Historical samples are taken oldest first, then
        // the current one (-1), and each can fling. The result is returned without calling super,
        // even when no sample left the dead zone.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) ==
                InputDevice.SOURCE_JOYSTICK &&
                event.getAction() == MotionEvent.ACTION_MOVE) {
            int historySize = event.getHistorySize();
            for (int i = 0; i < historySize; i++) {
                handled |= handleJoystickMotion(event, i);
            }
            handled |= handleJoystickMotion(event, -1);
            return handled;
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;
        // An unspecified width takes the height's size for both sides, and the reverse when the
        // height is unspecified. For example, width UNSPECIFIED with height 801 gives 801x801,
        // then 800x800 after rounding.
        if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            width = View.MeasureSpec.getSize(heightMeasureSpec);
            height = View.MeasureSpec.getSize(heightMeasureSpec);
        } else if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            width = View.MeasureSpec.getSize(widthMeasureSpec);
            height = View.MeasureSpec.getSize(widthMeasureSpec);
        } else {
            width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        }

        // Round odd dimensions down to even values
        if (width % 2 != 0)
            width -= 1;
        if (height % 2 != 0)
            height -= 1;

        setMeasuredDimension(width, height);
    }


    @Override
    public void onPause() {
        Logger.debug("MyTrails", "MapView: onPause");
        // The preference listener is dropped first; the GL thread then pauses before the renderer
        // does. Rendering is stopped here only in "stop_opengl" mode.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
        mapRenderer.pause();
        if (stopWhenPaused)
            stopRendering();
    }

    @Override
    public void onResume() {
        Logger.debug("MyTrails", "MapView: onResume");
        preferences.registerOnSharedPreferenceChangeListener(this);
        // In "stop_opengl" mode, rendering restarts before the GL thread resumes.
        if (stopWhenPaused)
            startRendering();
        super.onResume();
        mapRenderer.resume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the "full_screen_menu" key triggers a relayout; other keys are ignored.
        if ("full_screen_menu".equals(key))
            mapRenderer.updateLayout();
    }

    public void onActivityStop() {
        Logger.debug("MyTrails", "MapView: onStop");
        if (!stopWhenPaused)
            stopRendering();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onTrackLoaded(TrackReadOnly track) {
        // The renderer's map is changed in place. A null map means the last loadTracks call passed
        // null, so the track is dropped.
        HashMap<Integer, TrackReadOnly> map = mapRenderer.getTracks();
        if (map == null)
            return;
        map.put(track.getId(), track);
        // While reloadPending holds, every arriving track zooms again to cover all tracks loaded
        // so far.
        if (reloadPending)
            mapRenderer.zoomToTracks(-2);
    }

    @Override
    public void onTrackUnloaded(TrackReadOnly track) {

    }

    /**
     * Set visible bounds...
     *
     * @param min      Minimum bounds (bottom left)
     * @param max      Maximum bounds (top right)
     */
    public void setVisibleBounds(BasicLocation min, BasicLocation max, boolean negotiat) {
        // Packs the bounds as min latitude, max latitude, min longitude, max longitude, each
        // narrowed to float; negotiat is passed through unchanged.
        mapRenderer.setVisibleBounds(new float[]{(float) min.latitude, (float) max.latitude, (float) min.longitude, (float) max.longitude}, negotiat);
    }

    public void setLoader(TileLoader loader) {
        mapRenderer.setLoader(loader);
    }

    @Keep
    public void onEvent(TrackEvent event) {
        mapRenderer.refresh();
    }

}
