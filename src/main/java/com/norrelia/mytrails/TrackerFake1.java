/*
 * Replays a timestamped GPX track as a fake location source, and falls back to the basic fake
 * tracker when no usable track is found. setupPlatform loads the track on a background thread,
 * then schedules this object's run and the heading updater on the shared handler. Each run call
 * emits the point at trackIndex, with a bearing taken across nearby points. It then reschedules
 * itself after the recorded time gap divided by playbackSpeed. Notification buttons send
 * broadcasts that change playbackSpeed or set seekTarget, and run moves through points with zero
 * delay until the index reaches that target.
 */
package com.norrelia.mytrails;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.UnitConversion;

import java.io.File;

public class TrackerFake1 extends TrackerFake {
    /**
     * Set when the replay controls are shown and cleared when they are hidden; run checks it for
     * null so the controls are shown once.
     */
    BroadcastReceiver replayReceiver;
    /**
     * Replay source; it stays null when trackerfake.gpx is missing or has no timestamps, which
     * makes run delegate to the superclass and fakeUpdater do nothing.
     */
    TrackReadOnly track2 = null;
    int trackIndex = 0;
    /**
     * Index to fast-forward to; while it is above trackIndex, run reschedules itself with no
     * delay. Zero means no seek is pending.
     */
    int seekTarget = 0;
    /**
     * Divisor applied to the recorded time gaps between points; it starts at 4, Faster doubles it
     * and Slower halves it down to 1.
     */
    int playbackSpeed = 4;
    /**
     * Point last emitted by run, read by fakeUpdater to base its heading on.
     */
    public Location currentLocation;

    @Override
    public void setupPlatform() {
        Logger.debug("MyTrails", "TrackerFake1: onCreateTracker");

        // The track lookup and cache read run off the caller's thread; posting at the end means
        // the first run already sees the final track2 choice.
        new Thread() {
            @Override
            public void run() {
                TrackManager tm = TrackManager.getInstance();
                // Looks in the directory from the track_save_location preference, defaulting to
                // the app's GPX directory, and finds the track by the file URI string of
                // trackerfake.gpx.
                File trackSaveDir = new File(prefs.getString("track_save_location", MyTrailsApp.getGpxDirectory()));
                int trackId = tm.getTrackIdByGpx(Uri.fromFile(new File(trackSaveDir, "trackerfake.gpx")).toString());
                // -1 means no stored track matches that file.
                if (trackId != -1) {
                    track2 = tm.readTrackFromDb(trackId);
                    track2.setVisible(false);
                    tm.readTrackFromCache(track2);

                    // Timestamps are required because run derives each delay from the time
                    // difference between consecutive points.
                    if (!track2.hasTime()) {
                        Logger.warning("MyTrails", "TrackerFake1: trackerfake.gpx has no timestamps, falling back to fake tracker");
                        track2 = null;
                    }
                } else {
                    Logger.warning("MyTrails", "TrackerFake1: No trackerfake.gpx file in MyTrails folder, falling back to basic fake tracker");
                }
                // Replay starts after one second and the heading updater after half a second.
                handler.postDelayed(TrackerFake1.this, 1000);
                handler.postDelayed(fakeUpdater, 500);
            }
        }.start();
    }

    @Override
    public void teardownPlatform() {
        showNotification(false);
        super.teardownPlatform();
    }

    @Override
    public void clearTrack(boolean force) {
        lastLocation = null;
        super.clearTrack(force);
    }

    /**
     * Show or hide replay controls notification.
     *
     * @param showIt if true then show player controls notification. If false
     *               then cancel notification (if shown).
     */
    protected void showNotification(boolean showIt) {
        Logger.debug("MyTrails", "TrackerFake1: showNotification " + showIt);
        if (showIt) {
            // Nothing is shown while stopping, so a late run during teardown cannot register the
            // receiver again.
            if (stopping) {
                return;
            }
            replayReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The pending run is removed so the re-post below replaces it instead of
                    // starting a second loop.
                    handler.removeCallbacks(TrackerFake1.this);
                    // Each Faster press halves the step delays, for example speed 4 becomes 8.
                    if (intent.getAction().equals("com.norrelia.mytrails.fake.ff")) {
                        playbackSpeed *= 2;
                    } else if (intent.getAction().equals("com.norrelia.mytrails.fake.rew") &&
                            playbackSpeed > 1) {
                        // Slower acts only above 1, so 4 goes to 2 and then to 1; at 1 a Slower
                        // press just falls through to the re-post.
                        playbackSpeed /= 2;
                        handler.post(TrackerFake1.this);
                        return;
                    } else if (intent.getAction().equals("com.norrelia.mytrails.fake.jump")) {
                        if (track2 != null) {
                            // The jump target is a tenth of the track ahead, capped at the last
                            // index; with 500 points at index 120 it is min(50 + 120, 499) = 170.
                            seekTarget = Math.min(track2.size2()/10 + trackIndex, track2.size2() - 1);
                        }
                    }
                    handler.post(TrackerFake1.this);
                }
            };
            IntentFilter filter = new IntentFilter("com.norrelia.mytrails.fake.rew");
            filter.addAction("com.norrelia.mytrails.fake.ff");
            filter.addAction("com.norrelia.mytrails.fake.jump");
            // Listens for the same three action strings that the notification's intents broadcast.
            registerReceiver(replayReceiver, filter);

