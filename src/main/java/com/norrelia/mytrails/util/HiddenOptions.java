/*
 * Interprets typed hidden command strings for the main MyTrails activity. handleCommand tests the
 * text against fixed commands and prefixes in one if/else chain, and the first match wins. Most
 * branches flip a flag in the given SharedPreferences and read it straight back for a toast.
 * Others set Preference2 values, call managers, open dialogs, or quit and kill the app so a change
 * applies on the next launch. Any recognised command returns true, even when its branch ends up
 * doing nothing, and false comes back only when no branch matches.
 */
package com.norrelia.mytrails.util;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.norrelia.mytrails.MyTrails;
import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.TrackerFake;
import com.norrelia.mytrails.manager.OfflineManager;
import com.norrelia.mytrails.manager.WaypointManager;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.model.Waypoint;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Every editor chain in this class ends in apply(), which updates the in-memory preferences at
 * once; that is why each toast can read back the value that was just written.
 */
@SuppressLint("CommitPrefEdits")
public class HiddenOptions {

    /**
     * Most commands must match exactly, including case. Prefix commands take their argument from a
     * fixed character offset, so the prefix needs exactly one trailing space. s must not be null,
     * because the first startsWith call would throw.
     */
    public static boolean handleCommand(String s, final SharedPreferences prefs, MyTrails myTrails) {
        if ("jump fake tracker".equals(s)) {
            // Acts only when the running recorder is the fake tracker; with any other recorder
            // nothing happens, but the command still counts as handled.
            if (MyTrailsApp.getInstance().recorder instanceof TrackerFake) {
                Logger.debug("MyTrails", "HiddenOptions: Jump fake tracker");
                ((TrackerFake) MyTrailsApp.getInstance().recorder).advanceTime();
            }
        } else if ("override bad mag sensor".equals(s)) {
            // The flip reads with the same default of false, so on a fresh install the first use
            // writes true; the toast asks for a restart to apply it.
            prefs.edit().putBoolean("override_bad_mag_sensor", !prefs.getBoolean("override_bad_mag_sensor", false)).apply();
            Toast.makeText(myTrails, "Toggled override bad mag sensor; please restart", Toast.LENGTH_LONG).show();
            Logger.setStringKey("cheatcode", "override_magsensor");
        } else if ("simulate crash".equals(s)) {
            //noinspection ConstantConditions
            ((Object) null).getClass();
        } else if ("log connection details".equals(s)) {
            // The connection logging runs on a new thread rather than on the caller's thread, and
            // this method returns without waiting for it.
            new Thread() {
                @Override
                public void run() {
                    AppUtil.logDefaultConnectionDetails();
                }
            }.start();
        } else if ("simulate crash caught".equals(s)) {
            // The exception is thrown on a separate worker thread, so it never reaches
            // handleCommand's caller, and this method still returns true.
            new Thread() {
                @Override
                public void run() {
                    throw new NullPointerException("Please catch me");
                }
            }.start();
        } else if ("toggle no gps warning".equals(s)) {
            // This key records the warning being switched off, so a stored true is reported as
            // "disabled". The later branches that store a feature as on use the inverted test
            // instead.
            prefs.edit().putBoolean("gps_no_warning", !prefs.getBoolean("gps_no_warning", false)).apply();
            Toast.makeText(myTrails, "GPS warning " + (prefs.getBoolean("gps_no_warning", false) ? "disabled" : "enabled"), Toast.LENGTH_LONG).show();
        } else if ("toggle check gps readings".equals(s)) {
            // The read default here is true, so on a fresh install the first toggle writes false
            // and the toast reports "disabled".
            prefs.edit().putBoolean("check_gps_readings", !prefs.getBoolean("check_gps_readings", true)).apply();
            Toast.makeText(myTrails, "GPS readings checks " + (!prefs.getBoolean("check_gps_readings", true) ? "disabled" : "enabled"), Toast.LENGTH_LONG).show();
        } else if ("toggle volume zoom".equals(s)) {
            // Like gps_no_warning, this key stores the feature being off, so the toast does not
            // invert the value.
            prefs.edit().putBoolean("no_volume_zoom", !prefs.getBoolean("no_volume_zoom", false)).apply();
            Toast.makeText(myTrails, "Volume zoom " + (prefs.getBoolean("no_volume_zoom", false) ? "disabled" : "enabled"), Toast.LENGTH_LONG).show();
        } else if ("toggle reverse volume zoom".equals(s)) {
            prefs.edit().putBoolean("reverse_volume_zoom", !prefs.getBoolean("reverse_volume_zoom", false)).apply();
            Toast.makeText(myTrails, "Reverse volume zoom " + (!prefs.getBoolean("reverse_volume_zoom", false) ? "disabled" : "enabled"), Toast.LENGTH_LONG).show();
        } else if ("toggle tracker debug".equals(s)) {
            prefs.edit().putBoolean("tracker_debug", !prefs.getBoolean("tracker_debug", false)).apply();
            Toast.makeText(myTrails, "Tracker debug " + (!prefs.getBoolean("tracker_debug", false) ? "disabled" : "enabled"), Toast.LENGTH_LONG).show();
        } else if ("toggle tracker optimization".equals(s)) {
            prefs.edit().putBoolean("tracker_optimization", !prefs.getBoolean("tracker_optimization", true)).apply();
            // The default is also true here, and the toast asks for a restart because the new
            // value is not applied right away.
            Toast.makeText(myTrails, "Tracker optimization " + (!prefs.getBoolean("tracker_optimization", true) ? "disabled" : "enabled") + ", please restart MyTrails", Toast.LENGTH_LONG).show();
        } else if ("toggle offline fallback".equals(s)) {
            prefs.edit().putBoolean("allow_offline_fallback", !prefs.getBoolean("allow_offline_fallback", false)).apply();
            Toast.makeText(myTrails, "Offline fallbacks " + (!prefs.getBoolean("allow_offline_fallback", false) ? "disabled" : "enabled"), Toast.LENGTH_LONG).show();
        } else if ("toggle stoponpause".equals(s)) {
            prefs.edit().putBoolean("stop_opengl", !prefs.getBoolean("stop_opengl", false)).apply();
            Toast.makeText(myTrails, "Stop on pause " + (!prefs.getBoolean("stop_opengl", false) ? "disabled" : "enabled"), Toast.LENGTH_LONG).show();
        } else if ("toggle logging system".equals(s) || "toggle logging transport".equals(s)) {
            // These retired commands are still recognised, so they return true after the toast
            // rather than falling through.
            Toast.makeText(myTrails, "This hidden option is not longer supported", Toast.LENGTH_SHORT).show();
        } else if ("toggle random track color".equals(s)) {
            prefs.edit().putBoolean("random_track_color", !prefs.getBoolean("random_track_color", true)).apply();
            Toast.makeText(myTrails, "Random track color " + (!prefs.getBoolean("random_track_color", true) ? "disabled" : "enabled"), Toast.LENGTH_LONG).show();
        } else if ("toggle track mode".equals(s)) {
            // Cycles through 0, 1 and 2 with a default of 2. For example, with the key unset the
            // value is (2 + 1) % 3 = 0, which the toast shows as "Lines"; the next uses give 1 and
            // then 2.
            prefs.edit().putInt("track_mode", (prefs.getInt("track_mode", 2) + 1) % 3).apply();
            Toast.makeText(myTrails, "Track mode " + (prefs.getInt("track_mode", 2) == 0 ? "Lines" : (prefs.getInt("track_mode", 2) == 1 ? "Raw triangles" : "Smooth triangles")), Toast.LENGTH_LONG).show();
            // The map is redrawn at once so the new mode shows without a restart; the refresh is
            // skipped when no map fragment exists.
            if (myTrails.getMapFragment() != null) {
                myTrails.getMapFragment().refresh();
            }
        } else if ("toggle track fix".equals(s)) {
            prefs.edit().putBoolean("track_fix", !prefs.getBoolean("track_fix", false)).apply();
            Toast.makeText(myTrails, "Track fix " + (!prefs.getBoolean("track_fix", false) ? "disabled" : "enabled"), Toast.LENGTH_LONG).show();
        } else if ("toggle force disable compass".equals(s)) {
            prefs.edit().putBoolean("force_disable_compass", !prefs.getBoolean("force_disable_compass", false)).apply();
            Toast.makeText(myTrails, "Force disable compass " + (!prefs.getBoolean("force_disable_compass", false) ? "disabled" : "enabled") + " restart MyTrails to apply", Toast.LENGTH_LONG).show();
        } else if ("toggle bigger mgm".equals(s)) {
            prefs.edit().putBoolean("bigger_mgm", !prefs.getBoolean("bigger_mgm", false)).apply();
            Toast.makeText(myTrails, "Bigger MGM " + (!prefs.getBoolean("bigger_mgm", false) ? "disabled" : "enabled"), Toast.LENGTH_LONG).show();
        } else if ("toggle ignore beta requirements".equals(s)) {
            prefs.edit().putBoolean("ignore_beta_requirements", !prefs.getBoolean("ignore_beta_requirements", false)).apply();
            Toast.makeText(myTrails, "Ignore beta requirements " + (!prefs.getBoolean("ignore_beta_requirements", false) ? "disabled" : "enabled"), Toast.LENGTH_LONG).show();
        } else if ("toggle alternate distance".equals(s)) {
            prefs.edit().putBoolean("alt_distance_calculation", !prefs.getBoolean("alt_distance_calculation", false)).apply();
            Toast.makeText(myTrails, "Alternate distance calculation " + (!prefs.getBoolean("alt_distance_calculation", false) ? "disabled" : "enabled"), Toast.LENGTH_LONG).show();
        } else if ("toggle reverse compass".equals(s)) {
            prefs.edit().putBoolean("reverse_compass", !prefs.getBoolean("reverse_compass", false)).apply();
            Toast.makeText(myTrails, "Reverse compass " + (!prefs.getBoolean("reverse_compass", false) ? "disabled" : "enabled"), Toast.LENGTH_LONG).show();
        } else if ("always show gps arrow".equals(s)) {
            // This option goes through Preference2 instead of the prefs parameter, so the toast
            // reads the value back through getBoolean2.
            Preference2 alwaysShowGpsDirection = Preference2.ALWAYS_SHOW_GPS_DIRECTION;
            alwaysShowGpsDirection.toggleBoolean();
            Toast.makeText(myTrails, "Always show direction arrow " + (!alwaysShowGpsDirection.getBoolean2() ? "disabled" : "enabled"), Toast.LENGTH_LONG).show();
        } else if ("toggle force free".equals(s)) {
            prefs.edit().putBoolean("force_free", !prefs.getBoolean("force_free", false)).apply();
            Toast.makeText(myTrails, "Force free " + (!prefs.getBoolean("force_free", false) ? "disabled" : "enabled"), Toast.LENGTH_LONG).show();
        } else if ("toggle track filename display".equals(s)) {
            prefs.edit().putBoolean("track_filename_display", !prefs.getBoolean("track_filename_display", false)).apply();
            Toast.makeText(myTrails, "Track filename display " + (!prefs.getBoolean("track_filename_display", false) ? "disabled" : "enabled"), Toast.LENGTH_LONG).show();
        } else if ("toggle proximity wake screen".equals(s)) {
            Preference2 proximityWakeScreen = Preference2.PROXIMITY_WAKE_SCREEN;
            proximityWakeScreen.toggleBoolean();
            Toast.makeText(myTrails, "Wake screen for proximity " + (!proximityWakeScreen.getBoolean2() ? "disabled" : "enabled"), Toast.LENGTH_LONG).show();
        } else if ("show tile coordinates".equals(s)) {
            // Stores the format's zero-based ordinal plus one, written as a string.
            prefs.edit().putString("show_coordinates", String.valueOf(UnitConversion.CoordinateFormat.TILE.ordinal() + 1)).apply();
            Toast.makeText(myTrails, "Will show tile coordinates, please restart MyTrails", Toast.LENGTH_LONG).show();
        } else if (s.startsWith("set nad27 ")) {
            try {
                // The datum name starts after the 10-character prefix and is upper-cased with
                // Locale.US, so a device locale cannot change the letters. Enum.valueOf throws for
                // any name that is not a constant.
                uk.me.jstott.jcoord.datum.nad27.NAD27Datum newDatum = Enum.valueOf(uk.me.jstott.jcoord.datum.nad27.NAD27Datum.class, s.substring(10).toUpperCase(Locale.US));
                // The key is written only after valueOf has accepted the name, so only a valid
                // datum name is ever stored.
                prefs.edit().putString("nad27_datum", s.substring(10).toUpperCase(Locale.US)).apply();
                Toast.makeText(myTrails, "Using NAD27 " + newDatum.toString(), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                // Any name that is not recognised removes the stored datum instead of keeping the
                // old one.
                Toast.makeText(myTrails, "NAD27 disabled", Toast.LENGTH_LONG).show();
                prefs.edit().remove("nad27_datum").apply();
            }
        } else if ("reset offline".equals(s)) {
            OfflineManager.getInstance().resetOffline(myTrails.getApplicationContext());
            Toast.makeText(myTrails, "Offline maps reset", Toast.LENGTH_LONG).show();
        } else if ("retry db upgrades".equals(s)) {
            // Runs the database upgrade, then quits the activity and kills the process, which is
            // why the toast asks the user to launch MyTrails again.
            TrackManager.upgradeDatabase(myTrails);
            Toast.makeText(myTrails, "DB upgrades retried, launch MyTrails again", Toast.LENGTH_LONG).show();
            myTrails.quit(true);
            AppUtil.killAppDelayed();
        } else if (s.startsWith("simulate referrer ")) {
            // The referrer is the text after the 18-character prefix, taken as typed with no
            // trimming or case change.
            String referrer = s.substring(18);
            // Ignored in non-debuggable builds, though the command still returns true.
            if (MyTrailsApp.debuggable) {
                // Clearing referrer_uploaded together with the new referrer, then calling the
                // activity's change handler directly, makes it act on the referrer key right away.
                prefs.edit().remove("referrer_uploaded").putString("referrer", referrer).apply();
                myTrails.onSharedPreferenceChanged(prefs, "referrer");
            }
        } else if (s.equals("export global waypoints")) {
            // The same id, -2, selects the waypoints and builds the track object that writes them
            // into the GPX file.
            ArrayList<Waypoint> waypointList = WaypointManager.getInstance().loadWaypointsByTracks(-2);
            try {
                Track trackObj = new TrackReadOnly(-2, false);
                androidx.documentfile.provider.DocumentFile newFile = MyTrails.createTrackFile(myTrails, "global_waypoints", true, false, true);
                trackObj.saveToGpxWithWaypoints(newFile, null, waypointList, false);
                Toast.makeText(myTrails, "Exported waypoints to " + AppUtil.describeFile(newFile), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Logger.errorWithThrowable("MyTrails", "HiddenOptions: handle", e);
                Toast.makeText(myTrails, "Export failed", Toast.LENGTH_LONG).show();
            }
        } else if (MyTrailsApp.debuggable && s.startsWith("show dialog ")) {
            try {
                // The dialog type is the text after the 12-character prefix.
                String dialogType = s.substring(12);
                if ("promo expired".equals(dialogType)) {
                    new AlertDialog.Builder(myTrails)
                            .setTitle(R.string.promo_activation_error)
                            .setMessage(R.string.promo_expired)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else if ("promo error".equals(dialogType)) {
                    new AlertDialog.Builder(myTrails)
                            .setTitle(R.string.promo_activation_error)
                            .setMessage(R.string.promo_license_upload_failed)
                            .setPositiveButton(android.R.string.ok, null)
                            .setNegativeButton(R.string.stop_trying, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The stop-trying button marks the referrer as uploaded.
                                    prefs.edit().putBoolean("referrer_uploaded", true).apply();
                                }
                            })
                            .show();
                } else {
                    // Any other dialog type is parsed as a numeric dialog id; text that is not a
                    // number is only logged.
                    myTrails.showDialog(Integer.parseInt(dialogType));
                }
            } catch (NumberFormatException e) {
                Logger.errorWithThrowable("MyTrails", "HiddenOptions: onNewIntent", e);
            }
        } else if ("screenshot".equals(s)) {
            myTrails.takeScreenshot(2048, null, true);
        } else if ("reset no ask".equals(s)) {
            myTrails.resetHiddenOptions();
        } else if ("reset dropbox account".equals(s)) {
            // Removes the three stored account token and secret keys together.
            prefs.edit().remove("dropbox_token").remove("dropbox_token2").remove("dropbox_secret").apply();
            Toast.makeText(myTrails, "Reset Dropbox account", Toast.LENGTH_LONG).show();
        } else if (s.startsWith("set gps filter deniv ")) {
            // The value after the 21-character prefix is trimmed and stored as a string; the toast
            // shows it read back as an integer through getInt2.
            Preference2.GPS_FILTER_CUM_CLIMB.setString(s.substring(21).trim());
            Toast.makeText(myTrails, "GPS Filter deniv " + Preference2.GPS_FILTER_CUM_CLIMB.getInt2() + "m", Toast.LENGTH_LONG).show();
        } else if (s.startsWith("set altimeter filter deniv ")) {
            // Same scheme as the GPS filter, with a 27-character prefix.
            Preference2.ALTIMETER_FILTER_CUM_CLIMB.setString(s.substring(27).trim());
            Toast.makeText(myTrails, "Altimeter Filter deniv " + Preference2.ALTIMETER_FILTER_CUM_CLIMB.getInt2() + "m", Toast.LENGTH_LONG).show();
        } else if (s.startsWith("set kalman filter ")) {
            // Setting the Kalman value also turns the GPS altitude filter off.
            Preference2.GPS_KALMAN_FILTER.setString(s.substring(18).trim());
            Preference2.GPS_FILTER_ALTITUDE.setBoolean(false);
            Toast.makeText(myTrails, "Kalman filter " + Preference2.GPS_KALMAN_FILTER.getInt2() + "m/s", Toast.LENGTH_LONG).show();
        } else if (s.startsWith("set compass low pass ")) {
            Preference2.COMPASS_LOW_PASS_FILTER.setString(s.substring(21).trim());
            // The stored integer is in hundredths; for example, "25" is shown as 0.25.
            Toast.makeText(myTrails, "Compass low-pass filter " + Preference2.COMPASS_LOW_PASS_FILTER.getInt2() / 100.0f, Toast.LENGTH_LONG).show();
        } else if (s.startsWith("toggle cert check")) {
            Preference2.DISABLE_CERT_CHECK.toggleBoolean();
            // The toast reports the new state, then the app quits and is killed so it restarts
            // with that state.
            Toast.makeText(myTrails, "Cert check " + (Preference2.DISABLE_CERT_CHECK.getBoolean2() ? "disabled" : "enabled") + " – restarting", Toast.LENGTH_LONG).show();
            myTrails.quit(true);
            AppUtil.killAppDelayed();
        } else {
            // Unrecognised text returns false so the caller can handle it some other way.
            return false;
        }
        return true;
    }

}
