/*
 * Queries the Utagawa VTT topo search API around a point and turns the JSON reply into OnlineTrack
 * entries shown by a custom list adapter. fetchTracks builds the search URL from the inherited
 * radius, longitude and latitude fields. It parses the reply as a JSON array and maps each element
 * through parseTrack, which also builds the GPX download and web links from the topo id. The
 * adapter formats each track's distance, duration, ascent and descent for its row.
 */
package com.norrelia.mytrails.account;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.UnitConversion;

import okhttp3.Request;
import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Search MTB trails at https://www.utagawavtt.com/
 */
public class UtagawaDownload extends Download {
	static final String UTAGAWA_URL = "https://www.utagawavtt.com";
	static final String UTAGAWA_API_KEY = "YOUR_UTAGAWA_API_KEY";
	static final String UTAGAWA_API_URL = UTAGAWA_URL + "/api/topos/";
	/**
	 * The %s placeholder takes the topo id, and the key is appended as a query parameter.
	 */
	static final String UTAGAWA_GPX_URL = UTAGAWA_API_URL + "gpx/tid/%s/?key=" + UTAGAWA_API_KEY;
	static final String UTAGAWA_WEB_URL = UTAGAWA_URL + "/randonnee-vtt-gps?topo=%s";


	/**
	 * The numeric fields arrive as strings and are parsed here, so a missing field or non-numeric
	 * text throws, and fetchTracks handles the exception.
	 */
	public static OnlineTrack parseTrack(JSONObject trail) {
		OnlineTrack track = new OnlineTrack();
		track.name = (String) trail.get("title");
		track.description = (String) trail.get("track_description");
		track.communityId = (String) trail.get("topo_id");
		track.downloadLink = String.format(Locale.US, UTAGAWA_GPX_URL, track.communityId);
		track.webLink = String.format(Locale.US, UTAGAWA_WEB_URL, track.communityId);
		// Distance stays in kilometres; the adapter multiplies it by 1000 to get metres, so 12.5
		// becomes 12500.
		track.distance = Float.parseFloat((String) trail.get("distance_km"));
		track.ascent = Integer.parseInt((String) trail.get("climb_m"));
		track.descent = Integer.parseInt((String) trail.get("descent_m"));
		// Hours become whole seconds, truncated, so "1.5" gives 5400.
		track.duration = (int) (Float.parseFloat((String) trail.get("average_time_h")) * 3600);
		track.overrideGpxMeta = true;
		return track;
	}

	@Override
	protected ArrayList<OnlineTrack> fetchTracks(AsyncTask task) {
		ArrayList<OnlineTrack> tracks = new ArrayList<OnlineTrack>();

		StringBuilder url = new StringBuilder(UTAGAWA_API_URL)
				.append("search/")
				.append("dist/").append(radius).append("/")
				.append("lon/").append(longitude).append("/")
				.append("lat/").append(latitude).append("/")
				.append("?format=json&key=").append(UTAGAWA_API_KEY);

		Logger.debug("MyTrails", "UtagawaDownload: getResultsImpl " + url);

		ResponseBody response = null;
		try {
			response = MyTrailsApp.getBaseHttpClient().newCall(new Request.Builder().url(url.toString()).build()).execute().body();
			try {
				JSONArray result = (JSONArray) new JSONParser().parse(response.charStream());
				Logger.debug("MyTrails", "UtagawaDownload: getResultsImpl: " + result);
				// Cancellation is checked both before and inside the loop, and a track parsed
				// after cancellation is not added.
				if (task.isCancelled()) return tracks;
				for (Object jsonTrack : result) {
					OnlineTrack track = parseTrack((JSONObject) jsonTrack);
					if (task.isCancelled()) break;
					tracks.add(track);
				}
			} catch (ClassCastException e) {
				Logger.errorWithThrowable("MyTrails", "UtagawaDownload: getResultsImpl", e);
				// Unexpected answer: retry with a larger search radius
				if (radius < 100) {
					// Each retry starts a fresh list, so tracks already added are discarded. With
					// a radius of 25 the search runs again at 50 and then at 100, and from 100 on
					// the partial list falls through and is returned.
					radius *= 2;
					return fetchTracks(task);
				}
			}
		} catch (Throwable t) {
			Logger.errorWithThrowable("MyTrails", "UtagawaDownload: getResults", t);
			// Returning null instead of an empty list signals failure; network errors, a null body
			// and unparsable numbers all end up here.
			return null;
		} finally {
			// Each recursion level closes its own response after the nested call returns.
			AppUtil.closeQuietly(response);
		}
		return tracks;
	}


	@Override
	protected int getFilterLayoutId() {
		// Returns -1 in place of a layout resource id; the two methods below do the same for their
		// array ids.
		return -1;
	}

	@Override
	protected int getModeArrayId() {
		return -1;
	}

	@Override
	protected int getTerrainArrayId() {
		return -1;
	}

	@SuppressLint("SetTextI18n")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView status = (TextView) findViewById(R.id.status);
		status.setText("https://utagawavtt.com");
		status.setVisibility(View.VISIBLE);
	}

	@Override
	public ArrayAdapter<OnlineTrack> createTrackAdapter() {
		return new ArrayAdapter<OnlineTrack>(this, R.layout.my_trails_list_item, tracks) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				if (convertView == null) {
					v = getLayoutInflater().inflate(R.layout.my_trails_list_item, parent, false);
					// Only freshly inflated rows hide the distance view, and recycled rows come
					// from this same adapter, so they keep it hidden.
					v.findViewById(R.id.distance).setVisibility(View.GONE);
				}

				OnlineTrack track = getItem(position);
				CheckedTextView ctv = (CheckedTextView) v.findViewById(android.R.id.text1);
				ctv.setChecked(getListView().isItemChecked(position));

				TextView name = (TextView) v.findViewById(R.id.name);
				name.setText(track.name);

				TextView description = (TextView) v.findViewById(R.id.description);
				// Both branches set the visibility because a recycled row keeps the previous
				// track's state.
				if (track.description != null && track.description.length() != 0) {
					description.setText(track.description);
					description.setVisibility(View.VISIBLE);
				} else {
					description.setVisibility(View.GONE);
				}

				TextView ownerTerrainMode = (TextView) v.findViewById(R.id.owner_terrain_mode);
				// Duration is shown as whole hours through integer division, so 5400 seconds gives
				// 1.
				ownerTerrainMode.setText(getString(R.string.utagawa_distance_duration_ascent_descent,
						UnitConversion.formatDistance((int) (track.distance * 1000), UtagawaDownload.this),
						track.duration / 3600,
						UnitConversion.formatShortDistance(track.ascent, UtagawaDownload.this),
						UnitConversion.formatShortDistance(track.descent, UtagawaDownload.this)));

				return v;
			}
		};
	}
}