            PendingIntent.getActivity(this,
                    R.string.tracker_content,
                    new Intent(this, MyTrails.class),
                    0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), MyTrailsApp.ChannelType.tracking.name());
            builder.setOngoing(true);
            builder.setAutoCancel(false);
            builder.setSmallIcon(R.drawable.ic_stat_sys_gps_on);
            builder.setContentTitle("Tracker Controller");
            builder.setContentText("Control replay of GPX\t");
            // Tapping the notification body does the same as the Jump button.
            builder.setContentIntent(
                    PendingIntent.getBroadcast(this, 0, new Intent("com.norrelia.mytrails.fake.jump"), 0));
            builder.addAction(android.R.drawable.ic_media_rew, "Slower",
                    PendingIntent.getBroadcast(this, 0, new Intent("com.norrelia.mytrails.fake.rew"), 0));
            builder.addAction(android.R.drawable.ic_media_ff, "Faster",
                    PendingIntent.getBroadcast(this, 0, new Intent("com.norrelia.mytrails.fake.ff"), 0));
            builder.addAction(android.R.drawable.ic_media_next, "Jump",
                    PendingIntent.getBroadcast(this, 0, new Intent("com.norrelia.mytrails.fake.jump"), 0));

            // Notification failures are logged instead of thrown, so replay keeps running.
            try {
                NotificationManager mNotificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                mNotificationMgr.notify(R.string.tracker_content,
                        builder.build());
            } catch (Exception e) {
                Logger.errorWithThrowable("MyTrails", "TrackerFake1: ", e);
            }
        } else {
            // The guard keeps a hide request from unregistering when the controls were never
            // shown.
            if (replayReceiver != null) {
                unregisterReceiver(replayReceiver);
            }
            replayReceiver = null;
            try {
                NotificationManager mNotificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNotificationMgr.cancel(R.string.tracker_content);
            } catch (Exception e) {
                Logger.errorWithThrowable("MyTrails", "TrackerFake1: ", e);
            }
        }
    }

    // Randomly drifts the heading while a replay track is loaded
    Runnable fakeUpdater =
            new Runnable() {
                @Override
                public void run() {
                    if (!running) {
                        return;
                    }
                    if (track2 == null) {
                        return;
                    }
                    // Random step in the range [-15, 15) degrees, truncated to int.
                    bearing = (int) (bearing + (random.nextFloat() - 0.5) * 30.0);
                    if (active) {
                        // When the current fix has a bearing, the value passed is that bearing
                        // plus a sign-preserving square-root offset: a drift of 16 gives +8 and a
                        // drift of -9 gives -6.
                        if (currentLocation != null && currentLocation.hasBearing()) {
                            notifyGeoidHeight((int) (currentLocation.getBearing() +
                                    Math.signum(bearing)*2 * Math.sqrt(Math.abs(bearing))));
                        } else {
                            notifyGeoidHeight(bearing);
                        }
                    }

                    // Repeats every 250 ms while running and while a replay track is loaded.
                    handler.postDelayed(this, 250);
                }
            };

    @Override
    public void run() {
        if (!running) {
            return;
        }
        if (track2 == null) {
            super.run();
            return;
        }
        if (replayReceiver == null) {
            showNotification(true);
        }

        // Wraps to the first point after the last one, so the replay loops.
        if (trackIndex >= track2.size2()) {
            trackIndex = 0;
        }
        // The seek is finished once the index reaches its target.
        if (trackIndex == seekTarget) {
            seekTarget = 0;
        }
        currentLocation = track2.getLocation(trackIndex);
        currentLocation.setProvider("fake");

        // The bearing runs from a point found backward to a point found forward of the current
        // index, so it reflects the nearby course and not just one segment.
        int trkBefore = track2.findBackwardIndex(trackIndex, 10000);
        int trkAfter = track2.findForwardIndex(trackIndex, 10000);
        float bearing = UnitConversion.bearingBetween(track2.getLocation(trkBefore), track2.getLocation(trkAfter));
        currentLocation.setBearing(bearing);

        // A fix is only delivered when a recording track exists; the replay's initial timestamp is
        // copied onto that track first.
        if (track != null) {
            track.setInitTimestamp(track2.getInitTimestamp());
            onLocationChanged(currentLocation);
        }
        // At the last point, run waits one second before wrapping to the start.
        if (trackIndex + 1 >= track2.size2()) {
            handler.postDelayed(this, 1000);
        } else {
            // Example: points 8000 ms apart at speed 4 give a 2000 ms delay; during a seek the
            // delay is 0.
            handler.postDelayed(this, seekTarget > trackIndex ? 0 : (track2.getTimeAt(trackIndex +1) - track2.getTimeAt(trackIndex))/ playbackSpeed);
        }
        // Advanced after scheduling, so the next run reads the following point.
        trackIndex++;
    }
}
