/*
 * Android service that takes location fixes, filters them, appends them to the current Track and
 * passes each fix on to the registered TrackerListener objects. onCreate moves an older track file
 * into the storage directory, reads preferences, starts a LoadTrackTask and, when recording, turns
 * on location updates through hooks that subclasses override. Each fix may get a geoid altitude
 * correction, then goes through waypoint proximity announcement, pause detection and an
 * accuracy/speed filter before it is added. The saving flag and synchronized(this) blocks keep
 * points from being added while the track is saved, cleaned or cleared. Preference changes apply
 * at once, and onDestroy writes the track and stores the open pause id and the recording time.
 */
package com.norrelia.mytrails;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.norrelia.mytrails.db.WaypointDatabase;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.model.Waypoint;
import com.norrelia.mytrails.model.WaypointGroup;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.FormatUtils;
import com.norrelia.mytrails.util.TrackerListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Background Service that follows the device location, records it into the
 * current track, detects pauses and announces nearby waypoints.
 */
public abstract class Tracker extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, TextToSpeech.OnInitListener
{
    
    /**
     * Single id under which the ongoing recording notification is posted and cancelled, so at most
     * one such notification exists at a time.
     */
    private static final int NOTIFICATION = R.string.foreground_service_started;
    
    /**
     * Stays null until a track is assigned. While it is null, fixes are not recorded and listeners
     * get zero distance and zero time.
     */
    protected Track track = null;
    
    /**
     * Whether fixes are appended. It is persisted as "record_track", restored in onCreate and
     * flipped by toggleRecording.
     */
    boolean recording;
    
    /**
     * Last value passed to setStatus. Listeners are called only when a different value arrives.
     */
    private int status = 0;
    
    // Status of the tracker, if enabled / disabled
    protected boolean gpsPermitted = true;
    /**
     * Set through setGpsAvailable. Together with gpsPermitted and recording it decides whether the
     * notification shows and what isRecordingActive returns.
     */
    protected boolean gpsAvailable = true;
    
    protected boolean listenersActive = true;
    
    SharedPreferences prefs;
    
    WaypointDatabase trackStore;
    
    Handler handler;
    
    /**
     * When true, readings with accuracy worse than 60 m or an implausible jump from the last point
     * are not added. ignoredReadings counts such drops in a row and is reset by any plausible
     * reading.
     */
    boolean gpsFilter = true;
    int ignoredReadings = 0;
    
    /**
     * While this is non-null, fixes are not forwarded to listeners and saveTrack refuses with a
     * busy message. cancelLoadSave waits for it to become null.
     */
    AsyncTask loadSaveTask = null;
    
    /**
     * Most recent fix, whether or not it was recorded. It is used for the proximity distance
     * countdown and to seed a cleared track.
     */
    Location lastLocation = null;
    /**
     * Set around saveAs, cleanup and clear. While it is true, onLocationChanged adds no points and
     * skips the waypoint and pause logic.
     */
    boolean saving = false;
    
    /**
     * Raw list of TrackerListener objects, walked for availability, location, status,
     * recording-end and track-change events.
     */
    ArrayList listeners = new ArrayList();

    /**
     * Parsed from "waypoint_notification", where 0 turns announcements off. Modes 1, 2 and 3
     * vibrate, 3 and 5 speak once TTS is ready, and 2 and 4 play the notification ringtone.
     */
    int waypointMode = 0;
    /**
     * Created only for modes 3 and 5. ttsReady turns true in onInit after the language has been
     * set.
     */
    TextToSpeech tts = null;
    boolean ttsReady = false;
    
    // Pause detection
    
    boolean pauseDetection = false;
    /**
     * Milliseconds: compared with the age of track points and with latestDt.
     */
    int pauseDuration = 0;
    /**
     * Metres: compared with distances from Location.distanceBetween.
     */
    int pauseDistance = 0;
    
    /**
     * Elapsed track time, in ms, at which the last pause was closed. A new pause can only start
     * from a point whose elapsed time is past this. cancelLoadSave resets it to -1.
     */
    long pauseEndOffset;
    
    boolean gpsCorrectAltitude;
    /**
     * Null until read from the "geoIdCache" preferences or supplied through setGeoidHeight. Once
     * set, it is subtracted from every altitude.
     */
    Float geoidHeight = null;
    
    
    
    
    
