/*
 * Two threads share the map: UI-thread gestures, keys and setters change the position and contents
 * and call requestRender, and the GL thread draws in onDrawFrame. Map position, padding, loader
 * handoff and info panel are guarded by this object's monitor, track buffers by the trackRenders
 * map, and waypoints and rectangles by their own lists. onDrawFrame copies the position under the
 * lock, shuts down a replaced loader with GL, sets up a new one, then draws tiles, tracks,
 * rectangles, waypoints and the panel in that layering. Track buffers are built for one zoom and
 * are rebuilt when the zoom, the track set or the colouring changes. Touches resolve to world
 * pixels with screenToPixel and go to the ControllerListener.
 */
package com.norrelia.mytrails;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.norrelia.mytrails.loader.TileLoader;
import com.norrelia.mytrails.manager.TileCacheManager;
import com.norrelia.mytrails.model.AreaSelection;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.MapPixel;
import com.norrelia.mytrails.model.TileKey;
import com.norrelia.mytrails.model.TouchResult;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.model.TrackRecordable;
import com.norrelia.mytrails.model.Waypoint;
import com.norrelia.mytrails.render.RenderContext;
import com.norrelia.mytrails.track.ElevationOverlay;
import com.norrelia.mytrails.track.GradeType;
import com.norrelia.mytrails.track.MarkerOverlay;
import com.norrelia.mytrails.track.NullType;
import com.norrelia.mytrails.track.RangeColorOverlay;
import com.norrelia.mytrails.track.SensorSpeedType;
import com.norrelia.mytrails.track.SlopeOverlay;
import com.norrelia.mytrails.track.SpeedType;
import com.norrelia.mytrails.track.TimeType;
import com.norrelia.mytrails.track.TrackType;
import com.norrelia.mytrails.uiutil.ThreeFingerSwipeDetector;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.MapBackedSet;
import com.norrelia.mytrails.util.MercatorProjection;
import com.norrelia.mytrails.util.PoolableTile;
import com.norrelia.mytrails.util.Rectangle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the map: the tiles of the TileLoader as textured quads, then the tracks, rectangles, area
 * selection, waypoints, location and the info panel, and turns gestures into map moves and touch
 * hits. The map state is kept in plain fields: the centre in world units (0..1 across the Mercator
 * square, so it does not change with the zoom), the zoom level and the scale of a pinch in progress.
 * Gestures change it on the UI thread and frames read it on the GL thread, both under this
 * object's lock.
 */
public class MapRenderer implements GLSurfaceView.Renderer, View.OnKeyListener {

    /**
     * Accuracy limits in metres of the accuracy colouring (track/RangeColorOverlay).
     */
    public static final int smallRange = 20;
    public static final int fullRange = 100;

    /**
     * Upper cap of maxZoom even when the loader's chain goes deeper.
     */
    static final int MAX_ZOOM = 22;
    /**
     * Zoom used to convert locations to world units; (256 << 20) pixels still fit an int.
     */
    static final int WORLD_ZOOM = 20;
    /**
     * Deepest zoom a fit goes to, e.g. for a single waypoint.
     */
    static final int MAX_FIT_ZOOM = 17;

    /**
     * Receives what a touch hit.
     */
    public interface ControllerListener {
        void onTracksNearby(TreeMap<Integer, TouchResult> itemsOnMap);

        void onTrackSelected(TouchResult tr);

        void onWaypointsNearby(Collection<Waypoint> waypoints);

        void onWaypointSelected(Waypoint w);

        void onWaypointAction(Waypoint w, BasicLocation loc);

        void onGeoPointPressed(BasicLocation l);

        void onOverlayItemTapped(AreaSelection selection);

        /**
         * The user changed the area selection (dragged a corner, or a long press placed it).
         */
        void onOverlayEmptyTap(AreaSelection areaSelection);

        void onSelectionCleared();
    }

    /**
     * Every use checks for null: requestRender, the legend, padding and the delayed info-panel
     * redraw all skip when drawing off screen.
     */
    final MapView view;
    final SharedPreferences prefs;
    final Context context;
    final boolean widget;
    final float density;
    /**
     * Half the side of the square hit box, in screen pixels; hit tests divide it by scale to get
     * world pixels.
     */
    final float touchRadius;
    final float lineWidth;
    TileCacheManager cacheManager = null;

    /**
     * The loader last set; it stays while rendering is stopped.
     */
    public TileLoader loader = null;
    /**
     * The loader drawing now, null while rendering is stopped.
     */
    public TileLoader tileLoader = null;
    /**
     * The loader replaced by setLoader, kept until the next frame so it is shut down on the GL
     * thread with a GL handle and can delete its textures.
     */
    TileLoader retiredLoader = null;
    /**
     * Set by setLoader and by a new surface; the first frame that has a loader calls
     * initForRendering once and clears it.
     */
    boolean loaderInitPending = false;

    public final ArrayList<Rectangle> rectangles = new ArrayList<Rectangle>();
    public AreaSelection areaSelection = null;
    /**
     * When set, the listener hears of every step of a corner drag, not only of its end.
     */
    public boolean autoRedraw = false;
    /**
     * Set when the map sits in a fragment page; drags are then kept from the parent.
     */
    public boolean inFragment = false;
    public Waypoint target = null;

    public final GestureListener gestureListener = new GestureListener();
    public final ScaleListener scaleListener = new ScaleListener();
    ControllerListener controllerListener = null;

    /**
     * Fractions of the Mercator square, the same at every zoom; x wraps into 0..1, y is clamped to
     * 0..1 by pan.
     */
    double centerX = 0.5;
    double centerY = 0.5;
    int zoomLevel = 2;
    /**
     * Pinch scale at zoomLevel, kept within 0.5..2 by onScale; setZoom puts it back to 1.
     */
    float scale = 1f;
    /**
     * Once true, a newly set loader's default centre and zoom no longer move the map.
     */
    boolean positioned = false;
    int width = 0;
    int height = 0;
    int paddingLeft, paddingTop, paddingRight, paddingBottom;
    /**
     * Bounds asked for before the surface had a size; onSurfaceChanged applies them.
     */
    double[] pendingFit = null;
    /**
     * Fling speed in screen pixels per second, slowed each frame by animateFling.
     */
    float flingVx, flingVy;
    float friction = 3f;
    long lastFrameTime = 0;
    /**
     * Set in onDown when the touch starts on a corner handle, so onFling does not throw the map at
     * the end of a corner drag.
     */
    boolean handleDrag = false;
    boolean started = false;

    /**
     * Replaced as a whole by setTracks and read without a lock; visibleTracks copies its values.
     */
    HashMap<Integer, TrackReadOnly> tracks = null;
    TrackRecordable recording = null;
    final ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
    BasicLocation location = null;
    TrackType trackType;
    String trackTypeName;
    boolean drawArrows;
    /**
     * Built at trackZoom; guarded by its own lock.
     */
    final HashMap<Integer, TrackRender> trackRenders = new HashMap<Integer, TrackRender>();
    /**
     * Zoom the trackRenders were built at, -1 before the first build; tracksAt only hit-tests
     * buffers of the current zoom.
     */
    int trackZoom = -1;
    /**
     * Set on the UI thread, cleared by processTracks on the GL thread.
     */
    volatile boolean tracksReset = false;
    /**
     * Published while processTracks runs so zoomChanged on the UI thread can cancel that pass.
     */
    volatile RenderContext renderContext = null;

    String infoText = null;
    boolean infoHighlight;
    int infoPriority;
    long infoExpiry;
    /**
     * Tells the GL thread to rebuild the panel texture on the next frame.
     */
    boolean infoChanged;
    int infoTexture;
    int infoTextureWidth, infoTextureHeight;

