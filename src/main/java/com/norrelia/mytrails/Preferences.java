/*
 * Runs the settings screen: each page is a preference XML resource picked by a string "resId" and
 * shown in a fragment inside R.id.preferences, with a second list fragment beside it when the
 * layout has R.id.preferences_list. Clicks go from MyPreferenceFragment.onPreferenceTreeClick to
 * the library's own handling first, then to handlePreferenceClick. That method stores the screen
 * in rootScreen, re-applies the pro-only lock, and dispatches on the key. rootScreen is shared
 * state: the summary helpers and appendRestartNote search it and do nothing until a screen has
 * been handled. A change listener, registered in onResume and removed in onPause, reacts to stored
 * values by toggling a receiver, opening a dialog or appending restart notes.
 */
package com.norrelia.mytrails;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import com.norrelia.mytrails.account.DropboxAccount;
import com.norrelia.mytrails.account.NorreliaAccount;
import com.norrelia.mytrails.account.GPSiesAccount;
import com.norrelia.mytrails.account.My_TrailsAccount;
import com.norrelia.mytrails.iap.PurchaseActivity;
import com.norrelia.mytrails.manager.TileCacheManager;
import com.norrelia.mytrails.uiutil.DialogHelper;
import com.norrelia.mytrails.util.QuickStart;
import com.norrelia.mytrails.util.UnitConversion;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.Preference2;

import java.util.UUID;

