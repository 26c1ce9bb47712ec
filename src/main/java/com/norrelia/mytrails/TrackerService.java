/*
 * Runs location recording as an Android service. Each non-null fix passed to onLocationChanged is
 * smoothed and corrected from ellipsoid to geoid height, using a height looked up online and
 * cached per 0.01-degree cell. It is then checked against waypoints and pause rules, filtered for
 * implausible jumps, added to the TrackRecordable and broadcast to the registered
 * TrackingListeners. onCreate loads the saved track on a background task; while that runs,
 * loadingTrack and loadSaveTask hold readings back from the track. Recording state is kept in
 * shared preferences and shown in a foreground notification, an optional wear statistics
 * notification and a pause broadcast receiver, while subclasses supply the location source through
 * setLocationUpdates and the other empty hooks.
 */
package com.norrelia.mytrails;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.norrelia.mytrails.manager.WaypointManager;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.model.TrackRecordable;
import com.norrelia.mytrails.model.Waypoint;
import com.norrelia.mytrails.state.TrackEvent;
import com.norrelia.mytrails.state.WaypointEvent;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.KalmanLocationFilter;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.MovingAverage;
import com.norrelia.mytrails.util.Preference2;
import com.norrelia.mytrails.util.TrackingListener;
import com.norrelia.mytrails.util.UnitConversion;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A service that manages location recording. It records the path traveled, does waypoint proximity checking (and
 * notifications), and pause detection.
 */
