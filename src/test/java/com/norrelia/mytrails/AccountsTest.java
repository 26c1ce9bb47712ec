package com.norrelia.mytrails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norrelia.mytrails.account.DropboxAccount;
import com.norrelia.mytrails.account.DropboxAuthActivity;
import com.norrelia.mytrails.account.GPSiesAccount;
import com.norrelia.mytrails.account.GoogleAccount;
import com.norrelia.mytrails.account.My_TrailsAccount;
import com.norrelia.mytrails.account.NorreliaAccount;
import com.norrelia.mytrails.stubs.server.DropboxStandIn;
import com.norrelia.mytrails.stubs.server.GeoStandIn;
import com.norrelia.mytrails.stubs.server.StandInServer;
import com.norrelia.mytrails.stubs.server.TrackStandIn;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The account screens against the stand-in servers: check, register, stored credentials, Dropbox and Google sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private StandInServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void startStandIns() throws Exception {
        server = StandInServer.start(0);
        System.setProperty("mytrails.stub.url", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void stopStandIns() throws Exception {
        System.clearProperty("mytrails.stub.url");
        server.stop();
    }

    /**
     * Polls up to 40 times, idling between checks, then asserts once more so a condition that
     * never holds fails with "timed out"; a condition already true returns without idling at all.
     */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++)
            StartApp.idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Types the user name and password and presses Log in; null when the form keeps the button disabled. */
    static String check(Activity account, String user, String password) {
        ((TextView) account.findViewById(R.id.username)).setText(user);
        ((TextView) account.findViewById(R.id.password)).setText(password);
        // check_connection is the Log in button; with an empty field the form keeps it disabled,
        // so null comes back and no request is sent.
        final Button login = account.findViewById(R.id.check_connection);
        if (!login.isEnabled())
            return null;
        login.performClick();
        // the answer sets the button's icon: a check mark, or the error mark
        waitFor(() -> login.getCompoundDrawables()[0] != null);
        // The button text then gives the result: "Log in" after a rejected password, "Logged in"
        // after an accepted one.
        return login.getText().toString();
    }

    /**
     * Each ids[i] gets values[i], so values needs at least as many entries as ids; with no ids it
     * only presses the positive button, as for the privacy dialog.
     */
    static AlertDialog fillDialog(int[] ids, String... values) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < ids.length; i++)
            ((TextView) dialog.findViewById(ids[i])).setText(values[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One idle lets the click's work start before the caller checks the outcome.
        StartApp.idle();
        return dialog;
    }

    @Test
    public void gpsiesCheckPassesTheRegisteredPasswordOnly() {
        TrackStandIn.addGpsiesAccount("gina", "alpine");
        GPSiesAccount account = Robolectric.buildActivity(GPSiesAccount.class).setup().get();
        // An empty password keeps the button disabled, so no check is made.
        assertNull(check(account, "gina", ""));
        assertEquals("Log in", check(account, "gina", "wrong"));
        assertEquals("Logged in", check(account, "gina", "alpine"));
    }

    @Test
    public void myTrailsRegistersChecksAndKeepsThePasswordObfuscated() {
        ActivityController<My_TrailsAccount> screen = Robolectric.buildActivity(My_TrailsAccount.class).setup();
        final My_TrailsAccount account = screen.get();
        account.findViewById(R.id.register).performClick();
        fillDialog(new int[] {R.id.username, R.id.password, R.id.email}, "mike", "granite", "mike@example.com");
        // a registration fills the form in
        waitFor(() -> ((TextView) account.findViewById(R.id.password)).length() > 0);
        assertEquals("mike", ((TextView) account.findViewById(R.id.username)).getText().toString());

        // An empty user name keeps the button disabled just as an empty password does.
        assertNull(check(account, "", "granite"));
        assertEquals("Log in", check(account, "mike", "wrong"));
        assertEquals("Logged in", check(account, "mike", "granite"));
        // After the pause the stored value must not contain the plain password, yet readPassword
        // must give it back.
        screen.pause();
        assertFalse(prefs.getString("my_trails_password_cry", "").contains("granite"));
        // what the upload and download screens read back
        assertEquals("granite", My_TrailsAccount.readPassword(prefs));
    }

    @Test
    public void vendorAccountRegistersLogsInAndOpensItsPages() {
        // the addresses the app asks for, as a proxy or the server's log sees them
        final List<String> urls = new ArrayList<>();
        // The app's shared HTTP client is swapped for a copy that records each request URL; the
        // original is put back before the URLs are checked.
        OkHttpClient client = MyTrailsApp.getBaseHttpClient();
        ReflectionHelpers.setStaticField(MyTrailsApp.class, "baseHttpClient", client.newBuilder().addInterceptor(chain -> {
            urls.add(chain.request().url().toString());
            return chain.proceed(chain.request());
        }).build());
        // Passed on both openings here; the last test opens this screen without it and sees it
        // start GoogleAccount.
        Intent noGoogle = new Intent().putExtra("no_auto_google", true);
        ActivityController<NorreliaAccount> screen = Robolectric.buildActivity(NorreliaAccount.class, noGoogle).setup();
        NorreliaAccount account = screen.get();
        account.findViewById(R.id.register).performClick();
        int[] fields = {R.id.name, R.id.password, R.id.email};
        fillDialog(fields, "Nora", "summit", "nora@");
        // An address with nothing after the @ is refused with a toast.
        assertEquals(app.getString(R.string.email_invalid), ShadowToast.getTextOfLatestToast());
        // the form opens again for a valid address
        fillDialog(fields, "Nora", "summit", "nora@example.com");
        waitFor(() -> app.getString(R.string.account_created).equals(ShadowToast.getTextOfLatestToast()));
        // The registration fills the user name field with the email address.
        assertEquals("nora@example.com", ((TextView) account.findViewById(R.id.username)).getText().toString());

        assertNull(check(account, "nora@example.com", ""));
        assertEquals("Log in", check(account, "nora@example.com", "wrong"));
        // A wrong password also shows the incorrect-password toast.
        assertEquals(app.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
        assertEquals("Logged in", check(account, "nora@example.com", "summit"));

        account.findViewById(R.id.open).performClick();
        // Open starts the browser only after a request for a login token, hence the wait.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://maps.example/login.jsp?login_token="));
        account.findViewById(R.id.lost_password).performClick();
        // Lost password opens its page at once, so no wait is needed.
        assertEquals("http://maps.example/reset.jsp", shadowOf(app).getNextStartedActivity().getDataString());

        // reopened, the stored (obfuscated) password logs in by itself
        screen.pause().stop().destroy();
        // As with the other account, the stored value holds no plain password.
        assertFalse(prefs.getString("norrelia_password_cry", "").contains("summit"));
        NorreliaAccount again = Robolectric.buildActivity(NorreliaAccount.class, noGoogle).setup().get();
        assertEquals("summit", ((TextView) again.findViewById(R.id.password)).getText().toString());
        final Button login = again.findViewById(R.id.check_connection);
        // The reopened screen fills the password and checks it by itself, so the button's icon
        // appears without a click.
        waitFor(() -> login.getCompoundDrawables()[0] != null);
        assertEquals("Logged in", login.getText().toString());
        again.findViewById(R.id.logout).performClick();
        // Logging out removes the stored user id.
        waitFor(() -> !prefs.contains("norrelia_user_id"));

        // registration, log in, token and log out send the password in the body, never in the address
        ReflectionHelpers.setStaticField(MyTrailsApp.class, "baseHttpClient", client);
        // Besides keeping passwords out of the URLs, exactly six requests must hit the /user? path
        // over all the steps above.
        int userRequests = 0;
        for (String url : urls) {
            assertFalse(url, url.contains("summit") || url.contains("wrong"));
            if (url.contains("/user?"))
                userRequests++;
        }
        assertEquals(6, userRequests);
    }

    @Test
    public void dropboxLogsInThroughTheAuthActivityOrTheOauth1Exchange() {
        DropboxStandIn.Account dropbox = DropboxStandIn.addAccount("Dora Box");
        ActivityController<DropboxAccount> screen = Robolectric.buildActivity(DropboxAccount.class).setup();
        final DropboxAccount account = screen.get();
        assertEquals(app.getString(R.string.dropbox_not_logged_in), ((TextView) account.findViewById(R.id.username)).getText().toString());
        // Without a login the account name shows a not-logged-in text and path selection is
        // disabled.
        assertFalse(account.findViewById(R.id.select_path).isEnabled());

        account.findViewById(R.id.check_connection).performClick();
        // With no token, the check button starts the auth activity, which opens the browser at the
        // authorize page.
        Intent authIntent = shadowOf(account).getNextStartedActivity();
        screen.pause();
        ActivityController<DropboxAuthActivity> auth = Robolectric.buildActivity(DropboxAuthActivity.class, authIntent).setup();
        Uri authorize = shadowOf(auth.get()).getNextStartedActivity().getData();
        // The query is stripped so only the endpoint is compared.
        assertEquals("https://www.dropbox.com/oauth2/authorize", authorize.buildUpon().clearQuery().build().toString());
        auth.pause();
        // the browser comes back through the redirect
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(authorize.getQueryParameter("redirect_uri") + "#access_token="
                + dropbox.accessToken + "&token_type=bearer&state=" + authorize.getQueryParameter("state") + "&uid=7")));
        assertTrue(auth.get().isFinishing());
        screen.resume();
        waitFor(() -> "Dora Box".equals(((TextView) account.findViewById(R.id.username)).getText().toString()));
        // Once logged in, the account name appears and path selection is enabled.
        assertTrue(account.findViewById(R.id.select_path).isEnabled());
        screen.pause().stop().destroy();

        // a token pair of the old API is exchanged for a new token
        prefs.edit().remove("dropbox_token2").putString("dropbox_token", dropbox.oauth1Token).putString("dropbox_secret", dropbox.oauth1Secret).apply();
        final DropboxAccount upgraded = Robolectric.buildActivity(DropboxAccount.class).setup().get();
        waitFor(() -> "Dora Box".equals(((TextView) upgraded.findViewById(R.id.username)).getText().toString()));
        // The exchange stores the new token under dropbox_token2 and removes the old token key.
        assertEquals(dropbox.accessToken, prefs.getString("dropbox_token2", null));
        assertFalse(prefs.contains("dropbox_token"));
    }

    @Test
    public void googleAccountSignsInToTheVendorAccount() {
        String token = GeoStandIn.addGoogleAccount("gus@example.com", "Gus Gale");
        android.accounts.Account google = new android.accounts.Account("gus@example.com", "com.google");
        // The shadow AccountManager gets a Google account and a token for the profile scope, and
        // GET_ACCOUNTS is granted so the app can see the account.
        shadowOf(AccountManager.get(app)).addAccount(google);
        AccountManager.get(app).setAuthToken(google, "oauth2:https://www.googleapis.com/auth/userinfo.profile", token);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);

        NorreliaAccount vendor = Robolectric.buildActivity(NorreliaAccount.class).setup().get();
        Intent next = shadowOf(vendor).getNextStartedActivity();
        assertEquals(GoogleAccount.class.getName(), next.getComponent().getClassName());
        // Without no_auto_google, and with a Google account present, the vendor screen starts
        // GoogleAccount and finishes.
        assertTrue(vendor.isFinishing());

        final GoogleAccount screen = Robolectric.buildActivity(GoogleAccount.class, next).setup().get();
        screen.findViewById(R.id.connect).performClick();
        // Connecting before the privacy terms are accepted only shows a toast.
        assertEquals(app.getString(R.string.accept_privacy), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.privacy).performClick();
        // No fields: the privacy dialog is just confirmed.
        fillDialog(new int[0]);
        screen.findViewById(R.id.connect).performClick();
        final String connected = app.getString(R.string.google_account_note_connected, "gus@example.com");
        // Once connected, the status names the account, and both a vendor user id and a Google id
        // are stored.
        waitFor(() -> connected.equals(((TextView) screen.findViewById(R.id.status)).getText().toString()));
        assertNotNull(prefs.getString("norrelia_user_id", null));
        assertNotNull(prefs.getString("google_id", null));
    }
}
