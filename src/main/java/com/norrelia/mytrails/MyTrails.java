/*
 * Shows the map with the visible tracks and their waypoints, binds a tracker service and passes
 * its location and recording to the map renderer, and turns map touches into detail screens and
 * dialogs. Incoming intents carry a place search, a map to select, tracks to show or an action; an
 * action that arrives before the service is bound waits in pendingAction until onServiceConnected
 * runs it. Stopping a non-empty recording opens a save dialog whose answer comes back as an
 * EventBus event matched by saveRequestCode; a background task then writes the GPX file, loads it
 * into the track database, may correct its elevation, and only then clears the recording. Services
 * ask for dialogs by writing an id to the SHOW_DIALOG preference, which is watched only while the
 * activity is resumed. The static instance and service fields are filled during creation and
 * binding and emptied in onDestroy.
 */
package com.norrelia.mytrails;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.PixelCopy;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.norrelia.mytrails.compat.DocumentFileUtil;
import com.norrelia.mytrails.manager.MapManager;
import com.norrelia.mytrails.manager.PendingManager;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.manager.WaypointManager;
import com.norrelia.mytrails.model.AreaSelection;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.TouchResult;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.model.TrackRecordable;
import com.norrelia.mytrails.model.Waypoint;
import com.norrelia.mytrails.search.GoogleApi;
import com.norrelia.mytrails.search.IgnApi;
import com.norrelia.mytrails.search.OsmApi;
import com.norrelia.mytrails.search.SearchResult;
import com.norrelia.mytrails.state.EmptyHolder;
import com.norrelia.mytrails.state.TrackEvent2;
import com.norrelia.mytrails.uiutil.DialogHelper;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.HiddenOptions;
import com.norrelia.mytrails.util.LocationSuggestionProvider;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.Preference2;
import com.norrelia.mytrails.util.QuickStart;
import com.norrelia.mytrails.util.TrackingListener;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.TreeMap;

import de.greenrobot.event.EventBus;

/**
 * The main map screen and hub. Starts and binds the tracker service and handles the dialogs the
 * services request through the "showDialog" preference.
 */
public class MyTrails extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, MapRenderer.ControllerListener {
    /**
     * Also the value of databasePrefix.
     */
    public static final String TAG = "MyTrails";
    public static final String databasePrefix = TAG;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the activity being
     * destroyed, so a newer activity that registered itself first keeps its reference.
     */
    public static MyTrails instance = null;
    /**
     * Static and filled only once binding completes, so it is null during early onCreate, after a
     * disconnect and after onDestroy; every caller checks for null.
     */
    static TrackerService service = null;

    /**
     * Display rotation (Surface.ROTATION_*), read by the compass.
     */
    public int orientation = 0;

    ActionBarDrawerToggle drawerToggle;
    SharedPreferences prefs;
    MapView mapView;
    LegendView legendView;
    /**
     * True once bindService succeeds. It keeps startTracker, which both onCreate and
     * onRequestPermissionsResult call, from binding twice, and tells onDestroy to unbind. A
     * disconnect does not reset it.
     */
    boolean bound = false;
    /**
     * Only the latest action is kept; a second intent before binding replaces the first.
     */
    String pendingAction = null;
    /**
     * Identifies the save dialog this activity opened, -1 for none. It is stored in
     * onSaveInstanceState, so after recreation the dialog's event still matches and is not dropped
     * by onEvent.
     */
    int saveRequestCode = -1;

    /**
     * Passes the location and the recording to the map. Every track change hands the recording
     * over again, so the map rebuilds it.
     */
    private final TrackingListener trackingListener = new TrackingListener() {
        public void onGpsEnabledChanged(boolean enabled) {}

        // Without a tracker the map shows no recording.
        public void onTrackerShutdown() {
            mapView.getMapRenderer().setTrack(null);
        }

        public void stopTracking() {
            updateRecording();
        }

        public void pauseTracking() {
            updateRecording();
        }

        // Forwarded unchanged; the renderer decides how state and first fix affect the display.
        public void onLocationUpdate(Location location, int trackingState, int downloadState, boolean firstFix) {
            mapView.getMapRenderer().onLocationUpdate(location, trackingState, downloadState, firstFix);
        }

        public void setSmoothing(boolean nextBoolean) {}

        public void setZoom(float nextFloat) {}

        public void resetTrack() {
            updateRecording();
        }

        public void refresh() {
            updateRecording();
        }
    };

