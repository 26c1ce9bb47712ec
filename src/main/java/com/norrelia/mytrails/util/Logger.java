/*
 * Routes app log messages either to the Crashlytics log or to Android logcat, chosen by a static
 * flag that init sets from the "acra.disable" preference. Each level method builds the text,
 * appending a stack trace when given a throwable, and sends it through report when the flag is on
 * or to logcat otherwise. init also registers a listener that keeps the Crashlytics user id in
 * step with the "norrelia_user_id" preference. The custom key setters call Crashlytics whatever
 * the flag says.
 */
package com.norrelia.mytrails.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Logger {
    /**
     * False until init finds "acra.disable" false; every level method checks it on each call, so
     * messages logged before init go to logcat.
     */
    private static boolean crashlyticsEnabled;
    /**
     * Cached "norrelia_user_id" preference, null while that preference is absent; setUserIdIfUnset
     * reads it.
     */
    private static String userId;
    /**
     * Kept in a static field because SharedPreferences holds registered listeners only weakly, so
     * an unreferenced listener could be collected and stop firing.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener userIdListener;

    /**
     * Indexed by the android.util.Log level constants (VERBOSE 2 through ASSERT 7), so indices 0
     * and 1 are never reached from the callers here; Log.WARN gives "W".
     */
    private static final String[] LEVEL_PREFIXES = { "*", "*", "V", "D", "I", "W", "E", "A" };

    /**
     * Forwards the id only while no id has been read from the "norrelia_user_id" preference;
     * this method does not store the id itself.
     */
    public static void setUserIdIfUnset(String userId) {
        if (Logger.userId == null) {
            FirebaseCrashlytics.getInstance().setUserId(userId);
        }
    }

    public static void setCustomKey(String key) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, "");
    }

    public static void setCustomKey(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setIntKey(String key, int value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setStringKey(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    /**
     * The listener is registered before the first updateUserId call, so the stored id is sent now
     * and again on each later change; when "acra.disable" is true nothing is registered and
     * crashlyticsEnabled stays false.
     */
    public static void init(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!preferences.getBoolean("acra.disable", false)) {
            crashlyticsEnabled = true;
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(crashlyticsEnabled);
            userIdListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                    if (key.equals("norrelia_user_id")) {
                        updateUserId(preferences);
                    }
                }
            };
            preferences.registerOnSharedPreferenceChangeListener(userIdListener);
            updateUserId(preferences);
        } else {
            Log.d("MyTrails", "Log1: start disabling Crashlytics");
        }
    }

    public static boolean isEnabled() {
        return crashlyticsEnabled;
    }

    /**
     * An absent preference leaves userId null, which lets setUserIdIfUnset forward ids again,
     * while Crashlytics receives an empty string.
     */
    private static void updateUserId(SharedPreferences preferences) {
        userId = preferences.getString("norrelia_user_id", null);
        FirebaseCrashlytics.getInstance().setUserId(userId != null ? userId : "");
    }

    public static void debug(String tag, String msg) {
        if (crashlyticsEnabled) {
            report(Log.DEBUG, tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }

    public static void debugWithThrowable(String tag, String msg, Throwable t) {
        if (crashlyticsEnabled) {
            report(Log.DEBUG, tag, msg + "\n" + Log.getStackTraceString(t));
        } else {
            Log.d(tag, msg + "\n" + Log.getStackTraceString(t));
        }
    }

    public static void error(String tag, String msg) {
        if (crashlyticsEnabled) {
            report(Log.ERROR, tag, msg);
        } else {
            Log.e(tag, msg);
        }
    }

    public static void error(String tag, String msg, Throwable t) {
        errorWithThrowable(tag, msg, t);
    }

    public static void errorWithThrowable(String tag, String msg, Throwable t) {
        if (crashlyticsEnabled) {
            report(Log.ERROR, tag, msg + "\n" + Log.getStackTraceString(t));
        } else {
            Log.e(tag, msg + "\n" + Log.getStackTraceString(t));
        }
    }

    public static void info(String tag, String msg) {
        if (crashlyticsEnabled) {
            report(Log.INFO, tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }

    public static void infoWithThrowable(String tag, String msg, Throwable t) {
        if (crashlyticsEnabled) {
            report(Log.INFO, tag, msg + "\n" + Log.getStackTraceString(t));
        } else {
            Log.i(tag, msg + "\n" + Log.getStackTraceString(t));
        }
    }

    public static void warning(String tag, String msg) {
        if (crashlyticsEnabled) {
            report(Log.WARN, tag, msg);
        } else {
            Log.w(tag, msg);
        }
    }

    public static void warningWithThrowable(String tag, String msg, Throwable t) {
        if (crashlyticsEnabled) {
            report(Log.WARN, tag, msg + "\n" + Log.getStackTraceString(t));
        } else {
            // Unlike the other fallbacks, the throwable goes to Log.w rather than being appended
            // to the message.
            Log.w(tag, msg, t);
        }
    }

    /**
     * Example: report(Log.WARN, "Map", "slow") adds "W/Map: slow" to the Crashlytics log; nothing
     * reaches logcat.
     */
    private static void report(int level, String tag, String msg) {
        // Send the message to the crash reporter's log
        FirebaseCrashlytics.getInstance().log(LEVEL_PREFIXES[level] + "/" + tag + ": " + msg);
    }

    /**
     * A null throwable is replaced by a placeholder RuntimeException so both branches always have
     * one to record.
     */
    public static void logException(Throwable t) {
        if (t == null) {
            t = new RuntimeException("Nothing to worry about");
        }
        if (crashlyticsEnabled) {
            FirebaseCrashlytics.getInstance().recordException(t);
        } else {
            Log.e("Log1: logException", "Logged", t);
        }
    }

    /**
     * Logs through debug, then blocks the calling thread for one second; an interrupt only ends
     * the wait early.
     */
    public static void logLastLineAndWait() {
        Logger.debug("MyTrails", "Log1: last line before exception");
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            // no worries
        }
    }
}
