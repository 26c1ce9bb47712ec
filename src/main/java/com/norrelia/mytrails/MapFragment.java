/*
 * Shows a map of tracks or waypoints whose ids are kept in the fragment's argument bundle. The map
 * view is built lazily by refresh, either from onCreateView when loadOnCreate is set or later by
 * the owner through PageRefreshListener. Touches reported by the map renderer go to a parent
 * fragment as a bundle under "touchResult". The parent can hand that bundle back through handle,
 * which merges it into the arguments and redraws through updateWaypoints. Lifecycle events are
 * passed on to the map view while it exists, and onDestroyView drops it so the next refresh builds
 * a new one.
 */
package com.norrelia.mytrails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.norrelia.mytrails.manager.MapManager;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.manager.WaypointManager;
import com.norrelia.mytrails.model.AreaSelection;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.TouchResult;
import com.norrelia.mytrails.model.Waypoint;
import com.norrelia.mytrails.uiutil.BundleCallback;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class MapFragment extends Fragment implements TrackOverviewFragment.PageRefreshListener, MapRenderer.ControllerListener, BundleCallback {
    /**
     * Null until refresh builds it and again after onDestroyView. updateWaypoints and the renderer
     * callbacks use it without a null check, so they rely on refresh having run.
     */
    MapView mapView = null;
    /**
     * Starts true. refresh also sets it, so a view recreated later builds its map straight away.
     */
    boolean loadOnCreate = true;

    public static MapFragment newSingleTrackInstance(int trackId, boolean loadNow) {
        return newTrackInstance(new int[] {trackId}, loadNow);
    }

    public static MapFragment newTrackInstance(int[] trackIds, boolean loadNow) {
        Logger.debug("MyTrails", "MapFragment: newTrackInstance " + Arrays.toString(trackIds));
        MapFragment inst = new MapFragment();
        inst.setTrackIds(trackIds);
        // loadNow true builds the map in onCreateView, false leaves it until
        // refresh() is called.
        inst.loadOnCreate = loadNow;
        return inst;
    }

    public static MapFragment newWaypointInstance(int[] waypointIds, boolean loadNow) {
        Logger.debug("MyTrails", "MapFragment: newWaypointInstance " + Arrays.toString(waypointIds));
        MapFragment inst = new MapFragment();
        inst.setWaypointIds(waypointIds);
        inst.loadOnCreate = loadNow;
        return inst;
    }

    /**
     * Returns null when no arguments were ever set, or when the "trackIds" key is absent.
     */
    public int[] getTrackIds() {
        if (getArguments() == null) return null;
        else return getArguments().getIntArray("trackIds");
    }

    /**
     * Creates the argument bundle on first use, so ids set before the fragment is attached
     * survive. If the map already exists, it is reloaded at once with the new ids.
     */
    public void setTrackIds(int[] trackIds) {
        Bundle args;
        if (getArguments() == null) {
            args = new Bundle();
            setArguments(args);
        } else args = getArguments();
        args.putIntArray("trackIds", trackIds);

        if (mapView != null)
            mapView.loadTracks(trackIds, true);
    }

    /**
     * Same bundle handling as setTrackIds. A built map is given the Waypoint objects that
     * WaypointManager returns for these ids.
     */
    public void setWaypointIds(int[] waypointIds) {
        Bundle args;
        if (getArguments() == null) {
            args = new Bundle();
            setArguments(args);
        } else args = getArguments();
        args.putIntArray("waypointIds", waypointIds);

        if (mapView != null)
            mapView.showTracks(WaypointManager.getOrCreate(getActivity()).getWaypoints(waypointIds));
    }

    /**
     * Takes one of two paths depending on "touchResult" in the arguments. With a touch result, it
     * draws an unselected waypoint at the touched point, tagged with its track id, and shows the
     * touch description. Without one, it clears the info panel and shows every waypoint loaded for
     * the current track ids. It needs non-null arguments and a built mapView.
     */
    public void updateWaypoints() {
        Logger.debug("MyTrails", "MapFragment: updateWaypoints " + AppUtil.describeBundle(getArguments()));
        TouchResult tr = getArguments().getParcelable("touchResult");
        if (tr != null) {
            TrackManager.CachedTrack ct = TrackManager.getInstance().getCachedTrack(tr.trackId);
            // Nothing is drawn if the touched track is not in the cache or updateFromTrack returns
            // false.
            if (ct != null && ct.track != null) if (tr.updateFromTrack(ct.track)) {
                Waypoint wpt = new Waypoint(tr);
                wpt.setTrackId(tr.trackId);
                wpt.setSelected(false);

                mapView.addTracks(false, wpt);
                mapView.getMapRenderer().showInfoText(tr.describe(getActivity(), false));
            }
        } else {
            mapView.getMapRenderer().setInfoPanel(null, false, 10, 0);

            WaypointManager wm = WaypointManager.getOrCreate(getActivity());
            List<Waypoint> waypoints = wm.loadWaypointsByTracks(getTrackIds());
            mapView.showTracks(waypoints);
        }
    }

    @Override
    public void onTracksNearby(TreeMap<Integer, TouchResult> itemsOnMap) {
        // Only the count of nearby items is shown, not which ones.
        String txt = getString(R.string.tracks_nearby, itemsOnMap.size());
        mapView.getMapRenderer().showInfoText(txt);
    }

    @Override
    public void refresh(FrameLayout rootLayout, LayoutInflater inflater) {
        Logger.debug("MyTrails", "MapFragment: loadNow");

        // Makes any later recreated view build its map in onCreateView without waiting for another
        // refresh.
        loadOnCreate = true;

        if (mapView == null) {
            mapView = new MapView(getActivity());
            mapView.initialize(getActivity(), true);

            mapView.loadTracks(getTrackIds(), true);
            updateWaypoints();

            mapView.getMapRenderer().setControllerListener(this);
            mapView.getMapRenderer().inFragment = true;

            try {
                MapManager mm = MapManager.getInstance(getActivity().getApplicationContext());
                mapView.setLoader(mm.getLoader(mm.getCurrentLoader().getLoaderId()));
            } catch (ClassNotFoundException e) {
                Logger.debugWithThrowable("MyTrails", "MapFragment: onStart", e);
            }

            // Owners call this with a null layout. The cast holds because onCreateView returns a
            // FrameLayout, but it needs the view to exist already.
            if(rootLayout == null) rootLayout = (FrameLayout) getView();
            rootLayout.addView(mapView);
        }
    }

    @Override
    public void onTrackSelected(TouchResult tr) {
        Logger.debug("MyTrails", "MapFragment: onTrackSelected " + tr);
        // Forwarded only when the parent implements BundleCallback, otherwise the selection is
        // dropped. tr is null when called from onSelectionCleared, so the bundle then carries a
        // null "touchResult". Handed back through handle, that null sends updateWaypoints down its
        // no-selection path.
        if (getParentFragment() != null && getParentFragment() instanceof BundleCallback) {
            Bundle b = new Bundle();
            b.putParcelable("touchResult", tr);

            ((BundleCallback) getParentFragment()).handle(b);
        }
    }

    @Override
    public void onSelectionCleared() {
        onTrackSelected(null);
    }

    @Override
    public void handle(Bundle extras) {
        // putAll overwrites keys already in the arguments, which is how a new "touchResult"
        // replaces the old one. Null extras just redraw.
        if (extras != null) getArguments().putAll(extras);
        updateWaypoints();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("MyTrails", "MapFragment: onCreateView " + container);

        FrameLayout rootLayout = new FrameLayout(inflater.getContext());
        // When loading is deferred, an empty frame is returned and refresh later adds the map into
        // it.
        if (this.loadOnCreate) refresh(rootLayout, inflater);

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        Logger.debug("MyTrails", "MapFragment: onDestroy");
        super.onDestroy();
        if (mapView != null)
            mapView.onActivityDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.debug("MyTrails", "MapFragment: onDestroyView");
        if (mapView != null)
            mapView.onActivityDestroy();

        // Cleared so the next refresh builds a fresh map view inside the new root layout instead
        // of reusing one tied to the destroyed view.
        mapView = null;

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Logger.debug("MyTrails", "MapFragment: onPause");
        super.onPause();
        if (mapView != null)
            mapView.onPause();
    }

    @Override
    public void onResume() {
        Logger.debug("MyTrails", "MapFragment: onResume");
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onStart() {
        Logger.debug("MyTrails", "MapFragment: onStart");
        super.onStart();
        if (mapView != null)
            mapView.onActivityStart();

    }

    @Override
    public void onStop() {
        Logger.debug("MyTrails", "MapFragment: onStop");
        super.onStop();
        if (mapView != null)
            mapView.onActivityStop();
    }

    @Override
    public void onWaypointSelected(Waypoint w) {
        Logger.debug("MyTrails", "MapFragment: onWaypointSelected " + w);
        // Only the waypoint name is shown. Nothing is sent to the parent here.
        mapView.getMapRenderer().showInfoText(w.getName());
    }

    @Override
    public void onWaypointsNearby(Collection<Waypoint> waypoints) {
        String txt = getString(R.string.waypoints_nearby, waypoints.size());
        mapView.getMapRenderer().showInfoText(txt);
    }

    /**
     * These renderer callbacks have no effect in this fragment.
     */
    @Override
    public void onWaypointAction(Waypoint w, BasicLocation loc) {}

    @Override
    public void onOverlayEmptyTap(AreaSelection areaSelection) {}

    @Override
    public void onGeoPointPressed(BasicLocation l) {}

    @Override
    public void onOverlayItemTapped(AreaSelection selection) {}
}
