/*
 * Records tracks end to end under Robolectric. MyTrails starts and binds a tracker service,
 * simulated locations are delivered through the LocationManager shadow, and the tests check the
 * filtered track, its notifications and their actions, the save dialog, sensors, start at boot and
 * file replay. setUp sets the server URL and robolectric.bindRealServices, so binding reaches the
 * real service; tearDown takes the activity down before clearing both properties. startMain grants
 * permissions, builds MyTrails and waits until the service has a track; fix then advances the
 * location clock and the looper clock and delivers one location.
 */
package com.norrelia.mytrails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.manager.WaypointManager;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.model.Waypoint;
import com.norrelia.mytrails.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

/**
 * Recording a track: MyTrails starts and binds the tracker, GPS fixes come through the framework's
 * LocationManager, the notifications drive it, the recording is saved; the boot receiver and the
 * fake tracker. The tracker's and the track's classes are instrumented too, so that their clock is the
 * looper's, as the GPS's and the phone's agree on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.norrelia.mytrails.model.Track", "com.norrelia.mytrails.TrackerService"})
public class RecordingTest {
    /** Cape Town, where the stand-in's geoid lies 15.93 m below the ellipsoid; steps of about 11 m north. */
    static final double LAT = -33.9570, LON = 18.4030, STEP = 0.0001;

    StandInServer server;
    // Set only by startMain; tearDown takes it down only when a test built it.
    ActivityController<MyTrails> main;
    // Location time in ms, started by startMain from the shadow clock. Each fix adds its dt, so a
    // location can be dated far ahead of the looper, as with the 11-minute gap in the first test.
    long time;
    // While negative, no speed is set on the locations.
    float speed = -1;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        System.setProperty("mytrails.stub.url", server.baseUrl());
        // Makes Robolectric bind the app's real services, so MyTrails receives a live
        // TrackerService.
        System.setProperty("robolectric.bindRealServices", "true");
        StartApp.signPackage();
    }

    @After
    public void tearDown() throws Exception {
        // Pausing, stopping and destroying lets the activity release the tracker before the idle
        // and the property cleanup.
        if (main != null)
            main.pause().stop().destroy();
        StartApp.idle();
        System.clearProperty("robolectric.bindRealServices");
        System.clearProperty("mytrails.stub.url");
        server.stop();
    }

    /** Starts the main screen with location access granted, as the user would, and waits for the tracker. */
    TrackerService startMain() throws InterruptedException {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // Stores firstLaunch2 as false before the activity is built, so it starts as on a later
        // launch.
        prefs().edit().putBoolean("firstLaunch2", false).commit();
        main = Robolectric.buildActivity(MyTrails.class).setup();
        // The service connects and creates its track in the background; await idles until both
        // exist.
        await(() -> MyTrails.getService() != null && MyTrails.getService().getTrack() != null);
        // Location times count from here, so the first location is dated dt after the tracker
        // started.
        time = ShadowSystem.currentTimeMillis();
        return MyTrails.getService();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** One GPS fix, dt ms of fix time after the last one and tick ms of the looper's clock later. */
    void fix(double lat, double lon, Double altitude, float accuracy, long dt, long tick) {
        // The two clocks move separately: dt moves the location's own time and tick runs the
        // looper's timers, so a location can look late without the looper waiting as long.
        time += dt;
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tick));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        if (altitude != null)
            location.setAltitude(altitude);
        location.setAccuracy(accuracy);
        if (speed >= 0)
            location.setSpeed(speed);
        location.setTime(time);
        // Elapsed realtime comes from the looper clock, which tick has just advanced.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(locationManager).simulateLocation(location);
        // Idles so the tracker has handled the location before the test reads the track.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    void fix(double lat, double lon) {
        // A plain location: 5 m accuracy, no altitude, one second after the previous one on both
        // clocks.
        fix(lat, lon, null, 5, 1000, 1000);
    }

    /** Runs the main looper until the background work the condition waits for is done. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idle plus a 20 ms sleep, about 10 s, so background threads can
        // finish; the assert after the loop fails the test if the condition never holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing is posted under this id; the app uses string resource ids as
        // notification ids.
        return Shadows.shadowOf(manager).getNotification(id);
    }

    static EditText editText(View view) {
        // Searches the tree depth first for the first EditText and returns null when there is
        // none.
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (editText(((ViewGroup) view).getChildAt(i)) != null)
                return editText(((ViewGroup) view).getChildAt(i));
        return null;
    }

    static void tap(Notification notification, String action) throws Exception {
        // Matches the action by its visible title, sends its PendingIntent and idles so the
        // service handles it; throws AssertionError when no action has that title.
        for (Notification.Action a : notification.actions)
            if (action.contentEquals(a.title)) {
                a.actionIntent.send();
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no action " + action);
    }

    @Test
    public void fixesBecomeTheFilteredTrackWithItsDistance() throws Exception {
        TrackerService tracker = startMain();
        assertTrue(tracker instanceof TrackerGps);
        assertTrue(tracker.isRecording());
        Track track = tracker.getTrack();
        // Fixes wait for the geoid height, looked up once the first has waited over 5 s
        double lat = LAT;
        // Seven locations one second apart: by the seventh, the first has waited 6 s, so the geoid
        // lookup starts.
        for (int i = 0; i < 7; i++)
            fix(lat += STEP, LON, 100.0, 5, 1000, 1000);
        await(() -> tracker.geoidHeight != null);
        // -15.93 m is the server's geoid height at LAT, LON, given in the constant's comment.
        assertEquals(-15.93f, tracker.geoidHeight, 0.01f);
        // While the geoid height is unknown, locations are held back and none reaches the track.
        assertEquals(0, track.size2());

        for (int i = 0; i < 12; i++)
            fix(lat += STEP, LON, 100.0, 5, 1000, 1000);
        fix(lat + STEP, LON, 100.0, 100, 1000, 1000); // inaccurate
        fix(lat + 30 * STEP, LON, 100.0, 5, 1000, 1000); // 330 m in a second
        fix(lat += STEP, LON, 100.0, 5, 1000, 1000);
        fix(lat += 200 * STEP, LON, 100.0, 5, 11 * 60000, 1000); // 2.2 km after 11 minutes: a new segment
        // The inaccurate location and the 330 m jump are rejected, and the 11-minute gap starts a
        // new segment, so the break is at point 13.
        assertEquals(15, track.size2());
        assertTrue(track.isBreak(13));
        assertFalse(track.isBreak(12));
        assertEquals(lat, track.getLatitude(14), 1e-5);
        // 12 steps of 11.1 m before the break; 100 m above the ellipsoid is 115.9 m above the geoid
        assertEquals(133, track.getDistanceInt(), 2);
        // The altitude is read as an int: 100 - (-15.93) = 115.93 is asserted as 115, so the value
        // is cut, not rounded.
        assertEquals(115, track.getAltitude(0));
    }

    @Test
    public void notificationPausesAndResumes() throws Exception {
        TrackerService tracker = startMain();
        fix(LAT, LON);
        // The recording notification is posted under foreground_service_started on the tracking
        // channel.
        Notification recording = notification(R.string.foreground_service_started);
        assertEquals(MyTrailsApp.ChannelType.tracking.name(), recording.getChannelId());
        // Pausing stops recording and also stores record_track as false, so the pause is kept in
        // the settings.
        tap(recording, "Pause recording");
        assertFalse(tracker.isRecording());
        assertFalse(prefs().getBoolean("record_track", true));
        fix(LAT + STEP, LON);
        // A location received while paused is not recorded, so the track keeps its one point.
        assertEquals(1, tracker.getTrack().size2());

        // While paused, the notification is posted under tracker_content_stopped and offers the
        // Resume action.
        tap(notification(R.string.tracker_content_stopped), "Resume recording");
        assertTrue(tracker.isRecording());
        fix(LAT + 2 * STEP, LON);
        assertEquals(2, tracker.getTrack().size2());
        // The point recorded after resuming is the one at two steps north.
        assertEquals(LAT + 2 * STEP, tracker.getTrack().getLatitude(1), 1e-5);
    }

    @Test
    public void stopAndSaveWritesGpxAndTrackRow() throws Exception {
        TrackerService tracker = startMain();
        for (int i = 0; i < 5; i++)
            fix(LAT + i * STEP, LON + i * STEP);
        Track recording = tracker.getTrack();
        // During recording, the record menu item opens the stop-and-save dialog.
        Shadows.shadowOf(main.get()).clickMenuItem(R.id.record);
        StartApp.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The free edition: elevation correction is offered disabled, its Pro button opens the purchase screen
        assertFalse(dialog.findViewById(R.id.normalize).isEnabled());
        assertFalse(dialog.findViewById(R.id.normalize_later).isEnabled());
        dialog.findViewById(R.id.pro).performClick();
        // The Pro button starts the purchase screen for pro.pe.
        assertEquals("pro.pe", Shadows.shadowOf(main.get()).getNextStartedActivity().getStringExtra("item_id"));
        ((EditText) dialog.findViewById(R.id.save_name)).setText("Harbour walk");
        // Saving runs in the background and empties the recording track when it is done, which the
        // await waits for.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File gpx = new File(MyTrailsApp.getGpxDirectory(), "Harbour walk.gpx");
        TrackManager tracks = TrackManager.getOrCreate(RuntimeEnvironment.getApplication());
        await(() -> recording.size2() == 0);
        // The saved track is looked up by the document URI of the GPX file named after the save
        // name.
        int id = tracks.getTrackIdByGpx(DocumentFile.fromFile(gpx).getUri().toString());
        assertEquals("Harbour walk", tracks.getTrackName(id));
        assertFalse(tracker.isRecording());
        assertEquals(0, recording.size2());

        // Read back from storage, the track holds the five locations in the order they came.
        TrackReadOnly saved = tracks.getOrReadTrackFull(id);
        assertEquals(5, saved.size2());
        for (int i = 0; i < 5; i++) {
            assertEquals(LAT + i * STEP, saved.getLatitude(i), 1e-5);
            assertEquals(LON + i * STEP, saved.getLocation(i).getLongitude(), 1e-5);
        }
    }

    @Test
    public void notificationsOpenTheirScreens() throws Exception {
        startMain();
        // 540 m out and back: back at the start
        for (int i = 0; i <= 24; i++)
            fix(LAT + (12 - Math.abs(12 - i)) * 4 * STEP, LON);
        // The back-to-start notification opens MyTrails, and delivering its intent shows the save
        // dialog.
        Intent back = Shadows.shadowOf(notification(R.string.back_to_start_title).contentIntent).getSavedIntent();
        assertEquals(MyTrails.class.getName(), back.getComponent().getClassName());
        main.newIntent(back);
        StartApp.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.save_name));

        // No fix for three minutes
        for (int i = 0; i < 13; i++)
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Intent help = Shadows.shadowOf(notification(R.string.gps_failed).contentIntent).getSavedIntent();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        // The failure notification opens Help on an https page.
        assertTrue(help.getStringExtra("url").startsWith("https://"));
        fix(LAT, LON);
        // A new location cancels the GPS failure notification.
        assertNull(notification(R.string.gps_failed));
    }

    @Test
    public void altimeterCalibratesFromItsNotification() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        // The barometer is added before startMain, so the tracker finds it when it starts.
        Shadows.shadowOf(sensors).addSensor(barometer);
        TrackerGps tracker = (TrackerGps) startMain();
        fix(LAT, LON, 100.0, 5, 1000, 1000);
        // 990 hPa at a timestamp of 1 ns; the pressure reading starts the temperature and
        // elevation lookups.
        Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(barometer, new float[]{990}).setTimestamp(1).build());
        // Temperature and elevation looked up here, then the user is asked
        await(() -> notification(R.string.calibrate_altimeter) != null);
        Intent calibrate = Shadows.shadowOf(notification(R.string.calibrate_altimeter).contentIntent).getSavedIntent();
        main.newIntent(calibrate);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText elevation = editText(dialog.getWindow().getDecorView());
        // The tracker fills defaultReferenceAltitude from the lookups, and the dialog offers it as
        // the elevation.
        assertTrue(tracker.defaultReferenceAltitude > 0);
        assertEquals(String.valueOf(tracker.defaultReferenceAltitude), elevation.getText().toString());
        // Accepting calibrates the altimeter, so the current pressure reads as that altitude in
        // the last location's altimeter extra.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tracker.defaultReferenceAltitude, tracker.getLastLocation().getExtras().getFloat("altimeter"), 0);
        // A lower pressure reads higher
        Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(barometer, new float[]{940}).setTimestamp(2000000000L).build());
        // 50 hPa lower is several hundred metres higher near sea level, so the 50 m margin is
        // easily passed.
        assertTrue(tracker.getLastLocation().getExtras().getFloat("altimeter") > tracker.defaultReferenceAltitude + 50);
    }

    @Test
    public void compassListensToTheAccelerometerAndTheMagneticSensor() throws Exception {
        // Each compass listener is registered on the sensor whose values it stores
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Shadows.shadowOf(sensors).addSensor(acc);
        Shadows.shadowOf(sensors).addSensor(mag);
        // Stored before the tracker starts, so it is in place when the tracker reads its settings.
        prefs().edit().putBoolean("override_bad_mag_sensor", true).commit();
        TrackerGps tracker = (TrackerGps) startMain();
        // Turning keep-alive on registers the compass listeners that the asserts look for.
        tracker.onKeepAliveChanged(true);
        // The listeners are read by field name, so renaming compassListener or magneticListener
        // breaks this test.
        assertTrue(Shadows.shadowOf(sensors).hasListener(ReflectionHelpers.getField(tracker, "compassListener"), acc));
        assertTrue(Shadows.shadowOf(sensors).hasListener(ReflectionHelpers.getField(tracker, "magneticListener"), mag));
    }

    @Test
    public void fusedLocationSettingRecordsThroughTheFusedTracker() throws Exception {
        // With fused_location set before start, MyTrails starts TrackerFused instead of
        // TrackerGps.
        prefs().edit().putBoolean("fused_location", true).commit();
        TrackerService tracker = startMain();
        assertTrue(tracker instanceof TrackerFused);
        // The fused tracker also receives the simulated GPS locations, and both are recorded.
        fix(LAT, LON);
        fix(LAT + STEP, LON);
        assertEquals(2, tracker.getTrack().size2());
    }

    @Test
    public void bootStartsTheChosenTracker() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName receiver = new ComponentName(app, BootReceiver.class);
        ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class).setup();
        prefs().edit().putBoolean("continue_after_reboot", true).commit();
        StartApp.idle();
        // Turning on continue_after_reboot while the settings screen is alive enables the
        // BootReceiver component.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        settings.pause().stop().destroy();

        // record_track_onboot asks for recording at boot, and fake1 selects the fake tracker.
        prefs().edit().putBoolean("record_track_onboot", true).putBoolean("fake1", true).commit();
        // Android 8 and later forbid starting it from the boot broadcast
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        StartApp.idle();
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to be API 25, where the receiver may start the service; SDK_INT is restored in
        // finally because it is static and shared with later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            StartApp.idle();
            assertEquals(TrackerFake.class.getName(), Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            prefs().edit().putBoolean("fake1", false).commit();
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            StartApp.idle();
            // With fake1 off, the same broadcast starts TrackerGps.
            assertEquals(TrackerGps.class.getName(), Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void fakeTrackerReplaysTheFile() throws Exception {
        // Altitude correction is off, so no geoid lookup holds back the replayed locations.
        prefs().edit().putBoolean("gps_correct_altitude", false).commit();
        // The fake tracker replays trackerfake.gpx from the GPX directory, and the test fills that
        // file from the walk.gpx resource.
        File file = new File(MyTrailsApp.getGpxDirectory(), "trackerfake.gpx");
        file.getParentFile().mkdirs();
        InputStream in = getClass().getResourceAsStream("walk.gpx");
        FileOutputStream out = new FileOutputStream(file);
        out.write(in.readAllBytes());
        out.close();
        TrackManager tracks = TrackManager.getOrCreate(RuntimeEnvironment.getApplication());
        // The same file loaded as a track is the reference the replay is compared with.
        TrackReadOnly walk = tracks.getOrReadTrackFull(tracks.loadFromGpxNew(DocumentFile.fromFile(file), true));

        TrackerService tracker = Robolectric.buildService(TrackerFake1.class).create().get();
        // Built as a plain service, so the test calls canStart itself to begin the replay.
        tracker.canStart();
        // The file's points 5 s apart, replayed four times as fast
        await(() -> tracker.getTrack() != null);
        // 1250 ms of looper time is 5 s of file time at four times speed, so each round adds about
        // one point; up to 50 rounds until there are ten.
        for (int i = 0; i < 50 && tracker.getTrack().size2() < 10; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1250));
            Thread.sleep(20);
        }
        Track track = tracker.getTrack();
        assertEquals(10, track.size2());
        Notification controls = notification(R.string.tracker_content);
        // Jump adds a tenth of the file at once: five points, so the file holds 50.
        tap(controls, "Jump");
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // A tenth of the file at once
        assertEquals(15, track.size2());
        for (int i = 0; i < 15; i++) {
            assertEquals(walk.getLatitude(i), track.getLatitude(i), 1e-6);
            assertEquals(walk.getLocation(i).getLongitude(), track.getLocation(i).getLongitude(), 1e-6);
        }
        // Stops the replay so it does not run on into later tests.
        tracker.stopTracker();
    }
}