    /**
     * Every client gets the same TrackerBinder instance, declared below.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }
    
    
    // This is the object that receives interactions from clients.
    private final IBinder binder = new TrackerBinder(this);
    
    
    
    
    /**
     * The order of steps matters. The old file is moved before LoadTrackTask is given newFile, and
     * the handler, prefs and trackStore are set before any preference is read. onRecordingStart
     * runs before loading starts.
     */
    @Override
    public void onCreate()
    {
        Log.d("MyTrails", "Tracker: onCreate");
        // Registered before anything else runs. onDestroy sets it back to null.
        MyTrailsApp.setTracker(this);
        
        // Move a recorded path from the old location to the tracks directory
        File oldPath = getFileStreamPath("track.bin");
        File newDir = new File(MyTrailsApp.getInstance().getStorageDir(), "tracks");

        // Creates the tracks directory if it is missing, because FileOutputStream cannot create
        // parent directories.
        newDir.mkdirs();
        File newFile = new File(newDir, "track.bin");
        
        if (oldPath.exists())
        {
            // Copy old file to new location
            Log.i("MyTrails", "Tracker: Copying recorded path from " + oldPath.getPath() + " to " + newFile.getPath());
            BufferedInputStream in = null;
            BufferedOutputStream out = null;
            try
            {
                in = new BufferedInputStream(new FileInputStream(oldPath), 4096);
                out = new BufferedOutputStream(new FileOutputStream(newFile), 4096);
                
                //copy file 
                byte[] buff = new byte[4096];
                int len = 0;
                // read returns -1 at end of file. A 10000-byte file, for example, is copied in
                // chunks of 4096, 4096 and 1808 bytes.
                while ( (len = in.read(buff)) != -1)
                {
                    out.write(buff, 0, len);
                }
                
                // Both streams are closed so the copy is flushed, and the old file is deleted only
                // after the whole copy succeeded.
                in.close();
                out.close();
                
                oldPath.delete();
            }
            catch (Throwable t)
            {
                Log.e("MyTrails", "Tracker: Error while trying to copy recorded track from old location to new", t);
                AppUtil.closeQuietly(in);
                AppUtil.closeQuietly(out);
                // A partial copy in newFile is removed so LoadTrackTask below does not load it.
                if (out != null)
                {
                    newFile.delete();
                }
                // On failure the old file is kept under a ".bak" name. Its data stays on disk, but
                // the next onCreate no longer sees a track.bin to copy.
                oldPath.renameTo(new File(oldPath.getAbsoluteFile() + ".bak"));
            }
        }
        
        
        // Main-looper handler used to post the filter-warning, save-busy and save-error runnables
        // from whichever thread calls in.
        handler = new Handler(Looper.getMainLooper());
        
        // Subscribe to preference changes
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
        
        trackStore = WaypointDatabase.getInstance(getApplicationContext());
        
        onRecordingStart();
        
        // Initialize the previous track
        loadSaveTask = new LoadTrackTask(this, newFile);
        // AsyncTask.execute takes varargs, so a single null Void parameter is passed.
        loadSaveTask.execute(new Void[]{null});
        
        // See if we want filtering
        gpsFilter = prefs.getBoolean("gps_filter", true);
        
        // See if we want to record
        recording = prefs.getBoolean("record_track", true);
        
        // See if we want to correct elevation using geoid
        gpsCorrectAltitude = prefs.getBoolean("gps_correct_altitude", true);
        
        readWaypointPrefs(prefs);
        
        readPausePrefs(prefs);
        
        Log.d("MyTrails", "Tracker: onCreate recording: " + recording);
        
        // Location updates and the notification are only started here when recording. Otherwise
        // setAppNeedsLocation decides whether updates run.
        if (recording)
        {
            updateNotification();
            setLocationUpdates(true, false);
        }
        
        // Restores the pause that onDestroy left open, with -1 meaning none. detectPause later
        // drops it if the store no longer has that waypoint.
        int latestPauseId = prefs.getInt("latest_pause", -1);
        
        if (latestPauseId != -1)
        {
        	latestPause = trackStore.getWaypoint(latestPauseId);
        }
    }
    
    
    /**
     * The mode is stored as a string and parsed, with a default of 3. A limited, locked build
     * forces 0. TTS is created lazily for modes 3 and 5 and shut down for the rest, so changing
     * the preference releases or starts the engine.
     */
    private void readWaypointPrefs(SharedPreferences prefs)
    {
        waypointMode = Integer.parseInt(prefs.getString("waypoint_notification", "3"));
        
        if (MyTrailsApp.isLimited() && !MyTrailsApp.isUnlocked())
        {
            waypointMode = 0;
        }
        
        // Set up TTS if necessary
        if (waypointMode == 5 || waypointMode == 3)
        {
            // Speech requested, need to initialize
            if (tts == null)
            {
                // This service is the OnInitListener, so onInit runs once the engine is up.
                tts = new TextToSpeech(this, this);
            }
        }
        else
        {
            if (tts != null)
            {
                tts.shutdown();
                tts = null;
            }
        }

        if (waypointMode != 0)
        {
            Log.i("MyTrails", "Tracker: Waypoint notifications enabled");
        }
        else
        {
            Log.i("MyTrails", "Tracker: Waypoint notifications disabled");
        }
    }
    
    
    /**
     * Duration and distance are stored as strings and parsed to milliseconds and metres, with
     * defaults of 60000 ms and 50 m. A limited, locked build turns detection off but still parses
     * the values.
     */
    private void readPausePrefs(SharedPreferences prefs)
    {
        pauseDetection = prefs.getBoolean("pause_detection", true);
        
        if (MyTrailsApp.isLimited() && !MyTrailsApp.isUnlocked())
        {
            pauseDetection = false;
        }

        pauseDuration = Integer.parseInt(prefs.getString("pause_duration", "60000"));
        pauseDistance = Integer.parseInt(prefs.getString("pause_distance", "50"));

        if (pauseDetection)
        {
            Log.i("MyTrails", "Tracker: Pause detection enabled " + pauseDuration + " - " + pauseDistance);
        }
        else
        {
            Log.i("MyTrails", "Tracker: Pause detection disabled");
        }
    }
    
    
    /**
     * Subclasses report whether they supply location fixes.
     */
    public abstract boolean isLocationProvided();
    
    
    /**
     * Does nothing here. requestLocation forwards to it so subclasses can react.
     */
    public void setLocationRequested(boolean requested)
    {
        
    }

    
    /**
     * Called by onCreate before the track starts loading. The matching onRecordingStop is called
     * by onDestroy.
     */
    public void onRecordingStart()
    {
        
    }

