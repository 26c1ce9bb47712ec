/*
 * Finds online tracks near a point and queues the chosen ones for download. A subclass supplies
 * fetchTracks, the row adapter and the filter arrays, and this class keeps the search centre and
 * radius. These come from the map view, the last GPS fix, a picked waypoint or saved state, and
 * each change calls loadTracks. loadTracks cancels any earlier search, runs fetchTracks on the
 * AsyncTask pool and refills the shared tracks list. The download button passes every checked row
 * to TrackManager and closes the screen.
 */
package com.norrelia.mytrails.account;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.norrelia.mytrails.MapRenderer;
import com.norrelia.mytrails.MyTrails;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.WaypointListDialog;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.manager.WaypointManager;
import com.norrelia.mytrails.model.Analytics;
import com.norrelia.mytrails.model.Waypoint;
import com.norrelia.mytrails.util.Logger;

import java.util.ArrayList;

public abstract class Download extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
	
	/**
	 * Plain holder for one search result. ascent starts at -1 while the other numbers start at 0,
	 * and toString leaves out complete.
	 */
	public static class OnlineTrack {
		public String name;
		public String description;
		public String owner;
		public String downloadLink;
		public String webLink;
		public String communityId;
		public float distance;
		public int terrainId;
		public int modeId;
		public int ascent = -1;
		public int descent;
		public int duration;
		public String dropboxPath = null;
		public boolean overrideGpxMeta = false;
		public boolean complete = false;
		
		@Override
		public String toString() {
			return "OnlineTrack {" + 
				"ascent=" + ascent + 
				", name='" + name + '\'' + 
				", description='" + description + '\'' + 
				", owner='" + owner + '\'' + 
				", downloadLink='" + downloadLink + '\'' + 
				", webLink='" + webLink + '\'' + 
				", communityId='" + communityId + '\'' + 
				", distance=" + distance + 
				", terrainId=" + terrainId + 
				", modeId=" + modeId + 
				", descent=" + descent + 
				", duration=" + duration + 
				", dropboxPath=" + dropboxPath + 
				", overrideGpxMeta=" + overrideGpxMeta + 
			'}';
		}
	}
	
	ArrayAdapter<OnlineTrack> adapter;
	Spinner modeSpinner;
	Spinner terrainSpinner;
	TextView emptyView;
	/**
	 * Search radius, 10 by default. useMapLocation derives it from the map, the More button
	 * doubles it, and it survives recreation through the saved state.
	 */
	int radius = 10;
	double latitude;
	double longitude;
	/**
	 * The download button reads list position i as tracks.get(i), so the adapter must show these
	 * items in this order.
	 */
	ArrayList<OnlineTrack> tracks = new ArrayList<>();
	AsyncTask<Void, Void, ArrayList<OnlineTrack>> loadTask = null;
	/**
	 * Becomes true once the first search finishes, whether it succeeded or not. Until then, a
	 * change to a filter spinner starts no search.
	 */
	boolean loaded = false;
	TrackManager trackManager;
	SharedPreferences prefs;
	
	abstract protected int getModeArrayId();
	
	abstract protected int getTerrainArrayId();

	/**
	 * Runs on a background thread and receives the running task. A null result is reported as a
	 * connection failure, and an empty list shows the no-results text.
	 */
	abstract protected ArrayList<OnlineTrack> fetchTracks(AsyncTask task);
	
	abstract protected ArrayAdapter<OnlineTrack> createTrackAdapter();
	
	private ArrayAdapter<String> createSpinnerAdapter(int arrayId) {
		String[] result;
		String[] tmp = getResources().getStringArray(arrayId);
		result = new String[tmp.length+1];
		// Shifts the resource items up by one so that position 0 is the "all" entry. For example,
		// {"A","B"} becomes {all,"A","B"}, so spinner position n maps to array item n-1.
		System.arraycopy(tmp, 0, result, 1, tmp.length);
		result[0] = getString(R.string.all);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, result);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return spinnerAdapter;
	}
	
	private void refreshTrackList() {
		adapter.notifyDataSetChanged();
		if(adapter.isEmpty()) {
			emptyView.setVisibility(View.VISIBLE);
			getListView().setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);
		}
	}
	
	private boolean useGpsLocation() {
		// Needs the main screen, its controller and a last fix. If any of these is missing, the
		// method returns false and starts no search.
		if(MyTrails.getInstance() != null && MyTrails.getController() != null && MyTrails.getController().getLastLocation() != null) {
			Location posi = MyTrails.getController().getLastLocation();
			latitude = posi.getLatitude();
			longitude = posi.getLongitude();
			loadTracks();
			return true;
		} else return false;
	}
	
	private boolean useMapLocation() {
		if(MyTrails.getInstance() != null && MyTrails.getInstance().getMapFragment() != null) {
			MapRenderer mapRenderer = MyTrails.getInstance().getMapFragment();
			// The cast comes before the integer division: a visible radius of 25400.7 gives 25400
			// / 1000 = 25. Anything under 1000 gives 0, which falls back to 10.
			radius = (int) mapRenderer.getVisibleRadius() / 1000;
			if(radius == 0)
				radius = 10;
			latitude = mapRenderer.getCenter().latitude;
			longitude = mapRenderer.getCenter().longitude;
			loadTracks();
			return true;
		} else return false;
	}

	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}
	
	@SuppressLint("StaticFieldLeak")
	public void loadTracks() {
		// cancel(false) does not interrupt a fetch already running. A cancelled AsyncTask then
		// goes to onCancelled instead of onPostExecute, so an older search cannot replace newer
		// results.
		if(loadTask != null)
			loadTask.cancel(false);
		loadTask = new AsyncTask<Void, Void, ArrayList<OnlineTrack>>() {
			
			@Override
			protected ArrayList<OnlineTrack> doInBackground(Void... params) {
				return fetchTracks(this);
			}
			
			@Override
			protected void onPostExecute(ArrayList<OnlineTrack> result) {
				try {
					loaded = true;
					setProgressBarIndeterminateVisibility(false);
					emptyView.setText(R.string.download_no_results);
					// The list is cleared before new results are added, so results replace rather
					// than append. After a failure the list stays empty.
					tracks.clear();
					if(!isCancelled()) {
						if(result == null) {
							Toast.makeText(Download.this, R.string.could_not_connect, Toast.LENGTH_LONG).show();
						} else tracks.addAll(result);
					}
					refreshTrackList();
				} catch (Throwable t) {
					Logger.errorWithThrowable("MyTrails", "Download: onPostExecute", t);
				}
			}

			@Override
			protected void onPreExecute() {
				setProgressBarIndeterminateVisibility(true);
				tracks.clear();
				// While a search runs, the empty view shows the empty-list text. onPostExecute
				// switches it to the no-results text.
				emptyView.setText(R.string.download_empty_list);
				refreshTrackList();
			}
		};
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// The event name carries the subclass's simple name, for example "download_" followed by
		// that class name.
		Analytics.logEvent("download_"+getClass().getSimpleName());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gps:
			useGpsLocation();
			break;
		case R.id.map:
			useMapLocation();
			break;
		case R.id.more:
			// Keeps the same centre and widens the search: 10, then 20, then 40.
			radius = radius * 2;
			loadTracks();
			break;
		case R.id.download:
			ListView listView = getListView();
			// A checked position i queues tracks.get(i). The screen closes even when no row is
			// checked.
			for(int i = 0; i < tracks.size(); i++) {
				if(listView.isItemChecked(i)) {
					OnlineTrack track = tracks.get(i);
					trackManager.queueOnlineTrack(track);
				}
			}
			finish();
			break;
		case R.id.waypoint:
			// Id 1 matches the only case that onCreateDialog builds.
			showDialog(1);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_trails_download);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		findViewById(R.id.gps).setOnClickListener(this);
		findViewById(R.id.map).setOnClickListener(this);
		findViewById(R.id.waypoint).setOnClickListener(this);
		findViewById(R.id.more).setOnClickListener(this);
		findViewById(R.id.download).setOnClickListener(this);
		emptyView = (TextView) findViewById(android.R.id.empty);
		int filterLayoutId = getFilterLayoutId();
		// A subclass that returns -1 gets no filter views, and modeSpinner and terrainSpinner stay
		// null.
		if(filterLayoutId != -1) {
			getLayoutInflater().inflate(filterLayoutId, ((ViewGroup)findViewById(R.id.filter)));
			modeSpinner = (Spinner) findViewById(R.id.mode);
			modeSpinner.setOnItemSelectedListener(this);
			modeSpinner.setAdapter(createSpinnerAdapter(getModeArrayId()));
			terrainSpinner = (Spinner) findViewById(R.id.terrain);
			terrainSpinner.setOnItemSelectedListener(this);
			terrainSpinner.setAdapter(createSpinnerAdapter(getTerrainArrayId()));
		}
		adapter = createTrackAdapter();
		ListView listView = getListView();
		listView.setAdapter(adapter);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(this);
		refreshTrackList();
		if(savedInstanceState == null) {
			// On a fresh start the map centre is tried first and then the GPS fix. If neither is
			// available, the search uses a fixed centre at latitude 45, longitude 5 with the
			// default radius.
			if(!useMapLocation() && !useGpsLocation()) {
				latitude = 45;
				longitude = 5;
				loadTracks();
			}
		} else {
			// These keys match the ones written in onSaveInstanceState.
			radius = savedInstanceState.getInt("radius");
			latitude = savedInstanceState.getDouble("latitude");
			longitude = savedInstanceState.getDouble("longitude");
			loadTracks();
		}
		trackManager = TrackManager.getOrCreate(getApplicationContext());
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
		case 1:
			WaypointListDialog waypointListDialog = new WaypointListDialog(this);
			waypointListDialog.setListMode(1);
			waypointListDialog.setPickListener(new WaypointListDialog.WaypointPickListener() {
				
				@Override
				public void onWaypointPicked(int id) {
					// The picked waypoint becomes the new centre, and the current radius is kept.
					Waypoint waypoint = WaypointManager.getInstance().queryWaypoint(id);
					latitude = waypoint.getLatitude();
					longitude = waypoint.getLongitude();
					loadTracks();
				}
			});
			return waypointListDialog;
		}
		return super.onCreateDialog(id, args);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Logger.debug("MyTrails", "Download: onListItemClick "+view+" - "+position);
		View text = view.findViewById(android.R.id.text1);
		((CheckedTextView)text).setChecked(getListView().isItemChecked(position));
	}
	
	/**
	 * With the default false, a filter change starts a new search. A subclass that returns true
	 * refills the list from getLocalTracks instead.
	 */
	boolean usesLocalFilter() {
		return false;
	}
	
	protected ArrayList<OnlineTrack> getLocalTracks() {
		return null;
	}

	protected int getFilterLayoutId() {
		return R.layout.my_trails_filter;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if(loaded) 
			if(usesLocalFilter()) {
				tracks.clear();
				tracks.addAll(getLocalTracks());
				refreshTrackList();
			} else loadTracks();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("radius", radius);
		outState.putDouble("latitude", latitude);
		outState.putDouble("longitude", longitude);
	}
	
}
