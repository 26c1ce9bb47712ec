/*
 * Drives the settings activity under Robolectric and checks its screens, its click and change
 * handlers, its dialogs, the help pages and the first-run guide. The static helpers are used
 * together: open builds a Preferences activity with an optional preference_screen extra and idles
 * the main looper, tap clicks a preference in the fragment now shown and idles again, and
 * shownDialog returns the newest dialog only while it shows. Each test checks results through the
 * default shared preferences, the intents Robolectric's shadows record as started, or the views of
 * activities built from those intents.
 */
package com.norrelia.mytrails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.viewpager.widget.ViewPager;

import com.norrelia.mytrails.uiutil.DialogHelper;
import com.norrelia.mytrails.util.Preference2;
import com.norrelia.mytrails.util.QuickStart;
import com.norrelia.mytrails.util.UnitConversion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Settings (Preferences and its screens), help pages, the app's dialogs and the first-run guide. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The same store the settings screens write to: the metric test reads the tapped switch's new
     * value back from here.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Settings as the other screens open it: with a preference_screen extra, or none (drawer). */
    static Preferences open(String screen) {
        Intent intent = new Intent(app(), Preferences.class);
        // Without the extra the root list is shown, as when settings is opened from the drawer.
        if (screen != null)
            intent.putExtra("preference_screen", screen);
        Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        // Runs the main looper until idle, so work posted while the activity came up (such as the
        // fragment it shows) is done before the caller looks.
        StartApp.idle();
        return settings;
    }

    /** A tap on the preference of that key in the screen shown. */
    static <T extends Preference> T tap(Preferences settings, String key) {
        // The result type comes from the caller's variable, so a preference of another class fails
        // with ClassCastException there; an unknown key gives null, which fails on the click.
        T p = settings.getPreferenceFragment().findPreference(key);
        p.performClick();
        StartApp.idle();
        return p;
    }

    static Dialog shownDialog() {
        // The latest dialog Robolectric saw created; checking that it shows keeps a dialog
        // dismissed earlier from passing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void rootListOpensEveryScreen() {
        Preferences settings = open(null);
        PreferenceScreen root = settings.getPreferenceFragment().getPreferenceScreen();
        // The root list holds seven entries, one per screen the loop below opens.
        assertEquals(7, root.getPreferenceCount());
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            // Looked up again on each pass, because the click replaces the shown fragment and the
            // pop below brings the root back.
            Preference entry = settings.getPreferenceFragment().getPreferenceScreen().getPreference(i);
            // The key of the screen this entry should open is kept in its extras under resId.
            String screen = entry.getExtras().getString("resId");
            entry.performClick();
            StartApp.idle();
            PreferenceScreen shown = settings.getPreferenceFragment().getPreferenceScreen();
            assertEquals(screen, shown.getKey());
            assertEquals(entry.getTitle(), shown.getTitle());
            // the screen is what the summary setters search
            assertSame(shown, settings.rootScreen);
            // Returns to the root list, so the next index is read from the root again.
            settings.getSupportFragmentManager().popBackStackImmediate();
        }
        // the extra other screens send (TrackImport, Offliner: folder not valid)
        assertEquals("other", open("other").getPreferenceFragment().getPreferenceScreen().getKey());
    }

    @Test
    public void changedPreferenceIsWhatTheCodeReads() {
        Preferences settings = open("visual");
        // Metric units are the starting state; the tap turns them off and the second tap restores
        // them.
        assertTrue(MyTrailsApp.metric);
        SwitchPreferenceCompat metric = tap(settings, "metric");
        assertFalse(metric.isChecked());
        assertFalse(prefs().getBoolean("metric", true));
        assertFalse(MyTrailsApp.metric);
        // 2 × 2589988 m² is two square miles, so with metric off the area is formatted with the
        // square-mile string and 2.
        assertEquals(app().getString(R.string.area_sqmi, 2L), UnitConversion.formatAreaWithUnit(2 * 2589988L, app()));
        // an imperial user sees pace in min/mi: 0.3 s/m is 482.8 s (8.0 min) per mile
        assertEquals("8.0", UnitConversion.formatPace(0.3f, UnitConversion.Unit.MINMI));
        // Turns metric back on, and the static field is checked to follow again.
        tap(settings, "metric");
        assertTrue(MyTrailsApp.metric);

        // a list, as its dialog sets it; the running recorder reads it
        TrackerGps recorder = Robolectric.buildService(TrackerGps.class).create().get();
        settings = open("recording");
        ListPreference distance = settings.getPreferenceFragment().findPreference("pause_distance");
        // Runs the change listener as the list's dialog would before it stores the value; true
        // means the listener accepts 100.
        assertTrue(distance.callChangeListener("100"));
        // Stores the value; the recorder built before the change must now report 100 m.
        distance.setValue("100");
        assertEquals("100", prefs().getString("pause_distance", null));
        assertEquals(100, recorder.pauseDistanceM);
        // The summary is the entry label shown for 100, put into the summary format.
        assertEquals(app().getString(R.string.prefs_summary_pause_distance, distance.getEntry()), distance.getSummary());
    }

    @Test
    public void clickHandlersSendIntentsAndShowDialogs() {
        Preferences settings = open("help");
        tap(settings, "feedback_email");
        // Takes the intent the feedback entry started; it is a SENDTO with a mailto URI that
        // carries the subject string.
        Intent mail = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getData().toString().contains("subject=" + app().getString(R.string.prefs_feedback_email_subject)));

        settings = open("about");
        tap(settings, "prefs_version_history");
        Dialog history = shownDialog();
        assertNotNull(history.findViewById(R.id.help));
        // The version history dialog holds a WebView, and it loaded the bundled version.html
        // asset.
        assertEquals("file:///android_asset/version.html", Shadows.shadowOf((WebView) history.findViewById(R.id.help)).getLastLoadedUrl());
        // Dismissed so that the privacy dialog is the newest one shown when it is looked up.
        history.dismiss();

        tap(settings, "privacy");
        AlertDialog privacy = (AlertDialog) shownDialog();
        // The positive button accepts, and the accepted flag is then stored as true.
        privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.idle();
        assertTrue(Preference2.ACCEPTED_PRIVACY.getBoolean2());
    }

    @Test
    public void changeHandlersSwitchBootReceiverAndWarnOfTemporalResolution() {
        Preferences settings = open("recording");
        PackageManager pm = app().getPackageManager();
        ComponentName boot = new ComponentName(app(), BootReceiver.class);
        // Each tap toggles the switch, and the handler enables or disables BootReceiver with
        // PackageManager to match.
        tap(settings, "continue_after_reboot");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(boot));
        tap(settings, "continue_after_reboot");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(boot));

        ListPreference resolution = settings.getPreferenceFragment().findPreference("temporal_resolution");
        // Set directly, without callChangeListener: the warning dialog still comes up.
        resolution.setValue("5000");
        AlertDialog warning = (AlertDialog) shownDialog();
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StartApp.idle();
        // "reset now" puts back one second, which warns no more
        assertEquals("1000", prefs().getString("temporal_resolution", null));
        assertFalse(warning.isShowing());
    }

    @Test
    public void editionIsShownAndProEntriesLeadToThePurchaseScreen() {
        Preferences settings = open("about");
        // In this test setup the edition is trial_expired, and the edition entry shows that label
        // as its summary.
        assertEquals(MyTrailsApp.Edition.trial_expired, MyTrailsApp.getEdition());
        assertEquals(app().getString(R.string.edition_trial_expired), settings.getPreferenceFragment().findPreference("prefs_edition").getSummary());
        tap(settings, "prefs_edition");
        Intent purchase = Shadows.shadowOf(settings).getNextStartedActivity();
        // The purchase screen is named by class name; the gpsies entry of the account screen sends
        // the same item id.
        assertEquals("com.norrelia.mytrails.iap.GoogleIap", purchase.getComponent().getClassName());
        assertEquals("pro.pe", purchase.getStringExtra("item_id"));

        settings = open("account");
        tap(settings, "gpsies");
        assertEquals("pro.pe", Shadows.shadowOf(settings).getNextStartedActivity().getStringExtra("item_id"));
        settings = open("visual");
        Preference hud = settings.getPreferenceFragment().findPreference("show_hud");
        // The HUD switch is disabled for this edition, and its summary says the feature is Pro
        // only.
        assertFalse(hud.isEnabled());
        assertEquals(app().getString(R.string.pro_only), hud.getSummary());
    }

    @Test
    public void helpPagesOpenWithTheirMoreInfoButton() {
        Preferences settings = open("help");
        tap(settings, "help_recording");
        // The help entry starts HelpLite, which is built from that intent to check its title and
        // message.
        Intent lite = Shadows.shadowOf(settings).getNextStartedActivity();
        HelpLite helpLite = Robolectric.buildActivity(HelpLite.class, lite).setup().get();
        assertEquals(app().getString(R.string.help_new_recording_ui_message), ((TextView) helpLite.findViewById(R.id.message)).getText().toString());
        assertEquals(app().getString(R.string.help_new_recording_ui_title), helpLite.getTitle().toString());
        helpLite.findViewById(R.id.more).performClick();
        Intent more = Shadows.shadowOf(helpLite).getNextStartedActivity();
        // The more button starts the full help page and finishes HelpLite.
        assertTrue(helpLite.isFinishing());
        // The anchor extra is added here; Help loads the more_info_url of the first intent with
        // "#pauses" appended.
        Help help = Robolectric.buildActivity(Help.class, more.putExtra("anchor", "pauses")).setup().get();
        // The WebView is the first child of Help's content view.
        WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(lite.getStringExtra("more_info_url") + "#pauses", Shadows.shadowOf(page).getLastLoadedUrl());

        // a help button of another screen: its tag is the message, and HelpLite without one closes
        View button = new View(settings);
        button.setTag("Zoom levels to download");
        DialogHelper.setHelpClickListener(settings, button);
        button.performClick();
        HelpLite fromTag = Robolectric.buildActivity(HelpLite.class, Shadows.shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("Zoom levels to download", ((TextView) fromTag.findViewById(R.id.message)).getText().toString());
        // Built with no intent extras, HelpLite has no message and finishes at once.
        assertTrue(Robolectric.buildActivity(HelpLite.class).setup().get().isFinishing());
    }

    @Test
    public void firstRunGuideIsShownOnce() {
        MyTrails main = Robolectric.buildActivity(MyTrails.class).setup().get();
        StartApp.idle();
        Intent guide = null;
        // Drains every started intent and keeps the one for QuickStart, since the main screen may
        // start others too.
        for (Intent next; (next = Shadows.shadowOf(main).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && next.getComponent().getClassName().equals(QuickStart.class.getName()))
                guide = next;
        assertNotNull(guide);

        // the version extra the guide keeps on stop (the launcher here sends none)
        ActivityController<QuickStart> controller = Robolectric.buildActivity(QuickStart.class, guide.putExtra("version", 14415)).setup();
        QuickStart quickStart = controller.get();
        ViewPager pager = (ViewPager) quickStart.findViewById(R.id.pager);
        // The guide has four pages; each page is made current before its button is clicked.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        StartApp.idle();
        // The record button reveals qs_record_open.
        quickStart.findViewById(R.id.qs_record).performClick();
        assertEquals(View.VISIBLE, quickStart.findViewById(R.id.qs_record_open).getVisibility());
        pager.setCurrentItem(3);
        StartApp.idle();
        // The account button opens the account screen and finishes the guide.
        quickStart.findViewById(R.id.account_button).performClick();
        assertEquals("com.norrelia.mytrails.account.NorreliaAccount", Shadows.shadowOf(quickStart).getNextStartedActivity().getComponent().getClassName());
        assertTrue(quickStart.isFinishing());
        // Stopping the guide stores firstLaunch2 as false and keeps the version extra under
        // version.
        controller.pause().stop();
        assertFalse(prefs().getBoolean("firstLaunch2", true));
        assertEquals(14415, prefs().getInt("version", 0));

        // A second launch of the main screen, after the guide was stopped, must not start
        // QuickStart again.
        main = Robolectric.buildActivity(MyTrails.class).setup().get();
        StartApp.idle();
        for (Intent next; (next = Shadows.shadowOf(main).getNextStartedActivity()) != null; )
            assertFalse(next.getComponent() != null && next.getComponent().getClassName().equals(QuickStart.class.getName()));
    }
}
