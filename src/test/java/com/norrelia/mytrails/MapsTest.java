package com.norrelia.mytrails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.norrelia.mytrails.loader.AqmLoaderEditor;
import com.norrelia.mytrails.loader.IgnLoaderEditor;
import com.norrelia.mytrails.loader.MgmLoaderEditor;
import com.norrelia.mytrails.loader.MyTopoLoader;
import com.norrelia.mytrails.loader.NorreliaLoaderEditor;
import com.norrelia.mytrails.loader.TileLoader;
import com.norrelia.mytrails.loader.TransparencyLoaderEditor;
import com.norrelia.mytrails.loader.TtLoaderEditor;
import com.norrelia.mytrails.loader.TypeLoaderEditor;
import com.norrelia.mytrails.loader.UrlLoaderEditor;
import com.norrelia.mytrails.loader.WebLoader;
import com.norrelia.mytrails.loader.WmsLoaderEditor;
import com.norrelia.mytrails.manager.MapManager;
import com.norrelia.mytrails.manager.TileCacheManager;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.TileKey;
import com.norrelia.mytrails.stubs.server.StandInServer;
import com.norrelia.mytrails.util.MercatorProjection;
import com.norrelia.mytrails.util.PoolableBitmap;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The maps: the map list (MapOrganizer), the editors of the map sources, the sources' tiles from the
 * stand-in servers or local packs, the paid sources' unpaid path, the premium catalogue and map links.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsTest {

    private StandInServer server;
    private MapManager maps;
    /**
     * The number of map elements in defaultMaps.xml; map counts throughout the tests are checked
     * against it.
     */
    private int defaultMaps;

    @Before
    public void setUp() throws Exception {
        StartApp.warmNative();
        // A fresh install per test: the maps singleton opens this test's database
        ReflectionHelpers.setStaticField(MapManager.class, "instance", null);
        server = StandInServer.start(0);
        System.setProperty("mytrails.stub.url", server.baseUrl());
        defaultMaps = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(RuntimeEnvironment.getApplication().getAssets().open("defaultMaps.xml")).getElementsByTagName("map").getLength();
        // As at the app's first start: one map at once, the others in the background
        MyTrailsApp.getInstance().finishCreating();
        maps = MapManager.getInstance(RuntimeEnvironment.getApplication());
        // Polls for up to 20 s while background work adds the remaining maps; the assertion after
        // the loop fails the test if they never all arrive.
        for (long end = System.currentTimeMillis() + 20000; maps.getMapCount() < defaultMaps && System.currentTimeMillis() < end; )
            StartApp.idle();
        assertEquals(defaultMaps, maps.getMapCount());
        // Gets the tile cache's instance before any test loads tiles.
        TileCacheManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty("mytrails.stub.url");
        // Reset again so that the next test's setUp builds the manager afresh.
        ReflectionHelpers.setStaticField(MapManager.class, "instance", null);
    }

    private static MapOrganizer.MapOrganizerFragment listOf(MapOrganizer organizer) {
        return (MapOrganizer.MapOrganizerFragment) organizer.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling afterwards lets whatever the button posted run before the test checks its effect.
        StartApp.idle();
    }

    private boolean visible(int id) {
        for (MapManager.MapItem item : maps.getVisibleMapItems())
            if (item.id == id)
                return true;
        return false;
    }

    /** The tile at a place and zoom, as the renderer asks the map's loader for it. */
    private static Bitmap tile(TileLoader loader, BasicLocation at, int zoom) throws Exception {
        // Sets the loader up for 256-pixel tiles. The place is then turned into a pixel at this
        // zoom and the pixel into its tile key.
        loader.initForRendering(256, 256, null);
        PoolableBitmap bitmap = new PoolableBitmap(0);
        TileKey key = MercatorProjection.pixelToTile(loader.projection.latLonToPixel(at, zoom), zoom);
        // A return of 0 means the bitmap was filled; any other code yields null, which the tests
        // assert against.
        return loader.loadTile(key, bitmap) == 0 ? bitmap.bitmap : null;
    }

    @Test
    public void addEditAndDeleteAMap() {
        ActivityController<MapOrganizer> screen = Robolectric.buildActivity(MapOrganizer.class).setup();
        MapOrganizer organizer = screen.get();
        ListView list = organizer.findViewById(android.R.id.list);
        // The list starts with exactly the default maps.
        assertEquals(defaultMaps, list.getCount());

        organizer.findViewById(R.id.add_map).performClick();
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The third type offered is the tile-URL map; picking it starts UrlLoaderEditor with the
        // id of the map just created.
        assertEquals("Online map from a tile URL", types.getAdapter().getItem(2));
        Shadows.shadowOf(types).performItemClick(2);
        Intent edit = Shadows.shadowOf(organizer).getNextStartedActivity();
        assertEquals(UrlLoaderEditor.class.getName(), edit.getComponent().getClassName());
        int id = edit.getIntExtra("id", -1);

        // The organizer is paused before the editor is built and stopped after, the order Android
        // uses when one activity covers another. The assertions after the editor is destroyed read
        // what it stored, and the organizer's restart refreshes its list.
        screen.pause();
        ActivityController<UrlLoaderEditor> editor = Robolectric.buildActivity(UrlLoaderEditor.class, edit).setup();
        screen.stop();
        ((EditText) editor.get().findViewById(R.id.name)).setText("Topo tiles");
        // The second sample site fills in its URL and zoom range
        Shadows.shadowOf((ListView) editor.get().findViewById(R.id.samples)).performItemClick(1);
        editor.pause();
        screen.restart().resume();
        editor.stop().destroy();
        assertEquals("Topo tiles", maps.getMapName(id));
        ContentValues params = maps.getMapParams(id);
        assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.sample_urls)[1], params.getAsString("url"));
        // maxZoom comes from the chosen sample and is stored along with its URL.
        assertEquals("17", params.getAsString("maxZoom"));
        // One row more than the defaults once the organizer has resumed.
        assertEquals(defaultMaps + 1, list.getCount());

        // Deletion goes through the list fragment's menu handler and then a confirmation; only
        // after OK is the map gone and the list back to its default size.
        listOf(organizer).handleMenuItem(R.id.delete, id);
        StartApp.idle();
        clickPositive();
        StartApp.idle();
        assertNull(maps.getMapName(id));
        assertEquals(defaultMaps, list.getCount());
    }

    @Test
    public void listShowsHidesAndOrdersMaps() {
        // The main screen stays below the map list, stopped
        ActivityController<MyTrails> main = Robolectric.buildActivity(MyTrails.class).setup().pause().stop();
        MapOrganizer organizer = Robolectric.buildActivity(MapOrganizer.class).setup().get();
        ListView list = organizer.findViewById(android.R.id.list);
        // Three built-in maps are looked up by their built-in ids and used below under these
        // variable names.
        int google = maps.getMapIdForBuiltinId(131), yandex = maps.getMapIdForBuiltinId(3), osm = maps.getMapIdForBuiltinId(8);

        // The row's toggle hides its map
        ((ToggleButton) list.getAdapter().getView(1, null, list).findViewById(R.id.visible)).performClick();
        assertFalse(visible(google));

        // "Show only this map" leaves that one visible and selects it; the last visible map cannot be hidden
        listOf(organizer).handleMenuItem(R.id.hide_all, yandex);
        assertEquals(1, maps.getVisibleMapItems().size());
        // The one map left visible also becomes the current loader.
        assertEquals(yandex, maps.getCurrentLoader().getLoaderId());
        // Back on the main screen, its map draws the map now selected
        main.restart().resume();
        // The main screen's renderer picks up the newly selected map on resume.
        assertEquals(yandex, main.get().mapView.getMapRenderer().tileLoader.getLoaderId());
        maps.toggleVisible(yandex);
        assertTrue(visible(yandex));

        // Called with 0 as its id, and every default map ends up visible.
        listOf(organizer).handleMenuItem(R.id.show_all, 0);
        assertEquals(defaultMaps, maps.getVisibleMapItems().size());
        // The test device is in the US: maps for other countries only are hidden, maps for anywhere stay
        listOf(organizer).handleMenuItem(R.id.hide_other_countries, 0);
        assertFalse(visible(yandex));
        assertTrue(visible(osm));
        assertTrue(visible(maps.getMapIdForBuiltinId(4)));

        // Reorder: the map takes the place of the one picked
        listOf(organizer).handleMenuItem(R.id.reorder, yandex);
        StartApp.idle();
        // Picking row 0 in the reorder dialog moves the map passed to reorder to the front, and
        // osm, which held the first place before, moves to second.
        Shadows.shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        StartApp.idle();
        assertEquals(yandex, maps.getMapItems().get(0).id);
        assertEquals(osm, maps.getMapItems().get(1).id);
    }

    @Test
    public void mapIdOpensTheEditorAndDeleteIdAsksToDelete() {
        int bing = maps.getMapIdForBuiltinId(1);
        // A map_id extra makes the organizer start that map's editor and finish itself.
        MapOrganizer organizer = Robolectric.buildActivity(MapOrganizer.class, new Intent().putExtra("map_id", bing)).setup().get();
        Intent edit = Shadows.shadowOf(organizer).getNextStartedActivity();
        assertEquals(TypeLoaderEditor.class.getName(), edit.getComponent().getClassName());
        assertEquals(bing, edit.getIntExtra("id", -1));
        assertTrue(organizer.isFinishing());

        // A delete_id extra shows the delete confirmation instead, and OK removes the map.
        organizer = Robolectric.buildActivity(MapOrganizer.class, new Intent().putExtra("delete_id", bing)).setup().get();
        StartApp.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        clickPositive();
        StartApp.idle();
        assertNull(maps.getMapName(bing));
    }

    @Test
    public void typeEditorSavesTheMapType() throws Exception {
        int bing = maps.getMapIdForBuiltinId(1);
        ActivityController<TypeLoaderEditor> editor = Robolectric.buildActivity(TypeLoaderEditor.class, new Intent().putExtra("id", bing)).setup();
        ListView types = editor.get().typeList;
        // The editor opens with the map's stored type checked, here the first row.
        assertEquals("Road", types.getAdapter().getItem(0));
        assertEquals(0, types.getCheckedItemPosition());
        // Checking row 1 is stored as type 1 once the editor has gone through pause, stop and
        // destroy.
        types.setItemChecked(1, true);
        editor.pause().stop().destroy();
        assertEquals(1, maps.getIntParam(bing, "type"));
        // Aerial tiles now
        assertTrue(((WebLoader) maps.getLoader(bing)).getUrl(new TileKey(1, 1, 2), 0).contains("/tiles/a"));
    }

    @Test
    public void transparencyEditorSavesItsLayers() throws Exception {
        // The new map's id is the one the transparency editor edits.
        int id = maps.addNewMap(5);
        ActivityController<TransparencyLoaderEditor> editor = Robolectric.buildActivity(TransparencyLoaderEditor.class, new Intent().putExtra("id", id)).setup();
        // The first map of the picker (OpenStreetMap) for the lower layer, the next one for the upper
        for (int pick = 0; pick < 2; pick++) {
            editor.get().findViewById(pick == 0 ? R.id.pick1 : R.id.pick2).performClick();
            StartApp.idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().setItemChecked(pick, true);
            clickPositive();
        }
        ((SeekBar) editor.get().findViewById(R.id.transparency)).setProgress(100);
        editor.pause().stop().destroy();
        assertEquals(maps.getMapIdForBuiltinId(8), maps.getIntParam(id, "layer1"));
        assertEquals(maps.getMapIdForBuiltinId(131), maps.getIntParam(id, "layer2"));
        assertEquals(100, maps.getIntParam(id, "transparency"));
        // The combined source still loads a tile at zoom 12.
        assertNotNull(tile(maps.getLoader(id), new BasicLocation(48.85, 2.29), 12));
    }

    @Test
    public void localEditorsReadTheirPacksAndTheSourcesDrawFromThem() throws Exception {
        File base = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        BasicLocation paris = new BasicLocation(48.85, 2.29);
        // The tile key is worked out once, at zoom 12, and used both to write the packs and,
        // through tile(), to read them back.
        TileKey key = MercatorProjection.pixelToTile(MercatorProjection.INSTANCE.latLonToPixel(paris, 12), 12);

        int mgm = maps.addNewMap(0);
        ActivityController<MgmLoaderEditor> mgmEditor = Robolectric.buildActivity(MgmLoaderEditor.class, new Intent().putExtra("id", mgm)).setup();
        ((EditText) mgmEditor.get().findViewById(R.id.path)).setText(mgmPack(new File(base, "pack"), "Paris", key).getPath());
        // The editor found exactly the one pack that mgmPack wrote.
        assertEquals(1, mgmEditor.get().mgmNames.size());
        mgmEditor.pause().stop().destroy();
        assertEquals("Paris", maps.getMapParam(mgm, "mgm_name"));
        assertNotNull(tile(maps.getLoader(mgm), paris, 12));

        int aqm = maps.addNewMap(1);
        ActivityController<AqmLoaderEditor> aqmEditor = Robolectric.buildActivity(AqmLoaderEditor.class, new Intent().putExtra("id", aqm)).setup();
        File file = aqmPack(new File(base, "paris.aqm"), key);
        ((EditText) aqmEditor.get().findViewById(R.id.path)).setText(file.getPath());
        // The info line is built from the file's header (name and date) and its only level, whose
        // min and max zoom are both 12.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.aqm_info_details, "Paris pack", "2024-05-01", 12, 12),
                ((TextView) aqmEditor.get().findViewById(R.id.info)).getText().toString());
        aqmEditor.pause().stop().destroy();
        assertEquals(file.getPath(), maps.getMapParam(aqm, "path"));
        TileLoader aqmLoader = maps.getLoader(aqm);
        // With a single level at zoom 12, the loader's zoom range is 12 to 12.
        assertEquals(12, aqmLoader.getMinZoom());
        assertEquals(12, aqmLoader.getMaxZoom());
        assertNotNull(tile(aqmLoader, paris, 12));
    }

    @Test
    public void wmsEditorReadsTheCapabilitiesFromTheServer() throws Exception {
        int id = maps.addNewMap(4);
        ActivityController<WmsLoaderEditor> controller = Robolectric.buildActivity(WmsLoaderEditor.class, new Intent().putExtra("id", id)).setup();
        WmsLoaderEditor editor = controller.get();
        ((EditText) editor.findViewById(R.id.url)).setText("http://wms.example.org/geo/topo");
        // Polls until capabilities for the URL just typed have arrived, failing after 10 s;
        // capabilities fetched for an earlier URL do not end the wait.
        for (long end = System.currentTimeMillis() + 10000; editor.capabilities == null || !"http://wms.example.org/geo/topo".equals(editor.capabilities.url); ) {
            assertTrue(System.currentTimeMillis() < end);
            StartApp.idle();
        }
        assertEquals("1.3.0", editor.capabilities.version);
        assertEquals(2, editor.capabilities.layers.length);
        // The layer, style, format and version fields are filled from the fetched capabilities.
        assertEquals("topo", editor.layersEdit.getText().toString());
        assertEquals("default", editor.stylesEdit.getText().toString());
        assertEquals("image/png", editor.formatEdit.getText().toString());
        assertEquals("1.3.0", editor.versionEdit.getText().toString());
        controller.pause().stop().destroy();
        ContentValues params = maps.getMapParams(id);
        assertEquals("topo", params.getAsString("layers"));
        assertEquals("image/png", params.getAsString("format"));
        // The stored layer appears in the tile URL the source builds.
        assertTrue(((WebLoader) maps.getLoader(id)).getUrl(new TileKey(1, 1, 2), 0).contains("LAYERS=topo"));
        assertNotNull(tile(maps.getLoader(id), new BasicLocation(48.85, 2.29), 12));
    }

    @Test
    public void webEditorTestsAndSharesTheMapAndTheLinkImportsIt() {
        int osm = maps.getMapIdForBuiltinId(8);
        UrlLoaderEditor editor = Robolectric.buildActivity(UrlLoaderEditor.class, new Intent().putExtra("id", osm)).setup().get();
        // The test menu item opens a dialog that loads one tile into R.id.tile.
        Shadows.shadowOf(editor).clickMenuItem(R.id.map_test);
        ImageView tile = ShadowDialog.getLatestDialog().findViewById(R.id.tile);
        // Polls until that image holds a 256-pixel-wide bitmap, failing after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !(tile.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) tile.getDrawable()).getBitmap().getWidth() != 256; ) {
            assertTrue(System.currentTimeMillis() < end);
            StartApp.idle();
        }

        Shadows.shadowOf(editor).clickMenuItem(R.id.map_share);
        // Sharing starts a chooser; the link is the text of the intent the chooser wraps.
        Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith("http://maps.tilesharing.example/map?name=OpenStreetMap&loader=UrlLoader&"));

        // The link, opened on another device, adds the map and shows it
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest routes the shared link to MapImport.
        assertEquals(MapImport.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Activity imported = Robolectric.buildActivity(MapImport.class, view).setup().get();
        // MapImport adds the map and opens the main screen with the new map's id.
        Intent main = Shadows.shadowOf(imported).getNextStartedActivity();
        assertEquals(MyTrails.class.getName(), main.getComponent().getClassName());
        int id = main.getIntExtra("map_id", -1);
        assertEquals("OpenStreetMap", maps.getMapName(id));
        // The imported map has the same params as the map that was shared.
        assertEquals(maps.getMapParams(osm), maps.getMapParams(id));

        // The app's own scheme, here for a Google satellite map
        view = new Intent(Intent.ACTION_VIEW, Uri.parse("mytrails://map?name=Satellite&loader=GoogleLoader&param_type=1"));
        imported = Robolectric.buildActivity(MapImport.class, view).setup().get();
        id = Shadows.shadowOf(imported).getNextStartedActivity().getIntExtra("map_id", -1);
        assertEquals("Satellite", maps.getMapName(id));
        // param_type in the link becomes the type param.
        assertEquals("1", maps.getMapParam(id, "type"));
        // An encoded ampersand in a value stays in that value
        view = new Intent(Intent.ACTION_VIEW, Uri.parse("mytrails://map?name=Rock%26Roll&loader=GoogleLoader&param_type=1"));
        id = Shadows.shadowOf(Robolectric.buildActivity(MapImport.class, view).setup().get()).getNextStartedActivity().getIntExtra("map_id", -1);
        // The name comes back with its ampersand, so the query was split into parameters before
        // %26 was decoded.
        assertEquals("Rock&Roll", maps.getMapName(id));
    }

    @Test
    public void urlEditorKeepsTheStoredDefaultLocation() {
        // Opening and saving the editor leaves the stored coordinates as they were
        int osm = maps.getMapIdForBuiltinId(8);
        maps.setParam(osm, "defaultLatitude", "48.8566", false);
        maps.setParam(osm, "defaultLongitude", "2.3522", false);
        // The editor goes through its whole lifecycle with no change made.
        Robolectric.buildActivity(UrlLoaderEditor.class, new Intent().putExtra("id", osm)).setup().pause().stop().destroy();
        assertEquals("48.8566", maps.getMapParam(osm, "defaultLatitude"));
    }

    @Test
    public void paidSourcesAreAnsweredUnpaid() throws Exception {
        int ign = maps.getMapIdForBuiltinId(13);
        ActivityController<IgnLoaderEditor> controller = Robolectric.buildActivity(IgnLoaderEditor.class, new Intent().putExtra("id", ign)).setup();
        IgnLoaderEditor editor = controller.get();
        TextView status = editor.findViewById(R.id.subscription_status);
        String wait = RuntimeEnvironment.getApplication().getString(R.string.subscription_status_wait);
        // Polls for at most 10 s while the status still shows the wait text; the next assertion
        // fails if no answer came.
        for (long end = System.currentTimeMillis() + 10000; wait.contentEquals(status.getText()) && System.currentTimeMillis() < end; )
            StartApp.idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.subscription_status_nok), status.getText().toString());
        editor.findViewById(R.id.buy).performClick();
        Intent buy = Shadows.shadowOf(editor).getNextStartedActivity();
        // The buy button starts a purchase screen for this source's item id.
        assertEquals("ign", buy.getStringExtra("item_id"));
        ((Spinner) editor.findViewById(R.id.type)).setSelection(3);
        controller.pause().stop().destroy();
        // Spinner position 3 is stored as type 3.
        assertEquals(3, maps.getIntParam(ign, "type"));

        // Tour & Trail: the price is the store's, buying stays possible
        int tt = maps.addMapFromLoader("TtMallorcaLoader", -1);
        NorreliaLoaderEditor ttEditor = Robolectric.buildActivity(TtLoaderEditor.class, new Intent().putExtra("id", tt)).setup().get();
        // Waits up to 10 s for the buy button to become enabled.
        for (long end = System.currentTimeMillis() + 10000; !ttEditor.findViewById(R.id.buy).isEnabled() && System.currentTimeMillis() < end; )
            StartApp.idle();
        assertTrue(ttEditor.findViewById(R.id.buy).isEnabled());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.subscription_status_nok),
                ((TextView) ttEditor.findViewById(R.id.subscription_status)).getText().toString());

        // The vendor gives no tile session: the map shows its fallback (Google) instead
        int os = maps.getMapIdForBuiltinId(9);
        WebLoader osLoader = (WebLoader) maps.getLoader(os);
        BasicLocation london = new BasicLocation(51.5, -0.12);
        assertNull(osLoader.getUrl(MercatorProjection.pixelToTile(osLoader.projection.latLonToPixel(london, 12), 12), 0));
        assertEquals(maps.getMapIdForBuiltinId(131), osLoader.getFallback().getLoaderId());
        // tile() still returns a bitmap for the same place, although the source itself gave no
        // URL.
        assertNotNull(tile(osLoader, london, 12));
    }

    @Test
    public void premiumCatalogueAddsTheMapAndOpensIt() {
        // Maps already tied to item os are removed, so the catalogue has to add a new one.
        for (int id : maps.getMapIdsForItemId("os"))
            maps.removeMap(id);
        PremiumMaps catalogue = Robolectric.buildActivity(PremiumMaps.class).setup().get();
        ExpandableListView list = catalogue.findViewById(android.R.id.list);
        assertEquals("United Kingdom", list.getExpandableListAdapter().getGroup(1).toString());
        assertEquals("Ordnance Survey", list.getExpandableListAdapter().getChild(1, 0).toString());
        // Child 0 of group 1 is turned into its flat list position and item id, which
        // performItemClick needs.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        list.performItemClick(list.getExpandableListAdapter().getChildView(1, 0, false, null, list), position, list.getItemIdAtPosition(position));

        Intent organizer = Shadows.shadowOf(catalogue).getNextStartedActivity();
        assertEquals(MapOrganizer.class.getName(), organizer.getComponent().getClassName());
        int id = organizer.getIntExtra("map_id", -1);
        // The organizer is opened on the map the catalogue added.
        assertEquals(maps.getMapIdsForItemId("os").get(0).intValue(), id);
        // The added map's fallback param holds the built-in map with id 131.
        assertEquals(maps.getMapIdForBuiltinId(131), maps.getIntParam(id, "fallback"));
        assertTrue(catalogue.isFinishing());
        MapOrganizer list2 = Robolectric.buildActivity(MapOrganizer.class, organizer).setup().get();
        // The organizer, given that map_id, forwards to the map's editor.
        assertEquals(NorreliaLoaderEditor.class.getName(), Shadows.shadowOf(list2).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everySourceDrawsATile() throws Exception {
        android.database.Cursor cursor = maps.queryAllMaps();
        while (cursor.moveToNext()) {
            TileLoader loader = maps.getLoader(cursor.getInt(0));
            // Each source is asked at its own default centre, or at a fixed place when it has
            // none.
            BasicLocation at = loader.getDefaultCenter() != null ? loader.getDefaultCenter() : new BasicLocation(48.85, 2.29);
            // Zoom 12 is clamped into the source's range: a source with maxZoom 10 is asked at 10,
            // and one with minZoom 14 at 14.
            int zoom = Math.max(Math.min(12, loader.getMaxZoom()), loader.getMinZoom());
            // The cursor's second column is the failure message.
            assertNotNull(cursor.getString(1), tile(loader, at, zoom));
        }
        cursor.close();
    }

    @Test
    public void myTopoReadsItsTileAddressAgainOnceTheNetworkIsBack() throws Exception {
        // a fresh start without network: the script that names the tile address cannot be read
        MyTopoLoader.baseUrl = null;
        MyTopoLoader.initStarted = false;
        // Stopping the server takes the network away before the first tile is asked for.
        server.stop();
        TileLoader loader = maps.getLoader(maps.addMapFromLoader("MyTopoLoader", -1));
        assertNull(tile(loader, loader.getDefaultCenter(), 12));
        // back online, the next start reads it and the tiles come
        server = StandInServer.start(0);
        // The restarted server gets a new base URL, so the property is updated to match.
        System.setProperty("mytrails.stub.url", server.baseUrl());
        // The next tile, at zoom 13, arrives once the address has been read again.
        assertNotNull(tile(loader, loader.getDefaultCenter(), 13));
    }

    @Test
    public void googleSatelliteTilesComeWithoutWaitingForTheVersion() throws Exception {
        int google = maps.getMapIdForBuiltinId(131);
        maps.setIntParam(google, "type", 1);
        // The loader is obtained after type 1 is stored, so it is built for that type.
        TileLoader loader = maps.getLoader(google);
        // The first tile lets the loader find its version.
        assertNotNull(tile(loader, new BasicLocation(48.85, 2.29), 12));
        // the version was found: the next tile is not held in getUrl's 10 s wait
        long start = System.currentTimeMillis();
        assertNotNull(tile(loader, new BasicLocation(48.85, 2.29), 13));
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    /**
     * A 256-pixel tile in one solid colour, encoded as PNG at quality 100.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** An MGM folder as OfflinerService writes it: cache.conf and one 8x8 pack holding one tile. */
    private static File mgmPack(File dir, String name, TileKey tile) throws Exception {
        // The pack folder is named after the map and the zoom, for example Paris_12.
        File packs = new File(dir, name + "_" + tile.zoom);
        packs.mkdirs();
        FileWriter conf = new FileWriter(new File(dir, "cache.conf"));
        // 64 tiles per file make each pack 8 by 8 tiles. That is why x and y are divided by 8 for
        // the file name and taken modulo 8 inside it: a tile at x 2074, y 1409 goes to 259_176.mgm
        // as entry (2, 1).
        conf.write("tiles_per_file=64\n");
        conf.close();
        byte[] image = png(0xff40a040);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(packs, tile.x / 8 + "_" + tile.y / 8 + ".mgm")));
        // The header is a 2-byte entry count followed by 64 entries of 6 bytes, so the image
        // starts at byte 386; end, the offset where the tile's data stops, is 386 plus the PNG's
        // length.
        int end = 2 + 6 * 64 + image.length;
        // The entry count comes first, then the one entry: the tile's x and y inside the pack, and
        // end as two 16-bit halves with the high half first.
        out.writeShort(1);
        out.writeByte(tile.x % 8);
        out.writeByte(tile.y % 8);
        out.writeShort(end >>> 16);
        out.writeShort(end & 0xffff);
        // The 63 unused entries are zero-filled.
        out.write(new byte[6 * 63]);
        out.write(image);
        out.close();
        return dir;
    }

    /** An AQM FlatPack file with one level and one tile. */
    private static File aqmPack(File file, TileKey tile) throws Exception {
        // The row is stored as 2^zoom minus y: at zoom 12, y 1409 becomes 4096 - 1409 = 2687.
        int row = (1 << tile.zoom) - tile.y;
        String header = "name       = Paris pack\ndate       = 2024-05-01\n";
        String level = "id=" + tile.zoom + "\nxtmin=" + tile.x + "\nxtmax=" + tile.x + "\nytmin=" + row + "\nytmax=" + row + "\n";
        byte[] image = png(0xff4040a0);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Each record is its length in decimal, a NUL, then its text, so levelOffset and
        // tileOffset are the data block's size just before each of those records is written.
        data.write((header.length() + "\0" + header).getBytes());
        int levelOffset = data.size();
        data.write((level.length() + "\0" + level).getBytes());
        int tileOffset = data.size();
        data.write((image.length + "\0").getBytes());
        data.write(image);
        // After a leading 0, the index holds NUL-separated name and offset pairs: V2HEADER at 0,
        // V2LEVEL at levelOffset, @LEVEL with 0, the tile named x_row at tileOffset, and #END with
        // 0.
        String index = "0\0V2HEADER\0" + 0 + "\0V2LEVEL\0" + levelOffset + "\0@LEVEL\0" + 0 + "\0" + tile.x + "_" + row + "\0" + tileOffset + "\0#END\0" + 0 + "\0";
        FileOutputStream out = new FileOutputStream(file);
        // The file is the FLATPACK1 tag, the index's length, a NUL and the index, followed by the
        // data block.
        out.write(("FLATPACK1" + index.length() + "\0" + index).getBytes());
        data.writeTo(out);
        out.close();
        return file;
    }
}
