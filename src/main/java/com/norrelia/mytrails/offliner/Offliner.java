/*
 * Drives a screen where the user picks a tile source, a zoom range, an area and a destination,
 * then hands the job to OfflinerService. The area comes from one of five tabs (current map, track,
 * waypoint, center and radius, rectangle), or from a fixed union of rectangles when the launch URI
 * carries area_def, which hides the tabs. Almost every input change funnels into updateStatus,
 * which disables start, re-derives topLeft, bottomRight, center and radius, counts tiles and
 * checks quota and connectivity, enabling start only when all its checks pass. Overlay sources are
 * verified asynchronously, and the outcome lands in verifyCode, which updateStatus reads. On
 * start, a service connection saves the choices in shared preferences so onCreate can offer to
 * resume them, starts the service and then opens the progress screen.
 */
package com.norrelia.mytrails.offliner;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.edmodo.rangebar.RangeBar;
import com.norrelia.mytrails.Help;
import com.norrelia.mytrails.MapOrganizer;
import com.norrelia.mytrails.MapRenderer;
import com.norrelia.mytrails.MapView;
import com.norrelia.mytrails.MyTrails;
import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.PreferenceNames;
import com.norrelia.mytrails.Preferences;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.WaypointListDialog;
import com.norrelia.mytrails.loader.GoogleLoader;
import com.norrelia.mytrails.loader.ItemIdHolder;
import com.norrelia.mytrails.loader.LoaderBase;
import com.norrelia.mytrails.loader.LocalLoader;
import com.norrelia.mytrails.loader.TileLoader;
import com.norrelia.mytrails.manager.MapManager;
import com.norrelia.mytrails.manager.OfflineManager;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.manager.WaypointManager;
import com.norrelia.mytrails.model.AreaSelection;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.OfflineMap;
import com.norrelia.mytrails.model.TileKey;
import com.norrelia.mytrails.model.TouchResult;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.model.Waypoint;
import com.norrelia.mytrails.uiutil.DialogHelper;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.MercatorProjection;
import com.norrelia.mytrails.util.UnionOfRectangles;
import com.norrelia.mytrails.util.UnitConversion;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.TreeMap;

/**
 * The activity is its own listener for clicks, spinners, text fields, tab content, tab changes,
 * map controller events and the zoom range bar, so each callback dispatches on a view id or a tab
 * tag.
 */
public class Offliner extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, TextWatcher, TabHost.TabContentFactory, TabHost.OnTabChangeListener, MapRenderer.ControllerListener, RangeBar.OnRangeBarChangeListener {
    public static final String HELP_URL = AppUtil.toFrenchUrl("https://docs.example/manual/creating-offline-maps/?template=simple");

    /**
     * Tab tags map, track, waypoint, center_radius and rectangle select the branch taken in
     * updateStatus and are also saved as offliner.mode.
     */
    TabHost areaTabs;
    /**
     * Tags new_destination and existing_destination choose between creating a new directory and
     * adding to an existing offline map.
     */
    TabHost destinationTabs;
    /**
     * Assigned in createTabContent when the new-destination tab content is built, not in onCreate.
     */
    EditText nameEdit;
    CheckBox fallbackCheck;
    /**
     * updateLoader sets its offset to the loader's minimum zoom and its tick count to the number
     * of zoom levels, so its left and right values are read directly as zoom levels.
     */
    RangeBar zoomRange;
    Spinner mapSpinner;
    MapView mapView;
    TextView statusText;
    TextView sourceInfo;
    TextView newInfo;
    TextView existingInfo;
    Button startButton, backButton, nextButton, buyButton, sourceButton;
    View sourceFrame;
    View areaFrame;
    Spinner existingSpinner;

    public TrackManager trackManager;
    public WaypointManager waypointManager;
    public OfflineManager offlineManager;

    /**
     * The area is held either as corners (topLeft, bottomRight) or as center plus radius;
     * usePseudoCenter tells updateStatus which of the two is the source, and it derives the other
     * from it.
     */
    BasicLocation topLeft;
    BasicLocation bottomRight;
    BasicLocation center;
    /**
     * In meters: parseRadius converts from kilometers or miles, and setRadius converts back for
     * display.
     */
    float radius = 0;
    /**
     * Cached objects; updateStatus reloads them only when waypointId or trackId no longer matches
     * their id.
     */
    Waypoint waypoint;
    TrackReadOnly track;
    /**
     * -1 means nothing has been picked; updateStatus then asks the user to pick a waypoint or a
     * track.
     */
    int waypointId = -1;
    int trackId = -1;
    /**
     * When true, updateStatus builds the corners from center and radius; when false, it builds
     * center and radius from the corners.
     */
    boolean usePseudoCenter = false;

    /**
     * Null when no map is selected or the chosen loader could not be instantiated; updateStatus
     * then reports an invalid loader.
     */
    TileLoader loader = null;
    /**
     * minZoom, maxZoom and tileCount hold the results of the last updateStatus run and are what
     * the service connection passes on.
     */
    int minZoom;
    int maxZoom;
    int tileCount;
    /**
     * Set by updateStatus to the new directory or to the existing map's path.
     */
    File destinationFile = null;
    /**
     * The existing offline map chosen in the existing-destination tab; cleared when the
     * new-destination tab is opened, and saved as its row id, or -2 when null, for a later resume.
     */
    OfflineMap selectedOffline = null;
    // Set while fields are filled in programmatically, so that the text watchers ignore the change
    boolean updatingFields = false;
    /**
     * True while AreaSelectionTask forwards a selection from the map, so updateStatus does not
     * push bounds back into the map view that produced them.
     */
    boolean suppressAreaUpdate = false;
    MapManager mapManager;
    /**
     * Verification state for overlay sources: -1 pending, 0 verified, any other value an error
     * code from a verify listener. The initial -2 matches no case in updateStatus and so falls to
     * its could-not-connect branch.
     */
    int verifyCode = -2;
    ConnectivityManager connectivity;
    /**
     * allotment, areaUsedServer and token are filled by a successful source verification and feed
     * the quota comparison in updateStatus.
     */
    long allotment;
    boolean tablet = false;
    long areaUsedServer;
    String token;
    /**
     * Rectangles from the launch URI's area_def parameter or from a resumed run; when non-null
     * they replace the area tabs entirely.
     */
    String areaDefinition = null;
    /**
     * A single reusable Runnable, so onOverlayEmptyTap can cancel a pending run before posting the
     * next one.
     */
    AreaSelectionTask areaSelectionTask = new AreaSelectionTask();
    Handler handler;
    SharedPreferences prefs;

    /**
     * Counts the total number of tiles to download
     */
    public static int countTiles(final int minZoom, final int maxZoom,
            final LoaderBase loader, final BasicLocation topLeft,
            final BasicLocation bottomRight) {
        // Each zoom level adds the inclusive rectangle of tiles between the two projected corners;
        // abs makes corner order irrelevant. Example: corners in tiles (10,20) and (12,21) add 3 ×
        // 2 = 6 tiles for that level. With minZoom above maxZoom the loop does not run and the
        // result is 0.
        int tilesToDownload = 0;
        for (int currentZoom = minZoom; currentZoom <= maxZoom; currentZoom += 1) {
            TileKey topleftkey = MercatorProjection.pixelToTile(
                    loader.projection.latLonToPixel(topLeft, currentZoom),
                    currentZoom);
            TileKey bottomrightkey = MercatorProjection.pixelToTile(
                    loader.projection.latLonToPixel(bottomRight, currentZoom),
                    currentZoom);
            tilesToDownload += (Math.abs(bottomrightkey.x - topleftkey.x) + 1)
                    * (Math.abs(bottomrightkey.y - topleftkey.y) + 1);
        }
        return tilesToDownload;
    }

    /**
     * Inflates the shared tab header layout and sets its label; used for every tab in both tab
     * hosts.
     */
    private View createTabIndicator(int nameResource) {
        View view = getLayoutInflater().inflate(R.layout.tabs_bg, null);
        ((TextView) view.findViewById(R.id.tabsText)).setText(nameResource);
        return view;
    }

