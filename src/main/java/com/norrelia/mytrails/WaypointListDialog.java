/*
 * Shows waypoints in a plain dialog, either for browsing or for picking one. listMode sets the
 * behaviour: 0 browses a track-filtered database list, 1 picks from that list, and 2 picks from a
 * list passed to setWaypoints with the track spinner hidden. In modes 0 and 1, onStart fills the
 * spinner, and each selection requeries the cursor for that track. onCreate reads listMode, so the
 * mode must be set before the dialog is shown.
 */
package com.norrelia.mytrails;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.manager.WaypointManager;
import com.norrelia.mytrails.model.Waypoint;
import com.norrelia.mytrails.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class WaypointListDialog extends Dialog implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

    TrackManager trackManager;
    WaypointManager waypointManager;

    /**
     * The current query result. It is closed whenever it is replaced and in onStop.
     */
    Cursor cursor;

    Spinner trackSpinner;
    ListView waypointList;

    /**
     * 0 browses, 1 picks by cursor row id, 2 picks from a supplied list.
     */
    int listMode;
    WaypointPickListener pickListener;

    /**
     * Lists every track from getTrackList, not only the visible ones. "No track" (-2) and "current
     * recording" (-1) are inserted at the front in that order.
     */
    private ArrayAdapter<TrackManager.TrackInfo> createTrackAdapter() {
        ArrayList<TrackManager.TrackInfo> tracks = trackManager.getTrackList();
        tracks.add(0, new TrackManager.TrackInfo(getContext().getString(R.string.waypoint_current_recording), -1));
        tracks.add(0, new TrackManager.TrackInfo(getContext().getString(R.string.waypoint_no_track), -2));
        ArrayAdapter<TrackManager.TrackInfo> trackAdapter = new ArrayAdapter<TrackManager.TrackInfo>(getContext(), android.R.layout.simple_spinner_item, tracks);
        trackAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return trackAdapter;
    }

    /**
     * Starts in browse mode with no listener.
     */
    public WaypointListDialog(Context context) {
        super(context);
        cursor = null;
        listMode = 0;
        pickListener = null;
        trackManager = TrackManager.getInstance();
        waypointManager = WaypointManager.getInstance();
    }

    public void setListMode(final int listMode) {
        this.listMode = listMode;
    }

    public void setPickListener(final WaypointPickListener pickListener) {
        this.pickListener = pickListener;
    }

    /**
     * Used for mode 2. It needs waypointList, which is assigned in onCreate, so it must be called
     * after the dialog is created. Each name is drawn in the waypoint's display colour.
     */
    public void setWaypoints(List<Waypoint> waypoints) {
        ArrayAdapter<Waypoint> adapter = new ArrayAdapter<Waypoint>(getContext(), R.layout.waypoint_list_item, waypoints) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Get the data item for this position
                Waypoint waypoint = getItem(position);
                // Check if an existing view is being reused, otherwise inflate the view
                if (convertView == null) {
                    convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.waypoint_list_item, parent, false);
                }
                // Lookup view for data population
                final TextView name = (TextView) convertView.findViewById(R.id.name);
                name.setText(waypoint.getName());
                name.setTextColor(waypoint.getDisplayColor());
                // Populate the data into the template view using the data object
                TextView description = (TextView) convertView.findViewById(R.id.description);
                description.setText(waypoint.getDescription());
                // Return the completed view to render on screen
                return convertView;
            }
        };
        waypointList.setAdapter(adapter);
    }

    /**
     * Closes the previous cursor before querying the selected track, then shows the empty view
     * when there are no rows.
     */
    void setWaypointCursor() {
        int trackId = ((TrackManager.TrackInfo) trackSpinner.getSelectedItem()).id;
        Logger.debug("MyTrails", "WaypointListDialog: setWaypointCursor: track " + trackId);
        if (cursor != null) {
            cursor.close();
        }
        cursor = waypointManager.queryTrackWaypoints(trackId);
        if (cursor.getCount() == 0) {
            waypointList.setVisibility(View.GONE);
            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        } else {
            waypointList.setVisibility(View.VISIBLE);
            findViewById(android.R.id.empty).setVisibility(View.GONE);
        }
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(), R.layout.waypoint_list_item, cursor,
                new String[]{"name", "description"}, new int[]{R.id.name, R.id.description});
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            ColorStateList defaultTextColor = null;

            @Override
            public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex) {
                TextView textView = (TextView) view;
                if (defaultTextColor == null)
                    defaultTextColor = textView.getTextColors();
                switch (columnIndex) {
                    case 0:
                        if (cursor.getInt(3) == 0) {
                            textView.setTextColor(cursor.getInt(2));
                            return false;
                        } else
                            textView.setTextColor(defaultTextColor);
                        return false;
                }
                return false;
            }
        });
        waypointList.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("MyTrails", "WaypointListDialog: onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waypoint_list);

        trackSpinner = (Spinner) findViewById(R.id.track);
        trackSpinner.setOnItemSelectedListener(this);

        // In mode 2 the rows come from setWaypoints, so there is no track to choose.
        if (listMode == 2)
            trackSpinner.setVisibility(View.GONE);

        waypointList = (ListView) findViewById(android.R.id.list);
        waypointList.setOnItemClickListener(this);

        setTitle(listMode == 0 ? R.string.waypoint_list_title : R.string.waypoint_pick_title);
    }

    /**
     * Clicks do nothing in browse mode. Mode 1 passes the adapter's row id, which a cursor adapter
     * takes from the _id column. Mode 2 reads the Waypoint from the array adapter. Both pick modes
     * dismiss, even when no listener is set.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.debug("MyTrails", "WaypointListDialog: onItemClick " + position + " - " + id);
        if (listMode != 0) {
            if (pickListener != null) {
                if (listMode == 1) {
                    pickListener.onWaypointPicked((int) id);
                } else {
                    Waypoint w = (Waypoint) waypointList.getItemAtPosition(position);
                    pickListener.onWaypointPicked(w.getRowId());
                }
            }
            dismiss();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Every spinner selection rebuilds the cursor for the newly chosen track.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        setWaypointCursor();
    }

    /**
     * The track adapter is rebuilt on each start so the list reflects current tracks. The direct
     * setWaypointCursor call reopens a cursor after onStop closed it.
     */
    @Override
    protected void onStart() {
        Logger.debug("MyTrails", "WaypointListDialog: onStart");
        super.onStart();
        if (listMode != 2) {
            trackSpinner.setAdapter(createTrackAdapter());

            setWaypointCursor();
        }
    }

    @Override
    protected void onStop() {
        // Nulling the field after closing stops setWaypointCursor from closing the same cursor
        // again.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        super.onStop();
    }

    /**
     * Receives the row id of the picked waypoint.
     */
    public interface WaypointPickListener {

        void onWaypointPicked(int waypointId);

    }
}