    int loadingTexture, missingTexture;
    /**
     * This frame's tiles, recycled into the pool at the start of the next drawTiles.
     */
    MapBackedSet<PoolableTile> tiles = new MapBackedSet<PoolableTile>();
    /**
     * Swapped with the loader every frame: prepareTextures keeps this set and returns the previous
     * one to fill next time.
     */
    MapBackedSet<PoolableTile> requestedTiles = new MapBackedSet<PoolableTile>();
    /**
     * Tiles of the last frame, in drawing order; originalX keeps the position of copies across
     * longitude 180.
     */
    public final ArrayList<TileKey> visibleTiles = new ArrayList<TileKey>();
    /**
     * Tiles of the last frame that were still loading.
     */
    public int loadingTiles = 0;
    public int framesDrawn = 0;

    /**
     * One tile as a triangle strip with corners (0,0), (256,0), (0,256), (256,256), so a tile
     * spans 256 world pixels.
     */
    final FloatBuffer quad = floatBuffer(0, 0, 256, 0, 0, 256, 256, 256);
    final FloatBuffer quadTexture = floatBuffer(0, 0, 1, 0, 0, 1, 1, 1);
    /**
     * A 2 by 2 square centred on the origin; marker scales it by size, so a marker's side is twice
     * its size.
     */
    final FloatBuffer square = floatBuffer(-1, -1, 1, -1, -1, 1, 1, 1);
    /**
     * Scratch corners of the last outline; drawRectangles reads them back to place the selection
     * handles.
     */
    final FloatBuffer box = floatBuffer(new float[8]);
    /**
     * Grown when a segment needs more floats than it holds, and reused across frames.
     */
    FloatBuffer arrows = null;

    /**
     * @param view         the view drawn into, null when drawing off screen (widget)
     * @param initFinished the app's storage is ready, so the tile cache can be used
     * @param widget       the map follows the location updates
     */
    public MapRenderer(MapView view, SharedPreferences prefs, Context context, boolean initFinished, boolean widget) {
        this.view = view;
        this.prefs = prefs;
        this.context = context;
        this.widget = widget;
        // Device pixels per dp; touch radius, line width, marker and text sizes are all given in
        // dp and multiplied by it.
        density = context.getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        lineWidth = 2 * density;
        readPreferences();
        // The tile cache is only used when the app's storage is ready; otherwise cacheManager
        // stays null and pause, resume and destroy skip it.
        if (initFinished) {
            cacheManager = TileCacheManager.getInstance(context.getApplicationContext());
            cacheManager.setRenderer(this);
        }
    }

    void readPreferences() {
        String name = prefs.getString(PreferenceNames.TRACK_TYPE, "none");
        // Only a changed name creates a new TrackType, so an unchanged choice keeps the current
        // one and its legend.
        if (!name.equals(trackTypeName)) {
            trackTypeName = name;
            trackType = createTrackType(name);
            updateLegend();
        }
        // Read on every call, unlike the track type, because it changes no buffer.
        drawArrows = prefs.getBoolean(PreferenceNames.TRACK_ARROWS, true);
    }

    /**
     * The colouring of the tracks; each type still checks that a track can be coloured.
     */
    static TrackType createTrackType(String name) {
        switch (name) {
            case "speed":
                return new SpeedType();
            case "sensor_speed":
                return new SensorSpeedType();
            case "grade":
                return new GradeType();
            case "time":
                return new TimeType(false);
            case "time_cyclic":
                return new TimeType(true);
            case "elevation":
                return new ElevationOverlay();
            case "accuracy":
                return new RangeColorOverlay();
            case "vertical_speed":
                return new SlopeOverlay();
            case "distance":
                return new MarkerOverlay(true);
            default:
                // "none" and any unknown name give NullType.
                return new NullType();
        }
    }

    /**
     * Hands the colouring to the main screen's legend, which shows its scale.
     */
    void updateLegend() {
        // Only the main activity has a legend; a map in any other context, or with no view, leaves
        // it untouched.
        LegendView legend = view != null && view.getContext() instanceof MyTrails ? ((MyTrails) view.getContext()).getLegendView() : null;
        if (legend != null)
            legend.setTrackType(trackType);
    }

    public static int roundToInt(double d) {
        // Rounds halves upward: 2.5 gives 3 and -2.5 gives -2.
        return (int) Math.floor(d + 0.5);
    }

    public void setControllerListener(ControllerListener listener) {
        controllerListener = listener;
    }

    /* Life cycle */

    public void doStart() {
        // Read by isShowing; the first frame after starting is requested here.
        started = true;
        requestRender();
    }

    public void doStop() {
        started = false;
        TileLoader stopped;
        TileLoader retired;
        // Both loaders are taken under the lock and shut down outside it, so the GL thread never
        // sees a loader being shut down.
        synchronized (this) {
            stopped = tileLoader;
            retired = retiredLoader;
            tileLoader = null;
            retiredLoader = null;
        }
        // The GL objects go with the surface, so the textures are only forgotten.
        if (stopped != null)
            stopped.shutdown(null);
        if (retired != null)
            retired.shutdown(null);
    }

    public void pause() {
        synchronized (this) {
            // A fling left running would carry on moving the map when rendering resumes.
            flingVx = 0;
            flingVy = 0;
        }
        // pauseWriter and resumeWriter are static on TileCacheManager; cacheManager is only
        // checked to know the cache is in use.
        if (cacheManager != null)
            TileCacheManager.pauseWriter();
    }

    public void resume() {
        if (cacheManager != null)
            TileCacheManager.resumeWriter();
        // The colouring may have been changed in the settings meanwhile.
        String before = trackTypeName;
        // Same lock as processTracks, which reads trackType on the GL thread.
        synchronized (trackRenders) {
            readPreferences();
        }
        // Only a changed colouring forces a rebuild of every track buffer.
        if (!trackTypeName.equals(before))
            tracksReset = true;
        requestRender();
    }

    public void destroy() {
        Logger.debug("MyTrails", "MapRenderer: destroy");
        // Stops the loaders first, then drops the track buffers and releases this renderer's hold
        // on the cache.
        doStop();
        synchronized (trackRenders) {
            trackRenders.clear();
        }
        if (cacheManager != null) {
            cacheManager = null;
            TileCacheManager.release();
        }
    }

    public void requestRender() {
        if (view != null)
            view.requestRender();
    }

    /**
     * True once a frame has been drawn with every tile loaded or failed.
     */
    public boolean isReady() {
        // loadingTiles comes from the last drawTiles, so before the first frame the map is never
        // ready.
        return framesDrawn > 0 && loadingTiles == 0;
    }

    public boolean isIdle() {
        // Reads the field once, so a concurrent setLoader cannot swap it between the null check
        // and the call.
        TileLoader l = tileLoader;
        return l == null || l.isIdle();
    }

    public boolean isShowing() {
        return view != null && started && view.isShown();
    }

    public void updateLayout() {
        if (view == null)
            return;
        // Under the lock because screenCenterX, read on the GL thread, combines these with the
        // size.
        synchronized (this) {
            paddingLeft = view.getPaddingLeft();
            paddingTop = view.getPaddingTop();
            paddingRight = view.getPaddingRight();
            paddingBottom = view.getPaddingBottom();
        }
        requestRender();
    }

