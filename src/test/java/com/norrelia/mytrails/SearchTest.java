/*
 * Checks the main screen's place search with each provider, reverse geocoding, hidden text
 * commands, push messages and the install referrer, against a local server whose base URL is
 * published in the mytrails.stub.url system property. search selects providers through their
 * boolean preferences, sends a search intent to MyTrails, waits for the results dialog, clicks the
 * first result and returns the map centre after drawing. The other tests build MyTrails or send
 * broadcasts, then read preferences, notifications or fragment arguments.
 */
package com.norrelia.mytrails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.norrelia.mytrails.gcm.GcmUtilImpl;
import com.norrelia.mytrails.offliner.Offliner;
import com.norrelia.mytrails.loader.IgnLoader;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.search.SearchResult;
import com.norrelia.mytrails.stubs.server.StandInServer;
import com.norrelia.mytrails.stubs.server.VendorStandIn;
import com.norrelia.mytrails.util.HiddenOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;


import java.util.ArrayList;

/** The main screen's search with each provider, reverse geocoding, hidden commands, push messages, the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private StandInServer server;
    /**
     * The default shared preferences, through which tests pick providers and read what the app
     * stores.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        System.setProperty("mytrails.stub.url", server.baseUrl());
        StartApp.signPackage();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("mytrails.stub.url");
        server.stop();
    }

    private BasicLocation search(MyTrails main, boolean google, boolean osm, boolean ign, String query) throws Exception {
        // commit, not apply, so the provider flags are written before the search starts.
        prefs.edit().putBoolean("search_google", google).putBoolean("search_osm", osm).putBoolean("search_ign", ign).commit();
        // Cleared so the wait below sees only this search's dialog, not one left by an earlier
        // call.
        ShadowDialog.reset();
        main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        // Up to 50 idles for the background search to post its results dialog.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++)
            StartApp.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The first result must contain the query text.
        assertTrue(dialog.getListView().getAdapter().getItem(0).toString().contains(query));
        dialog.getListView().performItemClick(null, 0, 0);
        StartApp.idle();
        // Draws the views so the renderer's centre reflects the clicked result before it is read.
        StartApp.drawMaps(main.getWindow().getDecorView());
        return main.mapView.getMapRenderer().getCenter();
    }

    @Test
    public void searchWithEachProviderCentresTheMap() throws Exception {
        MyTrails main = Robolectric.buildActivity(MyTrails.class).setup().get();
        StartApp.idle();
        BasicLocation paris = search(main, true, false, false, "Paris");
        // 0.05 degrees, about 5 km, is allowed for a city and 0.01 for a monument.
        assertEquals(48.8566, paris.latitude, 0.05);
        assertEquals(2.3522, paris.longitude, 0.05);
        BasicLocation eiffel = search(main, false, true, false, "Tour Eiffel");
        assertEquals(48.8584, eiffel.latitude, 0.01);
        assertEquals(2.2945, eiffel.longitude, 0.01);
        // IGN answers with the key of a subscribed IGN session
        VendorStandIn.setSubscription(MyTrailsApp.getInstance().getAppUserId(), IgnLoader.ITEM_ID, System.currentTimeMillis() + 86400000L, 0);
        BasicLocation ign = search(main, false, false, true, "Paris");
        assertEquals(48.8566, ign.latitude, 0.05);
        assertEquals(2.3522, ign.longitude, 0.05);
    }

    @Test
    public void reverseGeocodingListsTheNearestPlace() throws Exception {
        MyTrails main = Robolectric.buildActivity(MyTrails.class).setup().get();
        Location l = new Location("gps");
        l.setLatitude(48.8585);
        l.setLongitude(2.2946);
        prefs.edit().putBoolean("search_google", false).putBoolean("search_osm", true).commit();
        ReverseGeocodeDialog dialog = ReverseGeocodeDialog.newInstance(l, "reverse");
        dialog.startGeocoding(prefs, main.getSupportFragmentManager());
        // startGeocoding works in the background and stores its results in the dialog's arguments
        // under addresses; the loop idles until they appear.
        for (int i = 0; i < 50 && !dialog.getArguments().containsKey("addresses"); i++)
            StartApp.idle();
        ArrayList<SearchResult> addresses = dialog.getArguments().getParcelableArrayList("addresses");
        assertTrue(addresses.get(0).name.contains("Tour Eiffel"));
    }

    @Test
    public void hiddenCommandsChangeSettingsAndOthersGoToSearch() throws Exception {
        MyTrails main = Robolectric.buildActivity(MyTrails.class).setup().get();
        // A recognised command returns true and switches its boolean preference from the default
        // false.
        assertTrue(HiddenOptions.handleCommand("toggle force disable compass", prefs, main));
        assertTrue(prefs.getBoolean("force_disable_compass", false));
        assertTrue(HiddenOptions.handleCommand("toggle track fix", prefs, main));
        assertTrue(prefs.getBoolean("track_fix", false));
        // Any other text returns false, so it goes to the search.
        assertFalse(HiddenOptions.handleCommand("Chamonix", prefs, main));
    }

    @Test
    public void pushMessagePostsNotificationOpeningItsLink() {
        ShadowNotificationManager nm = Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE));
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("uri", "offliner");
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        StartApp.idle();
        android.app.Notification n = nm.getNotification(R.string.offliner_push_title);
        assertNotNull(n);
        assertEquals("remote", n.getChannelId());
        Intent open = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("mytrails://offliner", open.getDataString());
        assertEquals(Offliner.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0).activityInfo.name);
        // A deleted_messages push cancels that notification.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages").putExtra("x", "1"));
        StartApp.idle();
        assertNull(nm.getNotification(R.string.offliner_push_title));
    }

    @Test
    public void theStartRegistersForPushOnceAndStoresTheId() {
        Robolectric.buildActivity(MyTrails.class).setup();
        // Registration runs in the background and stores registration_id; this idles up to 50
        // times until it is non-empty.
        for (int i = 0; i < 50 && prefs.getString("registration_id", "").isEmpty(); i++)
            StartApp.idle();
        String id = new GcmUtilImpl().getRegistrationId(RuntimeEnvironment.getApplication(), prefs);
        assertFalse(id.isEmpty());
        // An id stored by another app version is not used
        prefs.edit().putInt("appVersion", -5).commit();
        assertEquals("", new GcmUtilImpl().getRegistrationId(RuntimeEnvironment.getApplication(), prefs));
    }

    @Test
    public void installReferrerIsStored() {
        // The stored referrer is the utm_source value without its x_ prefix.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=x_appgratis"));
        StartApp.idle();
        assertEquals("appgratis", prefs.getString("referrer", null));
    }
}
