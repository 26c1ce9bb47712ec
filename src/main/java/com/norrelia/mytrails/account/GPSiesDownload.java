/*
 * Searches the remote track service for tracks around a point and shows them as a checkable list.
 * fetchTracks builds one query from the location, the radius and the two filter spinners. When a
 * password is stored it runs that query first with credentials, then always runs it without them,
 * passing each XML response to parseTracks. parseTracks turns every track element into an
 * OnlineTrack through parseTrack, and one seen set is shared across both responses, so a track
 * returned by both queries is listed once. createTrackAdapter renders those tracks with name,
 * distance, optional description and ascent.
 */
package com.norrelia.mytrails.account;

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

import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GPSiesDownload extends Download {

	/**
	 * Parses the whole response body as XML before the first cancellation check, then checks again
	 * after each track, so a cancelled task stops adding results. Tracks are deduplicated by
	 * downloadLink, and the result list and seen set are shared with the caller's other query.
	 */
	private void parseTracks(AsyncTask getter, ArrayList<OnlineTrack> result,
		HashSet<String> seen,
		ResponseBody response) throws IOException, ParserConfigurationException, SAXException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(response.byteStream());
		NodeList children = doc.getElementsByTagName("track");
		if (getter.isCancelled()) {
			return;
		}
		for (int i = 0; i < children.getLength(); i++) {
			OnlineTrack t = parseTrack(children.item(i));
			if (getter.isCancelled()) {
				return;
			}
			if (!seen.contains(t.downloadLink)) {
				seen.add(t.downloadLink);
				result.add(t);
			}
		}
	}

	/**
	 * Builds an OnlineTrack from the child elements of one track node. Each child is handled in
	 * its own try block, so a malformed or empty element is logged and leaves only that field
	 * unset while the rest still parse.
	 */
	public static OnlineTrack parseTrack(Node trackNode) {
		OnlineTrack t = new OnlineTrack();
		NodeList children = trackNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			try {
				Node e = children.item(i);
				String name = e.getNodeName();
				if ("title".equals(name)) {
					t.name = e.getFirstChild().getNodeValue();
				} else if ("description".equals(name)) {
					t.description = e.getFirstChild().getNodeValue();
				} else if ("fileId".equals(name)) {
					t.communityId = e.getFirstChild().getNodeValue();
					t.webLink = "https://www.gpsies.com/map.do?fileId=" + t.communityId;
				} else if ("downloadLink".equals(name)) {
					t.downloadLink = e.getFirstChild().getNodeValue() + "&filetype=gpxTrk";
				} else if ("trackLengthM".equals(name)) {
					// Metres become kilometres here, e.g. "12500" gives 12.5; the adapter
					// multiplies back by 1000 to format it.
					t.distance = Float.parseFloat(e.getFirstChild().getNodeValue()) / 1000.0f;
				} else if ("totalAscentM".equals(name)) {
					t.ascent = Integer.parseInt(e.getFirstChild().getNodeValue());
				}
			} catch (Throwable e) {
				Logger.debugWithThrowable("MyTrails", "GPSiesDownload: OnlineTrack", e);
			}
		}
		// Set on every parsed track, whichever fields parsed.
		t.overrideGpxMeta = true;
		return t;
	}

	@Override
	protected ArrayList<OnlineTrack> fetchTracks(AsyncTask getter) {
		final StringBuilder url = new StringBuilder();
		url.append("https://www.gpsies.com/api.do?");
		url.append("key=").append("YOUR_GPSIES_API_KEY").append("&");
		url.append("lat=").append(latitude).append("&");
		url.append("lon=").append(longitude).append("&");
		url.append("perimeter=").append(radius).append("&");
		url.append("limit=100&");
		url.append("cdata=true&");
		url.append("filetype=gpxTrk");
		// Spinner position 0 means no filter and yields -1. Other positions index the shared
		// upload value arrays one lower, so position 3 selects activityValues[2], "jogging".
		final int activity = modeSpinner.getSelectedItemPosition() - 1;
		final int terrain = terrainSpinner.getSelectedItemPosition() - 1;
		if (activity != -1) {
			url.append("&trackTypes=").append(GPSiesUpload.activityValues[activity]);
		}
		if (terrain != -1) {
			url.append("&trackRoads=").append(GPSiesUpload.terrainValues[terrain]);
		}
		final ArrayList<OnlineTrack> result = new ArrayList<OnlineTrack>();
		// Shared by both queries, so tracks already returned by the authenticated query are not
		// added a second time.
		final HashSet<String> seen = new HashSet<String>();
		// first query with the user's credentials, if any
		String password = prefs.getString("gpsies_password", null);
		if (password != null) {
			StringBuilder urlAuth = new StringBuilder(url);
			urlAuth.append("&authenticateHash=").append(URLEncoder.encode(password));
			urlAuth.append("&searchUsername=").append(URLEncoder.encode(prefs.getString("gpsies_username", "")));
			// The encoded password is masked before the URL is logged.
			Logger.debug("MyTrails", "GPSiesDownload: getResultsImpl " + AppUtil.maskSecret(urlAuth.toString(), URLEncoder.encode(password)));
			ResponseBody response = null;
			try {
				OkHttpClient http = MyTrailsApp.getBaseHttpClient();
				Request.Builder req = new Request.Builder();
				req.url(urlAuth.toString());
				response = http.newCall(req.build()).execute().body();
				// A failure of this query is only logged; the anonymous query still runs.
				parseTracks(getter, result, seen, response);
			} catch (Throwable e) {
				Logger.errorWithThrowable("MyTrails", "GPSiesDownload: getResultsImpl", e);
			} finally {
				AppUtil.closeQuietly(response);
			}
		}
		Logger.debug("MyTrails", "GPSiesDownload: getResultsImpl " + url.toString());
		ResponseBody response = null;
		try {
			OkHttpClient http = MyTrailsApp.getBaseHttpClient();
			Request.Builder req = new Request.Builder();
			req.url(url.toString());
			response = http.newCall(req.build()).execute().body();
			parseTracks(getter, result, seen, response);
		} catch (Throwable e) {
			Logger.errorWithThrowable("MyTrails", "GPSiesDownload: getResultsImpl", e);
			// A failure of the anonymous query returns null even when the authenticated query has
			// already filled result.
			return null;
		} finally {
			AppUtil.closeQuietly(response);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView)findViewById(R.id.mode_label)).setText(R.string.activity);
	}

	@Override
	public ArrayAdapter<OnlineTrack> createTrackAdapter() {
		return new ArrayAdapter<OnlineTrack>(this, R.layout.my_trails_list_item, tracks) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused and a new one is inflated otherwise. Every field is set
				// on each call because a reused row still holds the previous track's values.
				View v = convertView;
				if (v == null) {
					v = getLayoutInflater().inflate(R.layout.my_trails_list_item, parent, false);
				}
				OnlineTrack ot = getItem(position);
				((CheckedTextView)v.findViewById(android.R.id.text1)).setChecked(getListView().isItemChecked(position));
				((TextView)v.findViewById(R.id.name)).setText(ot.name);
				((TextView)v.findViewById(R.id.distance)).setText(
					UnitConversion.formatDistance((int)(ot.distance * 1000), GPSiesDownload.this));
				// The description view is hidden when the track has none, so a recycled row never
				// shows a stale description.
				TextView description = (TextView)v.findViewById(R.id.description);
				if (ot.description != null) {
					description.setText(ot.description);
					description.setVisibility(View.VISIBLE);
				} else {
					description.setVisibility(View.GONE);
				}
				((TextView)v.findViewById(R.id.owner_terrain_mode)).setText(getString(R.string.gpsies_ascent, 
						UnitConversion.formatShortDistance(ot.ascent, GPSiesDownload.this)));
				return v;
			}
		};
	}

	/**
	 * These resource arrays feed the mode and terrain spinners, whose positions fetchTracks maps
	 * into GPSiesUpload's value arrays.
	 */
	@Override
	protected int getModeArrayId() {
		return R.array.gpsies_activity;
	}

	@Override
	protected int getTerrainArrayId() {
		return R.array.gpsies_terrain;
	}

}
