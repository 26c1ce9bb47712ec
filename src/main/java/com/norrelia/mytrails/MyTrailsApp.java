package com.norrelia.mytrails;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.Policy;
import com.android.vending.licensing.ValidationException;
import com.norrelia.mytrails.gcm.GcmUtilImpl;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.model.Analytics;
import com.norrelia.mytrails.state.AppEvent;
import com.norrelia.mytrails.util.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import uk.me.jstott.jcoord.datum.nad27.NAD27Datum;

/**
 * Listens to its own default preferences so the static settings follow every preference change.
 */
public class MyTrailsApp extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * One notification channel per constant; name() becomes the channel id, so renaming a constant
     * creates a new channel on devices that already have the old one.
     */
    public enum ChannelType {
        general(R.string.channel_general, NotificationManager.IMPORTANCE_DEFAULT),
        offline(R.string.channel_offline, NotificationManager.IMPORTANCE_LOW),
        remote(R.string.channel_remote, NotificationManager.IMPORTANCE_DEFAULT),
        tracking(R.string.channel_tracking, NotificationManager.IMPORTANCE_LOW),
        tracking_high(R.string.channel_tracking_high, NotificationManager.IMPORTANCE_HIGH),
        wear(R.string.channel_wear, NotificationManager.IMPORTANCE_LOW);

        /**
         * String resource for the channel name the user sees.
         */
        final int nameId;
        final int importance;

        ChannelType(int nameId, int importance) {
            this.nameId = nameId;
            this.importance = importance;
        }
    }

    /**
     * allow gives licensed; a refusal after licensed gives license_outdated; a retry answer or an
     * error gives license_check_failed; any other refusal gives trial_expired.
     */
    public enum Edition {
        licensed, trial, trial_expired, license_outdated, license_check_failed
    }

    /**
     * Called on the main thread, and only when a licence answer changes the edition.
     */
    public interface EditionListener {
        void onEditionChanged();
    }

    /**
     * Adds no methods; any implementation can be registered through addEditionListener.
     */
    public interface AppEventListener extends EditionListener {
    }

    // Drawer entries, in the order of R.array.drawer_entries
    private static final Class<?>[] DRAWER_ACTIVITIES = { MyTrails.class, TrackOrganizer.class, WaypointOrganizer.class,
            MapOrganizer.class, Stats.class, Graphs.class, PendingOrganizer.class, Preferences.class, Help.class };

    private static final byte[] SALT = { 46, -65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89 };

    /**
     * Set in onCreate; the static helpers below dereference it, so they must not run before the
     * application is created.
     */
    public static MyTrailsApp instance;
    public static Context appContext;
    public static Handler mainHandler;
    public static boolean debuggable;
    /**
     * Mirror of the "metric" preference, refreshed by readSettings.
     */
    public static boolean metric = true;
    public static boolean altDistanceCalculation;
    /**
     * Null while the nad27_datum preference is unset.
     */
    public static uk.me.jstott.jcoord.datum.Datum nad27Datum;
    /**
     * Width times height of the display, e.g. 1080 x 1920 gives 2,073,600.
     */
    public static int displayPixels;
    /**
     * ActivityManager reports this value in megabytes.
     */
    public static int largeMemoryClass;
    public static String dropboxKey;
    public static String dropboxSecret;

    /**
     * Both clients are built lazily under the class lock; httpClient is derived from
     * baseHttpClient and keeps its interceptor.
     */
    private static OkHttpClient baseHttpClient;
    private static OkHttpClient httpClient;

    // Until a check answers, the app runs as an unlicensed install
    private static Edition edition = Edition.trial_expired;
    /**
     * False until onLicenseChecked first runs; checkLicense uses it to skip repeat queries.
     */
    private static boolean licenseChecked;

    public SharedPreferences prefs;
    public TrackerService recorder;

    /**
     * Iterated on the main thread over a copy, so a listener may remove itself while being
     * notified.
     */
    private final List<EditionListener> editionListeners = new ArrayList<EditionListener>();
    /**
     * Makes finishCreating run its work once per process.
     */
    private boolean created;

    public static MyTrailsApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so static helpers called during the rest of onCreate already see the
        // instance.
        instance = this;
        appContext = getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
        // True when the manifest marks the build as debuggable.
        debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        Logger.init(this);
        Logger.debug("MyTrails", "MyTrailsApp: onCreate");
        PreferenceNames.load(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // prefs must be assigned before readSettings, which reads from it.
        prefs.registerOnSharedPreferenceChangeListener(this);
        readSettings();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        displayPixels = dm.widthPixels * dm.heightPixels;
        largeMemoryClass = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getLargeMemoryClass();

        dropboxKey = getString(R.string.dropbox_key);
        dropboxSecret = getString(R.string.dropbox_secret);

        // Channels exist only from API 26; creating one that already exists updates its name but
        // leaves the importance the user has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            for (ChannelType type : ChannelType.values()) {
                notificationManager.createNotificationChannel(new NotificationChannel(type.name(), getString(type.nameId), type.importance));
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key change rereads all three settings, not only the one that changed.
        readSettings();
    }

    private void readSettings() {
        metric = prefs.getBoolean("metric", true);
        altDistanceCalculation = prefs.getBoolean("alt_distance_calculation", false);
        String datum = prefs.getString("nad27_datum", null);
        nad27Datum = datum != null ? NAD27Datum.valueOf(datum).getDatum() : null;
    }

    /**
     * Work that waits until the first screen or service starts: runs once.
     */
    public void finishCreating() {
        // Later calls return at once, whichever entry point they come through.
        if (created)
            return;
        created = true;
        Logger.debug("MyTrails", "MyTrailsApp: finishCreating");
        Analytics.restoreAnalytics(this);
        // Not forced; on this first call licenseChecked is still false, so the service is queried.
        checkLicense(null, false);
        // Push messages reach the app once it is registered
        GcmUtilImpl gcm = new GcmUtilImpl();
        // An empty registration id means none is stored yet, so only then is registration started.
        if (gcm.getRegistrationId(this, prefs).isEmpty())
            gcm.registerInBackground(this, prefs, null, null);
        // MapManager loads the rest of the default maps on it
        EventBus.getDefault().postSticky(new AppEvent.SyncEvent());
    }

    /**
     * Both this and prepareActivity only delegate, so the first caller does the start work.
     */
    public void ensureInitialized() {
        finishCreating();
    }

    public void prepareActivity() {
        finishCreating();
    }

    // HTTP

    public static synchronized OkHttpClient getBaseHttpClient() {
        // Synchronized so that concurrent first calls build a single client.
        if (baseHttpClient == null) {
            baseHttpClient = new OkHttpClient.Builder().addInterceptor(new StubInterceptor()).build();
        }
        return baseHttpClient;
    }

    /**
     * The client for long transfers.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            // Five-minute read and write timeouts; newBuilder shares the base client's interceptor
            // and connection pool.
            httpClient = getBaseHttpClient().newBuilder().readTimeout(5, TimeUnit.MINUTES).writeTimeout(5, TimeUnit.MINUTES).build();
        }
        return httpClient;
    }

    /**
     * Clients built from this builder keep the redirecting interceptor.
     */
    public OkHttpClient.Builder newHttpClientBuilder() {
        return getBaseHttpClient().newBuilder();
    }

    /**
     * For the few calls that open an HttpURLConnection themselves: sent to the stand-in server like
     * the requests of getBaseHttpClient().
     */
    public static java.net.HttpURLConnection openConnection(java.net.URL url) throws IOException {
        // Read on every call; a null or empty property opens the URL unchanged.
        String stubUrl = System.getProperty("mytrails.stub.url");
        if (stubUrl == null || stubUrl.length() == 0)
            return (java.net.HttpURLConnection) url.openConnection();
        HttpUrl base = HttpUrl.get(stubUrl);
        // Keeps the path and query of url and replaces scheme, host and port: an https request to
        // one host for /tiles/3 with the property set to an http host on port 8080 goes to that
        // host on 8080 for /tiles/3. A malformed property value makes HttpUrl.get throw
        // IllegalArgumentException.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) HttpUrl.get(url).newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build().url().openConnection();
        // The host and scheme the caller asked for travel as headers because the rewritten URL no
        // longer carries them.
        connection.setRequestProperty("X-Original-Host", url.getHost());
        connection.setRequestProperty("X-Original-Scheme", url.getProtocol());
        return connection;
    }

    /**
     * Sends every request to the stand-in server named by the "mytrails.stub.url" property (read per
     * request); the original host and scheme travel in headers.
     */
    private static class StubInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String stubUrl = System.getProperty("mytrails.stub.url");
            if (stubUrl == null || stubUrl.length() == 0)
                return chain.proceed(request);
            HttpUrl base = HttpUrl.get(stubUrl);
            HttpUrl url = request.url();
            // Same rewrite as openConnection: only scheme, host and port change.
            HttpUrl target = url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
            // header() replaces any existing value of these headers rather than adding a second
            // one.
            return chain.proceed(request.newBuilder().url(target)
                    .header("X-Original-Host", url.host())
                    .header("X-Original-Scheme", url.scheme())
                    .build());
        }
    }

    // Directories

    public static File getBaseDir() {
        // getExternalFilesDir returns null when shared storage is unavailable; the internal files
        // directory is then used.
        File dir = instance.getExternalFilesDir(null);
        return dir != null ? dir : instance.getFilesDir();
    }

    public static File getDataDirectory() {
        return getBaseDir();
    }

    public static String getGpxDirectory() {
        // Only a path; the directory is not created here.
        return new File(getBaseDir(), "gpx").getPath();
    }

    public File getCacheBase() {
        return new File(getBaseDir(), "cache");
    }

    /**
     * The cache location of older installs on shared storage.
     */
    public File getCacheBaseOld() {
        // Outside the app-specific directory, under the shared storage root.
        return new File(Environment.getExternalStorageDirectory(), "MyTrails/cache");
    }

    // Recorder

    public static TrackerService getRecorder() {
        // Null until a service calls setRecorder.
        return instance.recorder;
    }

    public static void setRecorder(TrackerService recorder) {
        instance.recorder = recorder;
    }

    // Edition and licence

    public static Edition getEdition() {
        return edition;
    }

    /**
     * Only a licensed edition is pro; the hidden "force free" option turns it off.
     */
    public static boolean isPro() {
        // Reads the preference on every call, so toggling force_free takes effect without
        // restarting.
        return edition == Edition.licensed && !instance.prefs.getBoolean("force_free", false);
    }

    public static boolean canUpgrade() {
        // True for trial, trial_expired and license_outdated; false for licensed and
        // license_check_failed.
        return edition != Edition.licensed && edition != Edition.license_check_failed;
    }

    /**
     * No trial period is granted, so no trial days are left.
     */
    public static int getTrialDaysLeft() {
        return 0;
    }

    public static boolean isLicenseChecked() {
        return licenseChecked;
    }

    /**
     * Asks the licence service, unless a check has already answered and force is false. The callback runs
     * once the edition is known.
     */
    public void checkLicense(final Runnable callback, boolean force) {
        // When skipping, the callback runs at once on the calling thread.
        if (licenseChecked && !force) {
            if (callback != null)
                callback.run();
            return;
        }
        Logger.debug("MyTrails", "MyTrailsApp: checkLicense");
        // The public key comes from string resources.
        LicenseChecker checker = new LicenseChecker(this, new Policy() {
        }, getString(R.string.license_public_key));
        checker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                onLicenseChecked(Edition.licensed, callback);
            }

            @Override
            public void dontAllow(int reason) {
                Logger.info("MyTrails", "MyTrailsApp: licence refused " + reason);
                // A retry answer counts as a failed check, which keeps canUpgrade false.
                if (reason == Policy.RETRY)
                    onLicenseChecked(Edition.license_check_failed, callback);
                else
                    onLicenseChecked(edition == Edition.licensed ? Edition.license_outdated : Edition.trial_expired, callback);
            }

            @Override
            public void applicationError(int errorCode) {
                Logger.error("MyTrails", "MyTrailsApp: licence check error " + errorCode);
                onLicenseChecked(Edition.license_check_failed, callback);
            }
        });
    }

    public void recheckLicense() {
        checkLicense(null, true);
    }

    private void onLicenseChecked(Edition newEdition, Runnable callback) {
        Logger.debug("MyTrails", "MyTrailsApp: edition " + newEdition);
        // Computed before the assignment, since the comparison needs the old edition.
        boolean changed = newEdition != edition;
        edition = newEdition;
        // Set even after a failure, so later non-forced checks skip the service until
        // recheckLicense forces one.
        licenseChecked = true;
        if (changed) {
            // Listeners run on the main thread whatever thread delivered the licence answer.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EditionListener listener : new ArrayList<EditionListener>(editionListeners))
                        listener.onEditionChanged();
                }
            });
        }
        // Runs whether or not the edition changed, on the thread that delivered the answer.
        if (callback != null)
            callback.run();
    }

    public void addEditionListener(EditionListener listener) {
        // Duplicates are ignored, so a listener is notified once per change.
        if (!editionListeners.contains(listener))
            editionListeners.add(listener);
    }

    public void removeEditionListener(EditionListener listener) {
        editionListeners.remove(listener);
    }

    /**
     * The licence library's obfuscator for stored credentials, keyed to this app, the given key and the
     * device.
     */
    public static Obfuscator getLicenseCrypter(String key) {
        String androidId = Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The package name joined with the key forms the app identifier, so each key such as
        // "UUID_encrypted" gets its own crypter; the device id binds stored values to this device.
        return new AESObfuscator(SALT, instance.getPackageName() + key, androidId);
    }

    // Identity

    public static String getVersionName() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorWithThrowable("MyTrails", "MyTrailsApp: getVersionName", e);
            // An empty string stands for an unknown version.
            return "";
        }
    }

    /**
     * Not named getDeviceId/getUserId: Context has those (int) from API 34 on.
     */
    public String getAppDeviceId() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // When the platform gives no ANDROID_ID, the persistent random device UUID is used
        // instead.
        return androidId != null ? androidId : getDeviceUuid();
    }

    /**
     * The account's user id once signed in, the device id before.
     */
    public String getAppUserId() {
        // The device id default is computed on every call, even when a user id is stored.
        return prefs.getString("norrelia_user_id", getAppDeviceId());
    }

    public String getDeviceUuid() {
        return getUuid("UUID_encrypted");
    }

    public String getUserUuid() {
        return getUuid("UUID1_encrypted");
    }

    // A random id made on first use and kept obfuscated in the preferences
    private synchronized String getUuid(String prefKey) {
        // The preference key also keys the crypter, so a value cannot be decoded under the other
        // key.
        Obfuscator crypter = getLicenseCrypter(prefKey);
        String stored = prefs.getString(prefKey, null);
        if (stored != null) {
            try {
                return crypter.unobfuscate(stored);
            } catch (ValidationException e) {
                // A value that fails validation falls through and is replaced below, so the id
                // changes.
                Logger.debugWithThrowable("MyTrails", "MyTrailsApp: getUuid " + prefKey, e);
            }
        }
        String uuid = UUID.randomUUID().toString();
        // apply() writes asynchronously; synchronized keeps two first calls from generating
        // different ids.
        prefs.edit().putString(prefKey, crypter.obfuscate(uuid)).apply();
        return uuid;
    }

    /**
     * The first account name that is an email address, or an empty string.
     */
    public String getDefaultEmail() {
        try {
            // Any exception while reading accounts is logged and the method falls back to the
            // empty string.
            for (Account account : AccountManager.get(this).getAccounts()) {
                // The first matching name in the order the account manager returns wins.
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches())
                    return account.name;
            }
        } catch (Exception e) {
            Logger.error("MyTrails", "MyTrailsApp: getDefaultEmail", e);
        }
        return "";
    }

    // Sharing

    public void shareContent(Activity activity, String subject, String text, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, chooserTitle);
        // Without an activity the chooser is started from the application context, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (activity != null) {
            activity.startActivity(chooser);
        } else {
            startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void tweetTrack(String webLink, int trackId) {
        // The tweet_track format receives the track name, then the link.
        String text = getString(R.string.tweet_track, TrackManager.getOrCreate(this).getTrackName(trackId), webLink);
        Logger.debug("MyTrails", "MyTrailsApp: tweetTrack " + text);
        // The single-argument encode turns spaces into '+' and escapes the rest for the query.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(text)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // Drawer and menus

    /**
     * Sets the activity's content to the drawer with layoutId inside it. Returns null without an action bar.
     */
    public ActionBarDrawerToggle setupDrawer(final AppCompatActivity activity, int layoutId, ActionBar actionBar) {
        // Replaces the whole content view; the screen's own layout is inflated into content_frame
        // and attached.
        activity.setContentView(R.layout.drawer);
        final DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        activity.getLayoutInflater().inflate(layoutId, (FrameLayout) activity.findViewById(R.id.content_frame), true);

        final ListView drawerList = (ListView) activity.findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_activated_1,
                activity.getResources().getStringArray(R.array.drawer_entries)));
        checkDrawerEntry(activity);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.debug("MyTrails", "MyTrailsApp: drawer " + DRAWER_ACTIVITIES[position].getSimpleName());
                drawerLayout.closeDrawer(drawerList);
                // Tapping the current screen only closes the drawer; CLEAR_TOP with SINGLE_TOP
                // reuses an existing instance and finishes the screens above it.
                if (DRAWER_ACTIVITIES[position] != activity.getClass()) {
                    activity.startActivity(new Intent(activity, DRAWER_ACTIVITIES[position])
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
            }
        });

        // Without an action bar the drawer still opens by swipe, but there is no toggle to return.
        if (actionBar == null)
            return null;
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        return toggle;
    }

    private void checkDrawerEntry(Activity activity) {
        ListView drawerList = (ListView) activity.findViewById(R.id.drawer_list);
        // Screens without a drawer are left alone.
        if (drawerList == null)
            return;
        // Scans the whole table, checking the entry whose class matches the screen.
        for (int i = 0; i < DRAWER_ACTIVITIES.length; i++) {
            if (DRAWER_ACTIVITIES[i] == activity.getClass())
                drawerList.setItemChecked(i, true);
        }
    }

    /**
     * The drawer toggle gets the first chance at the item.
     */
    public boolean onDrawerOptionsItemSelected(Activity activity, ActionBarDrawerToggle toggle, MenuItem item) {
        // A null toggle handles nothing and yields false.
        return toggle != null && toggle.onOptionsItemSelected(item);
    }

    public boolean handleOptionsItem(Activity activity, ActionBarDrawerToggle toggle, MenuItem item) {
        return onDrawerOptionsItemSelected(activity, toggle, item);
    }

    /**
     * Called as each screen comes to the front: marks its drawer entry and tells waiting work that a
     * screen is up.
     */
    public void setCurrentActivity(Activity activity) {
        checkDrawerEntry(activity);
        // Posted without sticky, so only subscribers registered at this moment receive it.
        EventBus.getDefault().post(new AppEvent.ContextRef(0, activity));
    }

    public static void addHelpMenuItem(Activity activity, Menu menu, int titleId) {
        addHelpMenuItemWithUrl(activity, menu, titleId, null);
    }

    /**
     * A menu item opening Help, on the given page when url is not null.
     */
    public static void addHelpMenuItemWithUrl(Activity activity, Menu menu, int titleId, String url) {
        Intent intent = new Intent(activity, Help.class);
        // Without the extra, Help opens on its default page.
        if (url != null)
            intent.putExtra("url", url);
        // CATEGORY_SECONDARY orders the item after the primary items.
        menu.add(Menu.NONE, R.id.help, Menu.CATEGORY_SECONDARY, titleId).setIntent(intent);
    }

    /**
     * Marks the item as a pro feature while the edition is not pro.
     */
    public static void markProMenuItem(Activity activity, Menu menu, int itemId) {
        MenuItem item = menu.findItem(itemId);
        // The suffix check keeps the suffix from being appended again when the menu is prepared
        // repeatedly.
        String suffix = activity.getString(R.string.menu_pro_suffix);
        if (item != null && !isPro() && !item.getTitle().toString().endsWith(suffix))
            item.setTitle(item.getTitle() + suffix);
    }
}