    public void setLoader(TileLoader newLoader) {
        Logger.debug("MyTrails", "MapRenderer: setLoader " + newLoader);
        synchronized (this) {
            // Setting the loader already drawing does nothing; null is never skipped, so it always
            // clears the drawing loader.
            if (newLoader == tileLoader && newLoader != null)
                return;
            if (tileLoader != null) {
                // Shut down on the GL thread, which can delete its textures.
                if (retiredLoader != null)
                    retiredLoader.shutdown(null);
                retiredLoader = tileLoader;
            }
            loader = newLoader;
            tileLoader = newLoader;
            loaderInitPending = true;
            tracksReset = true;
            // The loader's default position applies only until the user or a fit has placed the
            // map.
            if (!positioned && newLoader != null && newLoader.getDefaultCenter() != null) {
                moveTo(newLoader.getDefaultCenter());
                if (newLoader.getDefaultZoom() > 0)
                    zoomLevel = newLoader.getDefaultZoom();
            }
            // Clamps the zoom to the new loader's range and resets the pinch scale.
            setZoom(zoomLevel);
        }
        requestRender();
    }

    MercatorProjection projection() {
        TileLoader l = loader;
        // With no loader, coordinates use the default Mercator projection.
        return l != null ? l.projection : MercatorProjection.INSTANCE;
    }

    /* Map state */

    int minZoom() {
        TileLoader l = loader;
        // Never below 0, whatever chain the loader reports.
        return l != null ? Math.max(0, l.getMinZoomChain()) : 0;
    }

    int maxZoom() {
        TileLoader l = loader;
        // At least the chain's minimum, at most MAX_ZOOM, 18 with no loader; a chain reporting min
        // 5 and max 3 gives 5.
        return l != null ? Math.min(MAX_ZOOM, Math.max(l.getMinZoomChain(), l.getMaxZoomChain())) : 18;
    }

    /**
     * Callers hold the lock.
     */
    void setZoom(int zoom) {
        // Clamped into the loader's range: asking for 25 with a chain up to 19 gives 19.
        zoom = Math.max(minZoom(), Math.min(maxZoom(), zoom));
        // Reset even when the zoom does not change, which ends any pinch scaling.
        scale = 1f;
        if (zoom != zoomLevel) {
            zoomLevel = zoom;
            zoomChanged();
        }
    }

    void zoomChanged() {
        // The tracks are rebuilt for the new zoom, so a pass in progress can stop.
        RenderContext c = renderContext;
        // Read by the track pass on the GL thread, which stops building buffers for the old zoom.
        if (c != null)
            c.cancelled = true;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int zoom) {
        synchronized (this) {
            setZoom(zoom);
            positioned = true;
        }
        requestRender();
    }

    float screenCenterX() {
        // Middle of the area left free by the padding: width 1000, left padding 100 and right
        // padding 0 give 100 + 450 = 550.
        return paddingLeft + (width - paddingLeft - paddingRight) / 2f;
    }

    float screenCenterY() {
        return paddingTop + (height - paddingTop - paddingBottom) / 2f;
    }

    /**
     * Moves the centre by a distance in screen pixels; callers hold the lock.
     */
    void pan(float dx, float dy) {
        // Width of the whole world in pixels at the current zoom.
        double world = MercatorProjection.tileSize(zoomLevel);
        // Screen pixels become world pixels by dividing by scale: at scale 2 a 100-pixel drag
        // moves the centre by 50 world pixels.
        centerX += dx / scale / world;
        centerY += dy / scale / world;
        // East-west wraps around, north-south stops at the edge.
        centerX -= Math.floor(centerX);
        centerY = Math.max(0, Math.min(1, centerY));
        positioned = true;
    }

    void panBy(float dx, float dy) {
        synchronized (this) {
            pan(dx, dy);
        }
        requestRender();
    }

    /**
     * Changes the zoom by delta, keeping the map still under the screen point.
     */
    void zoomAround(float sx, float sy, int delta) {
        synchronized (this) {
            double world = MercatorProjection.tileSize(zoomLevel);
            // World position under the screen point, worked out before the zoom changes.
            double wx = centerX + (sx - screenCenterX()) / scale / world;
            double wy = centerY + (sy - screenCenterY()) / scale / world;
            setZoom(zoomLevel + delta);
            world = MercatorProjection.tileSize(zoomLevel);
            // setZoom has put scale back to 1, so this inverse needs no division by scale; the
            // point under the finger stays put.
            centerX = wx - (sx - screenCenterX()) / world;
            centerY = wy - (sy - screenCenterY()) / world;
            // A zero move only applies the wrap and the clamp to the new centre.
            pan(0, 0);
        }
        requestRender();
    }

    void moveTo(BasicLocation loc) {
        MapPixel p = new MapPixel();
        // Projected at WORLD_ZOOM so the fraction is precise whatever zoom is showing.
        projection().fillPixel(loc, WORLD_ZOOM, p);
        double world = MercatorProjection.tileSize(WORLD_ZOOM);
        centerX = p.x / world;
        centerX -= Math.floor(centerX);
        centerY = p.y / world;
        positioned = true;
    }

    public synchronized BasicLocation getCenter() {
        BasicLocation loc = new BasicLocation();
        double world = MercatorProjection.tileSize(WORLD_ZOOM);
        projection().fillLatLon(new MapPixel((int) (centerX * world), (int) (centerY * world)), WORLD_ZOOM, loc);
        return loc;
    }