    /**
     * Reads the static field once so the null check and the call use the same reference. With no
     * service the map keeps whatever track it had.
     */
    void updateRecording() {
        TrackerService tracker = service;
        if (tracker != null)
            mapView.getMapRenderer().setTrack(tracker.getTrack());
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.debug("MyTrails", "MyTrails: onServiceConnected " + name);
            // The binder must be a TrackerService.TrackerBinder, whichever tracker class
            // startTracker chose.
            service = ((TrackerService.TrackerBinder) binder).getService();
            service.addListener(trackingListener);
            updateRecording();
            service.canStart();
            service.setNeedsLocation(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED));
            if (pendingAction != null) {
                handleAction(pendingAction);
                pendingAction = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug("MyTrails", "MyTrails: onServiceDisconnected " + name);
            // bound stays true here, so startTracker will not bind again; onDestroy still unbinds.
            service = null;
        }
    };

    public static MyTrails getInstance() {
        return instance;
    }

    /**
     * Returns the same static field as getService.
     */
    public static TrackerService getController() {
        return service;
    }

    public static TrackerService getService() {
        return service;
    }

    /**
     * Same result as getMapRenderer; null until onCreate has found the map view.
     */
    public MapRenderer getMapFragment() {
        return mapView != null ? mapView.getMapRenderer() : null;
    }

    public MapRenderer getMapRenderer() {
        return mapView != null ? mapView.getMapRenderer() : null;
    }

    public LegendView getLegendView() {
        return legendView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("MyTrails", "MyTrails: onCreate " + AppUtil.describeIntent(getIntent()));
        super.onCreate(savedInstanceState);
        // The application finishes its own setup before this screen builds anything.
        MyTrailsApp.getInstance().finishCreating();
        Logger.setStringKey("activity", "MyTrails");
        instance = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The views looked up below come from the layout handed to setupDrawer here.
        drawerToggle = MyTrailsApp.getInstance().setupDrawer(this, R.layout.main, getSupportActionBar());
        legendView = findViewById(R.id.legend);
        // A strip along the map: the legend shows and hides with the colouring
        legendView.setInsideLabels(true);
        mapView = findViewById(R.id.map);
        // The view is initialized before its loader and listener are set, and tracks are loaded
        // without zooming so the map keeps its position.
        mapView.initialize(this, true);
        mapView.setLoader(MapManager.getInstance(getApplicationContext()).getCurrentLoader());
        mapView.getMapRenderer().setControllerListener(this);
        loadVisibleTracks(false);

        if (savedInstanceState != null)
            saveRequestCode = savedInstanceState.getInt("saveRequestCode", -1);
        // Receives TrackEvent2, EmptyHolder and SaveTrackEvent; unregistered in onDestroy.
        EventBus.getDefault().register(this);

        // The tracker starts once location access is settled, since it disables itself without it
        String[] permissions = Build.VERSION.SDK_INT >= 33
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Only fine location is checked. Without it the permissions are requested on first
        // creation only, so a rotation does not prompt again; the tracker is then started from
        // onRequestPermissionsResult whatever the answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            startTracker();
        else if (savedInstanceState == null)
            ActivityCompat.requestPermissions(this, permissions, 1);

        // The quick start opens while firstLaunch2 is unset or true; nothing in this activity
        // writes that key.
        if (prefs.getBoolean("firstLaunch2", true))
            startActivity(new Intent(this, QuickStart.class));

        // Only on a fresh start, so recreation does not repeat a search or an action; later
        // intents arrive through onNewIntent.
        if (savedInstanceState == null)
            handleIntent(getIntent());
    }

    /**
     * Keeps the order of TrackManager's visible list.
     */
    int[] visibleTrackIds() {
        ArrayList<TrackManager.TrackInfo> visibleTracks = TrackManager.getOrCreate(getApplicationContext()).getVisibleTracks();
        int[] visibleTrackIds = new int[visibleTracks.size()];
        for (int i = 0; i < visibleTrackIds.length; i++)
            visibleTrackIds[i] = visibleTracks.get(i).id;
        return visibleTrackIds;
    }

    /**
     * zoom is true when tracks come from an intent, so the map moves to them.
     */
    void loadVisibleTracks(boolean zoom) {
        mapView.loadTracks(visibleTrackIds(), zoom);
        showWaypoints();
    }

    /**
     * The waypoints of the visible tracks, of the recording (-1) and those without a track (-2).
     */
    void showWaypoints() {
        // Appends the two special ids: visible tracks [5, 9] become [5, 9, -2, -1].
        int[] trackIds = visibleTrackIds();
        int[] ids = Arrays.copyOf(trackIds, trackIds.length + 2);
        ids[trackIds.length] = -2;
        ids[trackIds.length + 1] = -1;
        // From the database: a track still loading has not cached its waypoints yet
        mapView.showTracks(WaypointManager.getOrCreate(getApplicationContext()).loadWaypointsByTracks(ids));
    }

    /**
     * Any track event reloads only the waypoints, not the tracks.
     */
    public void onEventMainThread(TrackEvent2 event) {
        showWaypoints();
    }

    /** MapManager.selectMap: another map became current (chosen or the current one hidden in the map list). */
    public void onEventMainThread(EmptyHolder event) {
        // The map view switches to the loader of the new current map.
        mapView.setLoader(MapManager.getInstance(getApplicationContext()).getCurrentLoader());
    }

    @Override
    public void onTracksNearby(TreeMap<Integer, TouchResult> itemsOnMap) {
        // Ids follow the TreeMap's value order, the same order as the touchResults list, so index
        // i refers to the same item in both extras.
        int[] trackIds = new int[itemsOnMap.size()];
        int i = 0;
        for (TouchResult tr : itemsOnMap.values())
            trackIds[i++] = tr.trackId;
        startActivity(new Intent(this, TrackOrganizer.class).putExtra("trackIds", trackIds)
                .putParcelableArrayListExtra("touchResults", new ArrayList<>(itemsOnMap.values())));
    }

    @Override
    public void onTrackSelected(TouchResult tr) {
        startActivity(new Intent(this, TrackDetails.class).putExtra("trackId", tr.trackId).putExtra("touchResult", tr));
    }

    @Override
    public void onWaypointsNearby(Collection<Waypoint> waypoints) {
        // Only the count is shown, e.g. three nearby waypoints give the message filled with 3.
        mapView.getMapRenderer().showInfoText(getString(R.string.waypoints_nearby, waypoints.size()));
    }

    @Override
    public void onWaypointSelected(Waypoint w) {
        startActivity(new Intent(this, WaypointDetails.class).putExtra("waypointId", w.getRowId()));
    }

    @Override
    public void onWaypointAction(Waypoint w, BasicLocation loc) {
        // The dialog opens at the waypoint's own location; the tapped location is not passed on.
        editWaypoint(w.getRowId(), w.getLocation().toLocation());
    }

    /**
     * The waypoint's edit dialog; -1 creates one at the location.
     */
    void editWaypoint(int rowId, Location location) {
        // Shown through the fragment manager under a fixed tag.
        WaypointEditDialog.createForWaypoint(rowId, location).show(getSupportFragmentManager(), "waypoint_edit_dialog");
    }

    /**
     * The point's menu.
     */
    @Override
    public void onGeoPointPressed(final BasicLocation l) {
        // A one-item menu, so the clicked index is not checked.
        new AlertDialog.Builder(this).setItems(new CharSequence[]{getString(R.string.details_create_waypoint)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editWaypoint(-1, l.toLocation());
            }
        }).show();
    }

    /**
     * Area selection has no handling on this screen; these three callbacks do nothing.
     */
    @Override
    public void onOverlayItemTapped(AreaSelection selection) {}

    @Override
    public void onOverlayEmptyTap(AreaSelection areaSelection) {}

    @Override
    public void onSelectionCleared() {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.debug("MyTrails", "MyTrails: onRequestPermissionsResult " + requestCode);
        // startTracker returns at once if already bound, so a repeated result does not bind twice.
        startTracker();
    }

    void startTracker() {
        if (bound)
            return;
        // Chosen once per bind: the "fake1" preference wins, then the fused-location setting, else
        // GPS. Changing a setting later does not replace a bound tracker.
        Class<? extends TrackerService> trackerClass = prefs.getBoolean("fake1", false) ? TrackerFake.class
                : Preference2.FUSED_LOCATION.getBoolean2() ? TrackerFused.class : TrackerGps.class;
        Logger.debug("MyTrails", "MyTrails: startTracker " + trackerClass.getSimpleName());
        Intent intent = new Intent(this, trackerClass);
        // Started as well as bound, so the service keeps running after unbinding until stopTracker
        // is called.
        startService(intent);
        // If binding fails, bound stays false and a later startTracker tries again.
        bound = bindService(intent, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug("MyTrails", "MyTrails: onNewIntent " + AppUtil.describeIntent(intent));
        // getIntent then returns the latest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /** Queries the providers chosen in the settings; the chosen result centres the map. */
    void searchPlaces(final String query) {
        // Network lookups run off the main thread. Results are appended in the order Google, IGN,
        // OSM, and the list is read on the UI thread only after the worker is done adding.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<SearchResult> results = new ArrayList<>();
                // Google is on unless switched off; IGN and OSM are off unless switched on.
                if (prefs.getBoolean("search_google", true)) GoogleApi.search(query, null, null, results);
                if (prefs.getBoolean("search_ign", false)) IgnApi.geocode(query, null, results);
                if (prefs.getBoolean("search_osm", false)) OsmApi.search(query, null, null, results);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // No provider found anything, or none is enabled.
                        if (results.isEmpty()) {
                            Toast.makeText(MyTrails.this, R.string.reverse_no_result, Toast.LENGTH_LONG).show();
                            return;
                        }
                        new AlertDialog.Builder(MyTrails.this).setTitle(R.string.select_address_title)
                                .setAdapter(new ArrayAdapter<>(MyTrails.this, android.R.layout.select_dialog_item, results), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SearchResult r = results.get(which);
                                        // Latitudes sit at indexes 0 and 1, longitudes at 2 and 3.
                                        // Without a box the result gets ±0.01 degrees around its
                                        // point: latitude 45.0, longitude 6.0 gives corners near
                                        // (44.99, 5.99) and (45.01, 6.01).
                                        float[] b = r.hasBoundingBox() ? r.boundingBox : new float[]{(float) r.latitude - 0.01f, (float) r.latitude + 0.01f, (float) r.longitude - 0.01f, (float) r.longitude + 0.01f};
                                        mapView.setVisibleBounds(new BasicLocation(b[0], b[2]), new BasicLocation(b[1], b[3]), false);
                                    }
                                }).show();
                    }
                });
            }
        }).start();
    }

    void handleIntent(Intent intent) {
        if (intent == null)
            return;
        // A search intent returns here; its other extras are not read.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // Hidden commands first; other text is a place name
            if (query != null && !HiddenOptions.handleCommand(query.trim(), prefs, this)) {
                new SearchRecentSuggestions(this, "com.norrelia.mytrails.util.LocationSuggestionProvider", LocationSuggestionProvider.DATABASE_MODE_QUERIES).saveRecentQuery(query, null);
                searchPlaces(query.trim());
            }
            return;
        }
        // -1 means no map was requested. If selectMap throws, the error is logged and the loader
        // is not changed.
        int mapId = intent.getIntExtra("map_id", -1);
        if (mapId != -1) {
            try {
                MapManager mapManager = MapManager.getInstance(getApplicationContext());
                mapManager.selectMap(mapId);
                mapView.setLoader(mapManager.getCurrentLoader());
            } catch (ClassNotFoundException e) {
                Logger.errorWithThrowable("MyTrails", "MyTrails: handleIntent map " + mapId, e);
            }
        }
        // An array of ids wins over a single trackId extra.
        int[] trackIds = intent.getIntArrayExtra("trackIds");
        if (trackIds == null && intent.hasExtra("trackId"))
            trackIds = new int[]{intent.getIntExtra("trackId", -1)};
        if (trackIds != null) {
            // The tracks that became visible (the free edition shows one more at a time)
            TrackManager.getOrCreate(getApplicationContext()).setVisibleMany(trackIds, true);
            loadVisibleTracks(true);
        }
        String action = intent.getStringExtra("action");
        if (action != null) {
            // With no service yet the action waits for onServiceConnected.
            if (service != null)
                handleAction(action);
            else
                pendingAction = action;
        }
    }

    /**
     * Needs a bound service; both callers ensure it. Unknown actions are only logged, and
     * calibration is offered only when the tracker is a TrackerGps.
     */
    void handleAction(String action) {
        Logger.debug("MyTrails", "MyTrails: handleAction " + action);
        if ("stop_recording".equals(action)) {
            if (service.isRecording())
                stopRecording();
        } else if ("calibrate".equals(action)) {
            if (service instanceof TrackerGps)
                showCalibrateDialog((TrackerGps) service);
        }
    }

    /**
     * Signed integers only. A looked-up reference altitude, where Short.MIN_VALUE means none, is
     * offered first, then the GPS altitude. In imperial units metres are shown as feet: 1000 m
     * divided by 0.3048 rounds to 3281.
     */
    void showCalibrateDialog(final TrackerGps tracker) {
        final EditText elevation = new EditText(this);
        elevation.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // Offers the looked-up elevation, or the GPS altitude
        if (tracker.defaultReferenceAltitude != Short.MIN_VALUE)
            elevation.setText(String.valueOf(MyTrailsApp.metric ? tracker.defaultReferenceAltitude : Math.round(tracker.defaultReferenceAltitude / 0.3048)));
        else if (tracker.getLastLocation() != null && tracker.getLastLocation().hasAltitude())
            elevation.setText(String.valueOf(Math.round(MyTrailsApp.metric ? tracker.getLastLocation().getAltitude() : tracker.getLastLocation().getAltitude() / 0.3048)));
        new AlertDialog.Builder(this)
                .setTitle(R.string.calibrate_altimeter)
                .setMessage(MyTrailsApp.metric ? R.string.calibrate_altimeter_message : R.string.calibrate_altimeter_message_imperial)
                .setView(elevation)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Feet go back to metres: 3281 times 0.3048 is 1000.05, rounded to
                            // 1000. Calibration is skipped without a last location, and 25 is used
                            // when localTemperature is Integer.MIN_VALUE. Empty or non-numeric
                            // input throws NumberFormatException, which is only logged.
                            int value = Integer.parseInt(elevation.getText().toString().trim());
                            if (tracker.getLastLocation() != null)
                                tracker.calibrateAltitude(MyTrailsApp.metric ? value : (int) Math.round(value * 0.3048), tracker.localTemperature == Integer.MIN_VALUE ? 25 : tracker.localTemperature);
                        } catch (NumberFormatException e) {
                            Logger.debugWithThrowable("MyTrails", "MyTrails: calibrate", e);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Recording continues while the save dialog is open; it stops only when the answer is handled
     * in onEvent or saveRecording.
     */
    void stopRecording() {
        TrackRecordable track = service.getTrack();
        // Nothing recorded, nothing to save
        if (track == null || track.size2() == 0) {
            service.toggleRecording();
            return;
        }
        // A fresh code, so answers from older save dialogs are ignored.
        saveRequestCode = SaveTrackDialog.nextRequestCode();
        SaveTrackDialog.newInstance(R.layout.save_dialog, R.string.save_title, 0, saveRequestCode, true, true).show(getSupportFragmentManager(), "save_dialog");
    }

    public void onEvent(SaveTrackDialog.SaveTrackEvent event) {
        // Events for other dialogs, or any answer while unbound, are dropped.
        if (event.listenerId != saveRequestCode || service == null)
            return;
        Logger.debug("MyTrails", "MyTrails: onEvent " + event);
        // Positive saves and neutral discards. Any other status leaves the recording running.
        if (event.status == DialogInterface.BUTTON_POSITIVE) {
            saveRecording(event);
        } else if (event.status == DialogInterface.BUTTON_NEUTRAL) {
            // Don't save: stop and drop the recording
            if (service.isRecording())
                service.toggleRecording();
            // Stopping comes before clearing, so no point is added to the dropped track.
            service.clearTrack(false);
        }
    }

    @SuppressLint("StaticFieldLeak")
    void saveRecording(SaveTrackDialog.SaveTrackEvent event) {
        // Captured so the background task still works after the static field is cleared.
        final TrackerService tracker = service;
        final TrackRecordable track = tracker.getTrack();
        if (track == null)
            return;
        // The file comes first: if the save location can't be written, dialog 35 explains it and
        // the recording is left as it was, still running.
        final DocumentFile file = createTrackFile(this, event.name, false, true, true);
        if (file == null) {
            showDialog(35);
            return;
        }
        track.setName(event.name);
        track.setDescription(event.description);
        track.setTags(event.tags);
        // The rating is truncated, so 3.5 becomes 3.
        track.setRating((int) event.rating);
        // Stops before writing, so no points are added while the file is saved.
        if (tracker.isRecording())
            tracker.toggleRecording();

        new AsyncTask<Void, Void, Integer>() {
            // Created in onPreExecute and closed in onPostExecute.
            ProgressDialog progressDialog = null;
            boolean normalizeFailed = false;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(MyTrails.this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.saving_track));
                // Not cancelable, so the screen can't be used until saving ends.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Integer doInBackground(Void... params) {
                TrackManager trackManager = TrackManager.getOrCreate(getApplicationContext());
                int trackId;
                // Either step failing gives -1 and keeps the recording; loadFromGpxNew itself may
                // also return -1, which the next check covers.
                try {
                    track.saveToGpx(file, this);
                    trackId = trackManager.loadFromGpxNew(file, true);
                } catch (Exception e) {
                    Logger.errorWithThrowable("MyTrails", "MyTrails: saveRecording", e);
                    return -1;
                }
                // Elevation corrected now (unless queued for later) as the track list does: the
                // corrected points go to the normalized file; a failure keeps the saved track
                if (event.normalize && !event.normalizeLater && trackId != -1) {
                    // Reads the saved track back in full. normalizeFailed is set if it can't be
                    // read or the elevation lookup fails, and also if writing the normalized GPX
                    // throws.
                    TrackReadOnly saved = trackManager.getOrReadTrackFull(trackId);
                    normalizeFailed = saved == null || !GoogleApi.normalizeTrackElevation(saved);
                    if (!normalizeFailed) {
                        saved.setNormalized(true);
                        saved.saveToCache();
                        try {
                            saved.saveToGpx(saved.getNormalizedFile(), this);
                        } catch (Exception e) {
                            Logger.errorWithThrowable("MyTrails", "MyTrails: saveRecording", e);
                            normalizeFailed = true;
                        }
                        trackManager.updateTrackFull(saved);
                    }
                }
                return trackId;
            }

            @Override
            protected void onPostExecute(Integer trackId) {
                // Dismissing can throw once the window is gone; it is logged and the result is
                // still handled.
                try {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    Logger.errorWithThrowable("MyTrails", "MyTrails: saveRecording", e);
                }
                // The recording is only cleared once it is in the tracks database
                if (trackId == -1) {
                    Toast.makeText(MyTrails.this, R.string.track_saving_failed, Toast.LENGTH_LONG).show();
                } else {
                    // The recording is cleared and the new track appears on the map with its
                    // waypoints.
                    tracker.clearTrack(false);
                    loadVisibleTracks(false);
                    Toast.makeText(MyTrails.this, getString(R.string.track_saved, DocumentFileUtil.describeName(file)), Toast.LENGTH_LONG).show();
                    // A queued correction is added as a pending job; the failure toast shows only
                    // when correction was attempted now.
                    if (event.normalizeLater)
                        PendingManager.getInstance(getApplicationContext()).add(GoogleApi.class, trackId, getString(R.string.upload_normalize, event.name));
                    else if (normalizeFailed)
                        Toast.makeText(MyTrails.this, R.string.normalization_failed, Toast.LENGTH_LONG).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Creates a new GPX file in the track save location.
     *
     * @param stripExtension the name may end with ".gpx", which is not repeated
     * @param sanitize       characters that file names can't hold are replaced
     * @param unique         an existing file of that name gets a numbered sibling instead of being overwritten
     * @return the file, or null when the save location can't be written
     */
    public static DocumentFile createTrackFile(Context context, String name, boolean stripExtension, boolean sanitize, boolean unique) {
        // No writable save location gives null before the name is touched.
        DocumentFile directory = DocumentFileUtil.trackSaveDirectory();
        if (directory == null || !directory.canWrite()) {
            Logger.error("MyTrails", "MyTrails: createTrackFile invalid save location " + AppUtil.describeFile(directory));
            return null;
        }
        if (name == null)
            name = "";
        // Order: strip extension, then replace forbidden characters and trim, then fall back to a
        // time stamp. "Trip.GPX" with stripExtension becomes "Trip"; "a/b:c" becomes "a_b_c". A
        // name left empty, or null, becomes the current date and time in the pattern below.
        if (stripExtension && name.toLowerCase(Locale.US).endsWith(".gpx"))
            name = name.substring(0, name.length() - 4);
        if (sanitize)
            name = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (name.length() == 0)
            name = DateFormat.format("yyyy-MM-dd kk-mm", System.currentTimeMillis()).toString();

        // A new name is created. An existing one gets a numbered sibling when unique is set;
        // otherwise the existing file is returned and will be overwritten. createFile may return
        // null.
        DocumentFile file = directory.findFile(name + ".gpx");
        if (file == null)
            file = directory.createFile(DocumentFileUtil.MIME_GPX, name + ".gpx");
        else if (unique)
            file = DocumentFileUtil.createUniqueFile(name, ".gpx", directory, DocumentFileUtil.MIME_GPX);
        Logger.debug("MyTrails", "MyTrails: createTrackFile " + AppUtil.describeFile(file));
        return file;
    }

    /**
     * Flags the name field when the track save location can't be written or the name is empty.
     */
    public static void validateSaveLocation(FragmentActivity activity, EditText nameEdit) {
        // Runs the same location check as createTrackFile; a bad location takes precedence over an
        // empty name, and valid input clears the error.
        DocumentFile directory = DocumentFileUtil.trackSaveDirectory();
        if (directory == null || !directory.canWrite())
            nameEdit.setError(activity.getString(R.string.save_location_invalid_message));
        else if (nameEdit.getText().toString().trim().length() == 0)
            nameEdit.setError(activity.getString(R.string.save_name_empty));
        else
            nameEdit.setError(null);
    }

    /**
     * Shows a toast from any thread.
     */
    public static void showToastOnUi(final String message, final int duration) {
        // Posts to the main looper with the application context, so it works from worker threads
        // and without a visible activity.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyTrailsApp.getInstance(), message, duration).show();
            }
        });
    }

    /**
     * Clears every "don't ask again" choice.
     */
    public void resetHiddenOptions() {
        Logger.debug("MyTrails", "MyTrails: resetHiddenOptions");
        // Removing the keys, not writing false, leaves each reader's default in effect.
        prefs.edit()
                .remove(PreferenceNames.NEVER_TTS_REMIND)
                .remove(PreferenceNames.NEVER_REMIND_SAVE)
                .remove(PreferenceNames.NEVER_RECENTER)
                .remove(PreferenceNames.NEVER_OFFER_NORRELIA_ACCOUNT)
                .remove(PreferenceNames.NEVER_ASK_DISABLE_AUTO_RECORD)
                .remove(PreferenceNames.NEVER_TEMPORAL_RESOLUTION_DIALOG)
                .remove(PreferenceNames.NEVER_SHOW_VAT_MESSAGE)
                .remove(PreferenceNames.NEVER_SHOW_DIRECT_PURCHASE_MESSAGE)
                .remove(PreferenceNames.NEVER_SHOW_DEFINE_MAP_MESSAGE)
                .remove(PreferenceNames.NEVER_RECORDING_LED_DIALOG)
                .remove(PreferenceNames.NEVER_TOO_MANY_PAUSES)
                .remove(PreferenceNames.NEVER_INCONSISTENT_CLOCKS)
                .remove(PreferenceNames.NEVER_ASK_RATING)
                .remove(PreferenceNames.NEVER_ASK_TRANSLATOR)
                .remove(Preference2.NEVER_DISABLE_DOZE_DIALOG.key)
                .remove(Preference2.NEVER_LOCATION_PERMISSION_DIALOG.key)
                .remove(Preference2.NEVER_ACCOUNTS_PERMISSION_DIALOG.key)
                .apply();
        Toast.makeText(this, R.string.reset_dont_ask_done, Toast.LENGTH_SHORT).show();
    }

    /**
     * Leaves the app; with stopTracker the tracker service is stopped as well, recording or not.
     */
    public void quit(boolean stopTracker) {
        // Without stopTracker a recording tracker keeps running, since it was started as a
        // service. onDestroy may still stop an idle tracker.
        Logger.debug("MyTrails", "MyTrails: quit " + stopTracker);
        if (stopTracker && service != null)
            service.stopTracker();
        finish();
    }

    /**
     * Copies the map as shown into a PNG whose larger side is at most maxSize, in destination or
     * a new file in the track save location, and offers to share it.
     */
    public void takeScreenshot(final int maxSize, final DocumentFile destination, final boolean share) {
        // PixelCopy needs API 24, and a bitmap can't be created for a view that has not been laid
        // out.
        if (Build.VERSION.SDK_INT < 24 || mapView.getWidth() == 0 || mapView.getHeight() == 0) {
            Logger.warning("MyTrails", "MyTrails: takeScreenshot not possible");
            return;
        }
        final Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        // The listener runs on the main thread through the handler passed below.
        PixelCopy.request(mapView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int copyResult) {
                if (copyResult != PixelCopy.SUCCESS) {
                    Logger.warning("MyTrails", "MyTrails: takeScreenshot failed " + copyResult);
                    return;
                }
                Bitmap result = bitmap;
                // Scales down only: a 1080 by 1920 map with maxSize 960 gives scale 0.5 and a 540
                // by 960 image; a scale of 1 or more keeps the copy as it is.
                float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
                if (scale < 1)
                    result = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
                DocumentFile file = destination != null ? destination
                        : DocumentFileUtil.createUniqueFile("screenshot", ".png", DocumentFileUtil.trackSaveDirectory(), "image/png");
                OutputStream out = null;
                try {
                    out = DocumentFileUtil.outputStream(file);
                    result.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    Logger.errorWithThrowable("MyTrails", "MyTrails: takeScreenshot", e);
                    return;
                } finally {
                    // Closed on every path, including after a failed compress.
                    AppUtil.closeQuietly(out);
                }
                Logger.debug("MyTrails", "MyTrails: takeScreenshot saved " + AppUtil.describeFile(file));
                // Only after a successful write; the read grant lets the receiving app open the
                // file.
                if (share)
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("image/png")
                            .putExtra(Intent.EXTRA_STREAM, DocumentFileUtil.share(file))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null));
            }
        }, new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the dialog request key is watched; other preference changes are ignored here.
        if (PreferenceNames.SHOW_DIALOG.equals(key))
            showRequestedDialog();
    }

    /**
     * Shows the dialog a service asked for through the "showDialog" preference.
     */
    void showRequestedDialog() {
        // 0 means no request. The key is removed before showing, so the same dialog does not
        // return on the next onResume; the removal fires this listener again, but then the value
        // reads 0.
        int id = prefs.getInt(PreferenceNames.SHOW_DIALOG, 0);
        if (id != 0) {
            Logger.debug("MyTrails", "MyTrails: showRequestedDialog " + id);
            prefs.edit().remove(PreferenceNames.SHOW_DIALOG).apply();
            // Goes through the activity's managed dialogs, which call onCreateDialog for the id.
            showDialog(id);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Builds the TTS-data, save-location, temporal-resolution, too-many-pauses, clock and
        // battery-optimization dialogs; any other id goes to the superclass. The ids must match
        // those written to the dialog preference, and 35 is also shown by saveRecording.
        switch (id) {
            case 27:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.tts_missing_title)
                        .setMessage(R.string.tts_missing_message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Devices with no handler for this intent throw; the error is
                                    // only logged.
                                    startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
                                } catch (Exception e) {
                                    Logger.errorWithThrowable("MyTrails", "MyTrails: install TTS data", e);
                                }
                            }
                        })
                        .setNeutralButton(R.string.dont_remind, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Each "don't remind" button sets the key that resetHiddenOptions
                                // later removes.
                                prefs.edit().putBoolean(PreferenceNames.NEVER_TTS_REMIND, true).apply();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
            case 35:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.save_location_invalid_title)
                        .setMessage(R.string.save_location_invalid_message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the settings at the OTHER screen.
                                startActivity(new Intent(MyTrails.this, Preferences.class)
                                        .putExtra(PreferenceNames.PREFERENCE_SCREEN, PreferenceNames.OTHER));
                            }
                        })
                        .create();
            case 44:
                return DialogHelper.createTemporalResolutionDialog(this, prefs);
            case 50:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.too_many_pauses_title)
                        .setMessage(R.string.too_many_pauses_message)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(MyTrails.this, Preferences.class)
                                        .putExtra(PreferenceNames.PREFERENCE_SCREEN, PreferenceNames.RECORDING));
                            }
                        })
                        .setNeutralButton(R.string.dont_remind, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.edit().putBoolean(PreferenceNames.NEVER_TOO_MANY_PAUSES, true).apply();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
            case 51:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.inconsistent_clocks_title)
                        .setMessage(R.string.inconsistent_clocks_message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                            }
                        })
                        .setNeutralButton(R.string.dont_remind, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.edit().putBoolean(PreferenceNames.NEVER_INCONSISTENT_CLOCKS, true).apply();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
            case 54:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.doze_title)
                        .setMessage(R.string.doze_message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                            }
                        })
                        .setNeutralButton(R.string.dont_remind, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Preference2.NEVER_DISABLE_DOZE_DIALOG.setBoolean(true);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
            default:
                return super.onCreateDialog(id, args);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search view uses this activity's searchable configuration, so a submitted query
        // comes back as an ACTION_SEARCH intent for handleIntent.
        getMenuInflater().inflate(R.menu.main, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.search_address).getActionView();
        if (searchView != null) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(true);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Disabled until the service is bound; the title follows the recording state.
        MenuItem record = menu.findItem(R.id.record);
        record.setEnabled(service != null);
        record.setTitle(service != null && service.isRecording() ? R.string.stop_recording : R.string.start_recording);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.debug("MyTrails", "MyTrails: onOptionsItemSelected " + AppUtil.describeMenuItem(item));
        // The drawer's items are handled first.
        if (MyTrailsApp.getInstance().onDrawerOptionsItemSelected(this, drawerToggle, item))
            return true;
        // Stopping goes through the save flow; starting toggles directly.
        if (item.getItemId() == R.id.record && service != null) {
            if (service.isRecording())
                stopRecording();
            else
                service.toggleRecording();
            return true;
        }
        // Needs a location fix; without one the item falls through to the superclass.
        if (item.getItemId() == R.id.create_waypoint && service != null && service.getLastLocation() != null) {
            editWaypoint(-1, service.getLastLocation());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the drawer indicator to the restored state.
        if (drawerToggle != null)
            drawerToggle.syncState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("saveRequestCode", saveRequestCode);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Tracks shown or hidden on other screens, with their waypoints
        loadVisibleTracks(false);
    }

    @Override
    protected void onStart() {
        Logger.debug("MyTrails", "MyTrails: onStart");
        super.onStart();
        mapView.onActivityStart();
        // The tracker needs location while the map is started and not after onStop. If binding is
        // still pending, onServiceConnected applies the lifecycle state instead.
        if (service != null)
            service.setNeedsLocation(true);
    }

    @Override
    public void onResume() {
        Logger.debug("MyTrails", "MyTrails: onResume");
        // Registered with the application before the superclass resumes.
        MyTrailsApp.getInstance().setCurrentActivity(this);
        super.onResume();
        // Read on each resume, since the rotation may have changed while paused.
        orientation = getWindowManager().getDefaultDisplay().getRotation();
        mapView.onResume();
        // The preference listener lives only between resume and pause; showRequestedDialog then
        // picks up a request made while paused.
        prefs.registerOnSharedPreferenceChangeListener(this);
        showRequestedDialog();
    }

    @Override
    protected void onPause() {
        Logger.debug("MyTrails", "MyTrails: onPause");
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        mapView.onPause();
    }

    @Override
    protected void onStop() {
        Logger.debug("MyTrails", "MyTrails: onStop");
        super.onStop();
        mapView.onActivityStop();
        if (service != null)
            service.setNeedsLocation(false);
    }

    @Override
    protected void onDestroy() {
        Logger.debug("MyTrails", "MyTrails: onDestroy");
        super.onDestroy();
        // Matches the registration in onCreate.
        EventBus.getDefault().unregister(this);
        mapView.onActivityDestroy();
        if (bound) {
            // A tracker with nothing to record or watch is not left running
            if (isFinishing() && service != null && !service.isRecording() && !service.hasWaypointNotifications())
                service.stopTracker();
            // The listener is removed before unbinding, and the static field is cleared so
            // getService returns null afterwards.
            if (service != null)
                service.removeListener(trackingListener);
            unbindService(connection);
            bound = false;
            service = null;
        }
        if (instance == this)
            instance = null;
    }
}