    /**
     * Reads a number in the default locale's format from the given field into radius, converting
     * kilometers ×1000 when metric and miles otherwise; "2.5" in metric gives 2500. On a parse
     * failure radius keeps its old value and false is returned.
     */
    private boolean parseRadius(int editText) {
        NumberFormat nf = NumberFormat.getInstance();
        float newRadius;
        EditText value = (EditText) findViewById(editText);
        try {
            Number r = nf.parse(value.getText().toString());
            newRadius = r.floatValue();
            AppUtil.clearErrorLater(value);
        } catch (ParseException e) {
            // An empty field gets no error marker, since it may still be being typed, but the
            // status still reports an invalid area.
            if (value.getText().toString().length() != 0) {
                value.setError(getText(R.string.offliner_radius_error));
            }
            statusText.setText(R.string.offliner_status_invalid_area);
            return false;
        }
        radius = MyTrailsApp.metric ? (newRadius * 1000) : UnitConversion
                .milesToMeters(newRadius);
        Logger.debug("MyTrails", "Offliner: parseRadius " + radius + " - "
                + editText);
        return true;
    }

    @SuppressLint("DefaultLocale")
    private void setRadius(float radius, int editText) {
        updatingFields = true;
        Logger.debug("MyTrails", "Offliner: setRadius " + radius + " - "
                + editText);
        EditText value = (EditText) findViewById(editText);

        float displayRadius = MyTrailsApp.metric ? (radius / 1000) : UnitConversion
                .metersToMiles(radius);
        value.setText(String.format("%.3f", displayRadius));
        updatingFields = false;
    }

