/*
 * Drives the purchase screens under Robolectric against a local server and an in-process billing
 * service, and checks that the app stays unpaid unless a test adds a purchase to that service.
 * Every test starts the server, publishes its base URL through the mytrails.stub.url system
 * property and hosts the billing service before any screen is built; tearDown clears the property
 * and stops the server. purchaseScreen checks that an intent targets GoogleIap, builds that
 * activity through its whole lifecycle and idles the app, so the screen's background work has
 * finished before a test asserts anything.
 */
package com.norrelia.mytrails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.preference.ListPreference;

import com.android.vending.billing.IInAppBillingService;
import com.norrelia.mytrails.iap.GoogleIap;
import com.norrelia.mytrails.iap.NoIap;
import com.norrelia.mytrails.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Pro edition and purchases: the purchase screens over the billing stand-in, unpaid unless a test buys. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Created in setUp and stopped in tearDown for every test.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        System.setProperty("mytrails.stub.url", server.baseUrl());
        // GoogleIap binds to the billing service during setup(), as
        // withoutAStoreTheWebShopIsOffered shows by making that bind fail, so the service must be
        // hosted before any screen is built.
        StartApp.hostBillingService();
    }

    @After
    public void tearDown() throws Exception {
        // System properties are JVM-wide, so clearing this keeps later test classes from reading
        // this server's URL.
        System.clearProperty("mytrails.stub.url");
        server.stop();
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView, and
     * NullPointerException if the screen has no such view.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The purchase screen as launchPurchase starts it from a pro-only action. */
    static GoogleIap purchaseScreen(Intent launch) {
        // Fails fast if the pro-only action started something other than the purchase screen.
        assertEquals(GoogleIap.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start, resume and visible, so the screen has bound billing and laid
        // out its views before the idle below.
        GoogleIap iap = Robolectric.buildActivity(GoogleIap.class, launch).setup().get();
        // Lets posted and background work finish before the caller inspects titles, tables or
        // status text.
        StartApp.idle();
        return iap;
    }

    @Test
    public void proPurchaseAsksForAnAccountAndStaysUnpaid() {
        // Tapping the my_trails preference on the account screen is the pro-only action, and it
        // starts the purchase screen.
        Preferences settings = SettingsTest.open("account");
        SettingsTest.tap(settings, "my_trails");
        GoogleIap iap = purchaseScreen(Shadows.shadowOf(settings).getNextStartedActivity());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pro_upgrade_title), iap.getTitle().toString());
        assertTrue(text(iap, R.id.features).contains(RuntimeEnvironment.getApplication().getString(R.string.pro_upgrade_feature_1)));

        // With no account, the first tap opens account creation instead of the store, and passes
        // the create-account message as an int extra.
        iap.findViewById(R.id.buy).performClick();
        Intent account = Shadows.shadowOf(iap).getNextStartedActivity();
        assertEquals("com.norrelia.mytrails.account.NorreliaAccount", account.getComponent().getClassName());
        assertEquals(R.string.create_norrelia_account, account.getIntExtra("message", 0));

        // without an account the second tap buys: the store has nothing to sell here
        iap.findViewById(R.id.buy).performClick();
        StartApp.idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.purchase_failed_short), ShadowToast.getTextOfLatestToast());
        // The failed purchase leaves the edition at trial_expired, so isPro stays false.
        assertFalse(MyTrailsApp.isPro());
        assertEquals(MyTrailsApp.Edition.trial_expired, MyTrailsApp.getEdition());
    }

    @Test
    public void mapItemShowsNameDescriptionAndPriceFromTheArrays() {
        Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
        // Launches the purchase for the ign map item with its own title; the screen fills one
        // table row from the resource arrays for that item.
        com.norrelia.mytrails.iap.PurchaseActivity.launchPurchaseWithTitle(parent, "ign", "IGN France", false);
        GoogleIap iap = purchaseScreen(Shadows.shadowOf(parent).getNextStartedActivity());
        assertEquals("IGN France", iap.getTitle().toString());
        TableLayout table = (TableLayout) iap.findViewById(R.id.table);
        // The item's row is the last child of the table.
        TableRow row = (TableRow) table.getChildAt(table.getChildCount() - 1);
        assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.subscription_descriptions_ign)[0],
                ((TextView) row.findViewById(R.id.description)).getText().toString());
        Button buy = (Button) row.findViewById(R.id.buy);
        // The price is formatted into the buy1 string, in the same way as the description taken
        // from the item's array.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.buy1, "€14.99"), buy.getText().toString());
        // The button's tag holds the SKU that a click on it will buy.
        assertEquals("ign.1y", buy.getTag());
    }

    @Test
    public void withoutAStoreTheWebShopIsOffered() {
        // Makes the bind to the billing action fail, as on a device without the store, so
        // GoogleIap shows the no_iap_message dialog during setup.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        GoogleIap iap = Robolectric.buildActivity(GoogleIap.class, new Intent().putExtra("item_id", "pro.pe")).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_iap_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // NoIap built directly shows a new dialog of its own, so the latest dialog is no longer
        // the GoogleIap one.
        Robolectric.buildActivity(NoIap.class, new Intent().putExtra("item_id", "pro.pe")).setup();
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void retryFindsNoPurchase() {
        Preferences settings = SettingsTest.open("about");
        // The retry entry on the about screen starts the purchase screen in retry mode; the
        // billing service holds no purchase, so the status reports none found.
        SettingsTest.tap(settings, "retry_purchase");
        GoogleIap iap = purchaseScreen(Shadows.shadowOf(settings).getNextStartedActivity());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.buy_retry_not_found), text(iap, R.id.status));
    }

    @Test
    public void retryRegistersAPurchaseTheTestMade() throws Exception {
        String purchase = "{\"productId\":\"pro.pe\",\"purchaseToken\":\"token-1\"}";
        // Adds a pro.pe purchase with its signature to the billing service's shared list, so the
        // retry below finds it.
        IInAppBillingService.Stub.addTestPurchase(purchase, "signature-1");
        // An empty item_id makes the screen look for existing purchases instead of buying one.
        GoogleIap iap = purchaseScreen(new Intent(RuntimeEnvironment.getApplication(), GoogleIap.class).putExtra("item_id", ""));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.buy_retry_found), text(iap, R.id.status));
        // the vendor's server does not register it: the app stays unpaid and offers to consume it
        for (int i = 0; i < 50 && (ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog); i++)
            StartApp.idle();
        android.app.AlertDialog retry = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        assertFalse(MyTrailsApp.isPro());
        // The negative button consumes the purchase; a new Stub then lists no in-app purchases,
        // which shows that the shared list was emptied.
        retry.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        StartApp.idle();
        assertEquals(0, new IInAppBillingService.Stub() {
        }.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }
}
