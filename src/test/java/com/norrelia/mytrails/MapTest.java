package com.norrelia.mytrails;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import androidx.documentfile.provider.DocumentFile;

import com.norrelia.mytrails.manager.TileCacheManager;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.TileKey;
import com.norrelia.mytrails.model.Waypoint;
import com.norrelia.mytrails.stubs.RecordingGL10;
import com.norrelia.mytrails.stubs.server.StandInServer;
import com.norrelia.mytrails.util.PixelBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The map (MapView + MapRenderer) as the screens host it, with frames drawn on the stand-in GL the
 * way the start command does (StartApp.drawMaps) and tiles from the stand-in tile server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
    /**
     * A relative path, resolved against the JVM's working directory.
     */
    static final String WALK = "src/test/resources/com/norrelia/mytrails/walk.gpx";

    StandInServer server;

    @Before
    public void setUp() throws Exception {
        StartApp.warmNative();
        server = StandInServer.start(0);
        System.setProperty("mytrails.stub.url", server.baseUrl());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("mytrails.stub.url");
        // Cleared here as well because two tests set it to bind the real services.
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    static MapRenderer mainMap(MyTrails main) {
        // Idling first lets the screen's posted work run, so the frame drawn next reflects the
        // finished setup.
        StartApp.idle();
        StartApp.drawMaps(main.getWindow().getDecorView());
        return ((MapView) main.findViewById(R.id.map)).getMapRenderer();
    }

    /** The tiles of the view at this centre and zoom, worked out from the Mercator formulas. */
    static Set<String> tilesAround(double lat, double lon, int zoom, int width, int height) {
        // The width of the whole world in pixels at this zoom, 256 per tile: 512 at zoom 1, 4096
        // at zoom 4.
        double world = 256 << zoom;
        double cx = (lon + 180) / 360 * world;
        double s = Math.sin(Math.toRadians(lat));
        // Mercator y as a fraction of the world, 0.5 - ln((1+sin lat)/(1-sin lat))/(4π), which is
        // 0.5 at the equator and falls toward 0 going north.
        double cy = (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
        Set<String> tiles = new HashSet<String>();
        // The view reaches half its width and height either side of the centre, and each edge's
        // pixel divided by 256 and floored gives the first and last tile. Example: lat 0, lon 0,
        // zoom 1 and a 256 by 256 view give cx = cy = 256, so x and y both run from
        // floor(128/256)=0 to floor(384/256)=1, yielding 1/0/0, 1/0/1, 1/1/0 and 1/1/1.
        for (int x = (int) Math.floor((cx - width / 2.0) / 256); x <= (int) Math.floor((cx + width / 2.0) / 256); x++)
            for (int y = (int) Math.floor((cy - height / 2.0) / 256); y <= (int) Math.floor((cy + height / 2.0) / 256); y++)
                tiles.add(zoom + "/" + x + "/" + y);
        return tiles;
    }

    static Set<String> drawn(MapRenderer r) {
        Set<String> tiles = new HashSet<String>();
        for (TileKey key : r.visibleTiles) {
            // Every visible tile must already be uploaded as a texture, so a tile that is listed
            // but not loaded fails here instead of comparing equal.
            assertTrue(key + " has its texture", r.tileLoader.hasTexture(key));
            // Uses the same zoom/x/y form as tilesAround, so the two sets compare directly.
            tiles.add(key.zoom + "/" + key.x + "/" + key.y);
        }
        return tiles;
    }

    @Test
    public void mainScreenFetchesAndDrawsTheTilesOfItsCentreAndZoomThenReadsThemFromTheCache() {
        ActivityController<MyTrails> controller = Robolectric.buildActivity(MyTrails.class).setup();
        MapRenderer r = mainMap(controller.get());
        assertEquals("OpenStreetMap", r.tileLoader.getName());
        // The move is made while holding the renderer's monitor.
        synchronized (r) {
            r.moveTo(new BasicLocation(-33.957, 18.403));
        }
        r.setZoomLevel(12);
        RecordingGL10 gl = StartApp.surfaces.get(r);
        // Cleared so that the draw-call count below covers only the next frame.
        gl.clear();
        StartApp.drawMaps(controller.get().getWindow().getDecorView());

        Set<String> expected = tilesAround(-33.957, 18.403, 12, r.width, r.height);
        assertEquals(expected, drawn(r));
        // One textured quad per tile; the tiles went into the tile cache
        assertTrue(gl.count("glDrawArrays") >= expected.size());
        for (TileKey key : r.visibleTiles)
            assertTrue(key.toString(), TileCacheManager.cachedTileFile(key, r.tileLoader.getLoaderId()).exists());

        // The same map, started again on a host with no network, reads them from the tile cache
        controller.pause().stop().destroy();
        System.setProperty("mytrails.stub.url", "http://127.0.0.1:9");
        MyTrails again = Robolectric.buildActivity(MyTrails.class).setup().get();
        MapRenderer cached = mainMap(again);
        synchronized (cached) {
            cached.moveTo(new BasicLocation(-33.957, 18.403));
        }
        cached.setZoomLevel(12);
        StartApp.drawMaps(again.getWindow().getDecorView());
        // The centre and zoom are the same, so the same set of tiles must come back.
        assertEquals(expected, drawn(cached));
    }

    @Test
    public void dragPinchAndThreeFingerSwipeMoveAndZoomTheMap() {
        MyTrails main = Robolectric.buildActivity(MyTrails.class).setup().get();
        MapRenderer r = mainMap(main);
        View map = main.findViewById(R.id.map);
        r.setZoomLevel(4);
        BasicLocation before = r.getCenter();

        // A finger dragged 128 px right and 64 px down moves the map with it: the centre goes
        // 128 px west, and north, at zoom 4 (4096 px around the world).
        StartApp.gesture(map, "drag", 128, 64);
        StartApp.drawMaps(main.getWindow().getDecorView());
        BasicLocation after = r.getCenter();
        // 128 px at zoom 4 is 128 × 360 / 4096 = 11.25 degrees of longitude. Latitude is only
        // checked to rise, because a Mercator pixel is not a fixed number of degrees of latitude.
        assertEquals(before.longitude - 128 * 360.0 / 4096, after.longitude, 0.01);
        assertTrue(after.latitude > before.latitude);
        assertEquals(4, r.getZoomLevel());
        assertEquals(tilesAround(after.latitude, after.longitude, 4, r.width, r.height), drawn(r));

        // Fingers spread to twice their distance: one zoom level in, about the same centre
        StartApp.gesture(map, "pinch", 2);
        assertEquals(5, r.getZoomLevel());
        // The pinch keeps the centre within half a degree of where the drag left it.
        assertEquals(after.longitude, r.getCenter().longitude, 0.5);
        // Three fingers swiped up zoom in, down zoom out
        StartApp.gesture(map, "swipe3", -200);
        assertEquals(6, r.getZoomLevel());
        StartApp.gesture(map, "swipe3", 200);
        assertEquals(5, r.getZoomLevel());

        // A fling keeps the map moving after the finger left, slowing down to a stop
        BasicLocation flung = r.getCenter();
        StartApp.gesture(map, "fling", -100, 0);
        StartApp.drawMaps(main.getWindow().getDecorView());
        // The centre must move east by more than the 100 px the velocity would cover at zoom 5
        // (100 × 360 / 8192 ≈ 4.39 degrees), so the map kept gliding after the gesture ended.
        assertTrue(r.getCenter().longitude - flung.longitude > 100 * 360.0 / 8192);
        // A zero velocity after the frame shows the fling has come to rest.
        assertEquals(0f, r.flingVx, 0f);
        assertEquals(tilesAround(r.getCenter().latitude, r.getCenter().longitude, 5, r.width, r.height), drawn(r));
    }

    static int importWalk() throws Exception {
        // The GPX resource is first copied into the app's files directory, so the import reads it
        // through a DocumentFile like a picked file.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "walk.gpx");
        InputStream in = new java.io.FileInputStream(WALK);
        FileOutputStream out = new FileOutputStream(file);
        in.transferTo(out);
        out.close();
        in.close();
        // Returns the id TrackManager gives the new track.
        return TrackManager.getOrCreate(RuntimeEnvironment.getApplication()).loadFromGpxNew(DocumentFile.fromFile(file), true);
    }

    @Test
    public void tapOnTheTrackMapShowsThePointAndATapBesideItClearsIt() throws Exception {
        int trackId = importWalk();
        // The new track's id reaches the details screen through its intent.
        Intent details = new Intent(RuntimeEnvironment.getApplication(), TrackDetails.class).putExtra("trackId", trackId).putExtra("current_page", 3);
        TrackDetails activity = Robolectric.buildActivity(TrackDetails.class, details).setup().get();
        StartApp.idle();
        StartApp.drawMaps(activity.getWindow().getDecorView());
        MapView map = StartApp.findMap(activity.getWindow().getDecorView());
        assertNotNull(map);
        MapRenderer r = map.getMapRenderer();
        // The map page zoomed to its track and drew it
        assertTrue(r.trackRenders.containsKey(trackId));
        // No point is described before the tap.
        assertNull(r.infoText);

        com.norrelia.mytrails.model.TrackReadOnly track = r.getTracks().get(trackId);
        // The screen position of the track's point at index 20 is the tap target.
        float[] point = r.locationToScreen(new BasicLocation(track.getLatitude(20), track.getLongitude(20)));
        // A tap three pixels off the point still counts as a tap on the track.
        StartApp.gesture(map, "tap", point[0] + 3, point[1]);
        StartApp.idle();
        StartApp.drawMaps(activity.getWindow().getDecorView());
        // MapFragment.onTrackSelected passed the point up; the map marks it and describes it
        assertNotNull(r.infoText);
        assertEquals(1, r.waypoints.size());
        assertEquals(track.getLatitude(20), r.waypoints.get(0).getLatitude(), 1e-4);

        // A tap in the corner, away from the track, clears the description.
        StartApp.gesture(map, "tap", 5, 5);
        StartApp.idle();
        assertNull(r.infoText);
    }

    static int load(String path) throws Exception {
        // Loads a GPX file from its path, as importWalk does but without copying it first.
        return TrackManager.getOrCreate(RuntimeEnvironment.getApplication()).loadFromGpxNew(DocumentFile.fromFile(new File(path)), true);
    }

    @Test
    public void tapOnTheMainMapOpensTheTrackHitOrTheListOfTheTracksHit() throws Exception {
        // Real services are bound and the location and notification permissions granted, so the
        // recording can take the fixes fed below.
        System.setProperty("robolectric.bindRealServices", "true");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        int a = load(walk("a.gpx", 0, 30));
        // The trackIds extra puts the new track on the main map.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyTrails.class).putExtra("trackIds", new int[] {a});
        ActivityController<MyTrails> controller = Robolectric.buildActivity(MyTrails.class, intent).setup();
        MyTrails main = controller.get();
        MapRenderer r = mainMap(main);
        View map = main.findViewById(R.id.map);
        // (the quick start guide opened at the first start)
        while (Shadows.shadowOf(main).getNextStartedActivity() != null)
            ;
        // The walk's third fix: -33.957 + 2 × 0.0001.
        float[] point = r.locationToScreen(new BasicLocation(-33.9568, 18.403));

        StartApp.gesture(map, "tap", point[0] + 3, point[1]);
        Intent details = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(TrackDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(a, details.getIntExtra("trackId", -1));
        // The details intent also carries where the track was hit.
        assertNotNull(details.getParcelableExtra("touchResult"));

        // Beside the track nothing is hit
        StartApp.gesture(map, "tap", 5, 5);
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());

        // The recording (track -1) goes along the same path: the tap opens the list of both, with where each was hit
        StartApp.feedGpx(walk("rec.gpx", 0, 6));
        // Redrawing brings the recording onto the map before the tap.
        mainMap(main);
        StartApp.gesture(map, "tap", point[0] + 3, point[1]);
        Intent list = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(TrackOrganizer.class.getName(), list.getComponent().getClassName());
        int[] ids = list.getIntArrayExtra("trackIds");
        // Sorted, so the assertion does not depend on the order in which the hit tracks were
        // listed.
        java.util.Arrays.sort(ids);
        assertArrayEquals(new int[] {-1, a}, ids);
        assertEquals(2, list.getParcelableArrayListExtra("touchResults").size());

        // Hidden on another screen (the track list's box calls setVisible), the track leaves the main map; shown, it comes back
        controller.pause().stop();
        TrackManager.getInstance().setVisible(a, false);
        // The restart and resume make the main screen read the visibility again before mainMap
        // draws.
        controller.restart().resume();
        assertFalse(mainMap(main).getTracks().containsKey(a));
        controller.pause().stop();
        TrackManager.getInstance().setVisible(a, true);
        controller.restart().resume();
        assertTrue(mainMap(main).getTracks().containsKey(a));
    }

    @Test
    public void longPressOnTheMainMapCreatesAWaypointThatIsDrawnAndOpensOnTap() {
        // All waypoints are deleted first, so the one created here is the only one and sits at
        // index 0.
        com.norrelia.mytrails.manager.WaypointManager.getOrCreate(RuntimeEnvironment.getApplication()).deleteAll();
        MyTrails main = Robolectric.buildActivity(MyTrails.class).setup().get();
        MapRenderer r = mainMap(main);
        View map = main.findViewById(R.id.map);
        // The location under the press point is taken before the gesture, to compare with where
        // the waypoint lands.
        BasicLocation pressed = r.screenToLocation(100, 120);

        // The point's menu, then the waypoint dialog
        StartApp.gesture(map, "longpress", 100, 120);
        // runStep acts on the dialogs by their visible labels and field ids: the menu row, then
        // the name field, then OK.
        StartApp.runStep(main, "click:Create waypoint");
        StartApp.runStep(main, "text:name=Spring");
        StartApp.runStep(main, "click:OK");
        StartApp.drawMaps(main.getWindow().getDecorView());
        assertEquals(1, r.waypoints.size());
        Waypoint w = r.waypoints.get(0);
        assertEquals("Spring", w.getName());
        // The waypoint must lie within 1e-5 degrees of the pressed location, about a metre of
        // latitude.
        assertEquals(pressed.latitude, w.getLatitude(), 1e-5);
        assertEquals(pressed.longitude, w.getLongitude(), 1e-5);

        float[] at = r.locationToScreen(w.getLocation());
        StartApp.gesture(map, "tap", at[0], at[1]);
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(WaypointDetails.class.getName(), open.getComponent().getClassName());
        // The details screen gets the waypoint's row id.
        assertEquals(w.getRowId(), open.getIntExtra("waypointId", -1));

        // A long press on the waypoint edits it
        StartApp.gesture(map, "longpress", at[0], at[1]);
        StartApp.idle();
        // The latest dialog's name field holds the waypoint's name, so the long press opened that
        // waypoint for editing.
        assertEquals("Spring", ((android.widget.EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name)).getText().toString());
    }

    /** A GPX file of fixes 1 s and about 11 m apart, going north from the given one. */
    static String walk(String name, int first, int count) throws Exception {
        StringBuilder gpx = new StringBuilder("<gpx><trk><trkseg>");
        // Fix i lies at -33.957 + i × 0.0001 degrees, i seconds past the minute. The %02d seconds
        // field stays a valid time only while first + count is at most 60. A later call continues
        // an earlier walk by starting at that walk's count, as the widget test does with 0,4 and
        // then 4,3.
        for (int i = first; i < first + count; i++)
            gpx.append(String.format(java.util.Locale.US, "<trkpt lat=\"%.6f\" lon=\"18.403\"><time>2024-05-04T08:00:%02dZ</time></trkpt>", -33.957 + i * 0.0001, i));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        java.nio.file.Files.write(file.toPath(), gpx.append("</trkseg></trk></gpx>").toString().getBytes("UTF-8"));
        return file.getPath();
    }

    @Test
    public void widgetPlacedWithoutOptionsIsRegisteredAndSaved() {
        // The launcher sends only the update with the new id, no options
        MapAppWidgetProvider.caches.clear();
        // The provider's static state is cleared so that widgets and a manager left by an earlier
        // test do not count.
        MapAppWidgetProvider.context = null;
        MapAppWidgetProvider.appWidgetManager = null;
        // createWidget delivers only the update carrying the new id, which the provider must
        // register on its own.
        int id = Shadows.shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(MapAppWidgetProvider.class, R.layout.appwidget);
        assertTrue(MapAppWidgetProvider.caches.containsKey(id));
        // With one widget placed, the stored list is just that widget's id.
        assertEquals(String.valueOf(id), PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("appWidgets", ""));
    }

    @Test
    public void widgetDrawsTheRecordingOnTheMapAndRedrawsAsItGrows() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        PixelBuffer.hostGl = new RecordingGL10().gl;
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MyTrails> controller = Robolectric.buildActivity(MyTrails.class).setup();
        StartApp.idle();
        StartApp.feedGpx(walk("first.gpx", 0, 4));
        // The user goes to the home screen and places the widget
        controller.pause().stop();
        StartApp.addWidget();

        int id = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()).getAppWidgetIds(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), MapAppWidgetProvider.class))[0];
        View widget = Shadows.shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
        ImageView image = widget.findViewById(R.id.map_view);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(248, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        MapRenderer r = MapAppWidgetProvider.caches.get(id).renderer;
        // The recording, drawn whole as track -1, centred on the last fix
        int points = r.getTrack().size2();
        assertTrue(points > 1);
        // Every point of the recording has gone into the vertices of track -1.
        assertEquals(points, r.trackRenders.get(-1).nextVertexPosition);
        // The fourth fix: -33.957 + 3 × 0.0001.
        assertEquals(-33.9567, r.getCenter().latitude, 0.0001);
        // The count of frames drawn so far, kept to show a redraw after more fixes arrive.
        int frames = r.framesDrawn;

        // Fixes 4 to 6 continue the walk where first.gpx stopped.
        StartApp.feedGpx(walk("then.gpx", 4, 3));
        assertTrue(r.framesDrawn > frames);
        assertTrue(r.getTrack().size2() > points);
        assertEquals(r.getTrack().size2(), r.trackRenders.get(-1).nextVertexPosition);
        // The centre follows to the seventh fix: -33.957 + 6 × 0.0001.
        assertEquals(-33.9564, r.getCenter().latitude, 0.0001);
    }
}
