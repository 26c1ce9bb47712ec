/*
 * Robolectric tests that drive the offline-map flow from the Offliner screen through the download
 * service to reading the finished pack as a map. setUp clears the MapManager and OfflineManager
 * singletons, starts a local StandInServer whose URL reaches the app through a system property,
 * fakes free storage and Wi-Fi, then idles until the map list holds every map declared in
 * defaultMaps.xml. Helpers build the Offliner on its area page, fill the rectangle and start a
 * download whose progress screen pauses at a daily tile limit. Tests then check pack files,
 * notifications and offline records, and tearDown clears the static state so each test starts
 * fresh.
 */
package com.norrelia.mytrails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.edmodo.rangebar.RangeBar;
import com.norrelia.mytrails.loader.MgmLoader;
import com.norrelia.mytrails.loader.TileLoader;
import com.norrelia.mytrails.manager.MapManager;
import com.norrelia.mytrails.manager.OfflineManager;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.OfflineMap;
import com.norrelia.mytrails.model.TileKey;
import com.norrelia.mytrails.offliner.Offliner;
import com.norrelia.mytrails.offliner.OfflinerProgress;
import com.norrelia.mytrails.offliner.OfflinerService;
import com.norrelia.mytrails.stubs.server.StandInServer;
import com.norrelia.mytrails.util.PoolableBitmap;
import com.norrelia.mytrails.util.UnitConversion;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Offline maps: the Offliner screen (area, zoom range, tile count, the vendor's check), the download
 * into a pack (OfflinerService, OfflinerProgress), the pack as a map (MgmLoader) and its deletion.
 * The area 48.85..48.87 N, 2.33..2.36 E at zooms 13 and 14 is 2 + 6 tiles in packs 518_352 and 1037_704.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineMapsTest {

    /**
     * The local server the downloads fetch from; one test stops it to prove tiles come from the
     * pack files, then starts a new one so tearDown still has a server to stop.
     */
    private StandInServer server;
    private MapManager maps;
    private Context app;

    @Before
    public void setUp() throws Exception {
        StartApp.warmNative();
        // Both singletons are cleared so getInstance builds new managers for this test's
        // application and server instead of reusing those of an earlier test.
        ReflectionHelpers.setStaticField(MapManager.class, "instance", null);
        OfflineManager.instance = null;
        System.setProperty("robolectric.bindRealServices", "true");
        server = StandInServer.start(0);
        System.setProperty("mytrails.stub.url", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // A device with free storage, on Wi-Fi
        ShadowStatFs.registerStats("/", 2097152, 1048576, 1048576);
        wifi(true);
        // Counts the map elements in the defaultMaps.xml asset; the loop below waits until the
        // MapManager holds that many maps.
        int defaultMaps = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(app.getAssets().open("defaultMaps.xml")).getElementsByTagName("map").getLength();
        MyTrailsApp.getInstance().finishCreating();
        maps = MapManager.getInstance(app);
        // The default maps load in the background, so this idles until the count is reached or 20
        // s pass; unlike waitFor, running out of time does not fail, and the test goes on with
        // whatever has loaded.
        for (long end = System.currentTimeMillis() + 20000; maps.getMapCount() < defaultMaps && System.currentTimeMillis() < end; )
            StartApp.idle();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty("mytrails.stub.url");
        System.clearProperty("robolectric.bindRealServices");
        // A download left paused can leave this static flag set, and the next test's service would
        // then see a download as already running.
        ReflectionHelpers.setStaticField(OfflinerService.class, "running", false);
        ReflectionHelpers.setStaticField(MapManager.class, "instance", null);
        OfflineManager.instance = null;
    }

    /**
     * Replaces the Wi-Fi NetworkInfo in the shadow ConnectivityManager, with the detailed and the
     * coarse state both following connected; no broadcast is sent, so the Wi-Fi test sends its own
     * when the network returns.
     */
    private static void wifi(boolean connected) {
        Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /**
     * Checks done first and, while it is false, runs StartApp.idle so background and main-looper
     * work can move on; after 20 s the test fails naming what it waited for.
     */
    private static void waitFor(String what, BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); StartApp.idle())
            if (System.currentTimeMillis() > end)
                fail("waited for " + what);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The Offliner from the map list's "Create offline map", on its area page with the rectangle and zooms 13 to 14. */
    private Offliner offliner() {
        // setup runs the activity through create, start and resume; Next leaves the first page,
        // and tab 4 of the area tabs is the rectangle tab.
        Offliner offliner = Robolectric.buildActivity(Offliner.class).setup().get();
        offliner.findViewById(R.id.next).performClick();
        ((RangeBar) offliner.findViewById(R.id.zoom)).setThumbValues(13, 14);
        ((TabHost) offliner.findViewById(R.id.tabhost_area)).getTabWidget().getChildTabViewAt(4).performClick();
        return offliner;
    }

    /**
     * The corners are top-left then bottom-right, so latTl is the northern edge, e.g. 48.87 above
     * 48.85, and lonTl the western one, e.g. 2.33 left of 2.36.
     */
    private static void area(Offliner offliner, String latTl, String lonTl, String latBr, String lonBr) {
        ((EditText) offliner.findViewById(R.id.lat_tl)).setText(latTl);
        ((EditText) offliner.findViewById(R.id.lon_tl)).setText(lonTl);
        ((EditText) offliner.findViewById(R.id.lat_br)).setText(latBr);
        ((EditText) offliner.findViewById(R.id.lon_br)).setText(lonBr);
    }

    /** Starts the download of the area with this daily tile limit; the progress screen it opens, paused at the limit. */
    private ActivityController<OfflinerProgress> download(int dailyLimit) {
        // commit writes synchronously, so the limit is stored before the Offliner and the service
        // read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("offliner_daily_limit", dailyLimit).commit();
        Offliner offliner = offliner();
        area(offliner, "48.87", "2.33", "48.85", "2.36");
        offliner.findViewById(R.id.start).performClick();
        // A one-element array because the lambda may only capture effectively final variables;
        // getNextStartedActivity removes the intent it returns, so it must be kept on the first
        // non-null poll.
        Intent[] next = new Intent[1];
        waitFor("the progress screen", () -> (next[0] = Shadows.shadowOf(offliner).getNextStartedActivity()) != null);
        assertEquals(OfflinerProgress.class.getName(), next[0].getComponent().getClassName());
        // Robolectric does not launch activities that others start, so the progress screen is
        // built from the captured intent.
        ActivityController<OfflinerProgress> progress = Robolectric.buildActivity(OfflinerProgress.class, next[0]).setup();
        // The pause button reading Resume shows the download has paused at the daily limit.
        waitFor("the daily limit", () -> text(progress.get(), R.id.pause).equals("Resume"));
        return progress;
    }

    private File pack() {
        return new File(MyTrailsApp.getDataDirectory(), "offline/OpenStreetMap_offline");
    }

    /**
     * Reads the first two bytes of an .mgm file as a big-endian unsigned short, the tile count the
     * tests compare with 2 and 6; finally closes the stream even when a short file makes the read
     * throw.
     */
    private static int tilesIn(File mgm) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(mgm));
        try {
            return in.readUnsignedShort();
        } finally {
            in.close();
        }
    }

    /**
     * Returns the first posted notification whose title equals the given one, or null when none
     * does; the Wi-Fi test polls on that null until the done notification appears.
     */
    private static Notification notification(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : Shadows.shadowOf(manager).getAllNotifications())
            if (title.contentEquals(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))
                return notification;
        return null;
    }

    @Test
    public void offlineMapReadsAndWritesCacheConf() throws Exception {
        File dir = new File(app.getFilesDir(), "pack");
        new File(dir, "MyTrails_13").mkdirs();
        new File(dir, "MyTrails_14").mkdirs();
        new File(dir, "Other_5").mkdirs();
        FileWriter writer = new FileWriter(new File(dir, "cache.conf"));
        writer.write("tiles_per_file=8\nsecure=true\nitem_id=ign\ntoken=abc\ntoken_area=48.85,48.87,2.33,2.36\nvalid_until=1700000000000\n");
        writer.close();
        // The folders MyTrails_13 and MyTrails_14 give the zoom range 13 to 14 and the two map
        // names, while Other_5 has another prefix; tiles_per_file=8 is split into 4 columns by 2
        // rows.
        OfflineMap map = new OfflineMap(dir, "MyTrails");
        assertEquals(4, map.tilesPerFileX);
        assertEquals(2, map.tilesPerFileY);
        assertTrue(map.isSecure());
        assertEquals(13, map.minZoomLevel());
        assertEquals(14, map.maxZoomLevel());
        assertEquals(2, map.getMapNames().size());
        // covers goes by token_area: 48.86 lies inside 48.85..48.87, 48.90 lies north of it.
        assertTrue(map.covers(new BasicLocation(48.86, 2.34)));
        assertFalse(map.covers(new BasicLocation(48.90, 2.34)));

        // Written back and read again, with a local area added as the download of a free map does
        map.addLocalArea(48.0f, 48.1f, 2.0f, 2.1f);
        map.saveCacheConf();
        OfflineMap again = new OfflineMap(dir, "MyTrails");
        assertEquals(8, again.tilesPerFile);
        assertEquals("ign", again.getItemId());
        assertEquals(1700000000000L, again.getValidUntil());
        // The whole area definition, the local area included, must survive being written and read
        // again.
        assertEquals(map.getTotalAreaDefinition(), again.getTotalAreaDefinition());

        // A new pack has no token area: any place may be shown; a broken cache.conf is refused
        assertNull(new OfflineMap(new File(app.getFilesDir(), "new"), "MyTrails", false).covers(new BasicLocation(0, 0)));
        writer = new FileWriter(new File(dir, "cache.conf"));
        // A non-numeric tiles_per_file must make the constructor throw IOException; any other
        // exception escapes the catch and fails the test.
        writer.write("tiles_per_file=many\n");
        writer.close();
        try {
            new OfflineMap(dir, "MyTrails");
            fail("read a broken cache.conf");
        } catch (IOException expected) {
        }
    }

    @Test
    public void aWaypointPickedInTheListGivesTheArea() {
        // The waypoint list is emptied so that Hut is the only waypoint it shows.
        com.norrelia.mytrails.manager.WaypointManager.getOrCreate(app).deleteAll();
        com.norrelia.mytrails.model.Waypoint hut = new com.norrelia.mytrails.model.Waypoint(-2);
        hut.setLatitude(45.83);
        hut.setLongitude(6.86);
        hut.setName("Hut");
        com.norrelia.mytrails.manager.WaypointManager.getInstance().save(hut);
        Offliner offliner = offliner();
        ((TabHost) offliner.findViewById(R.id.tabhost_area)).getTabWidget().getChildTabViewAt(2).performClick();
        assertEquals("Please pick a waypoint", text(offliner, R.id.status));

        // Opens the waypoint list, then picks Hut by its name.
        StartApp.runStep(offliner, "click:waypoint");
        StartApp.runStep(offliner, "click:Hut");
        // Only the form is checked, since the count depends on the area drawn around the waypoint;
        // the status is the failure message so a mismatch shows the actual text.
        assertTrue(text(offliner, R.id.status), text(offliner, R.id.status).matches("\\d+ tiles, .*"));
    }

    @Test
    public void offlinerCountsTheTilesAndChecksTheArea() throws Exception {
        Offliner offliner = offliner();
        Button start = offliner.findViewById(R.id.start);
        assertEquals("Please define a valid area", text(offliner, R.id.status));
        assertFalse(start.isEnabled());

        area(offliner, "48.87", "2.33", "48.85", "2.36");
        // 8 tiles are the 2 at zoom 13 plus the 6 at zoom 14 of the area in the class comment.
        assertEquals("8 tiles, 4 km², about 8 s", text(offliner, R.id.status));
        assertTrue(start.isEnabled());

        // Down to zoom 19 the free edition refuses the count; without Wi-Fi nothing starts
        ((RangeBar) offliner.findViewById(R.id.zoom)).setThumbValues(13, 19);
        // endsWith because the tile count for zooms 13 to 19 comes before this text.
        assertTrue(text(offliner, R.id.status), text(offliner, R.id.status).endsWith("tiles: the free version downloads at most 1000 tiles at once"));
        wifi(false);
        ((RangeBar) offliner.findViewById(R.id.zoom)).setThumbValues(13, 14);
        // Setting the zooms back makes the status recount, so the tile limit passes and only the
        // Wi-Fi rule is left to refuse.
        assertEquals("Downloads only run over Wi-Fi (see the settings)", text(offliner, R.id.status));
        assertFalse(start.isEnabled());

        // The name of a pack that exists
        wifi(true);
        // A folder of this name under offline/ is what makes the name count as taken.
        new File(MyTrailsApp.getDataDirectory(), "offline/Taken").mkdirs();
        ((EditText) offliner.findViewById(R.id.name)).setText("Taken");
        assertEquals("Please enter a new name", text(offliner, R.id.status));
        assertFalse(start.isEnabled());

        // A coordinate of zero degrees keeps its minutes and its sign
        EditText lat = offliner.findViewById(R.id.lat_tl);
        lat.setText("0 30");
        // Degrees then minutes: 0 + 30/60 = 0.5; with -0 the sign must still apply, giving -0.5
        // rather than 0.5.
        assertEquals(0.5, UnitConversion.parseCoordinate(lat), 1e-9);
        lat.setText("-0 30");
        assertEquals(-0.5, UnitConversion.parseCoordinate(lat), 1e-9);
    }

    @Test
    public void aDestinationThatCannotBeMadeReportsTheFailureAndAllowsAnotherStart() throws Exception {
        // The service's failure to create the pack folder (its parent is a file) reaches the Offliner
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("offline_map_location", File.createTempFile("loc", "", app.getFilesDir()).getPath()).commit();
        Offliner offliner = offliner();
        area(offliner, "48.87", "2.33", "48.85", "2.36");
        offliner.findViewById(R.id.start).performClick();
        // Start being enabled again is the sign that the service's failure has reached the
        // Offliner.
        waitFor("the failure", () -> offliner.findViewById(R.id.start).isEnabled());
        assertEquals("The download could not start", text(offliner, R.id.status));
    }

    @Test
    public void aPaidSourceIsCheckedWithTheVendorAndRefused() {
        // setPackage restricts resolution to this app, so the assertion below checks its own
        // manifest routes the link to Offliner.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mytrails://offliner?item_id=ign&area_def=48.85,48.87,2.33,2.36")).setPackage(app.getPackageName());
        assertEquals(Offliner.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Offliner offliner = Robolectric.buildActivity(Offliner.class, link).setup().get();
        // source_info reads Verifying… until the server's answer about the subscription arrives.
        waitFor("the vendor's answer", () -> !text(offliner, R.id.source_info).equals("Verifying…"));
        assertTrue(((MapManager.MapItem) ((android.widget.Spinner) offliner.findViewById(R.id.map)).getSelectedItem()).name.endsWith("IGN France"));
        assertEquals("Your subscription does not include offline maps", text(offliner, R.id.source_info));
        assertEquals("Your subscription does not include offline maps", text(offliner, R.id.status));
        assertTrue(offliner.findViewById(R.id.source_button).isShown());
        assertFalse(offliner.findViewById(R.id.start).isEnabled());
    }

    @Test
    public void aDownloadWritesAPackThatTheMapReadsOffline() throws Exception {
        // A limit of 5 pauses the eight-tile download part-way, so the progress screen and its
        // notification are seen paused.
        ActivityController<OfflinerProgress> progress = download(5);
        OfflinerProgress screen = progress.get();
        assertTrue(text(screen, R.id.status), text(screen, R.id.status).startsWith("Paused: the daily tile limit is reached"));
        Notification running = notification("Downloading map");
        assertEquals("offline", running.getChannelId());
        // While paused, the first action of the running notification offers Resume.
        assertEquals("Resume", running.actions[0].title.toString());

        // The pause button now reads Resume, so clicking it continues past the limit until the
        // last tile.
        screen.findViewById(R.id.pause).performClick();
        waitFor("the end", () -> text(screen, R.id.status).equals("Download complete"));
        assertTrue(screen.findViewById(R.id.open).isShown());
        assertEquals(2, tilesIn(new File(pack(), "MyTrails_13/518_352.mgm")));
        assertEquals(6, tilesIn(new File(pack(), "MyTrails_14/1037_704.mgm")));
        OfflineMap offline = new OfflineMap(pack(), "MyTrails");
        // The definition lists north latitude, south latitude, west longitude, east longitude, in
        // the order the area fields were filled.
        assertEquals("48.87,48.85,2.33,2.36", offline.getTotalAreaDefinition());

        // Registered as a map of the list and an offline record
        OfflineManager offlineManager = OfflineManager.getInstance();
        assertEquals(1, offlineManager.listOfflineMaps().size());
        // The offline record's id leads to the MapManager id under which the pack is registered as
        // a map.
        int mapId = offlineManager.loadMap(offlineManager.listOfflineMaps().get(0).id).getMapId();
        assertEquals(pack().getPath(), maps.getMapParam(mapId, "path"));
        TileLoader loader = maps.getLoader(mapId);
        assertTrue(loader instanceof MgmLoader);

        // Its tiles come from the files alone
        server.stop();
        loader.initForRendering(256, 256, null);
        // Tiles at zoom 13 and 14 inside the area; loadTileData returns 0 and fills a
        // 256-pixel-wide bitmap for each.
        for (TileKey key : new TileKey[] { new TileKey(4149, 2817, 13), new TileKey(4149, 2818, 13), new TileKey(8298, 5635, 14), new TileKey(8299, 5637, 14) }) {
            PoolableBitmap bitmap = new PoolableBitmap(0);
            assertEquals(key.toString(), 0, loader.loadTileData(key, bitmap));
            assertEquals(256, bitmap.bitmap.getWidth());
        }
        // Column 4148 lies just west of the zoom 13 tiles above, outside the pack, and the loader
        // returns 1 instead of 0.
        assertEquals(1, loader.loadTileData(new TileKey(4148, 2817, 13), new PoolableBitmap(0)));

        screen.findViewById(R.id.open).performClick();
        assertEquals(MyTrails.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Open makes the pack's loader the current map before starting the map screen.
        assertEquals(mapId, maps.getCurrentLoader().getLoaderId());
        server = StandInServer.start(0); // for tearDown
    }

    @Test
    public void aCancelledDownloadIsDeletedWithItsRecord() throws Exception {
        // With a limit of 3, the pause comes once both zoom 13 tiles are written, as the assertion
        // below checks.
        OfflinerProgress screen = download(3).get();
        int mapId = OfflineManager.getInstance().loadMap(OfflineManager.getInstance().listOfflineMaps().get(0).id).getMapId();
        assertEquals(2, tilesIn(new File(pack(), "MyTrails_13/518_352.mgm")));

        screen.findViewById(R.id.cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the download to stop", () -> !OfflinerService.isRunning());
        // After the service stops, the progress screen starts the map list with the pack's map id
        // as delete_id.
        Intent delete = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(mapId, delete.getIntExtra("delete_id", -1));

        // The map list asks what to delete: the definition and the downloaded tiles
        MapOrganizer organizer = Robolectric.buildActivity(MapOrganizer.class, delete).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.delete_offline)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", () -> !pack().exists());
        assertEquals(-1, OfflineManager.getInstance().findIdByMapId(mapId));
        assertEquals(0, OfflineManager.getInstance().listOfflineMaps().size());
        // The map list stays open after the deletion it was started for.
        assertFalse(organizer.isFinishing());
    }

    @Test
    public void withoutWifiTheDownloadWaitsAndTellsWhenDone() throws Exception {
        Offliner offliner = offliner();
        area(offliner, "48.87", "2.33", "48.85", "2.36");
        // The device leaves Wi-Fi before Start is pressed
        wifi(false);
        offliner.findViewById(R.id.start).performClick();
        waitFor("the Wi-Fi pause", () -> "Paused until the device is on Wi-Fi again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Paused", notification("Downloading map").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The zoom 13 folder exists but holds no file, so no tile was downloaded while off Wi-Fi.
        assertEquals(0, new File(pack(), "MyTrails_13").list().length);

        // Wi-Fi comes back and the download goes on by itself; nobody watches it, so a notification tells when it is done
        wifi(true);
        // The broadcast tells the app the network has returned; advancing the main looper clock by
        // 1.1 s lets work it posts with a delay run.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor("the done notification", () -> notification("Offline map downloaded") != null);
        assertEquals(6, tilesIn(new File(pack(), "MyTrails_14/1037_704.mgm")));
        // The done notification's PendingIntent opens the map screen; the intent saved in it shows
        // where it leads.
        Intent open = Shadows.shadowOf(notification("Offline map downloaded").contentIntent).getSavedIntent();
        assertEquals(MyTrails.class.getName(), open.getComponent().getClassName());
        // map_id must be the id of the pack registered by this download, so the map screen opens
        // that pack.
        assertEquals(OfflineManager.getInstance().loadMap(OfflineManager.getInstance().listOfflineMaps().get(0).id).getMapId(), open.getIntExtra("map_id", -1));
    }
}