    public void onRecordingStop()
    {
        
    }
    
    
    public void refreshLocationUpdates()
    {
        
    }
    
    
    /**
     * Called with true from onCreate when recording, and from setAppNeedsLocation with whether
     * anything still needs fixes. The second argument is false in both shown calls.
     */
    public void setLocationUpdates(boolean haveListeners, boolean wideBearing)
    {
        
    }
    
    
    /**
     * START_STICKY asks the system to recreate the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_STICKY;
    }
    
    
    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // Teardown order: stop the subclass, cancel the notification, drop the listeners, write
        // the track, persist the pause and the recording time, unregister from MyTrailsApp, then
        // shut down TTS.
        Log.d("MyTrails", "Tracker: onDestroy");
        
        prefs.unregisterOnSharedPreferenceChangeListener(this);

        onRecordingStop();
        
        showNotification(false);
        
        listeners.clear();
        
        if (track != null)
        {
        	track.write();
        	Log.i("MyTrails", "Tracker: Wrote track to " + track.getFile() + " - size: " + track.getFile().length());
        }
        
		// Save the pause ID if needed
		SharedPreferences.Editor edit = prefs.edit();

		// The open pause id is saved for onCreate to restore. With no pause, -1 is written only if
		// a different id is still stored.
		if (latestPause != null)
		{
			edit.putInt("latest_pause", latestPause.getId());
		}
		else if (prefs.getInt("latest_pause", -1) != -1)
		{
			edit.putInt("latest_pause", -1);
		}

		if (track != null)
		{
			edit.putLong("recording_time", track.getRecordingTime());
		}

		// commit writes synchronously, so the values are saved before the service goes away.
		edit.commit();
        
        MyTrailsApp.setTracker((Tracker)null);
        
        if (tts != null)
        {
            tts.shutdown();
        }
    }

    
    
    
    /**
     * Called with each new fix. skip means the fix is not appended. notify is always true, so
     * listeners get true exactly when the fix was appended.
     */
    public void onLocationChanged(Location location)
    {
        boolean skip = false;
        boolean notify = true;
        
        // Starts as skipped when nothing may be appended. Later steps can only set skip, never
        // clear it.
        if (saving || !recording || track == null)
        {
            // Not recording, no track, or the track is busy:
            // don't add points to the end of the track
            skip = true;
        }

        if (location != null)
        {
            Log.d("MyTrails", "Tracker: onLocationChanged " + waypointMode + " - " + location.getAccuracy() + " - " + location.getSpeed() + " - " + location.getAltitude());
            
            if (gpsCorrectAltitude && location.hasAltitude())
            {
                // Let's calculate the geoid and correct elevation so it shows up as normal above sea level elevation

                if (geoidHeight == null)
                {
                    SharedPreferences prefs = getSharedPreferences("geoIdCache", MODE_PRIVATE);
                    // Format to 2 decimals, good enough for our needs
                    String key = String.format(Locale.US, "%.2f+%.2f", location.getLatitude(), location.getLongitude());
                    
                    // Any fix that arrives while the geoid is still unknown is not recorded, even
                    // when the cache answers right away.
                    skip = true;
                    
                    // Look for the geoid in the cache
                    if (prefs.contains(key))
                    {
                        Log.d("MyTrails", "Tracker: Found geoid in cache");
                        // The 0 default is never used, because contains was checked first.
                        setGeoidHeight(prefs.getFloat(key, 0));
                    }
                    else
                    {
                        // We don't have geoid
                    
                        if (geoidWaitStart == Long.MIN_VALUE)
                        {
                            // Skip the first reading and wait a bit
                            geoidWaitStart = SystemClock.uptimeMillis();
                            Log.d("MyTrails", "Tracker: onLocationChanged first skipped waiting for geoid");
                        }
                        else
                        {
                            // Once more than 5 s have passed since the first skipped fix, each fix
                            // that still has no geoid starts a GeoidLookupThread with the cache
                            // and its key.
                            if (SystemClock.uptimeMillis() - geoidWaitStart > 5000)
                            {
                                // We have already waited for 5 seconds, look it up in the background
                                new GeoidLookupThread(this, location, prefs, key).start();
                            }
                        }
                    }
                }
                
                // For example, a GPS altitude of 500 m with a geoid height of 48 m becomes 452 m.
                if (geoidHeight != null)
                {
                    // Looks like we have the geoid separation, let's correct
                    location.setAltitude(location.getAltitude() - geoidHeight.floatValue());
                }
            }

            // Waypoint and pause logic run only for unlocked builds with a fix accurate to 60 m or
            // better, and only when a track exists and no save is in progress.
            if (track != null && !saving && location.hasAccuracy() && location.getAccuracy() <= 60 && MyTrailsApp.isUnlocked())
            {
                // Only if we have a decent fix
                
                if (waypointMode != 0 && location.hasSpeed())
                {
                    // We should do something about waypoints
                    
                    announceWaypointProximity(location);
                }
                
                if (pauseDetection)
                {
                	// Only if we have an existing track
                	if (track.getPointCount() > 0)
                	{
                		// Pause detection needs at least one recorded point to compare against.
                		// Its result can only turn skip to true.
                		skip = detectPause(location, skip);
                	}
                }
            }

            // Save location
            lastLocation = location;
            
            if (!skip)
            {
                // Locks against saveTrack and cancelLoadSave, so a point is never added while the
                // track is saved, cleaned or cleared.
                synchronized(this)
                {
                    // saving and track are checked again under the lock.
                    if (track != null && !saving && gpsFilter)
                    {
                        if (location.hasAccuracy() && location.getAccuracy() > 60)
                        {
                            Log.d("MyTrails", "Tracker: Ignoring GPS reading. Accuracy = " + location.getAccuracy());
                            skip = true;
                        }
                        
                        if (!skip && track != null && track.getPointCount() > 0)
                        {
                            // Check that speed isn't bogus
                            Location head = track.getLastPoint();
                            
                            float dist = head.distanceTo(location);
                            float speed = 0;
                            
                            if (location.getTime() != head.getTime())
                            {
                                // Speed in m/s from the distance and the time gap. For example,
                                // 300 m in 4000 ms gives 75 m/s. Equal timestamps leave the speed
                                // at 0.
                                speed = dist / (location.getTime() - head.getTime()) * 1000f;
                            }
                            
                            // A reading is kept when it moved less than 50 m, went slower than 55
                            // m/s, or comes more than 10 minutes after the last point. The 300 m
                            // in 4 s example fails all three tests and is dropped.
                            if (dist < 50 || speed < 55 || (location.getTime() - head.getTime() > 10 * 60 * 1000))
                            {
                                // Plausible reading, or the last point is too old to compare against
                                ignoredReadings = 0;
                            }
                            else
                            {
                                skip = true;
                                
                                ignoredReadings++;
                                Log.d("MyTrails", "Tracker: Ignoring GPS reading: dist: " + dist + " - dt: " + (location.getTime() - head.getTime()) + " - speed: " + speed);
                                
                                // The 11th dropped reading in a row posts a warning to the UI and
                                // restarts the count.
                                if (ignoredReadings > 10)
                                {
                                    // Too many readings ignored in a row, let the UI know
                                    ignoredReadings = 0;
                                    
                                    handler.post(new FilterWarningRunnable(this));
                                }
                            }
                        }
                    }
                    
                    // Reached only with a non-null track, because a null track or a running save
                    // set skip at the start.
                    if (!skip)
                    {
                        // Add to the end of the track
                        track.addPoint(location, false);
                    }
                }
            }

            // Listeners hear nothing until loadSaveTask has been cleared.
            if (loadSaveTask == null)
            {
                // Only forward to listeners when no load or save is in progress
                notifyLocation(location, skip ? false : notify);
            }
        }
    }


