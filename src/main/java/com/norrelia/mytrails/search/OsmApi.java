/*
 * Queries the OpenStreetMap Nominatim service over HTTPS for forward search and reverse geocoding
 * and appends the decoded JSON answers to a caller's list as SearchResult objects. Each call
 * builds a URL with the device's default language and JSON output, logs it, downloads it
 * synchronously with AppUtil.downloadText, then maps display_name, lat and lon onto a result.
 * Errors are logged and swallowed, leaving any results added so far.
 */
package com.norrelia.mytrails.search;

import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OsmApi {
		
	/**
	 * The reverse endpoint answers with a single JSON object, so at most one result is added and
	 * it has no bounding box. Coordinates use Java's default double formatting, e.g. 45.5 and 6.25
	 * give lat=45.5&lon=6.25.
	 */
	public static void reverseGeocode(BasicLocation location, List<SearchResult> results) {
		try {
			String urlString = "https://nominatim.openstreetmap.org/reverse?lat=" + location.latitude
					+ "&lon=" + location.longitude
					+ "&accept-language=" + Locale.getDefault().getLanguage()
					+ "&format=json"
					+ "&limit=10"
					+ "&addressdetails=0";
			URL url = new URL(urlString);
			Logger.info("MyTrails", "OsmApi: reverseGeocode URL: " + url.toString());
			String response = AppUtil.downloadText(url);
			JSONTokener tokener = new JSONTokener(response);
			
			JSONObject o = (JSONObject) tokener.nextValue();
			SearchResult result = new SearchResult();
			result.name = o.getString("display_name");
			// org.json's getDouble also parses numbers sent as JSON strings.
			result.latitude = o.getDouble("lat");
			result.longitude = o.getDouble("lon");
			results.add(result);
		} catch (Throwable t) {
			Logger.error("MyTrails", "OsmApi: reverseGeocode", t);
		}
	}


	/**
	 * The query is URL-encoded as UTF-8; bounded=0 lets the viewbox guide ranking without
	 * excluding places outside it.
	 */
	public static void search(String query, String location, float[] viewport, List<SearchResult> results) {
		try {
			String urlString = "https://nominatim.openstreetmap.org/search?q=" + URLEncoder.encode(query, "UTF-8")
					+ "&accept-language=" + Locale.getDefault().getLanguage()
					+ "&format=json"
					+ "&limit=10"
					+ "&addressdetails=0"
					+ "&bounded=0";
			if (viewport != null) {
				// Reorders the viewport for the viewbox parameter: viewport {a, b, c, d} is sent
				// as viewbox=c,a,d,b.
				urlString += "&viewbox=" + viewport[2] + "," + viewport[0] + "," + viewport[3] + "," + viewport[1];
			}
			
			URL url = new URL(urlString);
			Logger.info("MyTrails", "OsmApi: search URL: " + url.toString());
			String response = AppUtil.downloadText(url);
			JSONTokener tokener = new JSONTokener(response);
			
			JSONArray array = (JSONArray) tokener.nextValue();
			JSONObject o;
			JSONArray box;
			SearchResult result;
			for (int i = 0; i < array.length(); i++) {
				o = array.getJSONObject(i);
				result = new SearchResult();
				result.name = o.getString("display_name");
				result.latitude = o.getDouble("lat");
				result.longitude = o.getDouble("lon");
				// The four boundingbox values are stored in the order the response lists them.
				box = o.getJSONArray("boundingbox");
				result.setBoundingBox(new float[] { (float) box.getDouble(0), (float) box.getDouble(1), (float) box.getDouble(2), (float) box.getDouble(3) });
				results.add(result);
			}
		} catch (Throwable t) {
			Logger.error("MyTrails", "OsmApi: search", t);
		}
	}
	
}