    /**
     * Linear search of the map spinner for the item with the given id. It returns false when no
     * item matches, which the resume dialog turns into a missing-map warning.
     */
    private boolean selectMapById(int mapId) {
        ArrayAdapter adapter = (ArrayAdapter) mapSpinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MapManager.MapItem) adapter.getItem(i)).id == mapId) {
                mapSpinner.setSelection(i);
                return true;
            }
        }
        return false;
    }

    /**
     * The same search over the existing offline maps spinner, used when preselecting or resuming
     * an existing destination.
     */
    private boolean selectOfflineById(int offlineId) {
        ArrayAdapter adapter = (ArrayAdapter) existingSpinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Logger.debug("MyTrails", "Offliner: setSelectedOffline "
                    + adapter.getItem(i) + " - "
                    + ((MapManager.MapItem) adapter.getItem(i)).id + " - "
                    + offlineId);
            if (((MapManager.MapItem) adapter.getItem(i)).id == offlineId) {
                existingSpinner.setSelection(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!updatingFields) {
            updateStatus();
        }
    }

    @Override
    @SuppressLint("CutPasteId")
    public View createTabContent(String tag) {
        Logger.debug("MyTrails", "Offliner: createTabContent " + tag);
        int res = getResources().getIdentifier("offliner_tab_" + tag, "layout",
                getPackageName());
        View tabView = getLayoutInflater().inflate(res, null);
        switch (res) {
        case R.layout.offliner_tab_waypoint:
            tabView.findViewById(R.id.waypoint).setOnClickListener(this);
            ((EditText) tabView.findViewById(R.id.radius_wp))
                    .addTextChangedListener(this);
            break;
        case R.layout.offliner_tab_track:
            tabView.findViewById(R.id.track).setOnClickListener(this);
            break;
        case R.layout.offliner_tab_new_destination:
            nameEdit = (EditText) tabView.findViewById(R.id.name);
            nameEdit.addTextChangedListener(this);
            newInfo = tabView.findViewById(R.id.info);
            // Opens the preferences at the offline map location item; onResume runs updateStatus,
            // which re-reads that preference on every pass.
            tabView.findViewById(R.id.change_offline_location).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getBaseContext(), Preferences.class)
                            .putExtra("preference_screen", PreferenceNames.OTHER)
                            .putExtra("preference_item", "offline_map_location"));
                }
            });
            break;
        case R.layout.offliner_tab_existing_destination:
            existingSpinner = (Spinner) tabView
                    .findViewById(R.id.destination_existing);
            // The existing maps are listed once, when this tab's content is first built; the
            // lookups cast its items to MapManager.MapItem to read their ids.
            ArrayAdapter adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item,
                    offlineManager.listOfflineMaps());
            adapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            existingSpinner.setAdapter(adapter);
            existingSpinner.setOnItemSelectedListener(this);
            existingInfo = (TextView) tabView.findViewById(R.id.info);
            break;
        case R.layout.offliner_tab_center_radius:
            DialogHelper.setHelpClickListener(this, tabView.findViewById(R.id.help_coordinates));
            ((TextView) tabView.findViewById(R.id.unit)).setText(MyTrailsApp.metric ? "km" : "mi");
            ((EditText) tabView.findViewById(R.id.lat))
                    .addTextChangedListener(this);
            ((EditText) tabView.findViewById(R.id.lon))
                    .addTextChangedListener(this);
            ((EditText) tabView.findViewById(R.id.radius))
                    .addTextChangedListener(this);
            break;
        case R.layout.offliner_tab_rectangle:
            DialogHelper.setHelpClickListener(this, tabView.findViewById(R.id.help_coordinates));
            ((EditText) tabView.findViewById(R.id.lat_tl))
                    .addTextChangedListener(this);
            ((EditText) tabView.findViewById(R.id.lon_tl))
                    .addTextChangedListener(this);
            ((EditText) tabView.findViewById(R.id.lat_br))
                    .addTextChangedListener(this);
            ((EditText) tabView.findViewById(R.id.lon_br))
                    .addTextChangedListener(this);
            break;

        }

        return tabView;
    }

    @SuppressLint("DefaultLocale")
    public void setCoordinateFields(BasicLocation location, int a, int b) {
        if (location != null) {
            updatingFields = true;
            EditText latitude = (EditText) findViewById(a);
            EditText longitude = (EditText) findViewById(b);
            latitude.setText(String.format("%.5f", location.latitude));
            longitude.setText(String.format("%.5f", location.longitude));
            updatingFields = false;
        }
    }

    /**
     * Changes the map.
     */
    public void updateLoader(int position) {
        Logger.debug("MyTrails", "Offliner: updateLoader " + position);
        try {
            // Any exception from here on, including a failed instantiation or the ItemIdHolder
            // cast below, lands in the catch, which clears loader so updateStatus reports it.
            loader = mapManager.getLoader(((MapManager.MapItem) mapSpinner.getItemAtPosition(position)).id);
            mapView.clearRectangles();
            // The old thumb values are read before the offset and tick count change, so the
            // previous range can be clamped into the new loader's limits.
            int left = zoomRange.getLeftValue();
            int right = zoomRange.getRightValue();
            int offset = loader.getMinZoom();
            zoomRange.setOffset(offset);
            // The number of zoom levels; a loader covering zooms 3 to 17 gives 15 ticks.
            int max = loader.getMaxZoom() - loader.getMinZoom() + 1;

            // Example: a previous range of 1 to 20 on a loader limited to 3 to 17 becomes 3 to 17.
            // With a single level the bar is disabled and given two ticks, and updateStatus then
            // takes the zoom range from the loader instead of the bar.
            if (max > 1) {
                zoomRange.setEnabled(true);
                findViewById(R.id.zoom_range).setVisibility(View.VISIBLE);
                zoomRange.setTickCount(max);
                zoomRange.setThumbValues(Math.max(left, loader.getMinZoom()), Math.min(right, loader.getMaxZoom()));
            } else {
                zoomRange.setEnabled(false);
                findViewById(R.id.zoom_range).setVisibility(View.INVISIBLE);
                zoomRange.setTickCount(2);
                zoomRange.setThumbValues(loader.getMinZoom(), loader.getMinZoom() + 1);
            }
            ((TextView) findViewById(R.id.min_zoom_range)).setText("" + loader.getMinZoom());
            ((TextView) findViewById(R.id.max_zoom_range)).setText("" + loader.getMaxZoom());

            // Each map change resets the suggested new name; this setText is not guarded, so it
            // triggers updateStatus through afterTextChanged.
            nameEdit.setText(getString(R.string.offliner_new_name, loader.getName()));
            // A default zoom of 1 ticks the fallback box; any other value leaves the box as it
            // was.
            if (loader.getDefaultZoom() == 1) {
                fallbackCheck.setChecked(true);
            }

            // Overlay sources must pass an online check before download. Setting verifyCode to -1
            // holds updateStatus at the verifying message until one of the listeners reports back.
            if (loader.isOverlay()) {
                sourceButton.setVisibility(View.GONE);
                buyButton.setVisibility(View.GONE);
                sourceInfo.setText(R.string.offliner_verifying);
                verifyCode = -1;

                loader.setEnabled(true);
                OfflineMap.verifyItem(((ItemIdHolder)loader).getItemId(), new OfflineMap.VerifyListener() {
                    @Override
                    public void onVerificationComplete(OfflineMap offlineMap, long area, long areaUsed, long allotment, String token) {
                        Logger.debug("MyTrails", "Offliner: source onVerificationComplete " + allotment + " - " + areaUsed);
                        Offliner.this.allotment = allotment;
                        Offliner.this.areaUsedServer = areaUsed;
                        Offliner.this.token = token;
                        verifyCode = 0;
                        sourceInfo.setText(getString(R.string.offliner_subscription_status_ok, areaUsed, allotment));
                        sourceButton.setVisibility(View.GONE);
                        buyButton.setVisibility(View.GONE);
                        mapView.clearRectangles();
                        mapView.appendRectangles(token, Color.BLUE, areaDefinition == null);
                        if (areaDefinition != null) {
                            mapView.appendRectangles(areaDefinition, Color.BLACK, false);
                        }
                        updateStatus();
                    }

                    @Override
                    public void onVerificationFailed(OfflineMap offlineMap, int errorCode, String description, Exception e, long areaUsed, long allotment, String response) {
                        Logger.debugWithThrowable("MyTrails", "Offliner: source onVerificationFailed " + errorCode, e);
                        verifyCode = errorCode;
                        switch (errorCode) {
                            case 301:
                                sourceInfo.setText(R.string.offliner_no_offline_subscription);
                                break;
                            case 310:
                                sourceInfo.setText(R.string.offliner_invalid_token);
                                break;
                            case 309:
                                sourceInfo.setText(getString(R.string.offliner_subscription_status_nok, areaUsed, allotment));
                                break;
                            default:
                                sourceInfo.setText(R.string.could_not_connect);
                                break;
                        }

                        sourceButton.setVisibility(View.VISIBLE);
                        buyButton.setVisibility(View.VISIBLE);
                        updateStatus();
                    }});
            } else {
                // Non-overlay sources have no quota, only an availability flag, which updateStatus
                // also checks.
                if (loader.isAvailable()) {
                    sourceInfo.setText(R.string.offliner_subscription_status_no_restriction);
                } else {
                    sourceInfo.setText(R.string.offliner_offline_forbidden);
                }

                mapView.clearRectangles();
                if (areaDefinition != null) {
                    mapView.appendRectangles(areaDefinition, Color.BLACK, false);
                }

                sourceButton.setVisibility(View.GONE);
                buyButton.setVisibility(View.GONE);
            }
        } catch (Throwable t) {
            Logger.errorWithThrowable("MyTrails", "Offliner: updateLoader can't instantiate loader", t);
            loader = null;
            updateStatus();
        }

        // For a loader with plain Mercator projection and no fallback, the map view shows a second
        // instance of the same map with a fallback loader attached, while loader itself, which is
        // what gets downloaded, keeps none. If the fallback class cannot be loaded, loader is
        // shown directly.
        if (loader != null && loader.getFallback() == null && loader.projection.getClass().equals(MercatorProjection.class)) {
            // Add fallback if it is not already defined
            try {
                TileLoader fallback = mapManager.getLoader(((MapManager.MapItem) mapSpinner.getItemAtPosition(position)).id);
                fallback.setFallback(new GoogleLoader());
                fallback.setEnabled(true);
                loader.initForRendering(0, 0, null);
                mapView.setLoader(fallback);
            } catch (ClassNotFoundException e) {
                Logger.errorWithThrowable("MyTrails", "Offliner: ", e);
                mapView.setLoader(loader);
            }
        } else {
            mapView.setLoader(loader);
        }

        // The secure and overlay checks in onItemSelected depend on the loader, so a chosen
        // existing map is re-evaluated against the new source.
        if (destinationTabs.getCurrentTabTag().equals("existing_destination")) {
            onItemSelected(existingSpinner, null, existingSpinner.getSelectedItemPosition(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            nextButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
            sourceFrame.setVisibility(View.VISIBLE);
            areaFrame.setVisibility(View.GONE);
            break;
        case R.id.next:
            nextButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);
            sourceFrame.setVisibility(View.GONE);
            areaFrame.setVisibility(View.VISIBLE);
            break;
        case R.id.buy1:
        case R.id.source_button:
            // Both buttons open the map organizer with the current loader's id.
            startActivity(new Intent(this, MapOrganizer.class).putExtra("map_id", loader.getLoaderId()));
            break;
        // Dialog id 2 is the waypoint picker and 0 the track list, both built in onCreateDialog.
        case R.id.waypoint:
            showDialog(2);
            break;
        case R.id.track:
            showDialog(0);
            break;
        case R.id.start:
            // Disabled at once so a second tap cannot create a second connection; onError
            // re-enables it.
            startButton.setEnabled(false);
            OfflinerServiceConnection c = new OfflinerServiceConnection();
            Intent serviceIntent = new Intent(this, OfflinerService.class);
            // From Android O on, the service is started as a foreground service, otherwise as a
            // plain started service. Either way it is also bound, so onServiceConnected can hand
            // it the job.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Logger.debug("Offliner: ", "startForegroundService OfflinerService");
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            bindService(serviceIntent, c, BIND_AUTO_CREATE);
            break;
        }
    }

    @SuppressLint("WrongViewCast")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("MyTrails", "Offliner: onCreate " + AppUtil.describeIntent(getIntent()));

        super.onCreate(savedInstanceState);

        MyTrailsApp.getInstance().ensureInitialized();

        // Reconnect if needed
        if (OfflinerService.isRunning()) {
            // While a download runs, the progress screen is shown instead, and this activity
            // finishes before any field is set up.
            startActivity(new Intent(this, OfflinerProgress.class));
            finish();
            return;
        }

        handler = new Handler(getMainLooper());
        trackManager = TrackManager.getOrCreate(getApplicationContext());
        waypointManager = WaypointManager.getOrCreate(getApplicationContext());
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mapManager = MapManager.getInstance(getApplicationContext());
        offlineManager = OfflineManager.getInstance();

        setContentView(R.layout.offliner);
        // The tablet layout contains a view with id tablet and shows both pages at once; on phones
        // only the source page is visible at first.
        tablet = findViewById(R.id.tablet) != null;

        sourceFrame = findViewById(R.id.offliner_source_frame);
        areaFrame = findViewById(R.id.offliner_area_frame);

        startButton = (Button) findViewById(R.id.start);
        startButton.setOnClickListener(this);

        if (!tablet) {
            areaFrame.setVisibility(View.GONE);
            backButton = (Button) findViewById(R.id.back);
            backButton.setOnClickListener(this);
            nextButton = (Button) findViewById(R.id.next);
            nextButton.setOnClickListener(this);
        }

        mapView = (MapView) findViewById(R.id.map_view);
        mapView.initialize(this, true);
        mapView.getMapRenderer().setControllerListener(this);
        mapView.getMapRenderer().autoRedraw = true;

        Intent intent = getIntent();
        String map_id = null;
        Uri intentUri = intent.getData();
        // A launch URI or a uri extra can carry item_id and area_def. A uri extra gets the app's
        // scheme prefixed, and a URI with that scheme is rebuilt as an offliner URI with the same
        // query, so the parameters are read the same way in both cases.
        if (intentUri != null || intent.hasExtra("uri")) {
            if (intentUri == null)
                intentUri = Uri.parse("mytrails://" + intent.getStringExtra("uri"));
            else if ("mytrails".equals(intentUri.getScheme()))
                intentUri = Uri.parse("mytrails://offliner?" + intentUri.getEncodedQuery());
            areaDefinition = intentUri.getQueryParameter("area_def");
            map_id = intentUri.getQueryParameter("item_id");
        }

        mapSpinner = (Spinner) findViewById(R.id.map);
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mapManager.getMapItems());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mapSpinner.setAdapter(adapter);

        zoomRange = findViewById(R.id.zoom);
        zoomRange.setOnRangeBarChangeListener(this);
        // Initial thumbs before any loader exists; updateLoader later clamps them into the
        // loader's range.
        zoomRange.setThumbIndices(1, 15);
        DialogHelper.setHelpClickListener(this, findViewById(R.id.help_offliner_zoom));

        statusText = (TextView) findViewById(R.id.status);
        sourceInfo = (TextView) findViewById(R.id.source_info);
        sourceButton = (Button) findViewById(R.id.source_button);
        sourceButton.setOnClickListener(this);
        areaTabs = (TabHost) findViewById(R.id.tabhost_area);

        // With a fixed area definition the area tabs are never set up and stay hidden; for this
        // reason updateStatus and onRestoreInstanceState check areaDefinition before reading the
        // area tab.
        if (areaDefinition == null) {
            areaTabs.setup();
            areaTabs.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
            areaTabs.addTab(areaTabs.newTabSpec("map")
                    .setIndicator(createTabIndicator(R.string.offliner_current_map)).setContent(this));
            areaTabs.addTab(areaTabs.newTabSpec("track")
                    .setIndicator(createTabIndicator(R.string.offliner_track)).setContent(this));
            areaTabs.addTab(areaTabs.newTabSpec("waypoint")
                    .setIndicator(createTabIndicator(R.string.offliner_waypoint)).setContent(this));
            areaTabs.addTab(areaTabs.newTabSpec("center_radius")
                    .setIndicator(createTabIndicator(R.string.offliner_center_radius)).setContent(this));
            areaTabs.addTab(areaTabs.newTabSpec("rectangle")
                    .setIndicator(createTabIndicator(R.string.offliner_rectangle)).setContent(this));
            areaTabs.setOnTabChangedListener(this);
        } else {
            areaTabs.setVisibility(View.GONE);
        }

        // The destination tabs are set up in every case; the first tab added, new_destination,
        // becomes the current one.
        destinationTabs = (TabHost) findViewById(R.id.tabhost_destination);
        destinationTabs.setup();
        destinationTabs.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
        destinationTabs.addTab(destinationTabs.newTabSpec("new_destination")
                .setIndicator(createTabIndicator(R.string.offliner_new)).setContent(this));
        destinationTabs.addTab(destinationTabs.newTabSpec("existing_destination")
                .setIndicator(createTabIndicator(R.string.offliner_existing)).setContent(this));
        destinationTabs.setOnTabChangedListener(this);

        fallbackCheck = (CheckBox) findViewById(R.id.fallback_label);
        buyButton = (Button) findViewById(R.id.buy1);
        buyButton.setOnClickListener(this);

        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Initial map, in order of priority: an explicit map_id extra, the first map for the URI's
        // item_id, then the map currently shown. For a local offline map, its source_id parameter
        // selects the source, and the existing destination is preselected so a download adds to
        // that offline map.
        if (intent.hasExtra("map_id"))
            selectMapById(intent.getIntExtra("map_id", 0));
        else if (map_id != null && !mapManager.getMapIdsForItemId(map_id).isEmpty())
            selectMapById((Integer) mapManager.getMapIdsForItemId(map_id).get(0));
        else if (mapManager.getCurrentLoader() != null) {
            LoaderBase loader = mapManager.getCurrentLoader();

            if (loader instanceof LocalLoader) {
                int source = mapManager.getIntParamOrDefault(loader.getLoaderId(), "source_id", -1);
                if (source != -1)
                    selectMapById(source);
                destinationTabs.setCurrentTabByTag("existing_destination");
                selectOfflineById(offlineManager.findIdByMapId(loader.getLoaderId()));
            } else {
                selectMapById(loader.getLoaderId());
            }
        }

        mapSpinner.setOnItemSelectedListener(this);

        // A mode extra names the area tab to open and may carry its inputs: two corners
        // (latitude/longitude and latitude1/longitude1) or a center, plus radius, waypointId or
        // trackId. Without it, the visible part of the main map gives the initial center and
        // radius.
        if (intent.hasExtra("mode")) {
            if (intent.hasExtra("latitude1") && intent.hasExtra("longitude1")) {
                topLeft = new BasicLocation(intent.getDoubleExtra("latitude", 0),
                        intent.getDoubleExtra("longitude", 0));
                bottomRight = new BasicLocation(intent.getDoubleExtra(
                        "latitude1", 0),
                        intent.getDoubleExtra("longitude1", 0));
            } else if (intent.hasExtra("latitude")
                    && intent.hasExtra("longitude")) {
                center = new BasicLocation(intent.getDoubleExtra("latitude", 0),
                        intent.getDoubleExtra("longitude", 0));
            }
            if (intent.hasExtra("radius")) {
                radius = intent.getIntExtra("radius", 1);
            }

            if (intent.hasExtra("waypointId")) {
                waypointId = intent.getIntExtra("waypointId", -1);
            }

            if (intent.hasExtra("trackId")) {
                trackId = intent.getIntExtra("trackId", -1);
            }

            areaTabs.setCurrentTabByTag(intent.getStringExtra("mode"));
        } else if (MyTrails.getInstance() != null && MyTrails.getInstance().getMapRenderer() != null) {
            MapRenderer visibleArea = MyTrails.getInstance().getMapRenderer();
            BasicLocation location = visibleArea
                    .getCenter();
            center = location;
            radius = (int) visibleArea.getVisibleRadius();
            usePseudoCenter = true;
        }

        // A saved offliner.mapId means a previous start can be resumed; dialog 4 asks.
        if (prefs.contains("offliner.mapId")) {
            showDialog(4);
        }

        final View defineMessage = findViewById(R.id.define_map_message);

        // The hint banner shows until the user closes it; closing it stores the flag so it stays
        // hidden later, while tapping the banner opens the help page.
        if (!prefs.getBoolean("never_show_define_map_message", false)) {
            findViewById(R.id.close_define_map_message).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    defineMessage.setVisibility(View.GONE);
                    prefs.edit().putBoolean("never_show_define_map_message", true).apply();
                }
            });

            defineMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Offliner.this, Help.class)
                            .putExtra("url", AppUtil.toFrenchUrl("https://docs.example/manual/creating-offline-maps/?template=simple#define_map")));
                }
            });
        } else {
            defineMessage.setVisibility(View.GONE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
        case 0: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.offliner_select_track)
                    .setCancelable(true)
                    .setAdapter(new ArrayAdapter<>(this,
                                    android.R.layout.select_dialog_singlechoice, trackManager.getTrackList()),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The picked row is read back from the dialog's list view;
                                    // updateStatus then loads and describes the track if the id
                                    // changed.
                                    TrackManager.TrackInfo track = (TrackManager.TrackInfo) (((AlertDialog) dialog)
                                            .getListView().getItemAtPosition(which));
                                    trackId = track.id;
                                    updateStatus();
                                }
                            });
            return builder.create();
        }
        case 2: {
            WaypointListDialog waypointListDialog = new WaypointListDialog(this);
            waypointListDialog.setListMode(1);
            waypointListDialog.setPickListener(new WaypointListDialog.WaypointPickListener() {
                @Override
                public void onWaypointPicked(int waypointId) {
                    Offliner.this.waypointId = waypointId;
                    updateStatus();
                }
            });
            return waypointListDialog;
        }
        case 4: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.offliner_resume_previous)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setCancelable(true)
                    .setMessage(R.string.offliner_resume_previous_message)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Restores every saved choice. success turns false when the
                                    // saved map or the saved existing offline map can no longer be
                                    // found, and dialog 5 then warns.
                                    boolean success = selectMapById(prefs.getInt("offliner.mapId", -1));

                                    try {
                                        // A failure here is only logged and leaves the current
                                        // range as it was.
                                        zoomRange.setThumbValues(prefs.getInt("offliner.minZ", 1), prefs.getInt("offliner.maxZ", 15));
                                    } catch (Exception e) {
                                        Logger.errorWithThrowable("MyTrails", "Offliner: onClick", e);
                                    }

                                    fallbackCheck.setChecked(prefs.getBoolean("offliner.fallback", false));
                                    // -2 is the value onServiceConnected saves for a new
                                    // destination.
                                    int offlineId = prefs.getInt("offliner.offline", -2);
                                    if (offlineId != -2) {
                                        destinationTabs.setCurrentTabByTag("existing_destination");
                                        success &= selectOfflineById(offlineId);
                                    } else {
                                        destinationTabs.setCurrentTabByTag("new_destination");
                                        nameEdit.setText(prefs.getString("offliner.name", "New offline map"));
                                    }

                                    if (prefs.contains("offliner.topLeft.lat")) {
                                        topLeft = new BasicLocation(
                                                prefs.getFloat("offliner.topLeft.lat", 0),
                                                prefs.getFloat("offliner.topLeft.lon", 0));
                                    }

                                    if (prefs.contains("offliner.bottomRight.lat")) {
                                        bottomRight = new BasicLocation(
                                                prefs.getFloat("offliner.bottomRight.lat", 0),
                                                prefs.getFloat("offliner.bottomRight.lon", 0));
                                    }

                                    if (prefs.contains("offliner.pseudoCenter.lat")) {
                                        center = new BasicLocation(
                                                prefs.getFloat("offliner.pseudoCenter.lat", 0),
                                                prefs.getFloat("offliner.pseudoCenter.lon", 0));
                                    }

                                    // A missing key restores a radius of 0.
                                    radius = prefs.getFloat("offliner.pseudoRadius", 0);

                                    usePseudoCenter = prefs.getBoolean("offliner.usePseudoCenter",
                                            false);

                                    if (prefs.contains("offliner.waypoint")) {
                                        waypointId = prefs.getInt("offliner.waypoint", -1);
                                    }

                                    if (prefs.contains("offliner.track")) {
                                        trackId = prefs.getInt("offliner.track", -1);
                                    }

                                    // A saved area definition hides the tabs again, as in
                                    // onCreate; otherwise the saved tab tag is reopened.
                                    areaDefinition = prefs.getString("offliner.urlAreaDefinition", null);
                                    if (areaDefinition == null)
                                        areaTabs.setCurrentTabByTag(prefs.getString(
                                            "offliner.mode", "offline_map_location"));
                                    else
                                        areaTabs.setVisibility(View.GONE);

                                    if (!success) showDialog(5);
                                }
                            })
                    .setNegativeButton(R.string.no, null);
            return builder.create();
        }

        case 5: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.offliner_missing_map)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(true)
                    .setMessage(R.string.offliner_missing_map_message)
                    .setPositiveButton(android.R.string.ok, null);
            return builder.create();
        }
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MyTrailsApp.addHelpMenuItemWithUrl(this, menu, R.string.help_offliner, HELP_URL);
        return true;
    }

    @Override
    protected void onDestroy() {
        Logger.debug("MyTrails", "Offliner: onDestroy");
        super.onDestroy();
        if (mapView != null) {
            mapView.onActivityDestroy();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        Logger.debug("MyTrails", "Offliner: onItemSelected " + parent + " - "
                + view + " - " + position + " - " + id);
        if (parent == null) {
            return;
        }

        switch (parent.getId()) {
        case R.id.map:
            updateLoader(position);
            break;
        case R.id.destination_existing: {
            // Without a loader the existing map cannot be compared with the source, so only the
            // status is refreshed.
            if (loader != null) {
                try {
                    selectedOffline = offlineManager.loadMap(((MapManager.MapItem) parent
                            .getItemAtPosition(position)).id);
                    Logger.debug("MyTrails", "Offliner: onItemSelected "
                            + parent.getItemAtPosition(position) + " - "
                            + selectedOffline + " - " + loader);
                    // The cache configuration is read before the map's secure flag and areas are
                    // used below.
                    selectedOffline.readCacheConf();

                    // A secure existing map with an overlay source is re-verified online, and
                    // verifyCode -1 holds start until the listener answers. On success the total
                    // area is drawn in blue and the token area in green.
                    if (loader.isOverlay() && selectedOffline.isSecure()) {
                        verifyCode = -1;
                        selectedOffline.verifyOnline(false, new OfflineMap.VerifyListener() {
                            @Override
                            public void onVerificationComplete(OfflineMap offlineMap, long area, long areaUsed, long allotment, String response) {
                                Logger.debug("MyTrails", "Offliner: destination onVerificationComplete " + allotment);
                                verifyCode = 0;
                                existingInfo.setText(getString(R.string.offliner_subscription_status_ok, areaUsed, allotment));
                                mapView.clearRectangles();
                                mapView.appendRectangles(offlineMap.getTotalAreaDefinition(), Color.BLUE, areaDefinition == null);
                                mapView.appendRectangles(offlineMap.getTokenAreaDefinition(), Color.GREEN, areaDefinition == null);
                                if (areaDefinition != null) {
                                    mapView.appendRectangles(areaDefinition, Color.BLACK, false);
                                }
                                updateStatus();
                            }

                            @Override
                            public void onVerificationFailed(OfflineMap offlineMap, int errorCode, String description, Exception e, long areaUsed, long allotment, String response) {
                                Logger.debugWithThrowable("MyTrails", "Offliner:  destination onVerificationFailed " + errorCode, e);
                                verifyCode = errorCode;
                                switch (errorCode) {
                                    case 301:
                                        existingInfo.setText(R.string.offliner_no_offline_subscription);
                                        break;
                                    case 310:
                                        existingInfo.setText(R.string.offliner_invalid_token);
                                        break;
                                    case 309:
                                        existingInfo.setText(getString(R.string.offliner_subscription_status_nok, areaUsed, allotment));
                                        break;
                                    default:
                                        sourceInfo.setText(R.string.could_not_connect);
                                        break;
                                }

                                updateStatus();
                            }});
                    } else {
                        // Otherwise only the map's token area is drawn, in green, with the fixed
                        // area in black on top when present.
                        mapView.clearRectangles();
                        mapView.appendRectangles(selectedOffline.getTokenAreaDefinition(), Color.GREEN, areaDefinition == null);
                        if (areaDefinition != null) {
                            mapView.appendRectangles(areaDefinition, Color.BLACK, false);
                        }
                    }

                    // updatingFields stops the name change from running an extra updateStatus; the
                    // one at the end of this method covers it.
                    updatingFields = true;
                    nameEdit.setText(mapManager.getMapName(selectedOffline.getMapId()));
                    updatingFields = false;
                } catch (Exception e) {
                    Logger.errorWithThrowable("MyTrails", "Offliner: ", e);
                    Toast.makeText(this, R.string.offliner_invalid_mgm,
                            Toast.LENGTH_LONG).show();
                }
            }
            updateStatus();
        }
        }
        updateStatus();
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    protected void onPause() {
        Logger.debug("MyTrails", "Offliner: onPause");
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
        Logger.debug("MyTrails", "Offliner: onRestoreInstanceState "
                + instanceState);
        waypointId = instanceState.getInt("waypointId", -1);
        trackId = instanceState.getInt("trackId", -1);
        if (instanceState.containsKey("lat_tl")) {
            topLeft = new BasicLocation(instanceState.getDouble("lat_tl"),
                    instanceState.getDouble("lon_tl"));
        }
        if (instanceState.containsKey("lat_br")) {
            bottomRight = new BasicLocation(instanceState.getDouble("lat_br"),
                    instanceState.getDouble("lon_br"));
        }
        if (instanceState.containsKey("lat")) {
            center = new BasicLocation(instanceState.getDouble("lat"),
                    instanceState.getDouble("lon"));
        }
        // A radius of 5 is used when the key is missing.
        radius = instanceState.getFloat("pseudo_radius", 5);

        areaDefinition = instanceState.getString("area_def");
        if (areaDefinition == null)
            areaTabs.setCurrentTab(instanceState.getInt("areaTab"));
        else
            areaTabs.setVisibility(View.GONE);
        destinationTabs.setCurrentTab(instanceState.getInt("destinationTab"));

        if (!tablet) {
            // pageFirst is true when the source page was visible at save time.
            if (instanceState.getBoolean("pageFirst"))
                onClick(backButton);
            else
                onClick(nextButton);
        }

        if (instanceState.containsKey("newName") && nameEdit != null)
            nameEdit.setText(instanceState.getString("newName"));
        if (instanceState.containsKey("existing") && existingSpinner != null)
            existingSpinner.setSelection(instanceState.getInt("existing"));

        mapSpinner.setSelection(instanceState.getInt("map"));
        if (!tablet)
            updateLoader(instanceState.getInt("map"));

        if (areaDefinition == null)
            onTabChanged(areaTabs.getCurrentTabTag());
    }

    @Override
    protected void onResume() {
        Logger.debug("MyTrails", "Offliner: onResume");
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        updateStatus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("waypointId", waypointId);
        outState.putInt("trackId", trackId);

        if (topLeft != null) {
            outState.putDouble("lat_tl", topLeft.latitude);
            outState.putDouble("lon_tl", topLeft.longitude);
        }

        if (bottomRight != null) {
            outState.putDouble("lat_br", bottomRight.latitude);
            outState.putDouble("lon_br", bottomRight.longitude);
        }

        if (center != null) {
            outState.putDouble("lat", center.latitude);
            outState.putDouble("lon", center.longitude);
        }

        outState.putFloat("pseudo_radius", radius);

        if (nameEdit != null) {
            outState.putString("newName", nameEdit.getText().toString());
        }

        if (existingSpinner != null)
            outState.putInt("existing", existingSpinner.getSelectedItemPosition());

        outState.putInt("areaTab", areaTabs.getCurrentTab());
        outState.putInt("destinationTab", destinationTabs.getCurrentTab());
        outState.putBoolean("pageFirst", sourceFrame.getVisibility() == View.VISIBLE);
        outState.putInt("map", mapSpinner.getSelectedItemPosition());

        outState.putString("area_def", areaDefinition);
    }

    @Override
    protected void onStart() {
        Logger.debug("MyTrails", "Offliner: onStart");
        super.onStart();
        if (mapView != null) {
            mapView.onActivityStart();
        }
    }

    @Override
    protected void onStop() {
        Logger.debug("MyTrails", "Offliner: onStop");
        super.onStop();
        if (mapView != null) {
            mapView.onActivityStop();
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        Logger.debug("MyTrails", "Offliner: onTabChanged " + tabId + " - "
                + center + " - " + radius + " - " + topLeft + " - "
                + bottomRight);
        if (tabId.equals("waypoint")) {
            setRadius(radius, R.id.radius_wp);
        } else if (tabId.equals("center_radius")) {
            setCoordinateFields(center, R.id.lat, R.id.lon);
            setRadius(radius, R.id.radius);
        } else if (tabId.equals("rectangle")) {
            setCoordinateFields(topLeft, R.id.lat_tl, R.id.lon_tl);
            setCoordinateFields(bottomRight, R.id.lat_br, R.id.lon_br);
        } else if (tabId.equals("new_destination")) {
            // Leaving the existing tab drops the selected map so it is not passed to the service.
            selectedOffline = null;
            onItemSelected(mapSpinner, null, mapSpinner.getSelectedItemPosition(), 0);
        } else if (tabId.equals("existing_destination")) {
            // A position of -1 means the existing-map spinner is empty.
            if (existingSpinner.getSelectedItemPosition() != -1)
                onItemSelected(existingSpinner, null, existingSpinner.getSelectedItemPosition(), 0);
        }
        updateStatus();
    }

    /**
     * Rebuilds the whole job from the UI and returns whether it can start; each failed check
     * writes its reason to the status line and returns false with start left disabled. Checks run
     * in order: zoom, loader, area by mode, destination, writable parent, area and bounds, overlay
     * quota, free tile limit, availability, Wi-Fi.
     */
    public boolean updateStatus() {

        startButton.setEnabled(false);

        // A disabled bar, as for a single-level loader, means the loader's own limits are used;
        // with no loader the previous values stay.
        if (zoomRange.isEnabled()) {
            minZoom = zoomRange.getLeftValue();
            maxZoom = zoomRange.getRightValue();
        } else if (loader != null) {
            minZoom = loader.getMinZoom();
            maxZoom = loader.getMaxZoom();
        }

        if (maxZoom < minZoom) {
            statusText.setText(R.string.offliner_status_incorrect_zoom);
            return false;
        }

        if (loader == null) {
            statusText.setText(R.string.offliner_status_invalid_loader);
            return false;
        }

        // With a fixed area the mode is "rectangles", which matches no case below, so the bounds
        // come from the definition further down.
        String mode = areaDefinition == null ? areaTabs.getCurrentTabTag() : "rectangles";
        // Null when the area tab host has no current tab.
        if (mode == null) {
            return false;
        }

        // The map view's track and map state are reset on every pass before a mode draws its own
        // track or waypoint.
        mapView.loadTrack(-1);
        mapView.resetMap();
        switch (mode) {
        case "waypoint":
            if (waypointId == -1) {
                statusText.setText(R.string.offliner_status_pick_waypoint);
                // Hiding the details block keeps an earlier waypoint's name and description out of
                // view while none is valid.
                findViewById(R.id.to_hide_waypoint).setVisibility(View.INVISIBLE);
                return false;
            }
            // The waypoint is fetched and its details shown only when the picked id changed;
            // otherwise the cached object is reused.
            if (waypoint == null || waypointId != waypoint.getRowId()) {
                waypoint = waypointManager.getWaypoint(waypointId);
                if (waypoint == null) {
                    statusText.setText(R.string.offliner_status_invalid_waypoint);
                    findViewById(R.id.to_hide_waypoint).setVisibility(View.INVISIBLE);
                    return false;
                }
                mapView.loadTrack(waypoint.getTrackId());
                findViewById(R.id.to_hide_waypoint).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.name_waypoint)).setText(waypoint.getName());
                ((TextView) findViewById(R.id.description_waypoint)).setText(waypoint.getDescription());
            }
            mapView.addTracks(false, waypoint);
            if (!parseRadius(R.id.radius_wp)) {
                return false;
            }
            // The waypoint becomes the center and the typed radius the radius of the box computed
            // further down.
            BasicLocation location = waypoint.getLocation();
            center = new BasicLocation(location);
            usePseudoCenter = true;
            break;
        case "track":
            if (trackId == -1) {
                statusText.setText(R.string.offliner_status_pick_track);
                findViewById(R.id.to_hide).setVisibility(View.INVISIBLE);
                return false;
            }
            if (track == null || trackId != track.getId()) {
                // Track has changed
                track = trackManager.getOrReadTrack(trackId);
                if (track == null) {
                    statusText.setText(R.string.offliner_status_invalid_track);
                    findViewById(R.id.to_hide).setVisibility(View.INVISIBLE);
                    return false;
                }
                findViewById(R.id.to_hide).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.track_name)).setText(track.getName());
                String description = track.getDescription();
                if (description == null || description.length() == 0) {
                    findViewById(R.id.track_description).setVisibility(View.GONE);
                } else {
                    TextView v = ((TextView) findViewById(R.id.track_description));
                    v.setVisibility(View.VISIBLE);
                    v.setText(description);
                }
                ((TextView) findViewById(R.id.track_info))
                        .setText(getString(R.string.track_distance_duration,
                                UnitConversion
                                        .formatDistance(track.getDistanceInt(), this),
                                UnitConversion.formatDurationLong(
                                        track.getDuration() / 60, this), track.getNumPoints(),
                                waypointManager.countByTrack(trackId)));
            }
            mapView.loadTrack(trackId);
            // The samples are read as bounds: [0] and [1] give the corner latitudes, [2] and [3]
            // the longitudes. Each side gets a margin of 20% of the span, capped at 1; latitudes
            // 45.0 to 45.5 give a 0.1 margin, so 44.9 and 45.6. Without samples, the corners from
            // an earlier pass are kept.
            float[] refs = track.getSamples();
            if (refs != null) {
                float border = Math.min((refs[1] - refs[0]) * 0.2f, 1F);
                float borderDown = Math.min((refs[3] - refs[2]) * 0.2f, 1F);
                topLeft = new BasicLocation(refs[0] - border, refs[2]
                        - borderDown);
                bottomRight = new BasicLocation(refs[1] + border, refs[3]
                        + borderDown);
                usePseudoCenter = false;
            }
            break;
        case "rectangle":
            // A null corner here is caught by the rectangle check further down.
            topLeft = UnitConversion.parseCoordinates((EditText) findViewById(R.id.lat_tl),
                    (EditText) findViewById(R.id.lon_tl));
            bottomRight = UnitConversion.parseCoordinates((EditText) findViewById(R.id.lat_br),
                    (EditText) findViewById(R.id.lon_br));
            usePseudoCenter = false;
            break;
        case "center_radius":
            // The radius is parsed first; an unparsable radius stops before the center is read.
            if (!parseRadius(R.id.radius)) {
                return false;
            }
            center = UnitConversion.parseCoordinates((EditText) findViewById(R.id.lat), (EditText) findViewById(R.id.lon));
            usePseudoCenter = true;
            break;
        // The map tab changes no state here; it relies on corners or a center already set by
        // onCreate, onOverlayItemTapped or a resume.
        default:
            break;
        }

        String destination = destinationTabs.getCurrentTabTag();

        // New destination: the directory is the configured offline location plus the name with
        // each non-word character replaced by an underscore, so "Alps 2" becomes "Alps_2".
        if (destination.equals("new_destination")) {
            File path = new File(prefs.getString("offline_map_location",
                    new File(MyTrailsApp.getDataDirectory(), "offline").getPath()));

            // A missing location is created; it is refused only if it still does not exist
            // afterwards.
            if (!path.exists()) {
                path.mkdirs();
                if (!path.exists()) {
                    statusText
                            .setText(R.string.offliner_status_invalid_directory);
                    return false;
                }
            }

            String extra = nameEdit.getText().toString();
            extra = extra.replaceAll("\\W", "_");
            destinationFile = new File(path, extra);
            // An already existing directory and an empty name are refused with the same field
            // error.
            if (destinationFile.exists()
                    || nameEdit.getText().toString().length() == 0) {
                nameEdit.setError(getText(R.string.offliner_directory_exists));
                statusText.setText(R.string.offliner_status_invalid_name);
                newInfo.setVisibility(View.GONE);
                return false;
            } else {
                AppUtil.clearErrorLater(nameEdit);
            }

            newInfo.setVisibility(View.VISIBLE);
            newInfo.setText(getString(R.string.offliner_new_destination,
                    destinationFile.toString()));
        } else {
            // Existing destination: a map must be chosen, and its path must exist and be writable.
            if (selectedOffline == null) {
                statusText.setText(R.string.offliner_no_existing);
                return false;
            }

            String path = selectedOffline.getPath();
            destinationFile = new File(path);

            if (!destinationFile.exists() || !destinationFile.canWrite()) {
                statusText.setText(R.string.offliner_invalid_existing);
                existingInfo.setText(R.string.offliner_invalid_existing);
                return false;
            }

            // Sources and secure maps must match: an overlay source may only add to a secure map
            // with the same item id, or add to an unsecured map, which then becomes secure. A
            // non-overlay source over a secure map only gets a note, not a refusal.
            if (loader.isOverlay()) {
                if (selectedOffline.isSecure()) {
                    if (!((ItemIdHolder) loader).getItemId().equals(selectedOffline.getItemId())) {
                        existingInfo.setText(R.string.offliner_mixed_sources);
                        statusText.setText(R.string.offliner_mixed_sources);
                        return false;
                    } else {
                        existingInfo.setText(getString(R.string.offliner_destination_info, selectedOffline.getTokenArea()));
                    }
                } else {
                    existingInfo.setText(R.string.offliner_destination_becomes_secure);
                }
            } else if (selectedOffline.isSecure()){
                existingInfo.setText(R.string.offliner_destination_is_secure);
            } else {
                existingInfo.setText(getString(R.string.offliner_destination_info, selectedOffline.getTokenArea()));
            }
        }

        // Both branches also require the destination's parent directory to exist and be writable.
        if (destinationFile != null && (!destinationFile.getParentFile().exists() || !destinationFile.getParentFile().canWrite())) {
            statusText.setText(R.string.offliner_directory_not_writable);
            return false;
        }

        long area;
        // The free-form area is normalised into both representations, so the rest of this method,
        // the tab fields and the service can rely on corners as well as center and radius.
        if (areaDefinition == null) {
            // Pseudo-update location depending on the mode
            if (usePseudoCenter) {
                if (center == null) {
                    statusText.setText(R.string.offliner_status_invalid_area);
                    return false;
                }

                // Center and radius become a box: the half-height in degrees is radius / 111111,
                // and the half-width is that divided by cos(latitude). Example: radius 1000 at
                // latitude 60 gives about 0.009 up and down and about 0.018 left and right.
                float conversion = radius / 111111f;
                float pseudoMeter = conversion
                        / (float) Math.abs(Math.cos(Math.toRadians(center.latitude)));
                topLeft = new BasicLocation(center.latitude + conversion, center.longitude
                        - pseudoMeter);
                bottomRight = new BasicLocation(center.latitude - conversion, center.longitude
                        + pseudoMeter);
            } else {
                if (topLeft == null || bottomRight == null) {
                    statusText.setText(R.string.offliner_status_invalid_area);
                    return false;
                }

                // Corners become a center at their midpoint and a radius that averages the
                // half-height and the half-width, converted with the same factor. Example: 0.02 by
                // 0.04 degrees at latitude 60 gives 0.01 × 111111 ≈ 1111 and 0.02 × 111111 × 0.5 ≈
                // 1111, so radius ≈ 1111.
                double topleftmeterlat = topLeft.latitude;
                double bottomrightmeterlat = bottomRight.latitude;
                double latitude = (topleftmeterlat + bottomrightmeterlat) / 2;
                double longitude = (topLeft.longitude + bottomRight.longitude) / 2;
                center = new BasicLocation(latitude, longitude);
                float distance1 = (float) Math.abs(topleftmeterlat
                        - bottomrightmeterlat) / 2f * 111111f;
                float distance2 = (float) Math.abs(topLeft.longitude
                        - bottomRight.longitude)
                        / 2f
                        * 111111f
                        * (float) Math.abs(Math.cos(Math.toRadians(center.latitude)));
                radius = (distance1 + distance2) / 2f;

                float[] result = new float[1];
                UnitConversion.vincentyInverseChecked(topLeft.latitude, topLeft.longitude,
                        topLeft.latitude, bottomRight.longitude, result);
                float[] result2 = new float[1];
                UnitConversion.vincentyInverseChecked(bottomRight.latitude, bottomRight.longitude,
                        topLeft.latitude, bottomRight.longitude, result2);
            }
            // The area is the difference of the sines of the two latitudes times the longitude
            // span in degrees, scaled by a fixed factor; abs makes it independent of corner order.
            area = (long) (Math.abs((Math.sin(Math.toRadians(bottomRight.latitude)) - Math.sin(Math.toRadians(topLeft.latitude))) * (bottomRight.longitude - topLeft.longitude)) * 7.100109630497374E11);
        } else {
            // A fixed definition gives its exact union area and a bounding box, with bounds [0]
            // and [1] read as latitudes and [2] and [3] as longitudes.
            area = (long) new UnionOfRectangles(areaDefinition).computeArea();
            float[] bounds = UnionOfRectangles.computeBounds(areaDefinition);
            topLeft = new BasicLocation(bounds[0], bounds[2]);
            bottomRight = new BasicLocation(bounds[1], bounds[3]);
        }

        // Bounds are pushed to the map view unless the change came from the map itself; only the
        // map and rectangle modes let the user edit the selection there.
        if (!suppressAreaUpdate) {
            mapView.setVisibleBounds(topLeft, bottomRight, areaDefinition == null);
            if (mode.equals("map") || mode.equals("rectangle"))
                mapView.getAreaSelection().editable = true;
        }

        // Tiles are counted over the rectangle between the corners at every zoom in the range, so
        // a fixed definition is counted over its bounding box, not its union.
        tileCount = countTiles(minZoom, maxZoom, loader, topLeft, bottomRight);
        if (loader.isOverlay()) {
            Logger.debug("MyTrails", "Offliner: updateStatus sourceVerificationErrorCode: " + verifyCode);
            buyButton.setVisibility(View.GONE);
            switch (verifyCode) { // Positive values are HTTP result codes
                case -1:
                    statusText.setText(R.string.offliner_verifying);
                    return false;
                case 301:
                    statusText.setText(R.string.offliner_no_offline_subscription);
                    return false;
                case 310:
                    statusText.setText(R.string.offliner_invalid_token);
                    return false;
                case 0:
                    // Proceed
                    long areaLocal = (long) Math.ceil(area / 1E06F);

                    // With a token, the request is merged with the area the token already covers,
                    // so overlapping parts count once, and that union becomes the value compared
                    // with the allotment. Example: server usage 10, request 4, union 12 gives
                    // remainingOnServer 2 and freeAfterDownload 2, floored at 0 if negative.
                    if (token != null && token.length() != 0) {
                        String tokenArea;
                        if (areaDefinition == null) {
                            // The rectangle is appended after a '|' as top latitude, bottom
                            // latitude, left longitude, right longitude.
                            tokenArea = token + "|" + topLeft.latitude + ","
                                    + bottomRight.latitude + "," + topLeft.longitude + "," + bottomRight.longitude;
                        } else {
                            tokenArea = token + "|" + areaDefinition;
                        }
                        long areaUsedLocal = (long) Math.ceil(new UnionOfRectangles(tokenArea).computeArea() / 1E06F);
                        long remainingOnServer = (areaUsedLocal - areaUsedServer);
                        long freeAfterDownload = areaLocal
                                - remainingOnServer;
                        if (freeAfterDownload < 0) {
                            freeAfterDownload = 0;
                        }
                        String message = getString(R.string.offliner_destination_new_area, remainingOnServer, freeAfterDownload);
                        if (destination.equals("new_destination")) {
                            newInfo.setText(newInfo.getText() + "\n" + message);
                        } else {
                            existingInfo.setText(message);
                        }
                        areaLocal = areaUsedLocal;
                    }

                    Logger.debug("MyTrails", "Offliner: updateStatus allotment: " + allotment + " - areaUsedServer: " + areaUsedServer + " - areaUsedLocal "
                            + areaLocal);

                    // Example: union 12, server usage 10 and allotment 11 give a message with 2
                    // needed and 1 left, and the buy button appears.
                    if (areaLocal > allotment) {
                        statusText.setText(getString(
                                R.string.offliner_insufficient_allotment, areaLocal - areaUsedServer, allotment - areaUsedServer));
                        buyButton.setVisibility(View.VISIBLE);
                        return false;
                    }
                    break;
                case 309:
                    statusText.setText(R.string.offliner_allotment_over_capacity);
                    return false;
                default:
                    statusText.setText(R.string.could_not_connect);
                    return false;
            }
        }

        // Non-overlay downloads without pro status are limited to 1000 tiles.
        if (!loader.isOverlay() && !MyTrailsApp.isPro() && (tileCount > 1000)) {
            statusText.setText(getString(R.string.offliner_status_free_too_many_tiles, tileCount, 1000));
            return false;
        }
        if (!loader.isAvailable()) {
            statusText.setText(R.string.offliner_offline_forbidden);
            return false;
        }
        // The preference defaults to on, and while on, start requires a connected Wi-Fi network.
        if (prefs.getBoolean("offline_disallow_3g", true)) {
            NetworkInfo network = connectivity
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (!network.isConnected()) {
                statusText.setText(getString(R.string.offliner_status_no_wifi));
                return false;
            }
        }

        // Only here, after every check has passed, is start enabled.
        statusText.setText(getString(R.string.offliner_status_tiles, tileCount,
                UnitConversion.formatAreaWithUnit(area, this),
                UnitConversion.formatDuration(tileCount, this)));
        startButton.setEnabled(true);
        return true;
    }

    @Override
    public void onIndexChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex) {
        ((TextView) findViewById(R.id.zoom_range)).setText(
            getString(R.string.offliner_zoom_range, zoomRange.getLeftValue(),
            zoomRange.getRightValue()));

        if (statusText != null) { // May be called early in the boot sequence
            updateStatus();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onOverlayEmptyTap(AreaSelection areaSelection) {
        // Coalesces rapid successive changes into a single update
        areaSelectionTask.set(areaSelection);
        // Removing before posting restarts the 250 ms delay, so a drag that reports many changes
        // ends in one update with the last selection; changes at 0, 100 and 200 ms run once, at
        // about 450 ms.
        handler.removeCallbacks(areaSelectionTask);
        handler.postDelayed(areaSelectionTask, 250);
    }

    @Override
    public void onSelectionCleared() {
    }

    @Override
    public void onWaypointAction(Waypoint waypoint, BasicLocation newLocation) {
    }

    @Override
    public void onGeoPointPressed(BasicLocation location) {
        String tab = areaTabs.getCurrentTabTag();
        Logger.debug("MyTrails", "Offliner: onLongPress " + tab);

        if ("map".equals(tab)) {
            topLeft = null;
            bottomRight = null;
            usePseudoCenter = false;
            mapView.getMapRenderer().setLongPressLocation(location);
            updateStatus();
        }
    }

    @Override
    public void onWaypointSelected(Waypoint item) {
    }

    @Override
    public void onWaypointsNearby(Collection<Waypoint> currentTapTracks) {
    }

    @Override
    public void onTrackSelected(TouchResult trackId) {
    }

    @Override
    public void onTracksNearby(TreeMap<Integer, TouchResult> trackIds) {
    }

    @Override
    public void onOverlayItemTapped(AreaSelection areaSelection) {
        Logger.debug("MyTrails", "Offliner: onAreaSelectionConfirmed " + areaSelection);

        topLeft = new BasicLocation(areaSelection.topLeft);
        bottomRight = new BasicLocation(areaSelection.bottomRight);

        if (areaTabs.getCurrentTabTag().equals("rectangle")) {
            setCoordinateFields(topLeft, R.id.lat_tl, R.id.lon_tl);
            setCoordinateFields(bottomRight, R.id.lat_br, R.id.lon_br);
        }
        usePseudoCenter = false;
        updateStatus();
    }


    /**
     * Delayed runnable holding the latest selection; set and run are synchronized so a set cannot
     * interleave with a run.
     */
    private class AreaSelectionTask implements Runnable {
        AreaSelection areaSelection;

        synchronized void set(AreaSelection areaSelection) {
            this.areaSelection = areaSelection;
        }

        @Override
        public synchronized void run() {
            suppressAreaUpdate = true; // Don't update the area from the map nested event
            onOverlayItemTapped(areaSelection);
            suppressAreaUpdate = false;
        }
    }


    /**
     * Created and bound when start is pressed. On connection it saves the job to preferences and
     * starts the service, passing itself as the start listener; onStarted or onError then unbinds
     * it.
     */
    public class OfflinerServiceConnection implements ServiceConnection, OfflinerService.OnStartedListener {
        OfflinerService service = null;

        @Override
        public void onServiceConnected(ComponentName className, IBinder servicet) {
            // Store all preferences
            SharedPreferences.Editor editor = prefs.edit();
            // The keys mirror those read by dialog 4. A missing corner, center, waypoint or track
            // removes its keys, so a resume cannot pick up values from an older run; a new
            // destination is saved as -2.
            editor.putInt("offliner.mapId", loader.getLoaderId());
            editor.putString("offliner.name", nameEdit.getText().toString());
            editor.putBoolean("offliner.fallback", fallbackCheck.isChecked());
            editor.putInt("offliner.offline", selectedOffline == null ? -2 : selectedOffline.getRowId());
            editor.putFloat("offliner.pseudoRadius", radius);
            editor.putInt("offliner.minZ", minZoom);
            editor.putInt("offliner.maxZ", maxZoom);
            editor.putString("offliner.mode", areaTabs.getCurrentTabTag());
            if (topLeft != null) {
                editor.putFloat("offliner.topLeft.lat", (float) topLeft.latitude);
                editor.putFloat("offliner.topLeft.lon", (float) topLeft.longitude);
            } else {
                editor.remove("offliner.topLeft.lat");
                editor.remove("offliner.topLeft.lon");
            }
            if (bottomRight != null) {
                editor.putFloat("offliner.bottomRight.lat", (float) bottomRight.latitude);
                editor.putFloat("offliner.bottomRight.lon", (float) bottomRight.longitude);
            } else {
                editor.remove("offliner.bottomRight.lat");
                editor.remove("offliner.bottomRight.lon");
            }
            if (center != null) {
                editor.putFloat("offliner.pseudoCenter.lat", (float) center.latitude);
                editor.putFloat("offliner.pseudoCenter.lon", (float) center.longitude);
            } else {
                editor.remove("offliner.pseudoCenter.lat");
                editor.remove("offliner.pseudoCenter.lon");
            }
            if (waypointId != -1) {
                editor.putInt("offliner.waypoint", waypointId);
            } else {
                editor.remove("offliner.waypoint");
            }
            if (trackId != -1) {
                editor.putInt("offliner.track", trackId);
            } else {
                editor.remove("offliner.track");
            }
            
            editor.putBoolean("offliner.usePseudoCenter", usePseudoCenter);
            editor.putString("offliner.urlAreaDefinition", areaDefinition);
            editor.apply();

            // Passes the values computed by the last updateStatus run, the same ones that allowed
            // start to be enabled.
            service = ((OfflinerService.LocalBinder) servicet).getService();
            service.start(loader, nameEdit.getText().toString(), fallbackCheck.isChecked(),
                destinationFile, selectedOffline, topLeft, bottomRight, areaDefinition, minZoom, maxZoom, tileCount, this);
        }

        @Override
        public void onStarted() {
            // unbindService throws IllegalArgumentException when this connection is no longer
            // bound; that case is only logged. The activity then hands over to the progress screen
            // and finishes.
            try {
                unbindService(this);
            } catch (IllegalArgumentException ignore) {
                Logger.debugWithThrowable("MyTrails", "Offliner: onStarted", ignore);
            }
            startActivity(new Intent(Offliner.this,
                    OfflinerProgress.class));
            finish();
        }

        @Override
        public void onError() {
            // Unbinds, reports the failure and re-enables start so the user can try again.
            try {
                unbindService(this);
            } catch (IllegalArgumentException ignore) {
                Logger.debugWithThrowable("MyTrails", "Offliner: onError", ignore);
            }
            statusText.setText(R.string.offliner_status_download_failed);
            startButton.setEnabled(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
        }
    }
}