public class Preferences extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    /**
     * Written by the "optimize" action through writeDefaults, paired by index with
     * PAUSE_DETECTION_KEYS. The loop reads only as many entries as there are keys, so the nine
     * keys take the first nine values; for example "temporal_resolution" at index 5 gets "5000"
     * and "compass_powersave" at index 2 gets TRUE.
     */
    static Object[] defaultValues = {Boolean.FALSE, "0", Boolean.TRUE, Boolean.TRUE, "0", "5000", Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
            Boolean.FALSE};
    /**
     * Also the keys whose titles markChangedSummaries prefixes with a lightning sign, so the same
     * settings are marked and reset together.
     */
    static String[] PAUSE_DETECTION_KEYS = {"pause_detection", "waypoint_notification", "compass_powersave", "gps_orientation", "wakelock1", "temporal_resolution", "altimeter", "pressure", "temperature"};
    /**
     * Parallel to bootDefaults by index: four keys with four values, the shape writeDefaults
     * expects.
     */
    public static String[] extendedUiKeys = new String[] {"extended_recording_ui", "auto_start_recording", PreferenceNames.SHOW_QUIT, Preference2.SIMPLE_SHOWN_SWITCH.key};
    public static Object[] bootDefaults = new Object[] {Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE};
    /**
     * Paired by index with proOnlyDefaults in applyProOnlyState; the value type must match the
     * widget, with Boolean for switches and String for list preferences.
     */
    static String[] proOnlyKeys = {"show_hud", "show_legend", "show_coordinates", "waypoint_notification", "pause_detection", "pressure", "altimeter", "temperature", "screen_lock", "extended_notification"};
    /**
     * Index 2 ("show_coordinates") and index 3 ("waypoint_notification") are Strings, so those
     * keys must be list preferences; every other entry is cast to Boolean for a switch.
     */
    static Object[] proOnlyDefaults = {Boolean.FALSE, Boolean.FALSE, "0", "0", Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE};
    SharedPreferences prefs;
    ActionBarDrawerToggle drawerToggle;
    /**
     * Screen most recently seen by handlePreferenceClick as a PreferenceScreen; stays null until
     * the first fragment reports its root.
     */
    PreferenceScreen rootScreen = null;

    /**
     * The package lookup throws NameNotFoundException when nothing is installed under that name,
     * which maps to false.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Changes titles rather than summaries: each key found gets the lightning sign in front of its
     * title, and a missing key or a null title is only logged. It runs on every fragment
     * inflation, and each inflation starts from a fresh screen, so the prefix is added once per
     * screen.
     */
    public static void markChangedSummaries(PreferenceScreen ps) {
        for (String key : PAUSE_DETECTION_KEYS) {
            Preference p = ps.findPreference(key);
            if (p != null && p.getTitle() != null) {
                p.setTitle("\u26A1 " + p.getTitle());
            } else {
                Logger.debug("MyTrails", "Preferences: Preference doesn't exist: " + key);
            }
        }
    }

    /**
     * Iterates keys.length, so values must be at least that long. Values that are neither Boolean
     * nor String are skipped without notice, and the single apply() commits every write as one
     * asynchronous batch.
     */
    public static void writeDefaults(SharedPreferences prefs, String[] keys, Object[] values) {
        SharedPreferences.Editor edit = prefs.edit();
        for (int i = 0; i < keys    .length; i++) {
            String key = keys[i];
            Object value = values[i];
            if (value instanceof Boolean)
                edit.putBoolean(key, (Boolean) value);
            else if (value instanceof String)
                edit.putString(key, (String) value);
        }
        edit.apply();
    }

    /**
     * When no cache manager instance exists, the summary is left as it was rather than showing
     * zero.
     */
    private void updateCacheSummary() {
        if (TileCacheManager.instance != null)
            setSummaryByKey(PreferenceNames.STAT_CACHE, getString(R.string.prefs_stats_cache_summary, TileCacheManager.instance.countTiles(), UnitConversion.formatFileSize(TileCacheManager.instance.sizeBytes(), this)));
    }

    /**
     * Turns the current edition into a summary string. An edition outside these five cases leaves
     * summary null, and that null is then set as the summary.
     */
    private void updateEditionSummary() {
        Logger.debug("MyTrails", "Preferences: onPreferenceTreeClick edition: " + MyTrailsApp.getEdition());
        String summary = null;
        switch (MyTrailsApp.getEdition()) {
            case licensed:
                summary = getString(R.string.edition_licensed);
                break;
            case trial:
                // The trial text is formatted with the remaining day count, so the string resource
                // needs one placeholder.
                summary = getString(R.string.edition_trial, MyTrailsApp.getTrialDaysLeft());
                break;
            case trial_expired:
                summary = getString(R.string.edition_trial_expired);
                break;
            case license_outdated:
                summary = getString(R.string.edition_license_outdated);
                break;
            case license_check_failed:
                summary = getString(R.string.edition_license_check_failed);
                break;
        }
        setSummaryByKey("prefs_edition", summary);
        prefs.edit().remove("showDialog").apply();
    }

    /**
     * Applied for non-pro users on every click: each pro-only item found is disabled, labelled
     * pro-only and forced back to its default. Setting checked or value this way also updates the
     * stored value when the preference persists.
     */
    public void applyProOnlyState(PreferenceScreen ps) {
        for (int i = 0; i < proOnlyKeys.length; i++) {
            Preference p = ps.findPreference(proOnlyKeys[i]);
            if (p != null) {
                p.setSummary(R.string.pro_only);
                p.setEnabled(false);
                // Only SwitchPreferenceCompat takes this branch; the cast to its
                // TwoStatePreference base is enough for the summary-off and checked calls.
                if (p instanceof SwitchPreferenceCompat) {
                    TwoStatePreference sp = (TwoStatePreference) p;
                    sp.setSummaryOff(R.string.pro_only);
                    sp.setChecked((Boolean) proOnlyDefaults[i]);
                } else if (p instanceof ListPreference) {
                    ListPreference lp = (ListPreference) p;
                    lp.setValue((String) proOnlyDefaults[i]);
                }
            }
        }
    }

    /**
     * Fragment currently in the main container, or null when none has been placed there yet.
     */
    public MyPreferenceFragment getPreferenceFragment() {
        return (MyPreferenceFragment) getSupportFragmentManager().findFragmentById(R.id.preferences);
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        Logger.debug("MyTrails", "Preferences: onPreferenceStartFragment: " + pref);
        if (getPreferenceFragment() != null && getPreferenceFragment().getArguments() != null && pref.getExtras().getString("resId").equals(getPreferenceFragment().getArguments().getString("resId"))) {
            Logger.debug("MyTrails", "Preferences: onPreferenceStartFragment: same screen");
        } else {
            this.showPreferenceFragment(MyPreferenceFragment.newInstance(pref.getExtras()));
        }
        return true;
    }

    /**
     * Called by the fragment only after the library's own click handling declined. It returns true
     * when the key was handled here and false for unknown keys.
     */
    public boolean handlePreferenceClick(PreferenceScreen ps, Preference p) {
        String key = p.getKey();
        PreferenceNames.load(this);
        Logger.debug("MyTrails", "Preferences: onPreferenceClick " + key + " - " + ps);
        // The fragment passes its root screen as the clicked item when it is created, so
        // rootScreen follows the page being shown.
        if (p instanceof PreferenceScreen) {
            rootScreen = (PreferenceScreen) p;
        }
        if (!MyTrailsApp.isPro() && ps != null) {
            this.applyProOnlyState(ps);
        }
        if ("log_collector".equals(key)) {
            if (Logger.isEnabled()) {
                // The same random id goes into the logger key and into the email text, so the sent
                // log and the message can be matched up.
                String logUuid = UUID.randomUUID().toString();
                Logger.setStringKey("logUuid", logUuid);
                Logger.info("MyTrails", "Preferences: logUuid " + logUuid);
                Logger.logException(new RuntimeException("Sending log"));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, "MyTrails log");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@outdoor.example"});
                intent.putExtra(Intent.EXTRA_TEXT, "The log is being sent to the server\n\nMyTrails version: " + MyTrailsApp.getVersionName() + " (build 2d723cea code 14415)" + "\nDevice: " + Build.MODEL + " (" + Build.MANUFACTURER + ")" +
                        "\nUser-Agent: " + System.getProperty("http.agent") + "\nDeviceUuid: " + MyTrailsApp.getInstance().getDeviceUuid() + "\nUserUuid: " + MyTrailsApp.getInstance().getUserUuid() + "\nLogUuid: " + logUuid);
                intent.setType("text/plain");
                Logger.debug("MyTrails", "Preferences: onPreferenceTreeClick " + AppUtil.describeIntent(intent));
                // Request code 1000 is checked in onActivityResult, which then offers to restart
                // the app.
                startActivityForResult(Intent.createChooser(intent, getString(R.string.prefs_send_log_chooser)), 1000);
            } else {
                // With logging off, nothing is sent; a toast tells the user to turn logging on
                // instead.
                Toast.makeText(Preferences.this, R.string.pref_acra_toggle, Toast.LENGTH_LONG).show();
            }
        } else if ("feedback_email".equals(key)) {
            // Throwable is caught, so any failure, including no app for the mailto intent, ends in
            // the toast.
            try {
                startActivity(new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("mailto:support@outdoor.example?subject=" + getString(R.string.prefs_feedback_email_subject)
                                + "&body=MyTrails " + MyTrailsApp.getVersionName() + "%0A" + getString(R.string.prefs_feedback_email_body).replace("%%", "%"))));
            } catch (Throwable t) {
                Toast.makeText(Preferences.this, "No email application", Toast.LENGTH_LONG).show();
            }
        } else if ("support".equals(key)) {
            AppUtil.openUrl(Preferences.this, "https://forum.outdoor.example");
        } else if ("prefs_version_history".equals(key)) {
            // Id 7 is built by onCreateDialog as the version history dialog.
            showDialog(7);
        } else if (PreferenceNames.ABOUT.equals(key)) {
            // The about page refreshes cache, edition, version and backup summaries each time it
            // is opened.
            refreshSummaries();
        } else if ("rate".equals(key)) {
            try {
                startActivity(AppUtil.getMarketIntentForApp(Preferences.this));
            } catch (ActivityNotFoundException anf) {
                Toast.makeText(Preferences.this, R.string.prefs_rate_no_market, Toast.LENGTH_LONG).show();
            }
        } else if ("backup_restore".equals(key)) {
            // Three package variants are tried in a fixed order and the first installed one is
            // launched. If none is installed, the store page is opened, and a missing store app
            // ends in the toast.
            try {
                if (isPackageInstalled("com.rerware.android.MyBackupRoot")) {
                    startActivity(new Intent(Intent.ACTION_MAIN).setClassName("com.rerware.android.MyBackupRoot", "com.rerware.android.MyBackupRoot.MyBackup")
                            .addCategory(Intent.CATEGORY_LAUNCHER));
                } else if (isPackageInstalled("com.rerware.android.MyBackupPro")) {
                    startActivity(new Intent(Intent.ACTION_MAIN).setClassName("com.rerware.android.MyBackupPro", "com.rerware.android.MyBackupPro.MyBackup")
                            .addCategory(Intent.CATEGORY_LAUNCHER));
                } else if (isPackageInstalled("com.rerware.android.MyBackup")) {
                    startActivity(new Intent(Intent.ACTION_MAIN).setClassName("com.rerware.android.MyBackup", "com.rerware.android.MyBackup.MyBackup")
                            .addCategory(Intent.CATEGORY_LAUNCHER));
                } else {
                    startActivity(AppUtil.getMarketIntent("com.rerware.android.MyBackup"));
                }
            } catch (ActivityNotFoundException anf) {
                Logger.error("MyTrails", "Preferences: onPreferenceTreeClick", anf);
                Toast.makeText(Preferences.this, R.string.prefs_rate_no_market, Toast.LENGTH_LONG).show();
            }
        } else if ("twitter".equals(key)) {
            AppUtil.startActivityOrUrl(Preferences.this, "https://www.twitter.com/example", "com.twitter.android");
        } else if ("prefs_edition".equals(key)) {
            // If an upgrade is possible, the purchase flow starts; if the license check failed, a
            // help page opens. In any other edition the click is consumed with no action.
            if (MyTrailsApp.canUpgrade()) {
                PurchaseActivity.launchPurchase(this, "pro.pe");
            } else if (MyTrailsApp.getEdition() == MyTrailsApp.Edition.license_check_failed) {
                AppUtil.startActivityOrUrl(Preferences.this, AppUtil.toFrenchUrl("https://www.outdoor.example/pro-license-outdated/?template=simple"), null);
            }
        } else if (PreferenceNames.SENSOR.equals(key)) {
            // The service may be null, for example when it is not running. In that case the
            // switches keep their state.
            TrackerService trackerService = MyTrails.getService();
            if (trackerService != null && ps != null) {
                // A missing pressure sensor disables both pressure and altimeter and unchecks
                // them, so neither can stay on without its data source.
                if (!trackerService.hasPressureSensor()) {
                    SwitchPreferenceCompat pressure = (SwitchPreferenceCompat) ps.findPreference("pressure");
                    if (pressure != null) {
                        pressure.setSummaryOff(R.string.no_sensor);
                        pressure.setEnabled(false);
                        pressure.setChecked(false);
                        SwitchPreferenceCompat altimeter = (SwitchPreferenceCompat) ps.findPreference("altimeter");
                        altimeter.setSummaryOff(R.string.no_sensor);
                        altimeter.setEnabled(false);
                        altimeter.setChecked(false);
                    }
                }
                if (!trackerService.hasTemperatureSensor()) {
                    SwitchPreferenceCompat temperature = (SwitchPreferenceCompat) ps.findPreference("temperature");
                    if (temperature != null) {
                        temperature.setSummaryOff(R.string.no_sensor);
                        temperature.setEnabled(false);
                        temperature.setChecked(false);
                    }
                }
            }
        } else if ("my_trails".equals(key)) {
            // These account screens need pro; a non-pro user is sent to the purchase flow instead.
            if (MyTrailsApp.isPro()) {
                startActivity(new Intent(this, My_TrailsAccount.class));
            } else {
                PurchaseActivity.launchPurchase(this, "pro.pe");
            }
        } else if ("gpsies".equals(key)) {
            if (MyTrailsApp.isPro()) {
                startActivity(new Intent(this, GPSiesAccount.class));
            } else {
                PurchaseActivity.launchPurchase(this, "pro.pe");
            }
        } else if ("dropbox".equals(key)) {
            if (MyTrailsApp.isPro()) {
                startActivity(new Intent(this, DropboxAccount.class));
            } else {
                PurchaseActivity.launchPurchase(this, "pro.pe");
            }
        } else if ("norrelia".equals(key)) {
            startActivity(new Intent(this, NorreliaAccount.class));
        } else if (PreferenceNames.STAT_CACHE.equals(key)) {
            // Asks for confirmation first. OK starts an AsyncTask whose onPreExecute shows a
            // non-cancellable progress dialog on the UI thread. The cache is cleared off the UI
            // thread, and onPostExecute dismisses the dialog and recomputes the summary.
            AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
            builder.setTitle(R.string.delete_cache_title).setMessage(R.string.delete_cache_message).setCancelable(true).setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
                @Override
                @SuppressLint("StaticFieldLeak")
                public void onClick(DialogInterface dialog, int id) {
                    AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                        ProgressDialog progress = null;

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                TileCacheManager.getInstance(getApplicationContext()).clear();
                                TileCacheManager.release();
                            } catch (Throwable t) {
                                Logger.error("MyTrails", "Preferences: doInBackground", t);
                                // doInBackground runs off the UI thread, so the failure toast has
                                // to be posted back to it.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(Preferences.this, "Could not clear cache", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            try {
                                // A failed dismiss is only logged, so the cache summary below is
                                // still refreshed.
                                if (this.progress != null && this.progress.isShowing()) {
                                    this.progress.dismiss();
                                }
                            } catch (Exception e) {
                                Logger.error("MyTrails", "Preferences: Delete cache failed", e);
                            }
                            updateCacheSummary();
                        }

                        @Override
                        protected void onPreExecute() {
                            this.progress = new ProgressDialog(Preferences.this);
                            this.progress.setIndeterminate(true);
                            this.progress.setMessage(getString(R.string.deleting_cache_title));
                            this.progress.setCancelable(false);
                            this.progress.show();
                        }
                    };
                    // THREAD_POOL_EXECUTOR lets the clear run alongside other AsyncTasks instead
                    // of waiting in the default serial queue.
                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,  new Void[] {});
                }
            }).setNegativeButton(android.R.string.cancel, null);
            builder.create().show();
        } else if ("optimize".equals(key)) {
            // After the defaults are written, the activity finishes and starts again, so every
            // screen re-inflates and shows the new values.
            writeDefaults(prefs, PAUSE_DETECTION_KEYS, defaultValues);
            finish();
            startActivity(new Intent(Preferences.this, Preferences.class));
            Toast.makeText(Preferences.this, R.string.optimized_battery, Toast.LENGTH_SHORT).show();
        } else if ("basic_mode".equals(key)) {
            // nothing to do, the click is still consumed
        } else if ("reset_dont_ask".equals(key)) {
            // The main activity instance can be null when it is not alive; then the reset is
            // skipped.
            if (MyTrails.getInstance() != null) {
                MyTrails.getInstance().resetHiddenOptions();
            }
        } else if (PreferenceNames.OPEN_HELP.equals(key)) {
            startActivity(new Intent(this, Help.class));
        } else if (("faq").equals(key)) {
            startActivity(new Intent(this, Help.class).putExtra("url", AppUtil.toFrenchUrl("https://www.outdoor.example/faq/?template=simple")));
        } else if ("privacy".equals(key)) {
            DialogHelper.createPrivacyDialog(this).show();
        } else if (("help_recording").equals(key)) {
            startActivity(new Intent(this, HelpLite.class).putExtra("id", R.string.help_new_recording_ui_message).putExtra("title_id", R.string.help_new_recording_ui_title)
                    .putExtra("more_info_url", AppUtil.toFrenchUrl("https://www.outdoor.example/new-recording-ui/?template=simple")));
        } else if (("help_translate").equals(key)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.outdoor.example/support/translations/?template=simple")));
        } else if (("quick_start").equals(key)) {
            startActivity(new Intent(this, QuickStart.class));
        } else if (("retry_purchase").equals(key)) {
            // An empty product string is passed here, unlike the "pro.pe" used by the upgrade
            // paths.
            PurchaseActivity.launchPurchase(this, "");
        } else {
            // Unknown keys return false, so the click is reported as not handled.
            return false;
        }
        return true;
    }

    /**
     * The original summaries are saved in the preference extras on the first call and rebuilt from
     * them each time, so repeated changes do not pile up notes. For example, "Uses sensor" becomes
     * "Uses sensor" plus one note, not two. The plain summary always gets
     * R.string.restart_to_apply, while the on and off summaries get resId.
     */
    public void appendRestartNote(String key, int resId) {
        if (rootScreen != null) {
            Preference setting = rootScreen.findPreference(key);
            if (setting != null) {
                if (!setting.getExtras().containsKey("summary")) {
                    setting.getExtras().putCharSequence("summary", setting.getSummary());
                }
                setting.setSummary(setting.getExtras().getCharSequence("summary") + " " + getString(R.string.restart_to_apply));
                if (setting instanceof SwitchPreferenceCompat) {
                    SwitchPreferenceCompat sp = (SwitchPreferenceCompat) setting;
                    Bundle b = setting.getExtras();
                    if (!b.containsKey("summary_on")) {
                        b.putCharSequence("summary_on", sp.getSummaryOn());
                        b.putCharSequence("summary_off", sp.getSummaryOff());
                    }
                    sp.setSummaryOn(b.getCharSequence("summary_on") + " " + getString(resId));
                    sp.setSummaryOff(b.getCharSequence("summary_off") + " " + getString(resId));
                }
            }
        }
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        Logger.debug("MyTrails", "Preferences: onPreferenceStartScreen: " + pref);
        return false;
    }

    /**
     * A back-stack entry is added only when a fragment is already shown, so Back never pops the
     * first page and leaves the container empty.
     */
    public void showPreferenceFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (getPreferenceFragment() != null)
            ft.addToBackStack(null);
        ft.replace(R.id.preferences, fragment);
        ft.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger.debug("MyTrails", "Preferences: onActivityResult " + requestCode + " - " + resultCode + " - " + AppUtil.describeIntent(intent));
        // The restart offer follows the log chooser whatever the result code, because the chooser
        // cannot report whether anything was sent.
        if (requestCode == 1000) {
            new AlertDialog.Builder(Preferences.this).setTitle(R.string.restart_to_send_title).setMessage(R.string.restart_to_send_message).setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtil.restartApp();
                        }
                    }).setNegativeButton(R.string.no, null).setCancelable(true).show();
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        MyTrailsApp.getInstance().prepareActivity();
        Logger.debug("MyTrails", "Preferences: onCreate " + AppUtil.describeIntent(getIntent()));
        Logger.setStringKey("activity", "Preferences");
        // Copies the "preference_screen" extra to "resId" before any fragment is built, so both
        // extras open the same page.
        if (getIntent().hasExtra("preference_screen")) {
            getIntent().putExtra("resId", getIntent().getStringExtra("preference_screen"));
        }
        super.onCreate(savedInstanceState);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        drawerToggle = MyTrailsApp.getInstance().setupDrawer(this, R.layout.preferences, getSupportActionBar());
        // Two-pane layout: the list fragment gets empty arguments and so loads the root XML, and
        // the detail pane defaults to the VISUAL page when no page was asked for.
        if (findViewById(R.id.preferences_list) != null) {
            if (!getIntent().hasExtra("resId")) {
                getIntent().putExtra("resId", PreferenceNames.VISUAL);
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.preferences_list, MyPreferenceFragment.newInstance(new Bundle()));
            ft.commit();
        }
        // In a single pane without "resId", the fragment's arguments carry no page key, so it
        // shows the root screen.
        showPreferenceFragment(MyPreferenceFragment.newInstance(getIntent().getExtras()));
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case 7:
                return DialogHelper.createVersionHistoryDialog(Preferences.this, this.prefs, -1);
            case 44:
                return DialogHelper.createTemporalResolutionDialog(this, this.prefs);
            case 100:
                return new AlertDialog.Builder(this).setTitle(R.string.prefs_follow_gplus_beta_title).setMessage(R.string.prefs_follow_gplus_beta_message).setPositiveButton(R.string.start, new Dialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtil.openUrl(Preferences.this, "https://forum.outdoor.example");
                        AppUtil.startActivityOrUrl(Preferences.this, "https://play.google.com/apps/testing/com.example.outdoor", null);
                    }
                }).create();
            default:
                return super.onCreateDialog(id, args);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.debug("MyTrails", "Preferences: onOptionsItemSelected " + AppUtil.describeMenuItem(item));
        // The app-level handler, which includes the drawer toggle, gets the item first; only if it
        // declines does the default handling run.
        return MyTrailsApp.getInstance().handleOptionsItem(this, drawerToggle, item)
                || super.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        // Closing the options menu while pages are on the back stack goes back one page.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so stored changes are acted on only while this
        // screen is in the foreground.
        this.prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null)
            drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.prefs.registerOnSharedPreferenceChangeListener(this);
        Logger.debug("MyTrails", "Preferences: onResume " + AppUtil.describePreference(rootScreen));
        // Returning to the about page refreshes its summaries, so edition and cache values are
        // current.
        if (rootScreen != null && "about".equals(rootScreen.getKey())) {
            refreshSummaries();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("continue_after_reboot")) {
            // Turns the boot receiver component on or off to match the stored switch, so it only
            // receives boot events while continuing after reboot is wanted.
            getPackageManager().setComponentEnabledSetting(new ComponentName(this, BootReceiver.class), sharedPreferences.getBoolean("continue_after_reboot", false) ? 1 : 2, 1);
        } else if (key.equals("temporal_resolution")) {
            // "1000" is the value treated as the default. Any other value opens dialog 44 unless
            // the user has opted out of it, and a failure to show it is only logged.
            if (!sharedPreferences.getString("temporal_resolution", "1000").equals("1000") && !sharedPreferences.getBoolean("never_temporal_resolution_dialog", false)) {
                try {
                    showDialog(44);
                } catch (Exception e) {
                    Logger.error("MyTrails", "Preferences: onSharedPreferenceChanged", e);
                }
            }
        } else if (key.equals("full_screen2") || key.equals(PreferenceNames.SHOW_QUIT) || key.equals("force_locale") || key.equals("acra.disable")) {
            appendRestartNote(key, R.string.restart_to_apply);
        } else if (key.equals("pressure") || key.equals("temperature") || key.equals("altimeter") || key.equals(Preference2.FUSED_LOCATION.key)) {
            appendRestartNote(key, R.string.restart_and_new_to_apply);
        }
    }

    /**
     * Does nothing while rootScreen is null; a key not on the current screen is only logged.
     */
    public void setSummaryResourceByKey(String key, int resId) {
        if (rootScreen != null) {
            Preference setting = rootScreen.findPreference(key);
            if (setting != null) {
                setting.setSummary(resId);
            } else {
                Logger.warning("MyTrails", "Preferences: setSummaryIf " + key + " not found");
            }
        }
    }

    /**
     * Same lookup as setSummaryResourceByKey but with literal text. A null text, as
     * updateEditionSummary can pass, is set as is.
     */
    public void setSummaryByKey(String key, CharSequence text) {
        if (rootScreen != null) {
            Preference setting = rootScreen.findPreference(key);
            if (setting != null) {
                setting.setSummary(text);
            } else {
                Logger.warning("MyTrails", "Preferences: setSummaryIf " + key + " not found");
            }
        }
    }

    /**
     * Shows the "checking" text first, then starts the license check. Its callback may run on
     * another thread, so updateEditionSummary is posted to the UI thread before it touches the
     * preferences.
     */
    public void refreshSummaries() {
        updateCacheSummary();
        setSummaryResourceByKey("prefs_edition", R.string.prefs_edition_checking);
        MyTrailsApp.getInstance().checkLicense(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        updateEditionSummary();
                    }
                });
            }
        }, false);
        setSummaryByKey("prefs_version", MyTrailsApp.getVersionName());
        // Any of the three backup package variants switches the summary to the installed wording;
        // otherwise the XML summary stays.
        if (this.isPackageInstalled("com.rerware.android.MyBackupRoot") || this.isPackageInstalled("com.rerware.android.MyBackup") || this.isPackageInstalled("com.rerware.android.MyBackupPro")) {
            setSummaryResourceByKey("backup_restore", R.string.prefs_backup_restore_summary_installed);
        }
    }

    /**
     * Inflates one settings page and sends clicks it does not handle to the hosting Preferences
     * activity, which must be the host for the cast in onPreferenceTreeClick.
     */
    public static class MyPreferenceFragment extends com.takisoft.preferencex.PreferenceFragmentCompat {
        /**
         * A null args bundle leaves the fragment without arguments, so onCreatePreferencesFix
         * loads the root XML.
         */
        public static Fragment newInstance(Bundle args) {
            Fragment fragment = new MyPreferenceFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
            if (getArguments() != null && getArguments().containsKey("resId")) {
                String resId = getArguments().getString("resId");
                Logger.debug("MyTrails", "MyPreferenceFragment: onCreate " + resId);
                // The page name maps to an XML resource named "pref_" plus the name; for example
                // "about" looks up "pref_about". A result of 0 means no such resource, and the
                // about page is used instead.
                int r = getResources().getIdentifier("pref_" + resId, "xml", getActivity().getPackageName());
                if (r == 0) {
                    Logger.debug("MyTrails", "MyPreferenceFragment: onCreate couldn't find resId " + resId);
                    Logger.logException(new RuntimeException("Preferences invoked with bogus resId"));
                    r = R.xml.pref_about;
                }
                addPreferencesFromResource(r);
            } else {
                addPreferencesFromResource(R.xml.pref_root);
            }
            PreferenceScreen ps = getPreferenceScreen();
            Logger.debug("MyTrails", "MyPreferenceFragment: onCreate " + AppUtil.describePreference(ps));
            markChangedSummaries(ps);
            Intent intent = getActivity().getIntent();
            // An item named in the intent is clicked once when the page opens. The extra is
            // removed so a later re-creation does not click it again.
            String item = intent.getStringExtra("preference_item");
            if (item != null) {
                Preference p = findPreference(item);
                if (p != null)
                    onPreferenceTreeClick(p);
                intent.removeExtra("preference_item");
                try {
                    // Calls performClick through reflection; any failure, including a missing
                    // item, is only logged.
                    p.getClass().getMethod("performClick").invoke(p);
                } catch (Exception e) {
                    Logger.error("MyTrails", "MyPreferenceFragment: onCreatePreferencesFix", e);
                }
            } else {
                // handle the screen itself as a click so the activity tracks it
                onPreferenceTreeClick(ps);
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Dividers are hidden only on the root list, which has no page key.
            if (getArguments()==null || !getArguments().containsKey("resId")) {
                setDivider(null);
            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // The library's handling runs first, and only a click it does not consume reaches the
            // activity, along with this fragment's screen.
            return super.onPreferenceTreeClick(preference) || ((Preferences) getActivity()).handlePreferenceClick(getPreferenceScreen(), preference);
        }
    }
}