    /**
     * Half the shorter side of the visible map, in metres.
     */
    public int getVisibleRadius() {
        BasicLocation center = getCenter();
        synchronized (this) {
            // Visible map size in world pixels: a free area of 1080 by 1700 at scale 1 gives 540
            // pixels, then converted to metres at the centre.
            int pixels = (int) (Math.min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom) / 2 / scale);
            return (int) MercatorProjection.pixelsToMeters(pixels, zoomLevel, center);
        }
    }

    synchronized MapPixel screenToPixel(float sx, float sy) {
        double world = MercatorProjection.tileSize(zoomLevel);
        // Floor rather than a cast, so points left of or above the world origin go to the lower
        // pixel.
        return new MapPixel((int) Math.floor(centerX * world + (sx - screenCenterX()) / scale),
                (int) Math.floor(centerY * world + (sy - screenCenterY()) / scale));
    }

    synchronized BasicLocation screenToLocation(float sx, float sy) {
        BasicLocation loc = new BasicLocation();
        projection().fillLatLon(screenToPixel(sx, sy), zoomLevel, loc);
        return loc;
    }

    synchronized float[] locationToScreen(BasicLocation loc) {
        MapPixel p = new MapPixel();
        projection().fillPixel(loc, zoomLevel, p);
        double world = MercatorProjection.tileSize(zoomLevel);
        return new float[] { (float) (screenCenterX() + (p.x - centerX * world) * scale),
                (float) (screenCenterY() + (p.y - centerY * world) * scale) };
    }

    /**
     * Bounds are min latitude, max latitude, min longitude, max longitude; u may be null.
     */
    static double[] union(double[] u, double lat0, double lat1, double lon0, double lon1) {
        // Sorts each pair first: lat0 50 and lat1 48 give b[0] 48 and b[1] 50, then widened by u
        // when given.
        double[] b = { Math.min(lat0, lat1), Math.max(lat0, lat1), Math.min(lon0, lon1), Math.max(lon0, lon1) };
        if (u != null) {
            b[0] = Math.min(b[0], u[0]);
            b[1] = Math.max(b[1], u[1]);
            b[2] = Math.min(b[2], u[2]);
            b[3] = Math.max(b[3], u[3]);
        }
        return b;
    }

    /**
     * Centres the bounds and takes the deepest zoom that shows them whole. Before the surface has
     * a size, the fit waits for onSurfaceChanged.
     */
    void fitBounds(double[] b) {
        synchronized (this) {
            // Set even when the fit waits, so a loader arriving meanwhile does not re-centre the
            // map.
            positioned = true;
            if (width == 0 || height == 0) {
                pendingFit = b;
                return;
            }
            pendingFit = null;
            MapPixel nw = new MapPixel();
            MapPixel se = new MapPixel();
            // North-west from the largest latitude and smallest longitude; Mercator y grows
            // southwards, so se.y is not below nw.y.
            projection().fillPixel(new BasicLocation(b[1], b[2]), WORLD_ZOOM, nw);
            projection().fillPixel(new BasicLocation(b[0], b[3]), WORLD_ZOOM, se);
            double world = MercatorProjection.tileSize(WORLD_ZOOM);
            // Size of the bounds in pixels at zoom 0
            double spanX = (se.x - nw.x) / world * 256;
            double spanY = (se.y - nw.y) / world * 256;
            // Keeps a 10% margin around the bounds.
            double w = (width - paddingLeft - paddingRight) * 0.9;
            double h = (height - paddingTop - paddingBottom) * 0.9;
            // A single point has zero span, so both tests are skipped and MAX_FIT_ZOOM is used.
            int zoom = MAX_FIT_ZOOM;
            if (spanX > 0)
                zoom = Math.min(zoom, (int) Math.floor(Math.log(w / spanX) / Math.log(2)));
            if (spanY > 0)
                zoom = Math.min(zoom, (int) Math.floor(Math.log(h / spanY) / Math.log(2)));
            centerX = (nw.x + se.x) / 2.0 / world;
            centerX -= Math.floor(centerX);
            centerY = (nw.y + se.y) / 2.0 / world;
            // Clamps again to the loader's range and resets the scale.
            setZoom(zoom);
        }
        requestRender();
    }

    /**
     * Shows the area and makes it the area selection; negotiate makes the selection editable.
     * The array holds top-left latitude, bottom-right latitude, top-left longitude, bottom-right
     * longitude.
     */
    public void setVisibleBounds(float[] bounds, boolean negotiate) {
        AreaSelection selection = new AreaSelection(bounds);
        selection.editable = negotiate;
        areaSelection = selection;
        // union sorts each pair, so the corner latitudes and longitudes may come in either order.
        fitBounds(union(null, bounds[0], bounds[1], bounds[2], bounds[3]));
    }

    /**
     * @param trackId the track to show, -2 for all of them
     */
    public void zoomToTracks(int trackId) {
        double[] bounds = null;
        for (Track t : visibleTracks()) {
            if (trackId != -2 && t.getId() != trackId)
                continue;
            // The track's bounds, indexed as union expects: two latitudes, then two longitudes.
            float[] b = t.getSamples();
            // An empty recording reports latitudes out of range.
            if (b == null || Math.abs(b[0]) > 90 || Math.abs(b[1]) > 90)
                continue;
            bounds = union(bounds, b[0], b[1], b[2], b[3]);
        }
        if (bounds != null)
            fitBounds(bounds);
    }

    /**
     * @param trackId the track whose waypoints to show, -2 for all waypoints
     */
    public void zoomToWaypoints(int trackId) {
        double[] bounds = null;
        // Same lock as the GL thread's waypoint drawing and the touch tests.
        synchronized (waypoints) {
            for (Waypoint w : waypoints)
                if (trackId == -2 || w.getTrackId() == trackId)
                    bounds = union(bounds, w.getLatitude(), w.getLatitude(), w.getLongitude(), w.getLongitude());
        }
        if (bounds != null)
            fitBounds(bounds);
    }

    public void onLocationUpdate(Location location, int sourceCount, int sourceUsed, boolean isNetworkLocation) {
        BasicLocation here = new BasicLocation(location);
        synchronized (this) {
            this.location = here;
            // A widget map keeps the current location in the centre.
            if (widget)
                moveTo(here);
        }
        requestRender();
    }

    /* Contents */

    public HashMap<Integer, TrackReadOnly> getTracks() {
        return tracks;
    }

    public void setTracks(HashMap<Integer, TrackReadOnly> tracks) {
        // tracksReset makes the next frame rebuild every track buffer.
        this.tracks = tracks;
        tracksReset = true;
        requestRender();
    }

    public TrackRecordable getTrack() {
        return recording;
    }

    /**
     * The recording drawn live, as track -1.
     */
    public void setTrack(TrackRecordable track) {
        recording = track;
        tracksReset = true;
        requestRender();
    }

    /**
     * Rebuilds the tracks, with the colouring now chosen in the preferences.
     */
    public void refresh() {
        synchronized (trackRenders) {
            readPreferences();
        }
        tracksReset = true;
        requestRender();
    }

    ArrayList<Track> visibleTracks() {
        ArrayList<Track> list = new ArrayList<Track>();
        HashMap<Integer, TrackReadOnly> map = tracks;
        // The live recording comes last in the list.
        if (map != null)
            list.addAll(map.values());
        if (recording != null)
            list.add(recording);
        return list;
    }

    public void setWaypoints(List<Waypoint> list) {
        synchronized (waypoints) {
            // Keeps the elements in the renderer's own list, so later changes to the caller's list
            // do not reach the drawing.
            waypoints.clear();
            if (list != null)
                waypoints.addAll(list);
        }
        requestRender();
    }

    public void addWaypoints(Waypoint[] list) {
        synchronized (waypoints) {
            for (Waypoint w : list)
                waypoints.add(w);
        }
        requestRender();
    }

    /**
     * Clears the waypoints; tracks, rectangles and the area selection have their own setters.
     */
    public void resetMap() {
        synchronized (waypoints) {
            waypoints.clear();
        }
        requestRender();
    }

    public Waypoint getTarget() {
        return target;
    }

    public void showInfoText(String text) {
        setInfoPanel(text, false, 0, 0);
    }

    public void showBanner(String text, boolean highlight, int priority, int duration) {
        setInfoPanel(text, highlight, priority, duration);
    }

    /**
     * Shows text at the top of the map, null hides it. A panel gives way only to one of at least
     * its priority until its duration (ms, 0 for no limit) is over.
     */
    public void setInfoPanel(String text, boolean highlight, int priority, int duration) {
        synchronized (this) {
            long now = SystemClock.uptimeMillis();
            // A showing panel of higher priority blocks this one until it expires: with priority 5
            // showing, a call at 3 is dropped and a call at 5 or above replaces it.
            if (infoText != null && priority < infoPriority && (infoExpiry == 0 || now < infoExpiry))
                return;
            infoText = text;
            infoHighlight = highlight;
            // Hiding the panel resets the priority, so any later text can show.
            infoPriority = text == null ? 0 : priority;
            infoExpiry = duration > 0 ? now + duration : 0;
            infoChanged = true;
        }
        requestRender();
        // Wakes the renderer when the duration ends, because onDrawFrame clears an expired panel
        // only when a frame is drawn.
        if (duration > 0 && view != null)
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestRender();
                }
            }, duration);
    }

    /**
     * Places a new editable area selection around the location, half the visible map wide.
     */
    public void setLongPressLocation(BasicLocation location) {
        AreaSelection selection;
        synchronized (this) {
            MapPixel p = new MapPixel();
            projection().fillPixel(location, zoomLevel, p);
            // A quarter of the shorter free side, at least 64 pixels, in world pixels: 1080 by
            // 1920 at scale 1 gives 270, so a 540-pixel box, half the screen width.
            int half = (int) (Math.max(Math.min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom), 64) / 4 / scale);
            BasicLocation topLeft = new BasicLocation();
            BasicLocation bottomRight = new BasicLocation();
            projection().fillLatLon(new MapPixel(p.x - half, p.y - half), zoomLevel, topLeft);
            projection().fillLatLon(new MapPixel(p.x + half, p.y + half), zoomLevel, bottomRight);
            selection = new AreaSelection(topLeft, bottomRight, -1);
            areaSelection = selection;
        }
        requestRender();
        if (controllerListener != null)
            controllerListener.onOverlayEmptyTap(new AreaSelection(selection));
    }

    /* Touch */

    /**
     * Corner of the editable selection under the screen point: 0 top left, 1 top right, 2 bottom
     * left, 3 bottom right, -1 none.
     */
    synchronized int hitHandle(AreaSelection selection, float sx, float sy) {
        for (int i = 0; i < 4; i++) {
            // Corner i takes the top latitude for 0 and 1, the bottom one for 2 and 3, and the
            // left longitude for even i.
            float[] p = locationToScreen(new BasicLocation(i < 2 ? selection.topLeft.latitude : selection.bottomRight.latitude,
                    i % 2 == 0 ? selection.topLeft.longitude : selection.bottomRight.longitude));
            // A square test, not a circle: within touchRadius on both axes.
            if (Math.abs(p[0] - sx) < touchRadius && Math.abs(p[1] - sy) < touchRadius)
                return i;
        }
        return -1;
    }

    static void moveHandle(AreaSelection selection, BasicLocation loc) {
        // Uses the same corner numbering as hitHandle, so the dragged corner follows the finger.
        if (selection.selectedHandle < 2)
            selection.topLeft.latitude = loc.latitude;
        else
            selection.bottomRight.latitude = loc.latitude;
        if (selection.selectedHandle % 2 == 0)
            selection.topLeft.longitude = loc.longitude;
        else
            selection.bottomRight.longitude = loc.longitude;
    }

    static boolean contains(AreaSelection selection, BasicLocation loc) {
        // Takes min and max of each pair, so the test still holds while a drag has crossed two
        // corners over.
        return loc.latitude <= Math.max(selection.topLeft.latitude, selection.bottomRight.latitude)
                && loc.latitude >= Math.min(selection.topLeft.latitude, selection.bottomRight.latitude)
                && loc.longitude <= Math.max(selection.topLeft.longitude, selection.bottomRight.longitude)
                && loc.longitude >= Math.min(selection.topLeft.longitude, selection.bottomRight.longitude);
    }

    /**
     * End of a touch: a corner drag is over, the selection is put back to north-west/south-east
     * corners and reported.
     */
    public void onTouchUp() {
        AreaSelection changed = null;
        synchronized (this) {
            AreaSelection selection = areaSelection;
            if (selection != null && selection.selectedHandle >= 0) {
                // Puts the larger latitude on top and the smaller longitude on the left again
                // after a drag has crossed the corners.
                if (selection.topLeft.latitude < selection.bottomRight.latitude) {
                    double lat = selection.topLeft.latitude;
                    selection.topLeft.latitude = selection.bottomRight.latitude;
                    selection.bottomRight.latitude = lat;
                }
                if (selection.topLeft.longitude > selection.bottomRight.longitude) {
                    double lon = selection.topLeft.longitude;
                    selection.topLeft.longitude = selection.bottomRight.longitude;
                    selection.bottomRight.longitude = lon;
                }
                // Ends the drag; onScroll goes back to panning.
                selection.selectedHandle = -1;
                changed = new AreaSelection(selection);
            }
        }
        if (changed != null && controllerListener != null)
            controllerListener.onOverlayEmptyTap(changed);
        requestRender();
    }

    ArrayList<Waypoint> waypointsAt(float sx, float sy) {
        ArrayList<Waypoint> hits = new ArrayList<Waypoint>();
        MapPixel p;
        int zoom;
        float radius;
        synchronized (this) {
            // Position and radius are taken under the lock, and the waypoint scan then runs
            // without it.
            p = screenToPixel(sx, sy);
            zoom = zoomLevel;
            // touchRadius in world pixels at the current scale.
            radius = touchRadius / scale;
        }
        MercatorProjection proj = projection();
        float best = Float.MAX_VALUE;
        synchronized (waypoints) {
            for (Waypoint w : waypoints) {
                MapPixel wp = w.render(proj, zoom, 1f);
                float dx = Math.abs(wp.x - p.x);
                float dy = Math.abs(wp.y - p.y);
                if (dx <= radius && dy <= radius) {
                    // The nearest one comes first.
                    if (dx + dy < best) {
                        best = dx + dy;
                        hits.add(0, w);
                    } else
                        hits.add(w);
                }
            }
        }
        return hits;
    }

    /**
     * Track hits keyed by their distance in pixels.
     */
    TreeMap<Integer, TouchResult> tracksAt(float sx, float sy) {
        TreeMap<Integer, TouchResult> hits = new TreeMap<Integer, TouchResult>();
        MapPixel p;
        int zoom;
        int radius;
        synchronized (this) {
            p = screenToPixel(sx, sy);
            zoom = zoomLevel;
            radius = (int) (touchRadius / scale);
        }
        synchronized (trackRenders) {
            // Buffers built at another zoom have other pixel coordinates, so they give no hits
            // until rebuilt.
            if (trackZoom != zoom)
                return hits;
            for (TrackRender r : trackRenders.values()) {
                TouchResult tr = r.nearestPath(p.x, p.y, radius, true);
                if (tr != null) {
                    int key = tr.touchDistance;
                    // Keys must be unique in the map: two tracks both at distance 7 get keys 7 and
                    // 8.
                    while (hits.containsKey(key))
                        key++;
                    hits.put(key, tr);
                }
            }
        }
        return hits;
    }

    boolean singleTap(float sx, float sy) {
        ControllerListener listener = controllerListener;
        if (listener == null)
            return false;
        AreaSelection selection = areaSelection;
        // Checked in order: inside the area selection, then waypoints, then tracks; the first kind
        // hit wins.
        if (selection != null && contains(selection, screenToLocation(sx, sy))) {
            listener.onOverlayItemTapped(new AreaSelection(selection));
            return true;
        }
        ArrayList<Waypoint> hitWaypoints = waypointsAt(sx, sy);
        if (hitWaypoints.size() == 1) {
            listener.onWaypointSelected(hitWaypoints.get(0));
            return true;
        }
        if (hitWaypoints.size() > 1) {
            listener.onWaypointsNearby(hitWaypoints);
            return true;
        }
        TreeMap<Integer, TouchResult> hitTracks = tracksAt(sx, sy);
        if (hitTracks.size() == 1) {
            listener.onTrackSelected(hitTracks.firstEntry().getValue());
            return true;
        }
        if (hitTracks.size() > 1) {
            listener.onTracksNearby(hitTracks);
            return true;
        }
        // A tap on empty map also counts as handled, so once a listener is set every single tap is
        // consumed.
        listener.onSelectionCleared();
        return true;
    }

    void longPress(float sx, float sy) {
        ControllerListener listener = controllerListener;
        if (listener == null)
            return;
        BasicLocation loc = screenToLocation(sx, sy);
        ArrayList<Waypoint> hitWaypoints = waypointsAt(sx, sy);
        // A long press on a waypoint acts on the nearest one hit and also passes the pressed
        // location.
        if (!hitWaypoints.isEmpty())
            listener.onWaypointAction(hitWaypoints.get(0), loc);
        else
            listener.onGeoPointPressed(loc);
    }

    /**
     * Scroll pans (or drags a corner of the editable selection), fling throws the map, double tap
     * zooms in, long press and single tap go to the controller listener.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            synchronized (MapRenderer.this) {
                flingVx = 0;
                flingVy = 0;
                AreaSelection selection = areaSelection;
                if (selection != null)
                    selection.selectedHandle = selection.editable ? hitHandle(selection, e.getX(), e.getY()) : -1;
                handleDrag = selection != null && selection.selectedHandle >= 0;
            }
            if (inFragment && view != null && view.getParent() != null)
                view.getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            AreaSelection changed = null;
            synchronized (MapRenderer.this) {
                AreaSelection selection = areaSelection;
                if (selection != null && selection.selectedHandle >= 0) {
                    // Moves the grabbed corner to the finger; with autoRedraw each step is
                    // reported, otherwise only onTouchUp reports.
                    moveHandle(selection, screenToLocation(e2.getX(), e2.getY()));
                    if (autoRedraw)
                        changed = new AreaSelection(selection);
                } else
                    pan(distanceX, distanceY);
            }
            if (changed != null && controllerListener != null)
                controllerListener.onOverlayEmptyTap(changed);
            requestRender();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            synchronized (MapRenderer.this) {
                // A corner drag must not end in a fling.
                if (handleDrag)
                    return false;
                flingVx = velocityX;
                flingVy = velocityY;
                // Higher friction in the preferences makes a fling stop sooner.
                friction = prefs.getBoolean(PreferenceNames.MAP_FRICTION_HIGH, false) ? 8f : 3f;
                // The first fling frame measures its time step from now.
                lastFrameTime = SystemClock.uptimeMillis();
            }
            requestRender();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            zoomAround(e.getX(), e.getY(), 1);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            longPress(e.getX(), e.getY());
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return singleTap(e.getX(), e.getY());
        }
    }

    /**
     * Pinch zoom: the map scales around the focus and passes to the next zoom level at twice or
     * half the size; at the end it settles on the nearest zoom level.
     */
    public class ScaleListener {
        public boolean onScaleBegin(float focusX, float focusY) {
            synchronized (MapRenderer.this) {
                flingVx = 0;
                flingVy = 0;
            }
            return true;
        }

        public boolean onScale(float factor, float focusX, float focusY) {
            synchronized (MapRenderer.this) {
                double world = MercatorProjection.tileSize(zoomLevel);
                // World position under the pinch focus, computed before the scale changes.
                double wx = centerX + (focusX - screenCenterX()) / scale / world;
                double wy = centerY + (focusY - screenCenterY()) / scale / world;
                scale *= factor;
                // Each doubling passes to the next level: scale 4.5 at zoom 10 becomes zoom 11 at
                // 2.25, then zoom 12 at 1.125.
                while (scale > 2 && zoomLevel < maxZoom()) {
                    zoomLevel++;
                    scale /= 2;
                    zoomChanged();
                }
                while (scale < 0.5f && zoomLevel > minZoom()) {
                    zoomLevel--;
                    scale *= 2;
                    zoomChanged();
                }
                // At the ends of the zoom range the loops stop early, so the scale is held between
                // 0.5 and 2.
                scale = Math.max(0.5f, Math.min(2f, scale));
                world = MercatorProjection.tileSize(zoomLevel);
                // Re-centres so the focus point stays under the fingers at the new zoom and scale.
                centerX = wx - (focusX - screenCenterX()) / scale / world;
                centerY = wy - (focusY - screenCenterY()) / scale / world;
                pan(0, 0);
            }
            requestRender();
            return true;
        }

        public void onScaleEnd() {
            synchronized (MapRenderer.this) {
                // Settles on the level nearest in size, with about the square root of 2 as the
                // boundary: 1.5 zooms in, 0.8 stays, 0.6 zooms out; setZoom then resets scale to
                // 1.
                setZoom(zoomLevel + (scale > 1.41f ? 1 : scale < 0.71f ? -1 : 0));
            }
            requestRender();
        }
    }

    /**
     * Swipe up zooms in, swipe down zooms out.
     */
    public boolean onThreeFingerSwipe(ThreeFingerSwipeDetector detector) {
        switch (detector.getDirection()) {
            case 1:
                zoomAround(screenCenterX(), screenCenterY(), 1);
                return true;
            case 2:
                zoomAround(screenCenterX(), screenCenterY(), -1);
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (prefs.getBoolean(PreferenceNames.NO_VOLUME_ZOOM, false))
                    return false;
                // The reverse setting flips the keys: volume up with reverse on gives false and
                // zooms out.
                boolean in = (keyCode == KeyEvent.KEYCODE_VOLUME_UP) != prefs.getBoolean(PreferenceNames.REVERSE_VOLUME_ZOOM, false);
                zoomAround(screenCenterX(), screenCenterY(), in ? 1 : -1);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Each arrow key pans a quarter of the screen.
                panBy(-width / 4f, 0);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                panBy(width / 4f, 0);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                panBy(0, -height / 4f);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                panBy(0, height / 4f);
                return true;
            default:
                return false;
        }
    }

    /* Drawing, on the GL thread */

    static FloatBuffer floatBuffer(float... values) {
        // GL reads vertex data from direct buffers in native byte order, 4 bytes per float.
        ByteBuffer bb = ByteBuffer.allocateDirect(values.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(values);
        fb.position(0);
        return fb;
    }

    static int createTexture(GL10 gl, Bitmap bitmap) {
        // A bitmap that did not decode gives texture 0.
        if (bitmap == null)
            return 0;
        int[] ids = new int[1];
        gl.glGenTextures(1, ids, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[0]);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        return ids[0];
    }

    static void setColor(GL10 gl, int color) {
        // The colour's alpha is ignored; lines and markers are drawn opaque.
        gl.glColor4f(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, 1f);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Logger.debug("MyTrails", "MapRenderer: onSurfaceCreated");
        gl.glClearColor(0.9f, 0.9f, 0.9f, 1f);
        gl.glDisable(GL10.GL_DITHER);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        // Alpha blending lets the translucent info panel and transparent texture areas show what
        // is beneath.
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glLineWidth(lineWidth);
        // The loader hands these back from getTextureId for tiles still loading and tiles that
        // failed.
        loadingTexture = createTexture(gl, BitmapFactory.decodeResource(context.getResources(), R.drawable.loading));
        missingTexture = createTexture(gl, BitmapFactory.decodeResource(context.getResources(), R.drawable.missing));
        synchronized (this) {
            // Textures of an earlier context are gone with it.
            loaderInitPending = true;
            // The old panel texture belongs to the lost context; clearing the id keeps
            // drawInfoPanel from deleting it in the new one.
            infoTexture = 0;
            infoChanged = true;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.debug("MyTrails", "MapRenderer: onSurfaceChanged " + width + "x" + height);
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Screen pixels, y down as in the view
        gl.glOrthof(0, width, height, 0, -1, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        double[] fit;
        synchronized (this) {
            this.width = width;
            this.height = height;
            // A fit asked for before the size was known is applied now that width and height are
            // set.
            fit = pendingFit;
        }
        // Reads the padding again, as the view is laid out by now.
        updateLayout();
        if (fit != null)
            fitBounds(fit);
        requestRender();
    }

    /**
     * Callers hold the lock. Returns true while the map is still moving.
     */
    boolean animateFling(long now) {
        // Seconds since the previous frame; the time is updated even when idle, so a later step
        // does not cover idle time.
        float dt = (now - lastFrameTime) / 1000f;
        lastFrameTime = now;
        if (flingVx == 0 && flingVy == 0)
            return false;
        // Capped at 0.1 s, so a frame after a long gap moves the map by at most a tenth of a
        // second of fling.
        if (dt > 0.1f)
            dt = 0.1f;
        // The fling velocity is the finger's direction; the centre moves the opposite way, so the
        // map follows the finger.
        pan(-flingVx * dt, -flingVy * dt);
        // Exponential slowdown: friction 3 over a 16 ms frame keeps about 95% of the speed.
        float decay = (float) Math.exp(-friction * dt);
        flingVx *= decay;
        flingVy *= decay;
        // Below 50 dp per second in total the fling ends.
        if (Math.abs(flingVx) + Math.abs(flingVy) < 50 * density) {
            flingVx = 0;
            flingVy = 0;
        }
        return true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long now = SystemClock.uptimeMillis();
        TileLoader retired;
        TileLoader current;
        boolean initLoader;
        boolean moving;
        int zoom;
        float s, scx, scy, left, right, top, bottom;
        double cx, cy;
        synchronized (this) {
            // All shared state is read in this block; GL calls below run without the lock.
            moving = animateFling(now);
            retired = retiredLoader;
            retiredLoader = null;
            current = tileLoader;
            // Without a loader the flag stays set, so initialisation happens on the first frame
            // that has one.
            initLoader = loaderInitPending && current != null;
            if (initLoader)
                loaderInitPending = false;
            // Clears a panel whose duration is over; the delayed request from setInfoPanel brings
            // this frame.
            if (infoExpiry != 0 && now >= infoExpiry) {
                infoText = null;
                infoExpiry = 0;
                infoPriority = 0;
                infoChanged = true;
            }
            zoom = zoomLevel;
            s = scale;
            scx = screenCenterX();
            scy = screenCenterY();
            // How far the screen reaches left, right, up and down from the centre, in world
            // pixels: scx 540 at scale 2 gives left 270.
            left = scx / s;
            right = (width - scx) / s;
            top = scy / s;
            bottom = (height - scy) / s;
            double world = MercatorProjection.tileSize(zoom);
            cx = centerX * world;
            cy = centerY * world;
        }
        if (retired != null)
            retired.shutdown(gl);
        if (initLoader)
            current.initForRendering(loadingTexture, missingTexture, view);

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // Moves the origin to the screen centre and applies the pinch scale to all map drawing.
        gl.glTranslatef(scx, scy, 0);
        gl.glScalef(s, s, 1);
        // From here on, units are pixels of the world at this zoom, from the centre.
        drawTiles(gl, current, zoom, cx, cy, left, right, top, bottom);
        drawTracks(gl, zoom, cx, cy);
        drawRectangles(gl, zoom, cx, cy, s);
        drawWaypoints(gl, zoom, cx, cy, s);
        // Back to plain screen pixels for the panel, which does not move with the map.
        gl.glLoadIdentity();
        drawInfoPanel(gl);
        framesDrawn++;
        // Keeps frames coming while a fling is running.
        if (moving)
            requestRender();
    }

    void drawTiles(GL10 gl, TileLoader loader, int zoom, double cx, double cy, float left, float right, float top, float bottom) {
        // Last frame's tiles go back to the pool before this frame's set is built.
        PoolableTile.recycleCollection(tiles);
        tiles.clear();
        visibleTiles.clear();
        int n = MercatorProjection.tilesPerAxis(zoom);
        // x is not clamped, so tiles left of 0 or right of the last column are the copies across
        // longitude 180; y stops at the world's edges.
        int x0 = (int) Math.floor((cx - left) / 256);
        int x1 = (int) Math.floor((cx + right) / 256);
        int y0 = Math.max(0, (int) Math.floor((cy - top) / 256));
        int y1 = Math.min(n - 1, (int) Math.floor((cy + bottom) / 256));
        // Centre in tile units, shifted half a tile so it compares with tile corners: cx 384 gives
        // 1.0, so tile 1 gets priority 0 and tile 3 gets -400.
        double tx = cx / 256 - 0.5;
        double ty = cy / 256 - 0.5;
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++) {
                visibleTiles.add(new TileKey(x, y, zoom));
                PoolableTile tile = PoolableTile.obtain(x, y, zoom);
                // Tiles nearer the centre load first.
                tile.setPriority((int) (-100 * ((x - tx) * (x - tx) + (y - ty) * (y - ty))));
                // When the world is narrower than the screen, copies share one tile.
                if (!tiles.add(tile))
                    PoolableTile.POOL.release(tile);
            }
        if (loader == null) {
            loadingTiles = 0;
            return;
        }
        // Lets the loader upload finished tiles with this frame's set in hand.
        loader.finishLoads(gl, tiles);
        int loading = 0;
        for (PoolableTile tile : tiles)
            if (!loader.isKnown(tile.tile)) {
                requestedTiles.add(PoolableTile.obtain(tile.tile.originalX, tile.tile.originalY, zoom).setPriority(tile.getPriority()));
                loading++;
            }
        // The loader keeps the set it is given and hands back the previous one, emptied.
        requestedTiles = loader.prepareTextures(requestedTiles, gl);
        // Counts the tiles requested this frame; isReady waits for it to reach 0.
        loadingTiles = loading;

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glColor4f(1, 1, 1, 1);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, quad);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexture);
        // Each visible position is drawn, copies included, each at its own place; the loader gives
        // the placeholder textures for tiles not ready.
        for (TileKey key : visibleTiles) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, loader.getTextureId(key));
            gl.glPushMatrix();
            // Tile corner relative to the centre in world pixels, where one tile is 256.
            gl.glTranslatef((float) (key.originalX * 256.0 - cx), (float) (key.originalY * 256.0 - cy), 0);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
            gl.glPopMatrix();
        }
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    /**
     * Brings the track buffers up to the tracks: all of them after a reset or a zoom change, else
     * only the points added since. Callers hold the trackRenders lock.
     */
    void processTracks(ArrayList<Track> list, int zoom) {
        if (tracksReset || trackZoom != zoom) {
            // A reset or another zoom throws away every buffer, so all tracks are built again
            // below.
            tracksReset = false;
            trackRenders.clear();
            trackZoom = zoom;
        }
        boolean grown = false;
        for (Track t : list) {
            TrackRender r = trackRenders.get(t.getId());
            // A track needs work when it has more than one point and no buffer, or its buffer
            // stops short of its points.
            if (t.size2() > 1 && (r == null || r.nextVertexPosition < t.size2()))
                grown = true;
        }
        // Nothing new, so the stats and buffers of the last pass stand.
        if (!grown)
            return;
        RenderContext context = new RenderContext();
        // Published for zoomChanged, which can cancel this pass from the UI thread.
        renderContext = context;
        // When the colour statistics have changed, colours already built are stale and the legend
        // shows the new scale.
        if (trackType.computeStats(context, list)) {
            for (TrackRender r : trackRenders.values())
                r.clearColors();
            updateLegend();
        }
        trackType.processTracks(context, list, trackRenders, projection(), zoom, 1f);
        // The pass is over, so a zoom change no longer needs to cancel it.
        renderContext = null;
    }

    void drawTracks(GL10 gl, int zoom, double cx, double cy) {
        // The track list is gathered before taking the trackRenders lock.
        ArrayList<Track> list = visibleTracks();
        synchronized (trackRenders) {
            processTracks(list, zoom);
            for (Track t : list) {
                TrackRender r = trackRenders.get(t.getId());
                if (r == null)
                    continue;
                for (TrackRender.TrackSegment seg : r.segments) {
                    // -2 marks a segment still open, which reaches the render's next free vertex.
                    int last = seg.lastVertexPosition == -2 ? r.nextVertexPosition : seg.lastVertexPosition;
                    // Fewer than two vertices give no line.
                    if (last - seg.firstVertexPosition < 2)
                        continue;
                    if (seg.colorBuffer == null)
                        seg.build(lineWidth, 0);
                    // Coloured strips carry four colour bytes after each x, y.
                    boolean colors = seg.colorDuplicate != null;
                    int stride = colors ? 12 : 8;
                    gl.glPushMatrix();
                    // Vertices are stored relative to the segment's first pixel, so the floats
                    // stay small and keep their precision at deep zooms.
                    gl.glTranslatef((float) (seg.initialPixel.x - cx), (float) (seg.initialPixel.y - cy), 0);
                    seg.colorBuffer.position(0);
                    gl.glVertexPointer(2, GL10.GL_FLOAT, stride, seg.colorBuffer);
                    if (colors) {
                        ByteBuffer c = seg.colorBuffer.duplicate();
                        // In a coloured buffer the colour bytes start after the 8 bytes of x and
                        // y.
                        c.position(8);
                        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
                        gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, stride, c);
                    } else
                        setColor(gl, t.getColor());
                    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, seg.arrowCount);
                    if (colors)
                        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
                    if (drawArrows)
                        drawArrows(gl, r, seg);
                    gl.glPopMatrix();
                }
            }
        }
    }

    /**
     * Direction arrows of one segment. TrackRender packs each corner as the point in the upper 16
     * bits plus a signed offset in the lower ones: wing, point, wing.
     */
    void drawArrows(GL10 gl, TrackRender r, TrackRender.TrackSegment seg) {
        int first = seg.firstArrowPosition;
        // -2 again marks an open segment, ending at the render's last arrow.
        int last = seg.lastArrowPosition == -2 ? r.nextArrowPosition - 1 : seg.lastArrowPosition;
        if (r.arrowBuffer == null || last < first)
            return;
        // Six values per arrow: x and y of three corners.
        int count = (last - first + 1) * 6;
        if (arrows == null || arrows.capacity() < count)
            arrows = floatBuffer(new float[count]);
        for (int i = 0; i < count; i++) {
            int v = r.arrowBuffer.get(first * 6 + i);
            // Rounds to the point by adding half of 0x10000 before the shift; v = (5 << 16) - 3
            // decodes to point 5, offset -3, value 2.
            int point = (v + 0x8000) >> 16;
            arrows.put(i, point + (v - (point << 16)));
        }
        arrows.position(0);
        gl.glColor4f(0, 0, 0, 1);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, arrows);
        // Three vertices per arrow, each arrow drawn as one triangle.
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, count / 2);
    }

    void outline(GL10 gl, MercatorProjection proj, int zoom, double cx, double cy, BasicLocation topLeft, BasicLocation bottomRight) {
        MapPixel a = new MapPixel();
        MapPixel b = new MapPixel();
        proj.fillPixel(topLeft, zoom, a);
        proj.fillPixel(bottomRight, zoom, b);
        float x0 = (float) (a.x - cx);
        float y0 = (float) (a.y - cy);
        float x1 = (float) (b.x - cx);
        float y1 = (float) (b.y - cy);
        // Corners in the order top left, top right, bottom right, bottom left, for a closed line
        // loop.
        box.put(0, x0).put(1, y0).put(2, x1).put(3, y0).put(4, x1).put(5, y1).put(6, x0).put(7, y1);
        box.position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, box);
        gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, 4);
    }

    void drawRectangles(GL10 gl, int zoom, double cx, double cy, float s) {
        MercatorProjection proj = projection();
        synchronized (rectangles) {
            for (Rectangle r : rectangles) {
                setColor(gl, r.color);
                outline(gl, proj, zoom, cx, cy, r.topLeft, r.bottomRight);
            }
        }
        AreaSelection selection = areaSelection;
        if (selection == null)
            return;
        gl.glColor4f(1, 0, 0, 1);
        outline(gl, proj, zoom, cx, cy, selection.topLeft, selection.bottomRight);
        if (selection.editable) {
            // Corner handles, the same size on screen at any scale
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, square);
            for (int i = 0; i < 8; i += 2)
                marker(gl, box.get(i), box.get(i + 1), 6 * density / s);
        }
    }

    void marker(GL10 gl, double x, double y, float size) {
        gl.glPushMatrix();
        gl.glTranslatef((float) x, (float) y, 0);
        gl.glScalef(size, size, 1);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glPopMatrix();
    }

    void drawWaypoints(GL10 gl, int zoom, double cx, double cy, float s) {
        MercatorProjection proj = projection();
        // 6 dp in world pixels, so waypoint squares are 12 dp wide on screen.
        float size = 6 * density / s;
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, square);
        synchronized (waypoints) {
            for (Waypoint w : waypoints) {
                MapPixel p = w.render(proj, zoom, 1f);
                setColor(gl, w.getDisplayColor());
                // A selected waypoint is drawn half as large again.
                marker(gl, p.x - cx, p.y - cy, w.isSelected() ? size * 1.5f : size);
            }
        }
        BasicLocation here = location;
        if (here != null) {
            MapPixel p = new MapPixel();
            proj.fillPixel(here, zoom, p);
            gl.glColor4f(0, 0, 1, 1);
            // The current location is drawn after the waypoints, so it stays on top.
            marker(gl, p.x - cx, p.y - cy, size);
        }
    }

    int textTexture(GL10 gl, String text, boolean highlight) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(16 * density);
        paint.setColor(Color.BLACK);
        int pad = (int) (6 * density);
        // Text size plus padding on each side, in pixels.
        int w = (int) Math.ceil(paint.measureText(text)) + 2 * pad;
        int h = (int) Math.ceil(paint.getFontSpacing()) + 2 * pad;
        // Texture sides are powers of two; the rest stays transparent.
        infoTextureWidth = 1;
        // The smallest power of two that holds the text: a width of 150 gives 256, a height of 40
        // gives 64.
        while (infoTextureWidth < w)
            infoTextureWidth <<= 1;
        infoTextureHeight = 1;
        while (infoTextureHeight < h)
            infoTextureHeight <<= 1;
        Bitmap bitmap = Bitmap.createBitmap(infoTextureWidth, infoTextureHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint background = new Paint();
        background.setColor(highlight ? 0xE0FFD080 : 0xE0FFFFFF);
        canvas.drawRect(0, 0, w, h, background);
        // ascent is negative, so the baseline sits one text ascent below the top padding.
        canvas.drawText(text, pad, pad - paint.ascent(), paint);
        int texture = createTexture(gl, bitmap);
        // The pixels have been uploaded to the texture, so the bitmap can be freed.
        bitmap.recycle();
        return texture;
    }

    void drawInfoPanel(GL10 gl) {
        String text;
        boolean highlight;
        boolean changed;
        synchronized (this) {
            changed = infoChanged;
            infoChanged = false;
            text = infoText;
            highlight = infoHighlight;
        }
        if (changed) {
            if (infoTexture != 0)
                gl.glDeleteTextures(1, new int[] { infoTexture }, 0);
            infoTexture = text == null ? 0 : textTexture(gl, text, highlight);
        }
        if (infoTexture == 0)
            return;
        float margin = 8 * density;
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glColor4f(1, 1, 1, 1);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, infoTexture);
        gl.glPushMatrix();
        // The panel sits a margin inside the padded area's top-left corner.
        gl.glTranslatef(paddingLeft + margin, paddingTop + margin, 0);
        // The quad spans 256 units, so this scale makes it exactly as large as the texture in
        // screen pixels.
        gl.glScalef(infoTextureWidth / 256f, infoTextureHeight / 256f, 1);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, quad);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexture);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glPopMatrix();
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }
}
