/*
 * Starts track recording after a broadcast when the record_track_onboot preference is true,
 * launching TrackerFake if fake1 is set and TrackerGps otherwise. On API level 26 and above it
 * only logs and returns, so nothing starts there.
 */
package com.norrelia.mytrails;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.norrelia.mytrails.util.Logger;

public class BootReceiver extends BroadcastReceiver {
    @Override
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public void onReceive(Context context, Intent intent) {
        Logger.debug("MyTrails", "BootReceiver: onReceive " + intent);
        // Android 8+ forbids service launch on start
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            Logger.debug("MyTrails", "BootReceiver: onReceive skip (Android O forbids service launch on start)");
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both preferences default to false, so an unset record_track_onboot starts nothing.
        if (prefs.getBoolean("record_track_onboot", false)) {
            Intent startRecording = prefs.getBoolean("fake1", false) ? new Intent(context, TrackerFake.class) : new Intent(context, TrackerGps.class);
            context.startService(startRecording);
        }
    }

}