public abstract class TrackerService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener,
        TextToSpeech.OnInitListener, Track.TrackListener, MyTrailsApp.AppEventListener {
    /**
     * Set to true to enable debug logging for the tracker.
     */
    public static boolean trackerDebug = false;

    /**
     * Null until the background load in onCreate assigns it, so most readers check for null before
     * using it.
     */
    protected TrackRecordable track = null;
    protected boolean trackerEnabled = true;
    protected boolean gpsEnabled = true;
    protected boolean broadcastEnabled = true;
    /**
     * Read from the record_track preference in onCreate and flipped by toggleRecording, which
     * writes it back so the state is kept across restarts of the service.
     */
    boolean recordTrack;
    boolean gpsFilterEnabled = true;
    /**
     * Counts consecutive readings rejected by the speed check; it is reset on each accepted
     * reading and after the eleventh rejection in a row, when a toast is shown.
     */
    int ignoredInARow = 0;
    /**
     * Non-null while the saved track is loading; location broadcasts are skipped meanwhile, and
     * cancelLoadSave polls until the task sets it back to null.
     */
    AsyncTask<Void, Void, Void> loadSaveTask = null;
    /**
     * After the first fix this is one Location object updated in place under its own lock, so
     * references handed out by getLastLocation see later fixes.
     */
    Location lastLocation = null;
    /**
     * True while the track is being replaced, cleared or archived; onLocationChanged then neither
     * records nor runs the waypoint and pause checks.
     */
    boolean loadingTrack = false;
    /**
     * Every iteration and change synchronizes on the list itself, because it is iterated from the
     * loading thread as well as from the main thread.
     */
    final ArrayList<TrackingListener> trackListeners = new ArrayList<TrackingListener>();
    /**
     * 0 disables waypoint alerts; in checkWaypointProximity modes 1, 2 and 3 vibrate, 3 and 5
     * speak, and 2 and 4 play the notification ringtone.
     */
    int waypointNotificationMode = 0;
    TextToSpeech tts = null;
    boolean ttsReady = false;
    boolean pauseDetectionEnabled = false;
    /**
     * Minimum stillness time for a pause in milliseconds, parsed from the pause_duration
     * preference.
     */
    int pauseDurationMs = 0;
    /**
     * Radius in meters that all readings must stay within to count as a pause; it is also the
     * divisor in the pause ratio test in detectPause, so it must not be zero.
     */
    int pauseDistanceM = 0;
    /**
     * Geoid height in meters that is subtracted from GPS altitudes; while it is null, readings are
     * not recorded.
     */
    Float geoidHeight = null;
    /**
     * Position where geoidHeight was determined, used to notice moving more than 0.01 degrees away
     * from it.
     */
    BasicLocation geoidPoint = null;
    /**
     * Requests a fresh geoid lookup; while it is set, readings are still corrected with the old
     * height but are not recorded.
     */
    boolean updateGeoidHeight = false;
    boolean checkGpsReadings = true;
    boolean gpsCorrectAltitude;
    boolean neverInconsistentClocks;
    boolean neverTooManyPauses;

    /**
     * Set by stopTracker; from then on setNeedsLocation, setKeepAlive and foreground notifications
     * are refused.
     */
    boolean stopping = false;

    MovingAverage altitudeFilter = null;
    private boolean needsLocation;
    protected NotificationManager notificationManager;

    /**
     * Monitor that canStart() notifies to release the loading task from its wait in onCreate.
     */
    final Object loadLock = new Object();
    SharedPreferences prefs;
    /**
     * Id of the latest onStartCommand, passed to stopSelfResult in stopTracker.
     */
    int startId = -1;

    public BroadcastReceiver pauseReceiver;

    private final IBinder binder = new TrackerBinder();
    /**
     * Lower estimate of the meters to the nearest relevant waypoint, reduced by each movement; a
     * full scan runs only when it falls below the speed-dependent notify distance, and 0 forces a
     * scan on the next reading.
     */
    int distanceToWaypoint = 0;
    Waypoint closestWaypoint = null;
    /**
     * Maps each announced waypoint to the uptime at which it may be announced again, five minutes
     * after its alert.
     */
    HashMap<Waypoint, Long> notifiedWaypoints = new HashMap<Waypoint, Long>();
    /**
     * Uptime of the earliest expiry in notifiedWaypoints, or Long.MAX_VALUE after a prune leaves
     * the map empty.
     */
    long nextPruneTime = SystemClock.uptimeMillis();
    Handler handler;
    WaypointManager trackManager;
    /**
     * The pause waypoint still open because the user has not yet moved out of its radius; null
     * when no pause is in progress.
     */
    Waypoint latestPause = null;
    /**
     * A new pause is only accepted when its start point's time is later than this value; -1 allows
     * any start.
     */
    long lastPauseEnd;
    /**
     * Uptime of the first reading skipped for lack of a geoid height; Long.MIN_VALUE means no
     * reading has been skipped yet.
     */
    long firstSkippedTime = Long.MIN_VALUE;
    /**
     * Keeps a second geoid lookup thread from starting while one is still running.
     */
    boolean fetchingGeoid = false;
    /**
     * Number of readings whose time differed from the system clock by over a minute; at 10 the
     * clock warning is raised once. It is never reset.
     */
    int inconsistentClockCount = 0;

    KalmanLocationFilter kalmanFilter = null;

    NotificationManagerCompat wearManager = null;
    NotificationCompat.WearableExtender wearExtender;
    NotificationCompat.Builder wearBuilder = null;
    NotificationCompat.BigTextStyle wearStyle = null;
    ArrayList<Track.Stat> wearStatsItems = null;
    /**
     * Rebuilds the wear notification when posted to the main handler by onStatsComputed; any error
     * is logged instead of propagated.
     */
    Runnable updateWearRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                onTrackChanged();
            } catch (Throwable t) {
                // This can happen if stat calculation ends up after the view has been removed
                Logger.errorWithThrowable("MyTrails", "Tracker: This can happen when stat calculations end after view is removed", t);
            }
        }
    };

    /**
     * Implemented by subclasses to report whether recording is permitted.
     */
    public abstract boolean isRecordingAllowed();

    public boolean hasWaypointNotifications() {
        // Any mode other than 0 means proximity alerts are active.
        return waypointNotificationMode != 0;
    }

    /**
     * Marks the currently recorded track as unsaved
     */
    public void saveTrack() {
        // isTrackBusy reports this unsaved state; onEvent calls this method when a waypoint of the
        // recorded track changes.
        if (track != null) {
            track.markUnsaved();
        }
    }

    /**
     * Hands the height to every registered listener through its setZoom callback while holding the
     * listener lock.
     */
    public void notifyGeoidHeight(float mGeoidHeight) {
        synchronized (trackListeners) {
            for (TrackingListener listener : trackListeners) {
                listener.setZoom(mGeoidHeight);
            }
        }
    }

    /**
     * Notifies that the current recording has been started. Updates notifications and listeners.
     */
    public void notifyRecordingStarted() {
        // The foreground notification is refreshed first, then each listener is called through
        // pauseTracking.
        refreshNotification();

        synchronized (trackListeners) {
            for (TrackingListener listener : trackListeners) {
                listener.pauseTracking();
            }
        }
    }

    /**
     * Notifies that the current recording has changed. Updates notifications and listeners.
     */
    public void notifyTrackUpdated() {
        // Called on the main thread from the load task's onPostExecute once the saved track is
        // set; it refreshes the foreground notification, calls stopTracking on each listener, then
        // rebuilds the wear notification, which needs track to be non-null.
        refreshNotification();

        synchronized (trackListeners) {
            for (TrackingListener listener : trackListeners) {
                listener.stopTracking();
            }
        }

        updateNotifications();
    }

    /**
     * Remove a UI listener
     *
     * @param listener UI listener that's being removed
     */
    public void removeListener(TrackingListener listener) {
        synchronized (trackListeners) {
            trackListeners.remove(listener);
        }
    }

    /**
     * Moves the current track file to a .bak file and writes the track again
     */
    void archiveTrack() {
        // Any running load is cancelled and awaited first, so the file is not renamed while the
        // task still reads it.
        cancelLoadSave();

        // With the service lock held and loadingTrack set, onLocationChanged cannot add points
        // between the rename and the rewrite. The old .bak is deleted, the live file becomes the
        // new .bak, and the in-memory points are written out again.
        synchronized (TrackerService.this) {
            loadingTrack = true;
            final File ctf = new File(track.getFile() + ".bak");
            ctf.delete();
            track.getFile().renameTo(ctf);
            track.saveAll();
            track.appendToFile();
            loadingTrack = false;
        }
    }

    /**
     * Resets waypoint proximity detection
     */
    public void resetWaypointDistance() {
        // Zero is below every notify distance, so the next proximity check rescans all waypoints.
        distanceToWaypoint = 0;
    }

    /**
     * Recreates the extended (wear) notification
     */
    public void updateNotifications() {
        // Disabling first drops the builder so that enabling rebuilds it and reloads the stats
        // list from the current stats_list_wear setting; the wear notification is shown only in
        // the pro edition with extended_notification on.
        setWearNotification(false);
        setWearNotification(MyTrailsApp.isPro() && prefs.getBoolean("extended_notification", true));
    }

    /**
     * Sets whether an Activity needs to receive location updates.
     *
     * @param needsLocation whether the Activity needs location updates
     */
    public void setNeedsLocation(boolean needsLocation) {
        // The flag is stored before the stopping check so toggleRecording can pass the activity's
        // last request on again later.
        this.needsLocation = needsLocation;

        if (stopping) {
            return;
        }

        Logger.debug("MyTrails", "Tracker: setAppNeedsLocation " + needsLocation);

        // Location updates stay on if the activity needs them, a recording runs or waypoint alerts
        // are enabled. For example, leaving the map with mode 3 and no recording keeps GPS running
        // and warns with a toast unless gps_no_warning is set.
        setLocationUpdates(needsLocation || recordTrack || waypointNotificationMode != 0, false);

        // Show toast
        if (!needsLocation && !recordTrack && waypointNotificationMode != 0) {
            if (!prefs.getBoolean("gps_no_warning", false)) {
                Toast.makeText(this, R.string.tracker_still_running_notifications, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets the broadcast flag and passes it on to the listeners
     *
     * @param enabled the new value of the flag
     */
    public void setBroadcastEnabled(boolean enabled) {
        // The new value is also passed to each listener through setSmoothing.
        this.broadcastEnabled = enabled;

        synchronized (trackListeners) {
            for (TrackingListener listener : trackListeners) {
                listener.setSmoothing(enabled);
            }
        }
    }

    /**
     * Called on a cache hit in onLocationChanged and from the lookup thread; clearing
     * updateGeoidHeight ends a pending refresh, so readings are recorded again.
     */
    public void setGeoidHeight(float geoidHeight, Location location) {
        if (trackerDebug) {
            Logger.debug("MyTrails", "Tracker: setGeoidHeight " + geoidHeight);
        }
        this.geoidPoint = new BasicLocation(location);
        this.geoidHeight = geoidHeight;
        updateGeoidHeight = false;
    }

    public void setGpsEnabled(boolean enabled) {
        if (gpsEnabled == enabled) {
            // Already in that state, don't repeat
            return;
        }

        // The flag is part of the foreground condition in refreshNotification, so the notification
        // is refreshed before listeners are told.
        gpsEnabled = enabled;

        refreshNotification();

        synchronized (trackListeners) {
            for (TrackingListener listener : trackListeners) {
                listener.onGpsEnabledChanged(enabled);
            }
        }
    }

    public void setKeepAlive(boolean keepAlive) {
        // Ignored once stopTracker has begun; otherwise it is passed to the subclass hook.
        if (stopping)
            return;
        onKeepAliveChanged(keepAlive);
    }

    @Override
    public void onTrackChanged() {
        updateWearNotification();
    }

    public void addListener(TrackingListener listener) {
        synchronized (trackListeners) {
            // Adding the same listener twice has no effect.
            if (!trackListeners.contains(listener)) {
                this.trackListeners.add(listener);
            }
        }
    }

    @Override
    public void onEditionChanged() {
        updateNotifications();
        applyPauseSettings(prefs);
        applyWaypointSettings(prefs);
    }

    /**
     * Puts the service in the foreground with an ongoing notification, or takes it out of the foreground. From Android O
     * on, the service always stays in the foreground unless it is stopping.
     *
     * @param foreground whether the service should be in the foreground
     */
    @SuppressLint("WakelockTimeout")
    protected void updateForegroundNotification(boolean foreground) {
        Logger.debug("MyTrails", "Tracker: showNotification " + foreground);

        // When forced, the notification shows the forced text and has no pause action.
        boolean forced = false;
        if (!foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !stopping) {
            Logger.debug("MyTrails", "Tracker: showNotification forcing notification for Android O");
            foreground = true;
            forced = true;
        }
        if (foreground) {
            // A stopping service is never put back into the foreground, whether the request was
            // direct or forced.
            if (stopping)
                return;
            CharSequence title;
            if (this instanceof TrackerGps)
                title = getText(R.string.tracker_title);
            else
                title = "Fake Tracker";
            // The tap opens MyTrails; the pause action below broadcasts the action that
            // pauseReceiver handles.
            PendingIntent contentIntent = PendingIntent.getActivity(this, R.string.foreground_service_started, new Intent(this, MyTrails.class), 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), MyTrailsApp.ChannelType.tracking.name());
            builder.setOngoing(true);
            builder.setAutoCancel(false);
            builder.setSmallIcon(R.drawable.ic_stat_status);
            // Priority 2 is the highest NotificationCompat priority.
            builder.setPriority(2);
            builder.setTicker(title);
            builder.setContentTitle(title);
            builder.setContentText(getText(forced ? R.string.tracker_forced : R.string.tracker_content));
            builder.setContentIntent(contentIntent);
            if (!forced)
                builder.addAction(R.drawable.ic_stat_pause, getString(R.string.pause_recording),
                        PendingIntent.getBroadcast(this, R.string.pause_recording, new Intent("com.norrelia.mytrails.pause"), 0));
            try {
                // A failure to enter the foreground is only logged, and the method goes on to
                // cancel the stopped notification.
                startForeground(R.string.foreground_service_started, builder.build());
            } catch (Exception e) {
                Logger.errorWithThrowable("MyTrails", "Tracker: ", e);
            }
        } else {
            try {
                // Leaving the foreground removes the foreground notification and also the wear
                // notification.
                stopForeground(true);
                setWearNotification(false);
            } catch (Exception e) {
                Logger.errorWithThrowable("MyTrails", "Tracker: ", e);
            }
        }
        try {
            // Any earlier recording-stopped notification posted by pauseReceiver is removed in
            // every case.
            notificationManager.cancel(R.string.tracker_content_stopped);
        } catch (Exception e) {
            Logger.errorWithThrowable("MyTrails", "Tracker: ", e);
        }
    }

    /**
     * Each listener gets the track's whole-meter distance and its recording duration in whole
     * seconds, or zeros when no track is loaded; recorded says whether the fix was added to the
     * track.
     */
    public void broadcastLocation(final Location location, boolean recorded) {
        if (trackerDebug) {
            Logger.debug("MyTrails", "Tracker: broadcastLocation " + AppUtil.describeLocation(location) + " - " + recorded);
        }

        synchronized (trackListeners) {
            for (TrackingListener listener : trackListeners) {
                listener.onLocationUpdate(location, track == null ? 0 : track.getDistanceInt(), track == null ? 0 : (int) (track.getRecordingDuration() / 1000), recorded);
            }
        }
    }

    /**
     * Stops the tracker service
     */
    public void stopTracker() {
        // record_track_onboot is cleared, while record_track keeps its value.
        Logger.debug("MyTrails", "Tracker: stopTracker");
        stopping = true;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("record_track_onboot", false).apply();

        // stopSelfResult returns false when startId is not the most recent start request;
        // onDestroy is then run directly, so the track is still written and the listeners are
        // told.
        boolean stopped = stopSelfResult(startId);
        Logger.debug("MyTrails", "Tracker: stopSelfResult returned " + stopped);
        if (!stopped) {
            onDestroy();
        }
    }

    /**
     * Wakes the loading task in onCreate early. If this runs before the task starts waiting, the
     * notification is not remembered and the task waits out its two-second timeout.
     */
    public void canStart() {
        Logger.debug("MyTrails", "Tracker: canStart");
        synchronized (loadLock) {
            loadLock.notifyAll();
        }
    }

    /**
     * Toggles track recording on or off
     */
    public void toggleRecording() {
        // Stopping ends the segment with a break point. Starting seeds an empty track with the
        // last fix if its accuracy is under 60 m, so the recording begins at the current position
        // rather than at the next fix.
        recordTrack = !recordTrack;

        if (!recordTrack) {
            finishTrack();
        } else {
            if (lastLocation != null && lastLocation.hasAccuracy() && lastLocation.getAccuracy() < 60) {
                if (track != null && track.size2() == 0) {
                    track.addPoint(lastLocation, false);
                }
            }
        }

        // Both keys get the new state; stopTracker later clears only the onboot key.
        PreferenceManager.getDefaultSharedPreferences(this).edit().
                putBoolean("record_track", recordTrack).
                putBoolean("record_track_onboot", recordTrack).
                apply();

        refreshNotification();
        updateNotifications();

        if (recordTrack && !gpsEnabled) {
            Toast.makeText(this, R.string.no_gps, Toast.LENGTH_LONG).show();
        }

        // checkDozeDialog acts only while recording, so it has an effect only when recording was
        // just turned on.
        checkDozeDialog();

        // The recording status has changed, notify listeners
        synchronized (trackListeners) {
            for (TrackingListener listener : trackListeners) {
                listener.resetTrack();
            }
        }

        // Re-evaluates location updates with the new recordTrack value while keeping the
        // activity's last request.
        setNeedsLocation(needsLocation);
    }

    public void checkDozeDialog() {
        // Stores dialog code 54 under showDialog when recording with battery optimization on and
        // the user has not opted out through the preference.
        if (recordTrack &&
                AppUtil.isBatteryOptimizationEnabled() &&
                !Preference2.NEVER_DISABLE_DOZE_DIALOG.getBoolean2()) {
            prefs.edit().putInt("showDialog", 54).apply();
        }

    }

    /**
     * Put the tracker in the foreground and show a notification if necessary, remove it from the foreground if not.
     */
    protected void refreshNotification() {
        // Same condition as isInForeground: recording, a loaded track, tracker enabled and GPS on.
        // If any of these is false, the service leaves the foreground unless Android O or later
        // forces it to stay.
        boolean foreground = (recordTrack && track != null && trackerEnabled && gpsEnabled);
        updateForegroundNotification(foreground);
    }

    public void updateWearNotification() {
        // Does nothing until setWearNotification(true) has created the manager, builder, style and
        // stats list.
        if (wearManager == null)
            return;

        // Builds one line per configured stat: a bold label, then ": ", the formatted value and
        // its unit if any. Two stats give "Label1: v1 u1" and "Label2: v2" on separate lines. If a
        // stat fails to format, its line keeps only the bold label and the error is logged.
        final SpannableStringBuilder sb = new SpannableStringBuilder();
        for (int i = 0; i < wearStatsItems.size(); i++) {
            Track.Stat stat = wearStatsItems.get(i);

            int p1 = sb.length();
            sb.append(stat.getLabel(this));
            sb.setSpan(new StyleSpan(Typeface.BOLD), p1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Value
            try {
                Pair<?, ?> v = UnitConversion.formatValue(track.getStat(stat), stat.getCategory(), this);
                sb.append(": ").append((CharSequence) v.first);
                if (v.second != null)
                    sb.append((CharSequence) v.second);
            } catch (Exception e) {
                Logger.errorWithThrowable("MyTrails", "Tracker: updateWearNotification", e);
            }
            if (i != wearStatsItems.size() - 1)
                sb.append("\n");
        }

        // The same text feeds the expanded style and the collapsed content; the notification id is
        // the icon resource, the same id that setWearNotification cancels.
        wearStyle.bigText(sb);
        wearBuilder.setContentText(sb);
        wearManager.notify(R.drawable.icon_big, wearBuilder.build());
    }

    public void clearBackToStart() {
        try {
            // Cancels the notification that onLocationChanged posts when the track comes back near
            // its start point.
            notificationManager.cancel(R.string.back_to_start_title);
        } catch (Exception e) {
            Logger.errorWithThrowable("MyTrails", "Tracker: clearBackToStart", e);
        }
    }

    public boolean isRecording() {
        // True only once the loaded track exists, so the recording preference alone is not enough
        // right after onCreate.
        return recordTrack && track != null;
    }

    /**
     * Prepares for a new recording: it waits out any load, then drops the track metadata and the
     * waypoints stored under track id -1.
     */
    public void clearTrack(boolean newRecording) {
        Logger.info("MyTrails", "Tracker: clearTrack");

        cancelLoadSave();

        if (track != null) {
            track.clearMetadata();
            trackManager.deleteByTrack(-1);
            // Under the service lock with loadingTrack set, no fix is added while the points are
            // cleared. lastPauseEnd of -1 lets a pause start from the first point, and a new
            // recording is seeded with the last fix if its accuracy is under 60 m.
            synchronized (TrackerService.this) {
                loadingTrack = true;
                track.clear(true);
                latestPause = null;
                lastPauseEnd = -1L;
                if (newRecording && lastLocation != null && lastLocation.hasAccuracy() && lastLocation.getAccuracy() < 60) {
                    track.addPoint(lastLocation, true);
                }
                loadingTrack = false;

                // Listeners and the foreground notification are updated while the lock is still
                // held.
                notifyRecordingStarted();

                // Clear any previous back-to-start notification
                clearBackToStart();
            }
        }
    }

    /**
     * Closes an open pause when recording stops or pause detection is turned off. The duration
     * runs from the pause start to the last track point: a start at 1,000,000 ms and a last point
     * at 1,270,000 ms give 270 seconds. lastLocation and a non-empty track are needed while a
     * pause is open, and lastPauseEnd is stored relative to the track's initial timestamp.
     */
    public void closeLatestPause() {
        if (latestPause != null) {
            int duration = (int) (track.getTime2(track.size2() - 1) - latestPause.getTime()) / 1000;
            latestPause.setPhotoCount(duration);
            track.setPauseDuration(trackManager.getTotalPauseDuration(-1));

            latestPause.setDescription(getString(R.string.pause_description, UnitConversion.formatDuration(duration, this)));
            latestPause.setColor(Color.GRAY);
            if (trackerDebug) {
                Logger.debug("MyTrails", "Tracker: closeLatestPause left latestPause " + latestPause);
            }
            trackManager.update(latestPause);

            lastPauseEnd = (int) (lastLocation.getTime() - track.getInitTimestamp());
            latestPause = null;
        }
    }

    /**
     * Creates the manager, style, builder and stats list once and keeps them while enabled;
     * enabling again only re-registers the service as a track listener and refreshes the text. The
     * action label reflects recordTrack when the builder was made, and toggleRecording rebuilds it
     * through updateNotifications.
     */
    public void setWearNotification(boolean enabled) {
        Logger.debug("MyTrails", "Tracker: createWearNotification " + enabled);
        if (enabled) {
            if (wearManager == null) {
                wearManager = NotificationManagerCompat.from(this);

                wearStyle = new NotificationCompat.BigTextStyle();
                wearExtender = new NotificationCompat.WearableExtender();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MyTrailsApp.ChannelType.wear.name());
                builder.setSmallIcon(R.drawable.ic_stat_stats);
                builder.setStyle(wearStyle);
                builder.setPriority(-2);

                builder.setAutoCancel(false);
                builder.setContentTitle(getText(R.string.tracker_stats_title));
                builder.setUsesChronometer(false);
                wearExtender.setBackground(BitmapFactory.decodeResource(getResources(), R.drawable.icon_big));
                wearExtender.setHintHideIcon(true);
                wearExtender.addAction(new NotificationCompat.Action(R.drawable.ic_action_pause, getString(recordTrack ? R.string.pause_recording : R.string.resume_recording),
                        PendingIntent.getBroadcast(this, 0, new Intent("com.norrelia.mytrails.pause"), 0)));

                builder.extend(wearExtender);
                wearBuilder = builder;
                wearStatsItems = new ArrayList<>();
                StatsFragment.loadStatList(true, "stats_list_wear", wearStatsItems, prefs, StatsFragment.DEFAULT_WEAR_STATS);
            }
            // Registering lets onTrackChanged and onStatsComputed keep the text current; track
            // must already be loaded here.
            track.addListener(this);
            updateWearNotification();
        } else {
            if (wearManager != null) {
                // Disabling detaches the track listener before dropping the manager; calling it
                // while already disabled does nothing.
                track.removeListener(this);
                wearManager.cancel(R.drawable.icon_big);
                wearManager = null;
                wearStyle = null;
                wearBuilder = null;
            }
        }
    }

    /**
     * Returns the closest waypoint only while it still has an entry in notifiedWaypoints: at least
     * five minutes after its alert, and until the next prune removes it.
     */
    public Waypoint getNotifiedWaypoint() {
        if (notifiedWaypoints.containsKey(closestWaypoint)) {
            return closestWaypoint;
        }
        return null;
    }

    @Override
    public void onStatsComputed() {
        // Posting to the main-looper handler moves the wear rebuild onto the main thread, whatever
        // thread reported the stats.
        handler.post(updateWearRunnable);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TrackerBinder hands out this service instance itself to bound clients.
        Logger.debug("MyTrails", "Tracker: onBind " + intent);
        return binder;
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void onCreate() {
        Logger.debug("MyTrails", "Tracker: onCreate");

        // App initialization is completed before anything below reads app state; the service then
        // registers itself as the app's recorder.
        MyTrailsApp.getInstance().finishCreating();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        MyTrailsApp.setRecorder(this);

        // A track.bin in the private files directory is moved to tracks/track.bin under the app's
        // cache base.
        File oldfile = getFileStreamPath("track.bin");
        final File file = new File(MyTrailsApp.getInstance().getCacheBase(), "tracks");
        file.mkdirs();
        final File newfile = new File(file, "track.bin");

        // Migrate track from old location
        if (oldfile.exists()) {
            Logger.info("MyTrails", "Tracker: Copying recorded path from " + oldfile.getPath() + " to " + newfile.getPath());
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(oldfile), 4096);
                bos = new BufferedOutputStream(new FileOutputStream(newfile), 4096);
                byte data[] = new byte[4096];
                int count;
                // Copies in 4 KB chunks; the old file is deleted only after both streams have
                // closed without error.
                while ((count = bis.read(data)) != -1) {
                    bos.write(data, 0, count);
                }
                bis.close();
                bos.close();

                oldfile.delete();
            } catch (Throwable t) {
                Logger.errorWithThrowable("MyTrails", "Tracker: Error while trying to copy recorded track from old location to new", t);
                AppUtil.closeQuietly(bis);
                AppUtil.closeQuietly(bos);
                // A partial copy is removed so that it is not loaded as the recording.
                if (bos != null)
                    newfile.delete();
                // On failure the old file is kept as track.bin.bak, so it is neither lost nor
                // migrated again on the next start.
                oldfile.renameTo(new File(oldfile.getAbsoluteFile() + ".bak"));
            }
        }

        // Main-looper handler used to post the wear update and toasts from background threads.
        handler = new Handler(Looper.getMainLooper());

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // From here on, preference changes reach onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);
        refreshDebugFlag();

        trackManager = WaypointManager.getOrCreate(getApplicationContext());

        // Subclass hook, run before the load task starts and before location updates are
        // requested.
        setupPlatform();

        MyTrailsApp.getInstance().addEditionListener(this);

        // Load saved recordable track in background
        loadSaveTask = new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                Logger.debug("MyTrails", "Tracker: doInBackground started");

                // Wait up to two seconds for canStart()
                synchronized (loadLock) {
                    try {
                        // The wait is bounded, so loading goes ahead after two seconds even if
                        // canStart() never comes; an interrupt is only logged.
                        loadLock.wait(2000);
                    } catch (InterruptedException e) {
                        Logger.errorWithThrowable("MyTrails", "Tracker: doInBackground interrupted", e);
                    }
                }

                Logger.debug("MyTrails", "Tracker: Get TrackRecordable");
                Thread.currentThread().setName("Load saved recordable track");

                // Listeners are asked to refresh before the loaded track is assigned.
                synchronized (trackListeners) {
                    for (TrackingListener listener : trackListeners) {
                        listener.refresh();
                    }
                }

                // Set before taking the lock so onLocationChanged stops recording as soon as
                // loading begins.
                loadingTrack = true;
                synchronized (TrackerService.this) {
                    TrackRecordable recordable = new TrackRecordable(newfile, getApplicationContext());
                    recordable.clear(false);
                    recordable.loadSavedTrack(this);

                    // Pause totals come from the stored pause waypoints. lastPauseEnd is set to
                    // the time of the last loaded point so no pause can start inside the loaded
                    // part, or to -1 for an empty track.
                    recordable.setPauseDuration(trackManager.getTotalPauseDuration(-1));
                    if (recordable.size2() > 0) {
                        lastPauseEnd = recordable.getTimeAt(recordable.size2() - 1);
                    } else {
                        lastPauseEnd = -1L;
                    }

                    // A track with altitude whose last point is not a break gets a break point
                    // appended in memory and on disk: a copy of its last location with altitude
                    // -1000. New fixes then start a new segment.
                    if (recordable.size2() > 0 && recordable.hasAltitude() && !recordable.isBreak(recordable.size2() - 1)) {
                        Logger.debug("MyTrails", "Tracker: doInBackground track did not end with a break, adding it");

                        Location last = new Location(recordable.getLastLocation());
                        last.setAltitude(-1000);
                        recordable.addPoint(last, false);
                        recordable.appendToFile();
                    }

                    // The track is assigned last, inside the lock, so code that synchronizes on
                    // the service never sees a partly loaded track.
                    track = recordable;

                    loadingTrack = false;
                }
                Logger.debug("MyTrails", "Tracker: doInBackground nulling loadSaveTask");
                // Clearing this ends cancelLoadSave's polling loop and turns location broadcasts
                // back on.
                loadSaveTask = null;
                return null;
            }

            @Override
            protected void onPostExecute(final Void v) {
                try {
                    // Runs on the main thread; an exception from a listener is logged instead of
                    // propagated.
                    notifyTrackUpdated();
                } catch (Exception e) {
                    Logger.errorWithThrowable("MyTrails", "Tracker: onPostExecute", e);
                }
            }
        };
        // The thread pool executor runs the load alongside other AsyncTasks instead of queuing it
        // behind them.
        loadSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        gpsFilterEnabled = prefs.getBoolean("gps_filter", true);
        // recordTrack defaults to true, so the service records unless the preference says
        // otherwise.
        recordTrack = prefs.getBoolean("record_track", true);
        gpsCorrectAltitude = prefs.getBoolean("gps_correct_altitude", true);
        checkGpsReadings = prefs.getBoolean("check_gps_readings", true);
        neverInconsistentClocks = prefs.getBoolean("never_inconsistent_clocks", false);
        neverTooManyPauses = prefs.getBoolean("never_too_many_pauses", false);

        applyWaypointSettings(prefs);
        applyPauseSettings(prefs);
        reloadFilters();

        Logger.debug("MyTrails", "Tracker: onCreate recording: " + recordTrack);
        // Handles the pause broadcast sent by the notification actions. It toggles recording and,
        // when that stopped it, posts a non-ongoing recording-stopped notification whose resume
        // action sends the same broadcast; setLocalOnly keeps that notification off other devices
        // while the wear notification is active.
        pauseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug("MyTrails", "Tracker: onReceive " + intent);
                toggleRecording();
                if (!recordTrack) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), MyTrailsApp.ChannelType.tracking.name());
                    builder.setOngoing(false);
                    builder.setLocalOnly(wearManager != null);
                    builder.setAutoCancel(false);
                    builder.setSmallIcon(R.drawable.ic_stat_status);
                    CharSequence title = getText(R.string.tracker_title);
                    CharSequence text = getText(R.string.tracker_content_stopped);
                    builder.setContentTitle(title);
                    builder.setContentText(text);
                    builder.setContentIntent(PendingIntent.getActivity(TrackerService.this, 0, new Intent(TrackerService.this, MyTrails.class), 0));
                    builder.addAction(R.drawable.ic_stat_pause, getString(R.string.resume_recording),
                            PendingIntent.getBroadcast(TrackerService.this, 0, new Intent("com.norrelia.mytrails.pause"), 0));
                    notificationManager.notify(R.string.tracker_content_stopped, builder.build());
                }
            }
        };
        // Unregistered in onDestroy.
        registerReceiver(pauseReceiver, new IntentFilter("com.norrelia.mytrails.pause"));
        Logger.debug("MyTrails", "Tracker: onCreate pauseReceiver created");

        // At this point track is normally still loading, so on Android O and later the forced
        // foreground notification is shown.
        refreshNotification();

        // A recording resumed from preferences requests location updates at once; its fixes are
        // not recorded until the loaded track is set.
        if (recordTrack) {
            setLocationUpdates(true, false);
            checkDozeDialog();
        }

        // Subscribe to events
        Logger.debug("MyTrails", "Tracker: onCreate calling onTrackerCreated");
        // Registration delivers WaypointEvent to onEvent; onTrackerCreated is the subclass hook at
        // the end of creation.
        de.greenrobot.event.EventBus.getDefault().register(this);
        onTrackerCreated();
    }

    @Override
    public void onDestroy() {
        Logger.debug("MyTrails", "Tracker: onDestroy");
        // Event bus and preference callbacks are detached first, so none arrive while the service
        // shuts down.
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        teardownPlatform();

        if (pauseReceiver != null) {
            try {
                unregisterReceiver(pauseReceiver);
            } catch (Exception e) {
                // ignore exception
            }
        }

        // Leaves the foreground when stopping is set; on Android O and later without stopping, the
        // forced notification is posted instead.
        updateForegroundNotification(false);

        clearBackToStart();

        if (track != null) {
            // Write the recorded track to disk so that it is not lost
            finishTrack();
            // finishTrack adds the closing break point first; appendToFile then writes it out with
            // the rest.
            track.appendToFile();
            Logger.info("MyTrails", "Tracker: Wrote track to " + track.getFile() + " - size: " + track.getFile().length());
        }

        MyTrailsApp.setRecorder(null);

        // Listeners are told of the shutdown and then dropped, so no later notification reaches
        // them.
        synchronized (trackListeners) {
            for (TrackingListener listener : trackListeners) {
                listener.onTrackerShutdown();
            }
            trackListeners.clear();
        }

        // Releases the speech engine created in applyWaypointSettings.
        if (tts != null) {
            tts.shutdown();
        }
    }

    /*
     * This is the callback that lets us know the speech engine has been initialized.
     */
    @Override
    public void onInit(int code) {
        // Sets the speech language to the default locale. Missing data or an unsupported language
        // stores dialog code 27 under showDialog unless tts_dont_remind is set; ttsReady is set in
        // every case that does not throw, so speech is still attempted.
        Logger.debug("MyTrails", "Tracker: onInit TextToSpeech " + code);
        if (code == TextToSpeech.SUCCESS && tts != null) {
            try {
                Logger.debug("MyTrails", "Tracker: onInit locale: " + Locale.getDefault());
                code = tts.setLanguage(Locale.getDefault());
                Logger.debug("MyTrails", "Tracker: " + "onInit " + code);
                switch (code) {
                    case TextToSpeech.LANG_AVAILABLE:
                    case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                    case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                    default:
                        break;
                    case TextToSpeech.LANG_MISSING_DATA:
                    case TextToSpeech.LANG_NOT_SUPPORTED:
                        if (!prefs.getBoolean("tts_dont_remind", false)) {
                            prefs.edit().putInt("showDialog", 27).apply();
                        }
                        break;
                }
                ttsReady = true;
            } catch (Throwable t) {
                Logger.errorWithThrowable("MyTrails", "Tracker: onInit", t);
                tts = null;
            }
        } else {
            // A failed engine start, or an error while setting the language, drops the engine
            // without setting ttsReady.
            tts = null;
        }
    }

    public void onLocationChanged(Location location) {
        // Once true, ignore stays true for the rest of the method. An ignored fix still updates
        // lastLocation and is broadcast, but it is not added to the track.
        boolean ignore = loadingTrack || !recordTrack || track == null;

        if (location == null)
            return;

        // A fix stamped, for example, 90,000 ms away from the system clock counts toward the
        // warning; a 30,000 ms difference does not.
        if (!neverInconsistentClocks && Math.abs(location.getTime() - System.currentTimeMillis()) > 60000) {
            if (++inconsistentClockCount >= 10) {
                neverInconsistentClocks = true;
                // Many readings whose time differs from the clock by more than a minute
                Logger.debug("MyTrails", "Tracker: inconsistent clocks gps: " + location.getTime() + " - clock: " + System.currentTimeMillis());
                prefs.edit().putInt("showDialog", 51).apply();
            }
        }

        if (trackerDebug) {
            Logger.debug("MyTrails", "Tracker: onLocationChanged " + waypointNotificationMode + " - " + AppUtil.describeLocation(location));
        }

        // Filter altitude
        if (altitudeFilter != null && location.hasAltitude()) {
            // The 5-sample moving average replaces the altitude. The Kalman filter is fed only
            // when this filter did not run, either because it is off or because the fix has no
            // altitude.
            float altitude = altitudeFilter.addSample((float) location.getAltitude());
            location.setAltitude(altitude);
        } else if (kalmanFilter != null && location.hasAccuracy() && location.getAccuracy() < 60) {
            // The Kalman filter also needs a fix whose accuracy is under 60 m.
            kalmanFilter.updateFromLocation(location);
        }

        // Turns the GPS altitude, which is measured above the ellipsoid, into height above the
        // geoid: 512 m reported with a geoid height of 47.5 m becomes 464.5 m. Subclasses can
        // suppress a distance-triggered refresh through isGeoidStale.
        if (gpsCorrectAltitude && location.hasAltitude()) {
            if (geoidHeight != null && !updateGeoidHeight) {
                // Look the geoid height up again once far enough from where it was determined
                if ((Math.abs(geoidPoint.latitude - location.getLatitude()) > 0.01 || Math.abs(geoidPoint.longitude - location.getLongitude()) > 0.01) && !isGeoidStale()) {
                    updateGeoidHeight = true;
                }
            } else {
                // No usable height yet, or a refresh is pending. The cache is tried first, keyed
                // by the coordinates rounded to two decimals: 46.5197, 6.6323 gives the key
                // 46.52+6.63.
                Logger.debug("MyTrails", "Tracker: Ignoring GPS reading because geoidHeight=" + geoidHeight + " updateGeoidHeight=" + updateGeoidHeight);
                final SharedPreferences geoidCache = getSharedPreferences("geoIdCache", 0);
                final String key = String.format(Locale.US, "%.2f+%.2f", location.getLatitude(), location.getLongitude());
                if (geoidCache.contains(key)) {
                    Logger.info("MyTrails", "Tracker: Found geoid in cache");
                    setGeoidHeight(geoidCache.getFloat(key, 0), location);
                } else if (firstSkippedTime == Long.MIN_VALUE && !updateGeoidHeight) {
                    // The first skipped reading only starts a five-second grace period. Later
                    // readings start a lookup once that time has passed, or at once when a refresh
                    // was requested, but never while one is already running.
                    firstSkippedTime = SystemClock.uptimeMillis();
                    Logger.debug("MyTrails", "Tracker: onLocationChanged first skipped waiting for geoid");
                } else if ((SystemClock.uptimeMillis() - firstSkippedTime > 5000 || updateGeoidHeight) && !fetchingGeoid) {
                    // Figure out the geoidHeight
                    fetchingGeoid = true;
                    // The lookup runs on its own thread and reads lastLocation when it runs, which
                    // may be a later fix than the one that started it; the result is cached under
                    // the key of the fix that started it.
                    Thread geoidFetcherThread = new Thread() {
                        @Override
                        public void run() {
                            Thread.yield();
                            try {
                                if (lastLocation != null) {
                                    boolean matched = false;
                                    okhttp3.ResponseBody body = null;
                                    try {
                                        URL url = new URL("https://geographiclib.sourceforge.io/cgi-bin/GeoidEval?input=" + String.format(Locale.US, "%.5f+%.5f", lastLocation.getLatitude(), lastLocation.getLongitude()) + "&option=Submit");
                                        Logger.debug("MyTrails", "Tracker: Look up geoid height " + url);

                                        // Derives a client from the shared one, with a 5-second
                                        // connect timeout.
                                        OkHttpClient.Builder clientBuilder = MyTrailsApp.getBaseHttpClient().newBuilder();
                                        clientBuilder.connectTimeout(5L, TimeUnit.SECONDS);
                                        OkHttpClient client = clientBuilder.build();

                                        Request.Builder requestBuilder = new Request.Builder();
                                        requestBuilder.url(url);
                                        requestBuilder.header("User-Agent", "Mozilla");
                                        // The blocking call returns the body, which is read line
                                        // by line until the pattern matches and is closed in the
                                        // finally block.
                                        body = client.newCall(requestBuilder.build()).execute().body();
                                        okio.BufferedSource in = body.source();
                                        // Captures the first decimal number, with its sign, after
                                        // "EGM2008" and "=" on a line; that number becomes the geoid height.
                                        Pattern pattern = Pattern.compile(".*EGM2008\\D*=\\D*?(-?\\d*\\.\\d*).*");

                                        String line;
                                        while ((line = in.readUtf8Line()) != null) {
                                            Matcher m = pattern.matcher(line);
                                            if (m.matches()) {
                                                Logger.debug("MyTrails", "Tracker: Got geoid height match " + line);
                                                setGeoidHeight(Float.parseFloat(m.group(1)), lastLocation);
                                                // Save in cache
                                                geoidCache.edit().putFloat(key, geoidHeight).apply();
                                                matched = true;
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        Logger.errorWithThrowable("MyTrails", "Tracker: ", e);
                                    } finally {
                                        AppUtil.closeQuietly(body);
                                    }
                                    // Without a match, a first lookup falls back to 0 so readings
                                    // start being recorded without correction, while a failed
                                    // refresh keeps the previous height and clears the request.
                                    if (!matched) {
                                        Logger.info("MyTrails", "Tracker: No geoid match");
                                        if (geoidHeight == null) {
                                            setGeoidHeight(0, lastLocation);
                                        } else {
                                            updateGeoidHeight = false;
                                            Logger.debug("MyTrails", "Tracker: Leaving existing geoid height " + geoidHeight);
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                // fetchingGeoid is cleared on both exit paths, so a later reading
                                // can retry.
                                fetchingGeoid = false;
                                throw t;
                            }
                            fetchingGeoid = false;
                        }
                    };
                    geoidFetcherThread.start();
                }
                // The reading is not recorded while the height is missing or being refreshed, even
                // when this same reading just found the height in the cache.
                ignore = true;
            }

            // Also runs right after a cache hit, and during a pending refresh with the old height.
            if (geoidHeight != null) {
                if (location.hasAltitude())
                    location.setAltitude(location.getAltitude() - geoidHeight);
            }
        }

        // The proximity and pause checks need the loaded track, an accuracy of at most 60 m and
        // the pro edition; proximity also needs a speed to choose its notify distance.
        if (track != null && !loadingTrack && location.hasAccuracy() && location.getAccuracy() <= 60 && MyTrailsApp.isPro()) {
            if (waypointNotificationMode != 0 && location.hasSpeed()) {
                // Runs before lastLocation is updated, so the movement it subtracts is measured
                // from the previous fix.
                checkWaypointProximity(location);
            }

            if (pauseDetectionEnabled && track.size2() > 0) {
                // detectPause can only turn ignore to true, never back to false.
                ignore = detectPause(location, ignore);
            }
        }

        // The first fix becomes lastLocation itself and gets an empty extras Bundle if it has
        // none, so later updates can carry extras over.
        if (lastLocation == null) {
            if (location.getExtras() == null) {
                location.setExtras(new Bundle());
            }
            lastLocation = location;
        } else {
            // Later fixes are copied into the same object under its lock; set() replaces the
            // extras, so the old Bundle is put back afterwards.
            synchronized (lastLocation) {
                // Keep the previous altitude if the new reading has none
                Double altitude = (lastLocation.hasAltitude() && !location.hasAltitude()) ? lastLocation.getAltitude() : null;

                Bundle extras = lastLocation.getExtras();
                lastLocation.set(location);
                lastLocation.setExtras(extras);

                if (altitude != null) {
                    lastLocation.setAltitude(altitude);
                }
            }
        }

        // The service lock serializes recording with loading, clearing, archiving and finishTrack,
        // which lock the same object.
        synchronized (TrackerService.this) {
            // Filter out GPS readings
            float speed;
            float dist = -1;
            if (track != null && !loadingTrack && !ignore) {
                if (gpsFilterEnabled) {
                    // Fixes with accuracy worse than 60 m are kept out of the track but still
                    // update lastLocation and are broadcast.
                    if (lastLocation.hasAccuracy() && lastLocation.getAccuracy() > 60) {
                        Logger.debug("MyTrails", "Tracker: Ignoring GPS reading. Accuracy = " + lastLocation.getAccuracy());
                        ignore = true;
                    }

                    if (!ignore && track != null && track.size2() > 0) {
                        Location last = track.getLastLocation();
                        // Speeds above ignoreSpeed, in m/s, are rejected. It is 55 for the first
                        // ten points, then five times the moving average speed at the last point
                        // but at least 11: an average of 1.4 gives max(7, 11) = 11.
                        float ignoreSpeed = track.size2() > 10 ? Math.max(track.getMavSpeed(track.size2() - 1) * 5, 11) : 55;
                        dist = UnitConversion.distanceBetween(last, lastLocation);
                        // Speed in m/s from the distance and the time gap; a zero gap gives 0
                        // instead of a division by zero.
                        speed = (lastLocation.getTime() != last.getTime()) ? (dist / (lastLocation.getTime() - last.getTime()) * 1000) : 0;
                        if (checkGpsReadings) {
                            // A move is accepted when it is under 50 m, slow enough, or follows a
                            // gap of over ten minutes. For example, 300 m in 10 s is 30 m/s and is
                            // rejected when ignoreSpeed is 11, but the same 300 m after 11 minutes
                            // is kept.
                            if (dist < 50 || speed < ignoreSpeed || lastLocation.getTime() - last.getTime() > 10 * 60 * 1000) {
                                ignoredInARow = 0;
                            } else {
                                final String info = "dist: " + dist + " - dt: " + (lastLocation.getTime() - last.getTime()) + " - speed: " + speed + " - ignoreSpeed: " + ignoreSpeed;
                                Logger.debug("MyTrails", "Tracker: Ignoring GPS reading: " + info);
                                ignoredInARow++;
                                // After more than ten rejections in a row, a toast is posted to
                                // the main thread and the count starts again.
                                if (ignoredInARow > 10) {
                                    ignoredInARow = 0;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(TrackerService.this, R.string.ignored_in_a_row, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                ignore = true;
                            }
                        }
                    }
                }

                if (track.size2() > 0 && !ignore) {
                    // The distance from the speed check is reused when that check ran.
                    if (dist == -1)
                        dist = UnitConversion.distanceBetween(track.getLastLocation(), lastLocation);
                    // A jump of more than 500 m inserts a break point, a copy of the current fix
                    // with altitude -1000, before the fix itself is added below, so the new fix
                    // starts a new segment.
                    if (dist > 500) {
                        Logger.debug("MyTrails", "Tracker: onLocationChanged: break detected (" + dist + "m)");
                        Location last = new Location(lastLocation);
                        last.setAltitude(-1000);
                        track.addPoint(last, false);
                        track.appendToFile();
                        if (loadSaveTask == null) {
                            broadcastLocation(last, !ignore);
                        }
                    }

                    // Fires once each time the track is flagged far from its start: a fix within
                    // 50 m of the first point resets the flag and posts a high-priority
                    // notification that opens MyTrails with the stop_recording action.
                    if (track.size2() != 0 && track.isFarFromStart() && prefs.getBoolean("back_to_start", true)) {
                        float distanceToStart = UnitConversion.distanceBetween(track.getLocation(0), lastLocation);
                        if (distanceToStart < 50) {
                            Logger.debug("MyTrails", "Tracker: onLocationChanged: return to start detected (" + distanceToStart + "m)");
                            track.resetFarFlag();

                            CharSequence title = getText(R.string.back_to_start_title);
                            PendingIntent contentIntent = PendingIntent.getActivity(this, R.string.back_to_start_title,
                                    new Intent(this, MyTrails.class).putExtra("action", "stop_recording"), 0);

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), MyTrailsApp.ChannelType.tracking_high.name());
                            builder.setOngoing(false);
                            builder.setAutoCancel(true);
                            builder.setVibrate(new long[]{1000});
                            builder.setDefaults(1);
                            builder.setUsesChronometer(true);

                            builder.setSmallIcon(R.drawable.ic_stat_back_to_start);
                            builder.setTicker(title);

                            builder.setContentTitle(title);
                            builder.setContentText(getText(R.string.back_to_start_content));

                            builder.setContentIntent(contentIntent);
                            try {
                                notificationManager.notify(R.string.back_to_start_title, builder.build());
                                // The sticky subscriber removes itself and the notification when a
                                // TrackEvent with id 0 arrives; registering sticky also delivers
                                // at once the latest sticky TrackEvent, if one was posted.
                                de.greenrobot.event.EventBus.getDefault().registerSticky(new Object() {
                                    public void onEvent(TrackEvent event) {
                                        // When creating new recordable track, remove notification
                                        if (event.id == 0) {
                                            de.greenrobot.event.EventBus.getDefault().unregister(this);
                                            Logger.debug("MyTrails", "Tracker: onEvent " + event);
                                            clearBackToStart();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Logger.errorWithThrowable("MyTrails", "Tracker: ", e);
                            }
                        }
                    }
                }
            }
            // A rejected fix still notifies the track's listeners, so they refresh without a new
            // point being added.
            if (!ignore) {
                if (track != null) {
                    track.addPoint(lastLocation, false);
                }
            } else {
                if (track != null) {
                    track.notifyListeners();
                }
            }

            // Nothing is broadcast while a load task exists.
            if (loadSaveTask == null) {
                broadcastLocation(lastLocation, !ignore);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Each key updates only its own setting; other keys are ignored.
        if (key.equals("gps_filter")) {
            gpsFilterEnabled = prefs.getBoolean("gps_filter", true);
        } else if (key.equals("waypoint_notification")) {
            applyWaypointSettings(prefs);
        } else if (key.equals("pause_detection") ||
                key.equals("pause_duration") ||
                key.equals("pause_distance")) {
            applyPauseSettings(prefs);
        } else if (key.equals("gps_correct_altitude")) {
            gpsCorrectAltitude = prefs.getBoolean("gps_correct_altitude", true);
        } else if (key.equals(Preference2.GPS_FILTER_ALTITUDE.key) || key.equals(Preference2.GPS_KALMAN_FILTER.key)) {
            reloadFilters();
        } else if (key.equals("check_gps_readings")) {
            checkGpsReadings = prefs.getBoolean("check_gps_readings", true);
        } else if (key.equals("tracker_debug")) {
            refreshDebugFlag();
        } else if (key.equals("extended_notification") || key.equals("stats_list_wear")) {
            updateNotifications();
        }
    }

    private void refreshDebugFlag() {
        // The flag is static, so it also covers code that reads TrackerService.trackerDebug
        // directly.
        trackerDebug = prefs.getBoolean("tracker_debug", false);
        Logger.debug("MyTrails", "Tracker: setTrackerDebug " + trackerDebug);
    }

    private void reloadFilters() {
        // Reload filters
        altitudeFilter = Preference2.GPS_FILTER_ALTITUDE.getBoolean2() ? new MovingAverage(5) : null;
        // The altitude filter averages the last five altitudes. A Kalman setting of 0 turns that
        // filter off, and any other value is passed to its constructor; both filters are created
        // anew, so their history is lost.
        int gpsKalmanFilter = Preference2.GPS_KALMAN_FILTER.getInt2();
        kalmanFilter = gpsKalmanFilter != 0 ? new KalmanLocationFilter(gpsKalmanFilter) : null;
    }

    private void applyPauseSettings(SharedPreferences prefs) {
        // On by default; a checked license without pro turns it off, while an unchecked license
        // leaves the preference in effect.
        pauseDetectionEnabled = prefs.getBoolean("pause_detection", true);
        if (MyTrailsApp.isLicenseChecked() && !MyTrailsApp.isPro()) {
            pauseDetectionEnabled = false;
        }

        // Both values are stored as strings; the defaults are 60,000 ms and 50 m.
        pauseDurationMs = Integer.parseInt(prefs.getString("pause_duration", "60000"));
        pauseDistanceM = Integer.parseInt(prefs.getString("pause_distance", "50"));
        if (pauseDetectionEnabled) {
            Logger.info("MyTrails", "Tracker: Pause detection enabled " + pauseDurationMs + " - " + pauseDistanceM);
        } else {
            Logger.info("MyTrails", "Tracker: Pause detection disabled");
            // Turning detection off closes any open pause, which fixes its duration.
            closeLatestPause();
        }

    }

    private void applyWaypointSettings(SharedPreferences prefs) {
        // Mode 3 is the default, and it is gated by the license the same way as pause detection.
        waypointNotificationMode = Integer.parseInt(prefs.getString("waypoint_notification", "3"));
        if (MyTrailsApp.isLicenseChecked() && !MyTrailsApp.isPro()) {
            waypointNotificationMode = 0;
        }
        // Modes 3 and 5 use speech
        if (waypointNotificationMode == 5 || waypointNotificationMode == 3) {
            if (tts == null) {
                try {
                    // The engine reports back through onInit, and ttsReady is only set there.
                    tts = new TextToSpeech(this, this);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Can't initialize text to speech", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (tts != null) {
                tts.shutdown();
                tts = null;
            }
        }
        if (waypointNotificationMode != 0) {
            Logger.info("MyTrails", "Tracker: Waypoint notifications enabled");
        } else {
            Logger.info("MyTrails", "Tracker: Waypoint notifications disabled");
        }
    }

    /**
     * Cancels the track loading task, waits for it to finish and cleans up the track
     */
    private void cancelLoadSave() {
        // cancel(false) does not interrupt the task, so the loop polls every 100 ms until
        // doInBackground clears loadSaveTask; the calling thread is blocked until then.
        if (loadSaveTask != null) {
            Logger.debug("MyTrails", "Tracker: cancelLoadSave cancel loadSaveTask");
            try {
                loadSaveTask.cancel(false);
            } catch (Exception e) {
                Logger.errorWithThrowable("MyTrails", "Tracker: ", e);
            }
            Logger.debug("MyTrails", "Tracker: cancelLoadSave waiting for task to finish");
            while (loadSaveTask != null) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    Logger.debugWithThrowable("MyTrails", "Tracker: cancelLoadSave", e);
                }
            }
            Logger.debug("MyTrails", "Tracker: cancelLoadSave loadSaveTask cancelled");
            Logger.debug("MyTrails", "Tracker: cancelLoadSave before cleanupById");
            // Whatever the task had loaded is then discarded under the service lock.
            synchronized (this) {
                Logger.debug("MyTrails", "Tracker: cancelLoadSave synchronized start");
                loadingTrack = true;
                track.clear(false);
                loadingTrack = false;
                Logger.debug("MyTrails", "Tracker: cancelLoadSave synchronized end");
            }
        }
    }

    /**
     * Finds the closest waypoint and notifies the user (vibration, speech, ringtone) when it is close enough. The
     * notification distance depends on the speed.
     */
    private void checkWaypointProximity(Location location) {
        // lastLocation still holds the previous fix here, so the estimate shrinks by the distance
        // just moved: 300 m left minus a 20 m step leaves 280 m.
        if (lastLocation != null) {
            distanceToWaypoint -= (int) UnitConversion.distanceBetween(location, lastLocation);
        }
        // The notify distance grows with speed: in metric it is 50, 200, 500 or 1000 m from 0, 10,
        // 50 or 90 km/h, and in imperial 45, 180, 804 or 1609 m from 0, 10, 50 or 80 km/h. For
        // example, 15 m/s is 54 km/h and gives 500 m in metric.
        int speedKmh = (int) (location.getSpeed() * 3.6);
        int notifyDistance = 50;
        int promptId;
        if (MyTrailsApp.metric) {
            if (speedKmh >= 90) {
                notifyDistance = 1000;
                promptId = R.string.directions_prompt_1km;
            } else if (speedKmh >= 50) {
                notifyDistance = 500;
                promptId = R.string.directions_prompt_500m;
            } else if (speedKmh >= 10) {
                notifyDistance = 200;
                promptId = R.string.directions_prompt_200m;
            } else {
                promptId = R.string.directions_prompt_50m;
            }
        } else if (speedKmh >= 80) {
            notifyDistance = 1609;
            promptId = R.string.directions_prompt_1mi;
        } else if (speedKmh >= 50) {
            notifyDistance = 804;
            promptId = R.string.directions_prompt_05mi;
        } else if (speedKmh >= 10) {
            notifyDistance = 180;
            promptId = R.string.directions_prompt_200yd;
        } else {
            notifyDistance = 45;
            promptId = R.string.directions_prompt_50yd;
        }
        // Waypoints are scanned only when the estimate says one might be in range.
        if (distanceToWaypoint < notifyDistance) {
            long now = SystemClock.uptimeMillis();
            if (trackerDebug) {
                Logger.debug("MyTrails", "Tracker: waypointProximity " + now + " - " + nextPruneTime);
            }
            // Forget waypoints whose notification has expired
            if (now > nextPruneTime) {
                // Pruning removes entries whose expiry has passed and sets nextPruneTime to the
                // earliest remaining expiry, or keeps Long.MAX_VALUE when none remain.
                nextPruneTime = Long.MAX_VALUE;
                Iterator<Long> iterator = notifiedWaypoints.values().iterator();
                while (iterator.hasNext()) {
                    long expiry = iterator.next();
                    if (now >= expiry) {
                        iterator.remove();
                        if (trackerDebug) {
                            Logger.debug("MyTrails", "Tracker: waypointProximity pruned " + expiry);
                        }
                        continue;
                    }
                    if (expiry < nextPruneTime) {
                        nextPruneTime = expiry;
                    }
                }
                if (trackerDebug) {
                    Logger.debug("MyTrails", "Tracker: waypointProximity nextPrune " + nextPruneTime);
                }
            }
            if (trackerDebug) {
                Logger.debug("MyTrails", "Tracker: waypointProximity speed " + speedKmh);
            }
            float[] results = new float[2];
            // The scan starts from the maximum value, so any candidate counts as closer.
            distanceToWaypoint = Integer.MAX_VALUE;
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            for (Waypoint waypoint : trackManager.getCachedWaypoints()) {
                double waypointLatitude = waypoint.getLatitude();
                double waypointLongitude = waypoint.getLongitude();
                // Waypoints more than 0.2 degrees away in latitude or longitude are skipped before
                // the exact distance is computed.
                if (Math.abs(waypointLatitude - latitude) < 0.2 && Math.abs(waypointLongitude - longitude) < 0.2) {
                    UnitConversion.vincentyInverseChecked(latitude, longitude, waypointLatitude, waypointLongitude, results);
                    // From 10 km/h on, only waypoints within 60 degrees of the heading count
                    if (results[0] < distanceToWaypoint && (speedKmh < 10 || (results[1] + 720.0F - location.getBearing() + 60.0F) % 360.0F <= 120.0F)) {
                        Logger.debug("MyTrails", "Tracker: waypointProximity closer");
                        distanceToWaypoint = (int) results[0];
                        closestWaypoint = waypoint;
                    }
                }
            }
            // When no waypoint qualifies, the estimate is set to 2000 m, so the next scan waits
            // until about 2000 m minus the notify distance has been covered, for example 1950 m
            // when walking.
            if (distanceToWaypoint == Integer.MAX_VALUE) {
                distanceToWaypoint = 2000;
            }
            // There is nothing to announce until a waypoint has been found.
            if (closestWaypoint == null) {
                return;
            }
            if (trackerDebug) {
                Logger.debug("MyTrails", "Tracker: waypointProximity closestWaypoint " + closestWaypoint + " - " + distanceToWaypoint);
            }
            // Each waypoint is announced at most once per five minutes; the first entry in an
            // empty map also schedules the next prune at its own expiry.
            if (distanceToWaypoint < notifyDistance && !notifiedWaypoints.containsKey(closestWaypoint)) {
                int ringerMode = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
                if (notifiedWaypoints.size() == 0) {
                    nextPruneTime = now + 300000L;
                }
                notifiedWaypoints.put(closestWaypoint, now + 300000L);
                if (trackerDebug) {
                    Logger.debug("MyTrails", "Tracker: waypointProximity notifying " + closestWaypoint);
                }
                // Bright screen wake lock or partial wake lock, both acquired with ACQUIRE_CAUSES_WAKEUP
                PowerManager.WakeLock wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(Preference2.PROXIMITY_WAKE_SCREEN.getBoolean2() ? 805306378 : 268435457, "mytrails:tracker");
                // The wake lock is held for at most 60 seconds and is released once the alerts
                // have been started.
                wakeLock.acquire(60000L);
                // Vibration needs vibrate or normal ringer mode; speech and the ringtone need
                // normal mode.
                if ((waypointNotificationMode == 1 || waypointNotificationMode == 2 || waypointNotificationMode == 3)
                        && ringerMode >= AudioManager.RINGER_MODE_VIBRATE) {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        vibrator.vibrate(1000L);
                    }
                }
                if ((waypointNotificationMode == 5 || waypointNotificationMode == 3) && ttsReady
                        && ringerMode >= AudioManager.RINGER_MODE_NORMAL) {
                    StringBuilder speech = new StringBuilder();
                    Track waypointTrack = closestWaypoint.getTrack();
                    // A waypoint on a track with directions and a non-blank description is spoken
                    // as a distance prompt plus its description, or as the close prompt within two
                    // thirds of the notify distance (under about 333 m of 500 m). Any other
                    // waypoint is spoken as the approaching prompt plus its name.
                    if (waypointTrack != null && waypointTrack.hasDirections() && closestWaypoint.getDescription() != null
                            && closestWaypoint.getDescription().trim().length() != 0) {
                        speech.append(getString(distanceToWaypoint < notifyDistance * 2.0F / 3.0F
                                ? R.string.directions_prompt_close : promptId));
                        speech.append(": ");
                        speech.append(closestWaypoint.getDescription());
                    } else {
                        speech.append(getString(R.string.directions_prompt_approaching));
                        speech.append(": ");
                        speech.append(closestWaypoint.getName());
                    }
                    // QUEUE_ADD lets the alerts follow each other instead of cutting off speech
                    // still in progress.
                    tts.speak(speech.toString(), TextToSpeech.QUEUE_ADD, null);
                }
                if ((waypointNotificationMode == 4 || waypointNotificationMode == 2)
                        && ringerMode >= AudioManager.RINGER_MODE_NORMAL) {
                    Ringtone ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    if (ringtone != null) {
                        ringtone.play();
                    }
                }
                wakeLock.release();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        Logger.info("MyTrails", "Tracker: Received start id " + id + ": " + intent);

        // Only the latest id is kept; stopTracker passes it to stopSelfResult.
        startId = id;

        // Keep running until explicitly stopped
        return START_STICKY;
    }

    /**
     * @return the last location as a BasicLocation
     */
    public BasicLocation getLastGeoPoint() {
        if (lastLocation == null) {
            return null;
        }
        // Wraps the current lastLocation in a new BasicLocation; returns null before the first
        // fix.
        return new BasicLocation(lastLocation);
    }

    /**
     * @return the lastLocation
     */
    public Location getLastLocation() {
        // Returns the shared object that onLocationChanged keeps updating in place.
        return lastLocation;
    }

    /**
     * @return the recorded track
     */
    public TrackRecordable getTrack() {
        return track;
    }

    /**
     * @return the trackerEnabled
     */
    public boolean isTrackerEnabled() {
        return trackerEnabled;
    }

    /*
     * Detects pauses and adds or closes a pause waypoint. Returns whether the reading should be ignored.
     */
    private boolean detectPause(Location location, boolean ignore) {
        // The candidate pause start is the track point returned by getPastIndex(pauseDurationMs);
        // latestDuration is how many milliseconds before the current fix that point was recorded.
        int possiblePauseIndex = track.getPastIndex(pauseDurationMs);
        long possiblePauseTime = track.getTime2(possiblePauseIndex);
        int latestDuration = (int) (location.getTime() - possiblePauseTime);
        if (trackerDebug) {
            Logger.debug("MyTrails", "Tracker: pauseDetection possiblePauseIndex: " + possiblePauseIndex + " - latest: " + track.size2() + " - howLongAgo: " + latestDuration);
        }
        // Forget the latest pause if its waypoint no longer exists
        if (latestPause != null) {
            // The open pause is dropped when its waypoint is no longer in the waypoint cache.
            if (trackManager.getCached(latestPause.getRowId()) == null) {
                if (trackerDebug) {
                    Logger.debug("MyTrails", "Tracker: pauseDetection latestPause no longer valid, deleting");
                }
                latestPause = null;
            }
        }

        if (trackerDebug) {
            Logger.debug("MyTrails", "Tracker: pauseDetection latestPause: " + latestPause);
        }
        // A new pause needs no open pause, a candidate start at least pauseDurationMs old, and a
        // start after lastPauseEnd, so that no pause begins inside a stretch already counted.
        if (latestPause == null && latestDuration >= pauseDurationMs && track.getTimeAt(possiblePauseIndex) > lastPauseEnd) {
            float[] dist2 = new float[1];
            boolean pauseFound = true;
            // Every point after the candidate must lie within pauseDistanceM of the current fix;
            // the first point outside ends the search.
            for (int index = possiblePauseIndex + 1; index < track.size2(); index++) {
                UnitConversion.vincentyInverseChecked(location.getLatitude(), location.getLongitude(), track.getLatitude(index), track.getLongitude(index), dist2);
                if ((int) dist2[0] > pauseDistanceM) {
                    pauseFound = false;
                    if (trackerDebug) {
                        Logger.debug("MyTrails", "Tracker: pauseDetection one point outside of pause distance: " + index + " - " + dist2[0]);
                    }
                    break;
                }
            }
            // Add a waypoint
            if (pauseFound) {
                UnitConversion.vincentyInverseChecked(location.getLatitude(), location.getLongitude(), track.getLatitude(possiblePauseIndex), track.getLongitude(possiblePauseIndex), dist2);
                int pauseStartDistance = (int) dist2[0];
                // Time-per-meter test with integer division. With 60000 ms and 50 m the threshold
                // is 1200, so 90000 ms over a 30 m start distance (3000) is a pause, while 90000
                // ms over 100 m (900) is not. A zero start distance skips the division.
                if (pauseStartDistance == 0 || pauseDurationMs / pauseDistanceM < latestDuration / pauseStartDistance) {
                    // The pause waypoint sits at the candidate point and takes its time and, when
                    // the track has altitude, its altitude; it is saved at once and the track's
                    // total pause duration is recomputed.
                    latestPause = new Waypoint(-1);
                    latestPause.setColor(Color.argb(0xff, 0xff, 0x80, 0x40));
                    latestPause.setLatitude(track.getLatitude(possiblePauseIndex));
                    latestPause.setLongitude(track.getLongitude(possiblePauseIndex));
                    if (track.hasAltitude()) {
                        latestPause.setAltitude(track.getAltitude(possiblePauseIndex));
                    }
                    latestPause.setTime(possiblePauseTime);
                    latestPause.setSelected(false);
                    // The photo count holds the pause duration
                    latestPause.setPhotoCount(latestDuration / 1000);
                    latestPause.setName(getString(R.string.pause_name, DateUtils.formatDateTime(this, location.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE)));
                    trackManager.save(latestPause);
                    track.setPauseDuration(trackManager.getTotalPauseDuration(-1));
                    if (trackerDebug) {
                        Logger.debug("MyTrails", "Tracker: pauseDetection added latestPause " + latestPause);
                    }

                    // Dialog code 50 is stored under showDialog the first time more than one pause
                    // exists, unless never_too_many_pauses was set.
                    if (!neverTooManyPauses && trackManager.countPauses(-1) > 1) {
                        neverTooManyPauses = true;
                        prefs.edit().putInt("showDialog", 50).apply();
                    }

                    Logger.debug("MyTrails", "Tracker: Ignoring GPS reading new pause detected");
                    // The fix that detects the pause is not recorded.
                    return true;
                }
            }
        } else {
            // While a pause is open, its duration in seconds is updated on every fix, and fixes
            // within pauseDistanceM of the pause point are not recorded.
            if (latestPause != null) {
                float[] dist = new float[1];
                UnitConversion.vincentyInverseChecked(location.getLatitude(), location.getLongitude(), latestPause.getLatitude(), latestPause.getLongitude(), dist);
                if (trackerDebug) {
                    Logger.debug("MyTrails", "Tracker: pauseDetection distance from latestPause " + dist[0]);
                }
                int duration = (int) (location.getTime() - latestPause.getTime()) / 1000;
                latestPause.setPhotoCount(duration);
                track.setPauseDuration(trackManager.getTotalPauseDuration(-1));

                // Still within the pause
                if (dist[0] <= pauseDistanceM) {
                    return true;
                }
                // Leaving the radius closes the pause as closeLatestPause does, but the duration
                // runs to this fix, and this fix is then recorded if nothing else rejects it.
                latestPause.setDescription(getString(R.string.pause_description, UnitConversion.formatDuration(duration, this)));
                latestPause.setColor(Color.GRAY);
                if (trackerDebug) {
                    Logger.debug("MyTrails", "Tracker: pauseDetection left latestPause " + latestPause);
                }
                trackManager.update(latestPause);

                lastPauseEnd = (int) (location.getTime() - track.getInitTimestamp());
                latestPause = null;
            }
        }
        return ignore;
    }

    /**
     * Ends the recorded track with a break point if it does not already end with one
     */
    public synchronized void finishTrack() {
        // Only a track with altitude and at least two points that does not already end in a break
        // gets a break point, so repeated calls add at most one.
        if (track != null && track.hasAltitude() && lastLocation != null && track.size2() > 1 && !track.isBreak(track.size2() - 1)) {
            Location last = new Location(lastLocation);
            last.setAltitude(-1000);
            track.addPoint(last, false);
            track.appendToFile();
            // The filters are reset so the next segment starts without smoothing carried over from
            // this one.
            if (altitudeFilter != null) {
                altitudeFilter.clear();
            }
            if (kalmanFilter != null) {
                kalmanFilter.reset();
            }
            closeLatestPause();
        }
    }

    public boolean isInForeground() {
        // Mirrors the condition that refreshNotification uses for the foreground state.
        return recordTrack && track != null && trackerEnabled && gpsEnabled;
    }

    public boolean isBroadcastEnabled() {
        return broadcastEnabled;
    }

    public boolean isTrackBusy() {
        // True when a loaded track has been marked unsaved, for example through saveTrack.
        return track != null && track.isUnsaved();
    }

    /**
     * EventBus handler: a change to a waypoint of the recorded track (track id -1) marks the track
     * unsaved, and any waypoint change forces a rescan on the next proximity check.
     */
    public void onEvent(WaypointEvent event) {
        Waypoint waypoint = event.waypoint;
        if (waypoint != null && waypoint.getTrackId() == -1) {
            saveTrack();
        }
        resetWaypointDistance();
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    /**
     * The sensor queries default to false; subclasses may override them.
     */
    public boolean hasPressureSensor() {
        return false;
    }

    public boolean isReadingTemperature() {
        return false;
    }

    public boolean isAltimeterCalibrated() {
        return false;
    }

    public boolean hasPressureReading() {
        return false;
    }

    public boolean hasTemperatureSensor() {
        return false;
    }

    /**
     * Bound clients call getService to reach this service directly.
     */
    class TrackerBinder extends Binder {
        TrackerService getService() {
            return TrackerService.this;
        }
    }

    /**
     * Subclass hooks, all no-ops here: setupPlatform runs in onCreate before loading,
     * teardownPlatform in onDestroy, setLocationUpdates switches the location source, and an
     * isGeoidStale that returns true stops a distance-triggered geoid refresh.
     */
    public void setupPlatform() {}
    public void teardownPlatform() {}
    public void onTrackerStarted() {}
    public void onTrackerStopped() {}
    public void setLocationUpdates(boolean enabled, boolean force) {}
    public void onKeepAliveChanged(boolean keepAlive) {}
    public void onTrackerCreated() {}
    public boolean isGeoidStale() { return false; }
}