	/**
	 * When no pause is open, a pause opens if the newest point at least pauseDuration old lies
	 * past the last pause end and every later point stays within pauseDistance of this fix. When a
	 * pause is open, its duration is updated each call and it closes once a fix lies beyond
	 * pauseDistance. Fixes inside a pause are not recorded.
	 */
	private boolean detectPause(Location location, boolean skip)
	{
		// Handle pause detection
		int possiblePauseIndex = track.findIndexOlderThan(pauseDuration);
		// We need descriptive variables about the latest point
		long latestTs = track.getPointTime(possiblePauseIndex);
		// Age of the candidate point in milliseconds, cast to int.
		int latestDt = (int)(System.currentTimeMillis() - latestTs);
		
		Log.d("MyTrails", "Tracker: pauseDetection possiblePauseIndex: " + possiblePauseIndex + " - latest: " + track.getPointCount() + " - howLongAgo: " + latestDt);

		// A pause waypoint that is missing from the store is dropped, so a new pause can be
		// opened.
		if (latestPause != null)
		{
			// Check that the entry is still in the database
			if (trackStore.getWaypoint(latestPause.getId()) == null)
			{
				Log.d("MyTrails", "Tracker: pauseDetection latestPause no longer valid, deleting");

				latestPause = null;
			}
		}

		Log.d("MyTrails", "Tracker: pauseDetection latestPause: " + latestPause);

		if (latestPause == null && latestDt >= pauseDuration && track.getElapsedTime(possiblePauseIndex) > pauseEndOffset)
		{
			// The latest point in the track is old enough, let's see if the track has left the circle
			
			float[] result = new float[1];
			boolean inside = true;
			
			// Check that all points since the possible pause stayed within the pause distance
			for (int i = possiblePauseIndex + 1; i < track.getPointCount(); ++i)
			{
				Location.distanceBetween(location.getLatitude(), location.getLongitude(), track.getLatitude(i), track.getLongitude(i), result);
				
				// The distance is truncated before comparing. With pauseDistance 50, a point 50.9
				// m away still counts as inside.
				if ((int)result[0] > pauseDistance)
				{
					inside= false;
					Log.d("MyTrails", "Tracker: pauseDetection one point outside of pause distance: " + i + " - " + result[0]);
					break;
				}
			}
			
			if (inside)
			{
				// Not a pause if the distance was covered too fast
				Location.distanceBetween(location.getLatitude(), location.getLongitude(), track.getLatitude(possiblePauseIndex), track.getLongitude(possiblePauseIndex), result);

				// Compares milliseconds per metre: the allowed value pauseDuration/pauseDistance
				// against latestDt over the distance from the candidate point. With the defaults
				// the allowed value is 1200. Covering 70 m in 70000 ms gives 1000 ≤ 1200, so no
				// pause opens, while 40 m in 70000 ms gives 1750 and a pause opens. A zero
				// distance skips this test.
				if ((int)result[0] != 0 && (pauseDuration / pauseDistance) >= (latestDt / (int)result[0]))
				{
					return skip;
				}
				
				// All recent points are inside, create the pause
				latestPause = new Waypoint();
				
				// Orange marks an open pause. It turns gray when the pause closes.
				latestPause.setColor(Color.argb(0xFF, 0xFF, 0x80, 0x40));
				latestPause.setLatitude(track.getLatitude(possiblePauseIndex));
				latestPause.setLongitude(track.getLongitude(possiblePauseIndex));
				latestPause.setTime(latestTs);
				latestPause.setGroupId(-1);
				latestPause.setHidden(false);
				// latestDt is in milliseconds and the waypoint duration is in seconds.
				latestPause.setDuration((int)latestDt / 1000);
				
				latestPause.setName(getString(R.string.pause_name, DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE)));
				
				trackStore.addWaypoint(latestPause);
				// The track takes the store's current version after each change to the pause
				// waypoint.
				track.setWaypointsVersion(trackStore.getVersion());
				
				// The fix that opens the pause is not appended.
				skip = true;
				
				Log.d("MyTrails", "Tracker: pauseDetection added latestPause " + latestPause);
			}
		}
		else if (latestPause != null)
		{
			// We have an active pause: update it, and close it once we have left it
			
			float[] result = new float[1];
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), latestPause.getLatitude(), latestPause.getLongitude(), result);

			Log.d("MyTrails", "Tracker: pauseDetection distance from latestPause " + result[0]);
			
			// Seconds since the pause start, which is the time of the candidate point.
			int duration = (int)(System.currentTimeMillis() - latestPause.getTime()) / 1000;
			latestPause.setDuration(duration);
			track.setWaypointsVersion(trackStore.getVersion());

			if (result[0] > pauseDistance)
			{
				// We no longer belong in the pause, let's close it
				latestPause.setDescription(getString(R.string.pause_description, FormatUtils.formatDuration(duration, this)));
				latestPause.setColor(Color.GRAY);
				
				Log.d("MyTrails", "Tracker: pauseDetection left latestPause " + latestPause);
				
				trackStore.updateWaypoint(latestPause);
				
				// Records how far into the track the pause ended, so the next pause cannot start
				// from points recorded before the exit.
				pauseEndOffset = (int)(location.getTime() - track.getStartTime());

				latestPause = null;
			}
			else
			{
				// Fixes that stay within the pause radius are not recorded.
				skip = true;
			}
		}
		return skip;
	}

    
    /**
     * distanceToWaypoint is a running lower estimate that shrinks as the device moves. The store
     * is scanned only when the estimate falls below the alert distance for the current speed, so
     * most fixes cost one subtraction.
     */
    private void announceWaypointProximity(Location location)
    {
        if (lastLocation != null)
        {
            // lastLocation still holds the previous fix here, because it is updated only after
            // this call.
            distanceToWaypoint -= (int)location.distanceTo(lastLocation);
        }
        
        // Converts m/s to km/h and truncates. For example, 15 m/s gives 54 km/h, which picks the
        // 500 m prompt in metric.
        int speed = (int)(location.getSpeed() * 3.6);
        int res = 0;
        int distance = 0;
        
        if (MyTrailsApp.metricUnits)
        {
            // Metric
            if (speed >= 90)
            {
                distance = 1000;
                res = R.string.directions_prompt_1km;
            }
            else if (speed >= 50)
            {
                distance = 500;
                res = R.string.directions_prompt_500m;
            }
            else if (speed >= 10)
            {
                distance = 200;
                res = R.string.directions_prompt_200m;
            }
            else
            {
                distance = 50;
                res = R.string.directions_prompt_50m;
            }
        }
        else
        {
            // Imperial
            if (speed >= 80)
            {
                // Speed stays in km/h in this branch. Only the alert distances, in metres, and the
                // prompt texts change.
                distance = 1609;
                res = R.string.directions_prompt_1mi;
            }
            else if (speed >= 50)
            {
                distance = 804;
                res = R.string.directions_prompt_05mi;
            }
            else if (speed >= 10)
            {
                distance = 180;
                res = R.string.directions_prompt_200yd;
            }
            else
            {
                distance = 45;
                res = R.string.directions_prompt_50yd;
            }
        }
        
        
        if (distanceToWaypoint < distance)
        {
            // There's possibly a waypoint somewhere near
            
            long now = SystemClock.uptimeMillis();
            
            Log.d("MyTrails", "Tracker: waypointProximity " + now + " - " + nextPrune);
            // notifiedWaypoints maps each announced waypoint to its expiry time. nextPrune holds
            // the earliest expiry, or Long.MAX_VALUE after a prune leaves the map empty.
            if (now > nextPrune)
            {
                // Prune notified waypoints whose 5 minute delay has passed
                nextPrune = Long.MAX_VALUE;
                
                Iterator it = notifiedWaypoints.values().iterator();
                
                while (it.hasNext())
                {
                    long time = (Long)it.next();
                    
                    if (now >= time)
                    {
                        it.remove();
                        Log.d("MyTrails", "Tracker: waypointProximity pruned " + time);
                    }
                    else if (time < nextPrune)
                    {
                        nextPrune = time;
                    }
                }
                
                Log.d("MyTrails", "Tracker: waypointProximity nextPrune " + nextPrune);
            }

            
            Log.d("MyTrails", "Tracker: waypointProximity speed " + speed);
            float[] result = new float[2];
            
            // The scan starts from Integer.MAX_VALUE and keeps the nearest qualifying waypoint.
            distanceToWaypoint = Integer.MAX_VALUE;
            double x = location.getLatitude();
            double y = location.getLongitude();
            for (Waypoint waypoint : (Collection<Waypoint>) trackStore.getWaypoints())
            {
                double wx = waypoint.getLatitude();
                double wy = waypoint.getLongitude();
                
                // A bounding box of 0.2 degrees filters out far waypoints before the more costly
                // distanceBetween call.
                if (!waypoint.isHidden() && Math.abs(wx - x) < 0.2 && Math.abs(wy - y) < 0.2)
                {
                    Location.distanceBetween(x, y, wx, wy, result);
                    if (result[0] < distanceToWaypoint)
                    {
                        // result[1] is the initial bearing to the waypoint. The expression keeps
                        // waypoints within 60 degrees either side of the heading: with a heading
                        // of 350 and a bearing of 10, (720+10-350+60)%360 = 80 ≤ 120. Below 10
                        // km/h any direction counts.
                        if (speed < 10 || (720 + result[1] - location.getBearing() + 60) % 360 <= 120)
                        {
                            Log.d("MyTrails", "Tracker: waypointProximity closer");
                            distanceToWaypoint = (int)result[0];
                            closestWaypoint = waypoint;
                        }
                    }
                }
            }
            
            if (distanceToWaypoint == Integer.MAX_VALUE)
            {
                // With nothing nearby, the estimate becomes 2000 m. At the 50 m alert distance the
                // next scan then comes after about 1950 m of travel.
                distanceToWaypoint = 2000;
            }
            
            Log.d("MyTrails", "Tracker: waypointProximity closestWaypoint " + closestWaypoint + " - " + distanceToWaypoint);

            // Each waypoint is announced at most once per 5 minutes. closestWaypoint may be left
            // over from an earlier scan when nothing new qualified.
            if (distanceToWaypoint < distance && !notifiedWaypoints.containsKey(closestWaypoint))
            {
                // There's a waypoint close ahead of us in the direction we're heading
                
                if (notifiedWaypoints.size() == 0)
                {
                    // The first entry in an empty map sets the prune time to its own expiry.
                    nextPrune = now + 5 * 60 * 1000;
                }
                notifiedWaypoints.put(closestWaypoint, now + 5 * 60 * 1000);
                
                Log.d("MyTrails", "Tracker: waypointProximity notifying " + closestWaypoint);
                
                PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
                
                // Registers user activity so the screen wakes or stays on while the alert plays.
                pm.userActivity(now, false);
                
                if (waypointMode == 1 || waypointMode == 2 || waypointMode == 3)
                {
                    // Vibrate
                    Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                    if (vibrator != null)
                    {
                        vibrator.vibrate(1000);
                    }
                }
                
                if ((waypointMode == 5 || waypointMode == 3) && ttsReady)
                {
                    // Use TTS
                    
                    StringBuilder message = new StringBuilder();
                    
                    WaypointGroup group = closestWaypoint.getGroup();
                    
                    if (group != null && group.hasDirections() && closestWaypoint.getDescription() != null && closestWaypoint.getDescription().trim().length() != 0)
                    {
                        // The close prompt is used within two thirds of the alert distance. With a
                        // 200 m alert distance that means below about 133 m.
                        message.append(getString(distanceToWaypoint < distance * 2f / 3f ? R.string.directions_prompt_close : res));
                        message.append(": ");
                        message.append(closestWaypoint.getDescription());
                    }
                    else
                    {
                        message.append(getString(R.string.directions_prompt_approaching));
                        message.append(": ");
                        message.append(closestWaypoint.getName());
                    }
                    
                    // QUEUE_ADD places the message after any speech already queued.
                    tts.speak(message.toString(), TextToSpeech.QUEUE_ADD, null);
                }
                
                if (waypointMode == 4 || waypointMode == 2)
                {
                    // Use ringtone
                    Ringtone soundEffect = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    
                    if (soundEffect != null)
                    {
                        soundEffect.play();
                    }
                }
            }
        }
    }
    
    /**
     * Starts at 0 so the first qualifying fix triggers a scan. resetWaypointDistance forces the
     * same.
     */
    int distanceToWaypoint = 0;
    
    Waypoint closestWaypoint = null;
    /**
     * Maps a Waypoint to the uptime in milliseconds at which it may be announced again.
     */
    HashMap notifiedWaypoints = new HashMap();
    /**
     * Starts at the current uptime, so the first scan also prunes.
     */
    long nextPrune = SystemClock.uptimeMillis();
    
    
    /**
     * Returns the nearest waypoint only while its announcement has not been pruned, and null
     * otherwise.
     */
    public final Waypoint getNotifiedWaypoint()
    {
        if (notifiedWaypoints.containsKey(closestWaypoint))
        {
            return closestWaypoint;
        }
        return null;
    }
    
    
    public final void resetWaypointDistance()
    {
        distanceToWaypoint = 0;
    }


    /**
     * Refuses with a posted busy message while a load or save task runs or no track exists. The
     * write runs under the lock with saving set, so onLocationChanged cannot add points during it.
     * An IOException posts an error message, and finally resets saving either way.
     */
    public final void saveTrack(String fileName)
    {
        try
        {
            if (loadSaveTask != null || track == null)
            {
                handler.post(new SaveBusyRunnable(this));
            }
            else
            {
                synchronized (this)
                {
                    saving = true;
                    try
                    {
                        track.saveAs(fileName, null);
                    }
                    finally
                    {
                        saving = false;
                    }
                }
            }
        }
        catch (IOException e)
        {
            Log.e("MyTrails", "Tracker: Couldn't write file " + fileName, e);
            handler.post(new SaveErrorRunnable(this));
        }
    }

    
    /**
     * Stops any running task, then clears the track and seeds it with the last good fix.
     * cancel(false) does not interrupt the task, so the loop polls every 100 ms until loadSaveTask
     * becomes null. Interrupts are ignored and the loop keeps waiting.
     */
    public final void cancelLoadSave()
    {
        // Make sure no save is ongoing
        
        if (loadSaveTask != null)
        {
            Log.d("MyTrails", "Tracker: cancelLoadSave cancel loadSaveTask");
            
            loadSaveTask.cancel(false);
            while (loadSaveTask != null)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                }
            }

            Log.d("MyTrails", "Tracker: cancelLoadSave loadSaveTask cancelled");
            
            // Make sure nothing gets added before synch block releases.
            Log.d("MyTrails", "Tracker: cancelLoadSave before cleanupById");
            synchronized (this)
            {
                Log.d("MyTrails", "Tracker: cancelLoadSave synchronized start");
                saving = true;
                // The cleanup runs under the lock with saving set, so no fix is added during it.
                track.cleanup();
                saving = false;
                Log.d("MyTrails", "Tracker: cancelLoadSave synchronized end");
            }
            
            
        }
        
        if (track != null)
        {
            track.close();
            
            trackStore.setTrackId(-1);
            
            synchronized (this)
            {
                saving = true;
                // Clearing also forgets the open pause and resets pauseEndOffset, so pause
                // detection starts fresh on the new track.
                track.clear(true);
                
                latestPause = null;
                pauseEndOffset = -1;
                
                // Seeds the cleared track with the last fix if its accuracy is better than 60 m.
                if (lastLocation != null && lastLocation.hasAccuracy() && lastLocation.getAccuracy() < 60)
                {
                    track.addPoint(lastLocation, true);
                }
                saving = false;
            }
            // Notify of track change
            onTrackChanged();
        }
    }


    /**
     * Stores the track's current recording time back on the track before the flag flips. The new
     * state is persisted so onCreate restores it, and the notification follows it.
     */
    public final void toggleRecording()
    {
        if (track != null)
        {
            track.setRecordingTime(track.getRecordingTime());
        }

        recording = !recording;
        
        // Save last status to config
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("record_track", recording).commit();
        
        updateNotification();
        
        // Recording is still switched on without GPS. The user only gets a toast.
        if (recording && !gpsAvailable)
        {
            // No GPS, we can't record
            
            Toast.makeText(this, R.string.no_gps, Toast.LENGTH_LONG).show();
        }
    }
    
    
    public final Track getTrack()
    {
        return track;
    }
    

    /**
     * stopSelf lets the system stop the service, which leads to onDestroy.
     */
    public final void stopService()
    {
        stopSelf();
    }
    
    public final void requestLocation(boolean requested)
    {
        setLocationRequested(requested);
    }
    
    /**
     * Updates stay on while recording or while waypoint announcements are enabled, even if the app
     * itself does not need them.
     */
    public final void setAppNeedsLocation(boolean val)
    {
    	// Shut down access to GPS if we don't actually need it
    	Log.d("MyTrails", "Tracker: setAppNeedsLocation " + val);
    	
        setLocationUpdates(val || recording || waypointMode != 0, false);
    }

    
    /**
     * Returns null until the first fix arrives. Otherwise it wraps the last fix in a new
     * BasicLocation.
     */
    public final BasicLocation getBasicLocation()
    {
        if (lastLocation == null)
        {
            return null;
        }
        return new BasicLocation(lastLocation);
    }


    public final Location getLastLocation()
    {
        return lastLocation;
    }


    public final boolean isGpsAvailable()
    {
        return gpsAvailable;
    }
    
    
    public final boolean isLocationAllowed()
    {
        return gpsPermitted;
    }


    public final boolean hasTrack()
    {
        // False both with no track and with a track that has no data.
        return (track != null && track.hasData());
    }
    
    
    public final void flushTrack()
    {
        if (track != null)
        {
            track.flush();
        }
    }


    public final boolean isRecording()
    {
        // isRecording ignores GPS state. isRecordingActive also requires permission and
        // availability.
        return recording && track != null;
    }
    
    
    public final boolean isRecordingActive()
    {
        // Only if GPS is available and we're actually recording do we need to show the active recording icon
        return recording && track != null && gpsPermitted && gpsAvailable;
    }
    
    
    public final boolean hasWaypointNotify()
    {
        return waypointMode != 0;
    }
    
    
    private void updateNotification()
    {
        // Uses the same condition as isRecordingActive.
        showNotification(recording && track != null && gpsPermitted && gpsAvailable);
    }
    
    private void showNotification(boolean show)
    {
        Log.d("MyTrails", "Tracker: showNotification " + show);
        
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        if (show)
        {        
            CharSequence theText;
            // TrackerGps uses the resource title. Any other subclass shows a literal text.
            if (this instanceof TrackerGps)
            {
                theText = getText(R.string.tracker_title);
            }
            else
            {
                theText = "Fake Tracker";
            }
            
            // Set the icon, scrolling text and timestamp
            Notification notification = new Notification(R.drawable.status, theText, System.currentTimeMillis());
            // Ongoing and no-clear flags keep the notification from being swiped away.
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            
            // The PendingIntent to launch our activity if the user selects this notification
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MyTrails.class), 0);
            
            // Set the info for the views that show in the notification panel.
            notification.setLatestEventInfo(this, theText, // the label of the entry
                    getText(R.string.tracker_content), // the contents of the entry
                    contentIntent); // The intent to send when the entry is clicked
            
            // Send the notification.
            // We use a string resource id because it is a unique number.
            nm.notify(NOTIFICATION, notification);
        }
        else
        {
            nm.cancel(NOTIFICATION);
        }
    }


    /**
     * notifyAll wakes any thread waiting on this object's monitor after the listener set changes.
     * removeListener does the same.
     */
    public final void addListener(TrackerListener list)
    {
        listeners.add(list);
        
        synchronized (this)
        {
            this.notifyAll();
        }
    }


    public final void removeListener(TrackerListener list)
    {
        listeners.remove(list);
        
        synchronized (this)
        {
            this.notifyAll();
        }
    }
    
    
    /**
     * The notification is refreshed first, then each listener hears the new availability.
     */
    public final void setGpsAvailable(boolean available)
    {
        gpsAvailable = available;
        
        updateNotification();

        for (Iterator it = listeners.iterator(); it.hasNext();)
        {
            TrackerListener list = (TrackerListener)it.next();
            list.onGpsAvailabilityChanged(available);
        }
    }
    
    
    /**
     * Clears listenersActive, then passes the current GPS availability to each listener.
     */
    public final void onRecordingEnded()
    {
        listenersActive = false;
        for (Iterator it = listeners.iterator(); it.hasNext();)
        {
            TrackerListener list = (TrackerListener)it.next();
            
            list.onRecordingEnded(gpsAvailable);
        }
    }


    /**
     * Passes the track distance and the recording time in whole seconds, both zero when there is
     * no track. The boolean is true only for fixes that were appended.
     */
    public final void notifyLocation(Location location, boolean speed)
    {
        for (Iterator it = listeners.iterator(); it.hasNext();)
        {
            TrackerListener list = (TrackerListener)it.next();
            list.onLocationChanged(location, track == null ? 0 : track.getDistance(), track == null ? 0 : (int)(track.getRecordingTime() / 1000), speed);
        }
    }


    public final void setStatus(int status2)
    {
        if (status2 != status)
        {
            status = status2;
            for (Iterator it = listeners.iterator(); it.hasNext();)
            {
                TrackerListener list = (TrackerListener)it.next();
                list.onStatusChanged(status2);
            }
        }
    }


    /**
     * Refreshes the notification, because the track may have become null or non-null, then tells
     * each listener.
     */
    public final void onTrackChanged()
    {
        updateNotification();
        
        for (Iterator it = listeners.iterator(); it.hasNext();)
        {
            TrackerListener list = (TrackerListener)it.next();
            list.onTrackChanged();
        }
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        // Only these keys are applied live. "record_track" is read only in onCreate and written by
        // toggleRecording.
        if (key.equals("gps_filter"))
        {
            // Read the flag
            gpsFilter = prefs.getBoolean("gps_filter", true);
        }
        else if (key.equals("waypoint_notification"))
        {
            readWaypointPrefs(prefs);
        }
        else if (key.equals("pause_detection") || key.equals("pause_duration") || key.equals("pause_distance"))
        {
            readPausePrefs(prefs);
        }
        else if (key.equals("gps_correct_altitude"))
        {
            // Read the flag
            gpsCorrectAltitude = prefs.getBoolean("gps_correct_altitude", true);
        }
    }


    /* (non-Javadoc)
     * @see android.speech.tts.TextToSpeech.OnInitListener#onInit(int)
     */
    @Override
    public void onInit(int status)
    {
        Log.d("MyTrails", "Tracker: onInit TextToSpeech " + status);
        // On success the default locale is set and ttsReady turns true even if the language
        // reports a problem. Missing data, or an unsupported language when the user has not chosen
        // to skip reminders, stores a dialog request under "showDialog". On failure tts is dropped
        // and ttsReady stays false.
        if (status == TextToSpeech.SUCCESS && tts != null)
        {
            // Use the default locale
            Log.d("MyTrails", "Tracker: onInit locale: " + Locale.getDefault());
            int result = tts.setLanguage(Locale.getDefault());
            Log.d("MyTrails", "Tracker: onInit " + result);
            
            if (result == TextToSpeech.LANG_MISSING_DATA || (result == TextToSpeech.LANG_NOT_SUPPORTED && !prefs.getBoolean("tts_dont_remind", false)))
            {
                prefs.edit().putInt("showDialog", 27).commit();
            }
            ttsReady = true;
        }
        else
        {
            tts = null;
        }
    }
    
    
    /**
     * Sets the geoid height used to correct altitudes.
     * 
     * @param height Geoid height between WGS84 and MSL
     */
    public void setGeoidHeight(float height)
    {
        Log.d("MyTrails", "Tracker: setGeoidHeight " + height);
        // Once set, this is non-null, so onLocationChanged stops its cache lookups and geoid
        // waits.
        geoidHeight = height;
    }
    
    
	// Pause detection
	Waypoint latestPause = null;
	
	/**
	 * Long.MIN_VALUE means no geoid wait has started. It is set to the uptime of the first fix
	 * that found no cached geoid.
	 */
	long geoidWaitStart = Long.MIN_VALUE;
}
