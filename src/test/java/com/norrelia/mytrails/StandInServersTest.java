package com.norrelia.mytrails;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.widget.ListView;

import com.norrelia.mytrails.account.Download;
import com.norrelia.mytrails.account.UtagawaDownload;
import com.norrelia.mytrails.loader.ThornLoader;
import com.norrelia.mytrails.loader.TileLoader;
import com.norrelia.mytrails.loader.UrlLoader;
import com.norrelia.mytrails.manager.TileCacheManager;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.TileKey;
import com.norrelia.mytrails.search.GoogleApi;
import com.norrelia.mytrails.search.OsmApi;
import com.norrelia.mytrails.search.SearchResult;
import com.norrelia.mytrails.stubs.server.DropboxStandIn;
import com.norrelia.mytrails.stubs.server.StandInServer;
import com.norrelia.mytrails.stubs.server.TrackStandIn;
import com.norrelia.mytrails.stubs.server.VendorStandIn;
import com.norrelia.mytrails.util.DropboxApi;
import com.norrelia.mytrails.util.PoolableBitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app's calls to outside servers, answered by the local stand-ins (one test per stand-in family). */
@RunWith(RobolectricTestRunner.class)
public class StandInServersTest {

    /**
     * A new server for each test, started in startStandIns and stopped in stopStandIns.
     */
    private StandInServer server;

    @Before
    public void startStandIns() throws Exception {
        server = StandInServer.start(0);
        System.setProperty("mytrails.stub.url", server.baseUrl());
        // Gives the package a signing certificate before anything is called, as StartApp does for
        // a normal start.
        StartApp.signPackage();
    }

    @After
    public void stopStandIns() throws Exception {
        // Cleared before the stop, so that later tests start without this server's address.
        System.clearProperty("mytrails.stub.url");
        server.stop();
    }

    @Test
    public void tileIsFetchedAndCachedAndAnUnreachableServerIsRetried() throws Exception {
        // The cache manager is created before any tile loads and released at the end of the test.
        TileCacheManager.getInstance(RuntimeEnvironment.getApplication());
        UrlLoader loader = new UrlLoader();
        ContentValues params = new ContentValues();
        params.put("url", "https://tile.openstreetmap.org/{2}/{0}/{1}.png");
        loader.loadParams(params);
        TileKey key = new TileKey(2100, 1460, 12);
        // One pooled bitmap receives both loads.
        PoolableBitmap pb = TileLoader.bitmapPool.acquire();
        assertEquals(0, loader.loadTileData(key, pb));
        assertEquals(256, pb.bitmap.getWidth());
        // The fetched tile is also written to the cache file for this key and loader.
        assertTrue(TileCacheManager.cachedTileFile(key, loader.getLoaderId()).length() > 0);

        // With the server gone, a tile that is not cached yet (x 2101) returns 2 instead of 0.
        server.stop();
        assertEquals(2, loader.loadTileData(new TileKey(2101, 1460, 12), pb));
        TileCacheManager.release();
    }

    @Test
    public void reverseGeocodeNamesTheNearestPlace() {
        List<SearchResult> results = new ArrayList<SearchResult>();
        GoogleApi.reverseGeocode(new BasicLocation(48.859, 2.295), results);
        OsmApi.reverseGeocode(new BasicLocation(48.80, 2.12), results);
        // Each call appends its place to the same list, in call order, so Google's result comes
        // first and OSM's second.
        assertEquals(2, results.size());
        assertEquals("Tour Eiffel, Paris, France", results.get(0).name);
        assertEquals("Versailles, Île-de-France, France", results.get(1).name);
    }

    @Test
    public void trackSearchListsTheToposNearThePoint() throws Exception {
        TrackStandIn.addUtagawaTopo("Near", "", gpx(45.01, 5.01, 45.03, 5.02));
        TrackStandIn.addUtagawaTopo("Far", "", gpx(46.5, 7.0, 46.52, 7.01));
        // without a map or a fix, the search is around 45, 5 within 10 km
        Download download = Robolectric.buildActivity(UtagawaDownload.class).setup().get();
        for (int i = 0; i < 5; i++)
            StartApp.idle();
        ListView list = download.findViewById(android.R.id.list);
        // Only the topo near 45, 5 is listed; the one at 46.5, 7.0 is out of range.
        assertEquals(1, list.getCount());
        assertEquals("Near", ((Download.OnlineTrack) list.getItemAtPosition(0)).name);
    }

    @Test
    public void dropboxTokenFolderAndListing() throws Exception {
        DropboxStandIn.Account account = DropboxStandIn.addAccount("Ann Walker");
        // The OAuth 1 token and secret are swapped for the account's access token; unknown
        // credentials give an empty string.
        assertEquals(account.accessToken, DropboxApi.getOauth2Token(account.oauth1Token, account.oauth1Secret));
        assertEquals("", DropboxApi.getOauth2Token("unknown", "unknown"));

        DropboxApi.createDirectory(account.accessToken, "/MyTrails");
        DropboxApi.DirectoryListing listing = DropboxApi.listFolder(account.accessToken, "/");
        // The listing of the root holds only the folder just created, marked as a directory.
        assertArrayEquals(new String[] { "/MyTrails" }, listing.files);
        assertTrue(listing.isDir[0]);
    }

    @Test
    public void vendorMapTilesOnlyWithASubscription() {
        TileCacheManager.getInstance(RuntimeEnvironment.getApplication());
        ThornLoader loader = new ThornLoader();
        // Resetting the session key to 0 makes the next load open a new session.
        loader.setSessionKey(0);
        PoolableBitmap pb = TileLoader.bitmapPool.acquire();
        TileKey key = new TileKey(32420, 21700, 16);
        assertEquals(1, loader.loadTileData(key, pb));
        // With no subscription the load returns 1 and the session key becomes -1.
        assertEquals(-1, loader.getSessionKey());

        // The subscription ends one day from now: 86400000 ms = 24 × 3600 × 1000.
        VendorStandIn.setSubscription(MyTrailsApp.getInstance().getAppUserId(), ThornLoader.ITEM_ID, System.currentTimeMillis() + 86400000L, 0);
        loader.setSessionKey(0);
        assertEquals(0, loader.loadTileData(key, pb));
        // With the subscription the tile loads (0) and the session key is positive.
        assertTrue(loader.getSessionKey() > 0);
        TileCacheManager.release();
    }

    private static byte[] gpx(double lat1, double lon1, double lat2, double lon2) throws Exception {
        return ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\"><trk><trkseg>"
                + "<trkpt lat=\"" + lat1 + "\" lon=\"" + lon1 + "\"><ele>300</ele></trkpt>"
                + "<trkpt lat=\"" + lat2 + "\" lon=\"" + lon2 + "\"><ele>420</ele></trkpt>"
                + "</trkseg></trk></gpx>").getBytes("UTF-8");
    }
}
