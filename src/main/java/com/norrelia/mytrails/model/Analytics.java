/*
 * Sends events and user properties to Firebase Analytics through the application singleton, first
 * turning every character of an event name that is not an ASCII letter, digit or underscore into
 * an underscore. Three helpers attach one parameter to the event in a Bundle, under the key
 * "value", "item_id" or "quantity". restoreAnalytics moves counters from a JSON file named
 * "analytics" in the app's private storage into preferences, then deletes that file whether or not
 * reading it worked.
 */
package com.norrelia.mytrails.model;

import android.content.Context;
import android.os.Bundle;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.Preference2;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class Analytics {

    /**
     * Each disallowed character becomes one underscore, so "trail-view.open" is logged as
     * "trail_view_open".
     */
    public static final Pattern nonWordPattern = Pattern.compile( "[^a-zA-Z0-9_]" );

    public static void logEvent( String event ) {
        FirebaseAnalytics.getInstance( MyTrailsApp.instance ).logEvent( sanitizeEventName( event ), null );
    }

    public static void logValueEvent( String event, long value ) {
        Bundle b = new Bundle();
        b.putLong( "value", value );
        FirebaseAnalytics.getInstance( MyTrailsApp.instance ).logEvent( sanitizeEventName( event ), b );
    }

    public static void logItemEvent( String event, String value ) {
        Bundle b = new Bundle();
        b.putString( "item_id", value );
        FirebaseAnalytics.getInstance( MyTrailsApp.instance ).logEvent( sanitizeEventName( event ), b );
    }

    public static void logQuantityEvent( String event, long quantity ) {
        Bundle b = new Bundle();
        b.putLong( "quantity", quantity );
        FirebaseAnalytics.getInstance( MyTrailsApp.instance ).logEvent( sanitizeEventName( event ), b );
    }

    private static long getFirstStart( JSONObject j ) {
        try {
            // Expects UTC text such as "2000-01-01 12:00:00". A missing key yields null, which
            // parse rejects with an exception that this catch does not handle, so it reaches the
            // caller's catch-all.
            String firstStartString = (String) j.get( "first_start" );
            DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.US );
            TimeZone tz = TimeZone.getTimeZone( "UTC" );
            dateFormat.setTimeZone( tz );
            Date firstStartDate = dateFormat.parse( firstStartString );
            return firstStartDate.getTime();
        } catch ( ParseException e ) {
            Logger.errorWithThrowable( "MyTrails", "Analytics: getFirstStart", e );
            // The 0 returned for unparseable text is still stored as the first-start time by the
            // caller.
            return 0;
        }
    }

    private static int readIntStat( String stat, int defaultValue, JSONObject j ) {
        try {
            Object o = j.get( stat );

            // Accepts a JSON number or a numeric string, so 12 and "12" both give 12. A missing
            // key or non-numeric text throws and falls back to the default. A long value is
            // narrowed by intValue.
            return o instanceof Number ? ( (Number) o ).intValue() : Integer.parseInt( (String) o );
        } catch ( Throwable e ) {
            return defaultValue;
        }
    }

    // Moves the counters from the old "analytics" file into the preferences, then deletes the file
    public static void restoreAnalytics( Context c ) {
        JSONParser p = new JSONParser();
        InputStreamReader reader = null;
        try {
            // If the file does not exist, this throws and nothing is stored, but the finally block
            // still runs.
            reader = new InputStreamReader( c.openFileInput( "analytics" ) );
            JSONObject j = (JSONObject) p.parse( reader );

            // Values are written one at a time, so a failure on a later key keeps the earlier
            // preferences already set.
            Preference2.APP_LAUNCHES.setInt( readIntStat( "app_start", 0, j ) );
            Preference2.PURCHASE_SUCCEEDED_COUNT.setInt( readIntStat( "purchase_succeeded", 0, j ) );
            Preference2.FIRST_START.setLong( getFirstStart( j ) );

        } catch ( Throwable e ) {
        } finally {
            try {
                if ( reader != null )
                    reader.close();
            } catch ( IOException e ) {
            }
            // Deleting in finally means the migration runs at most once per file, even when its
            // contents could not be read.
            c.deleteFile( "analytics" );
        }

    }

    public static void setUserProperty( String property, String value ) {
        // Unlike event names, property names are passed through without sanitizing.
        FirebaseAnalytics.getInstance( MyTrailsApp.instance ).setUserProperty( property, value );
    }

    public static String sanitizeEventName( String unsanitized ) {
        return nonWordPattern.matcher( unsanitized ).replaceAll( "_" );
    }

}
