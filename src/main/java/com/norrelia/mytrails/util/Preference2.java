/*
 * Maps each constant to one shared preference with a stored type and a default; the key is the
 * lower-cased constant name unless one is given. Each typed getter and setter first checks the
 * constant's ValueType, throwing IllegalArgumentException on a mismatch, then reads or writes the
 * app-wide default SharedPreferences. INT_AS_STRING constants are kept as strings in storage but
 * read and written as ints by getInt2 and setInt. All writes go through apply().
 */
package com.norrelia.mytrails.util;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norrelia.mytrails.MyTrailsApp;

import java.util.Locale;

/**
 * Typed access to preferences, each with a key, a value type and a default value.
 */
public enum Preference2 {
    GPS_FILTER_ALTITUDE(true),
    /**
     * INT_AS_STRING defaults are strings; validateDefault parses them while the enum initializes,
     * so a non-numeric default fails when the class loads.
     */
    GPS_FILTER_CUM_CLIMB(ValueType.INT_AS_STRING, "10"),
    ALTIMETER_FILTER_CUM_CLIMB(ValueType.INT_AS_STRING, "5"),
    DIRECTIONS_MODE(0),
    SHOW_QUIT(false),
    COMPASS_LOW_PASS_FILTER(ValueType.INT_AS_STRING, "100"),
    /**
     * The explicit key replaces the derived "compass_moving_average".
     */
    COMPASS_MOVING_AVERAGE(ValueType.INT_AS_STRING, "15", "long_compass_filter1"),
    GPS_KALMAN_FILTER(ValueType.INT_AS_STRING, "0"),
    ALWAYS_SHOW_GPS_DIRECTION(false),
    DISABLE_CERT_CHECK(false),
    PROXIMITY_WAKE_SCREEN(true),
    ALREADY_SHOWN_NOUGAT_WARNING(false),
    NEVER_LOCATION_PERMISSION_DIALOG(false),
    NEVER_ACCOUNTS_PERMISSION_DIALOG(false),
    USE_INTERNAL_PICKER(false),
    SIMPLE_SHOWN_SWITCH(true),
    PURCHASE_SUCCEEDED_COUNT(0),
    APP_LAUNCHES(0),
    /**
     * The L suffix selects the long constructor; a plain 0 would make this an INT and getLong2
     * would throw.
     */
    FIRST_START(0L),
    @Deprecated RECORDING_CPU_LOCK(false),
    NEVER_DISABLE_DOZE_DIALOG(false),
    FUSED_LOCATION(false),
    ACCEPTED_PRIVACY(false);

    public final String key;
    private final ValueType valueType;
    private final Object defaultValue;

    Preference2(boolean defaultValue) {
        this(ValueType.BOOLEAN, defaultValue);
    }

    Preference2(int defaultValue) {
        this(ValueType.INT, defaultValue);
    }

    Preference2(long defaultValue) {
        this(ValueType.LONG, defaultValue);
    }

    Preference2(ValueType valueType, Object defaultValue) {
        this(valueType, defaultValue, null);
    }

    Preference2(ValueType valueType, Object defaultValue, String key) {
        // Locale.ROOT keeps lowercasing independent of the device locale; SHOW_QUIT becomes
        // "show_quit".
        this.key = key != null ? key : name().toLowerCase(Locale.ROOT);
        this.valueType = valueType;
        this.defaultValue = defaultValue;
        // Runs last because it switches on the valueType just assigned.
        validateDefault(defaultValue);
    }

    private void requireType(ValueType valueType) {
        if (valueType != this.valueType) {
            throw new IllegalArgumentException(name() + " is of type " + this.valueType);
        }
    }

    private void requireOneOfTypes(ValueType... valueType) {
        for (ValueType v : valueType) {
            if (v == this.valueType) {
                return;
            }
        }
        throw new IllegalArgumentException(name() + " is of type " + this.valueType);
    }

    @SuppressLint("Assert")
    private void validateDefault(Object defaultValue) {
        // Only INT_AS_STRING defaults are checked; other types pass unchecked.
        switch (valueType) {
            case INT_AS_STRING:
                Integer.parseInt((String) defaultValue);
                break;
        }
    }

    /**
     * Needs MyTrailsApp.instance to be set before any getter or setter runs.
     */
    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(MyTrailsApp.instance);
    }

    public boolean getBoolean2() {
        requireType(ValueType.BOOLEAN);
        return getPreferences().getBoolean(key, (Boolean) defaultValue);
    }

    /**
     * For INT_AS_STRING, a missing key makes getString return null and parseInt throw
     * NumberFormatException, and a value stored as another type throws ClassCastException; both
     * fall back to the parsed default, so COMPASS_LOW_PASS_FILTER holding "abc" reads as 100.
     */
    public int getInt2() {
        if (valueType == ValueType.INT) {
            return getPreferences().getInt(key, (Integer) defaultValue);
        } else if (valueType == ValueType.INT_AS_STRING) {
            try {
                return Integer.parseInt(getPreferences().getString(key, null));
            } catch (NumberFormatException | ClassCastException e) {
                return Integer.parseInt((String) defaultValue);
            }
        }
        throw new IllegalArgumentException(name() + " is of type " + this.valueType);
    }

    public long getLong2() {
        requireType(ValueType.LONG);
        return getPreferences().getLong(key, (Long) defaultValue);
    }

    public void setInt(int value) {
        if (valueType == ValueType.INT) {
            getPreferences().edit().putInt(key, value).apply();
        } else if (valueType == ValueType.INT_AS_STRING) {
            // Stored as text, so 7 becomes "7" and getInt2 parses it back.
            getPreferences().edit().putString(key, value + "").apply();
        } else {
            throw new IllegalArgumentException(name() + " is of type " + this.valueType);
        }
    }

    public void setLong(long value) {
        requireType(ValueType.LONG);
        getPreferences().edit().putLong(key, value).apply();
    }

    public void setString(String value) {
        // Any string is accepted; a non-numeric one on an INT_AS_STRING constant makes getInt2
        // return the default.
        requireOneOfTypes(ValueType.INT_AS_STRING, ValueType.STRING);
        getPreferences().edit().putString(key, value).apply();

    }

    public void setBoolean(boolean value) {
        requireType(ValueType.BOOLEAN);
        getPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * Reads through getBoolean2, so an absent value toggles from the default; non-boolean
     * constants throw there before anything is written.
     */
    public void toggleBoolean() {
        setBoolean(!getBoolean2());
    }

    public enum ValueType {
        /**
         * Boolean value
         */
        BOOLEAN,
        /**
         * Integer value
         */
        INT,

        /**
         * This type still is an integer but stored as a string
         * instead of an integer.
         */
        INT_AS_STRING,
        /**
         * Long value
         */
        LONG,

        /**
         * Float value
         */
        FLOAT,

        /**
         * String value
         */
        STRING
    }

}
