/*
 * Wraps Google web services: elevation lookup for single points and whole tracks, forward and
 * reverse geocoding into SearchResult lists, and directions turned into a RecordingTrack plus step
 * waypoints. Each request builds a URL carrying API_KEY, fetches it with AppUtil.downloadText,
 * requires the JSON "status" to be "OK", then parses "results" or "routes". Track points are sent
 * in the encoded polyline format and direction steps come back in it, so encode and decode helpers
 * sit beside the requests. Errors are caught and logged, never thrown; callers see false, null or
 * fewer added search results.
 */
package com.norrelia.mytrails.search;

import android.content.Context;
import android.widget.Toast;

import com.norrelia.mytrails.R;
import com.norrelia.mytrails.account.UploadData;
import com.norrelia.mytrails.account.UploadHandler;
import com.norrelia.mytrails.account.UploadTask;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.RecordingTrack;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.model.Waypoint;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GoogleApi {

  /**
   * Value returned by getDirections: the decoded route geometry plus one waypoint per direction
   * step, in step order.
   */
  public static class DirectionsResult {
    public RecordingTrack route;
    public ArrayList<Waypoint> steps;

    DirectionsResult(RecordingTrack route, ArrayList<Waypoint> steps) {
      super();
      this.route = route;
      this.steps = steps;
    }
  }

  /**
   * Appended as the key parameter of every request URL built in this class.
   */
  private static final String API_KEY = "YOUR_GOOGLE_API_KEY";
  /**
   * Indexed by getDirections' travelMode argument, so only 0, 1 and 2 are valid; any other index
   * throws inside the try and getDirections returns null.
   */
  private static final String[] travelModes = new String[] { "driving", "walking", "bicycling" };

  /**
   * Zig-zag encodes a signed delta so the sign lands in the lowest bit. For example, -3 becomes
   * ~(-6) = 5, encoded as 'D', while 3 becomes 6, encoded as 'E'.
   */
  private static void appendSigned(int v, StringBuilder result) {
    int shifted = v << 1;
    if (v < 0) {
      shifted = ~shifted;
    }
    appendEncodedValue(shifted, result);
  }

  /**
   * Emits 5-bit groups, low bits first, each offset by 63. Every group except the last also has
   * 0x20 set to mean "more follows". For example, 40 becomes 'g' (8 | 32, plus 63) followed by '@'
   * (1 + 63).
   */
  private static void appendEncodedValue(int v, StringBuilder result) {
    while (v >= 0x20) {
      result.append((char)(((v & 0x1f) | 0x20) + 63));
      v >>= 5;
    }
    result.append((char)(v + 63));
  }

  // Encodes the points from start to end in Google's encoded polyline format
  private static String encodeTrack(Track track, int start, int end) {
    StringBuilder result = new StringBuilder();
    // Pivots start at 0, so the first point is encoded as absolute coordinates and each later
    // point as a delta from the one before.
    int pivotLatitude = 0;
    int pivotLongitude = 0;
    for (int i = start; i < end; i++) {
      // Coordinates are rounded to 1e-5 degrees. For example, 47.123456 becomes 4712346.
      int latitude = (int) Math.round(1e5 * track.getLatitude(i));
      int dLatitude = latitude - pivotLatitude;
      pivotLatitude = latitude;
      appendSigned(dLatitude, result);

      int longitude = (int) Math.round(1e5 * track.getLongitude(i));
      int dLongitude = longitude - pivotLongitude;
      pivotLongitude = longitude;
      appendSigned(dLongitude, result);
    }
    return result.toString();
  }

  /**
   * Requests elevations for points start (inclusive) to end (exclusive) in one call and writes
   * them back as altitudes. It returns false on a non-OK status or any exception, and leaves
   * earlier chunks as already written.
   */
  private static boolean normalizeElevationRange(Track track, int start, int end) {
    try {
      URL url = new URL("https://maps.googleapis.com/maps/api/elevation/json?key=" + API_KEY
          + "&locations=enc:" + encodeTrack(track, start, end));
      Logger.info("MyTrails", "GoogleApi: normalizeElevations URL: " + url.toString());
      String result = AppUtil.downloadText(url);
      JSONObject json = new JSONObject(result);
      String status = json.getString("status");
      if (!"OK".equals(status)) {
        Logger.info("MyTrails", "GoogleApi: normalizeElevations failed: " + status);
        return false;
      }
      JSONArray results = json.getJSONArray("results");
      int n = results.length();
      // Altitude storage is allocated on first use so setAltitude has somewhere to write.
      if (!track.hasAltitude()) {
        ((TrackReadOnly) track).allocateAltitude();
      }
      for (int i = 0; i < n; i++) {
        JSONObject r = results.getJSONObject(i);
        // Elevation is truncated to a whole number when cast to short.
        short elevation = (short) r.getDouble("elevation");
        // Result i belongs to track point start + i. Break points are skipped without shifting
        // that mapping, so they keep their previous altitude.
        if (track.isBreak(i + start)) {
          continue;
        }
        track.setAltitude(i + start, elevation);
      }
      return true;
    }
    catch (Throwable e) {
      Logger.errorWithThrowable("MyTrails", "GoogleApi: normalizeElevations", e);
      return false;
    }
  }

  public static boolean normalizeTrackElevation(Track track) {
    // Works in chunks of 200 points. For example, 450 points become requests for 0–200, 200–400
    // and 400–450. It stops at the first failing chunk. A track with no points makes no request
    // and returns true.
    for (int start = 0, n = track.size2(); start < n; start += 200) {
      int end = Math.min(n, start + 200);
      if (!normalizeElevationRange(track, start, end)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Single-point lookup returning whole metres as a Short, or null when the status is not OK or
   * any error occurs.
   */
  public static Short getElevation(double lat, double lon) {
    try {
      URL url = new URL("https://maps.googleapis.com/maps/api/elevation/json?key=" + API_KEY
          + String.format(Locale.US, "&locations=%f,%f&sensor=true", lat, lon));
      Logger.info("MyTrails", "GoogleApi: normalizeElevation URL: " + url.toString());
      String result = AppUtil.downloadText(url);
      JSONObject json = new JSONObject(result);
      String status = json.getString("status");
      if (!"OK".equals(status)) {
        Logger.info("MyTrails", "GoogleApi: normalizeElevation failed: " + status);
        return null;
      }
      JSONObject firstResult = json.getJSONArray("results").getJSONObject(0);
      return (short) firstResult.getDouble("elevation");
    }
    catch (Throwable e) {
      Logger.errorWithThrowable("MyTrails", "GoogleApi: normalizeElevation", e);
      return null;
    }
  }

  public static UploadHandler createUploadHandler() {
    return new UploadHandler() {

      @Override
      public UploadData performUpload(Context context, UploadTask task, int trackId) {
        TrackReadOnly track = TrackManager.getOrCreate(context.getApplicationContext()).getOrReadTrackFull(trackId);
        UploadData result = new UploadData(0);
        if (track != null) {
          if (normalizeTrackElevation(track)) {
            track.saveToCache();
            try {
              track.saveToGpx(track.getNormalizedFile(), task);
            }
            catch (IOException e) {
              Logger.debugWithThrowable("MyTrails", "GoogleApi: doInBackground", e);
              result.responseCode = R.string.track_saving_failed;
            }
          }
          else {
            result.responseCode = R.string.normalization_failed;
          }
        }
        else {
          result.responseCode = R.string.track_not_found;
        }
        return result;
      }

      @Override
      public void handleUploadResponse(Context context, UploadData result, boolean withToasts) {
        Logger.debug("MyTrails", "GoogleApi: Track normalize response \"" + result + "\"");
        // A code of 0 means success. Any other code is a string resource id, which the failure
        // toast shows as its message.
        if (result.responseCode == 0) {
          result.status = UploadData.Status.SUCCESS;
          if (withToasts) {
            Toast.makeText(context, R.string.track_normalized, Toast.LENGTH_LONG).show();
          }
        }
        else {
          result.status = UploadData.Status.FAILED;
          if (withToasts) {
            Toast.makeText(context, result.responseCode, Toast.LENGTH_LONG).show();
          }
        }
      }
    };
  }

  /**
   * Returns {southwest lat, northeast lat, southwest lng, northeast lng}, or null when the named
   * object or any of its fields is missing.
   */
  private static float[] parseBounds(JSONObject parent, String name) {
    try {
      JSONObject viewport = parent.getJSONObject(name);
      JSONObject southwest = viewport.getJSONObject("southwest");
      JSONObject northeast = viewport.getJSONObject("northeast");
      float left = (float) southwest.getDouble("lat");
      float right = (float) northeast.getDouble("lat");
      float bottom = (float) southwest.getDouble("lng");
      float top = (float) northeast.getDouble("lng");
      return new float[] {left, right, bottom, top};
    }
    catch (JSONException e) {
      Logger.debugWithThrowable("MyTrails", "GoogleApi: parseExtent", e);
    }
    return null;
  }

  public static void reverseGeocode(BasicLocation location, List<SearchResult> results) {
    try {
      URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?key=" + API_KEY
          + "&latlng=" + location.latitude + "," + location.longitude
          + "&language=" + Locale.getDefault().getLanguage());
      Logger.info("MyTrails", "GoogleApi: reverseGeocode URL: " + url.toString());
      String result = AppUtil.downloadText(url);
      // Each result adds one SearchResult to the caller's list. An error part way through leaves
      // the results added before it in place.
      JSONObject object = (JSONObject) new JSONTokener(result).nextValue();
      String status = object.getString("status");
      if (!"OK".equals(status)) {
        Logger.debug("MyTrails", "GoogleApi: reverseGeocode failed: " + status);
        return;
      }
      JSONArray jsonResults = object.getJSONArray("results");
      for (int i = 0; i < jsonResults.length(); i++) {
        JSONObject jsonResult = jsonResults.getJSONObject(i);

        SearchResult searchResult = new SearchResult();
        searchResult.name = jsonResult.getString("formatted_address");
        Logger.info("MyTrails", "GoogleApi: reverseGeocode result: " + searchResult.name);
        JSONObject geometry = jsonResult.getJSONObject("geometry");
        JSONObject location1 = geometry.getJSONObject("location");
        searchResult.latitude = location1.getDouble("lat");
        searchResult.longitude = location1.getDouble("lng");
        searchResult.setBoundingBox(parseBounds(geometry, "viewport"));
        results.add(searchResult);
      }
    }
    catch (Throwable e) {
      Logger.errorWithThrowable("MyTrails", "GoogleApi: reverseGeocode", e);
    }
  }

  public static void search(String query, String location, float[] bounds, List<SearchResult> results) {
    try {
      String urlString = "https://maps.googleapis.com/maps/api/geocode/json?key=" + API_KEY
          + "&address=" + URLEncoder.encode(query, "UTF-8")
          + "&language=" + Locale.getDefault().getLanguage();
      if (bounds != null) {
        // The bounds order from parseBounds yields "swLat,swLng|neLat,neLng".
        urlString += "&bounds=" + bounds[0] + "," + bounds[2] + "|" + bounds[1] + "," + bounds[3];
      }
      URL url = new URL(urlString);
      Logger.info("MyTrails", "GoogleApi: search URL: " + url.toString());
      String result = AppUtil.downloadText(url);
      JSONObject object = (JSONObject) new JSONTokener(result).nextValue();
      String status = object.getString("status");
      if (!"OK".equals(status)) {
        Logger.debug("MyTrails", "GoogleApi: search failed: " + status);
        return;
      }
      JSONArray jsonResults = object.getJSONArray("results");
      for (int i = 0; i < jsonResults.length(); i++) {
        JSONObject jsonResult = jsonResults.getJSONObject(i);

        SearchResult searchResult = new SearchResult();
        searchResult.name = jsonResult.getString("formatted_address");
        Logger.info("MyTrails", "GoogleApi: search result: " + searchResult.name);
        JSONObject geometry = jsonResult.getJSONObject("geometry");
        JSONObject location1 = geometry.getJSONObject("location");
        searchResult.latitude = location1.getDouble("lat");
        searchResult.longitude = location1.getDouble("lng");
        // The caller's location string is copied onto every result unchanged.
        searchResult.location = location;
        searchResult.setBoundingBox(parseBounds(geometry, "viewport"));
        results.add(searchResult);
      }
    }
    catch (Throwable e) {
      Logger.errorWithThrowable("MyTrails", "GoogleApi: search", e);
    }
  }

  // Decodes a Google encoded polyline into the route, spreading timestamps between startTime and endTime
  private static void decodePolyline(String encoded, RecordingTrack route, long startTime, long endTime) {
    // Reads alternating latitude and longitude varints in the format written by
    // appendEncodedValue, accumulates the deltas and appends each point with a time interpolated
    // by character position.
    int len = encoded.length();
    int index = 0;
    int lat = 0;
    int lng = 0;
    // Milliseconds per encoded character. For example, a 10-character string spanning 0 to 5000
    // gives 500 per character.
    float timeFactor = (float) (endTime - startTime) / len;

    while (index < len) {
      int shift = 0;
      int result = 0;
      while (true) {
        int b = encoded.charAt(index++) - 63;
        result |= (b & 0x1f) << shift;
        shift += 5;
        if (b < 0x20) {
          break;
        }
      }
      // The low bit carries the sign: odd values are inverted after shifting, undoing
      // appendSigned.
      int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
      lat += dlat;

      shift = 0;
      result = 0;
      while (true) {
        int b = encoded.charAt(index++) - 63;
        result |= (b & 0x1f) << shift;
        shift += 5;
        if (b < 0x20) {
          break;
        }
      }
      int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
      lng += dlng;

      // index is the position just past this point's characters, so the last point gets exactly
      // endTime. In the example above, a point ending at character 4 gets 2000.
      route.appendPoint(lat / 1E5F, lng / 1E5F, (int) (index * timeFactor) + startTime);
    }
  }

  public static DirectionsResult getDirections(BasicLocation start, BasicLocation finish, int travelMode, Context context) {
    try {
      URL url = new URL("https://maps.googleapis.com/maps/api/directions/json?key=" + API_KEY
          + "&origin=" + start.latitude + "," + start.longitude
          + "&destination=" + finish.latitude + "," + finish.longitude
          + "&mode=" + travelModes[travelMode]
          + "&language=" + Locale.getDefault().getLanguage()
          + "&sensor=true");
      Logger.info("MyTrails", "GoogleApi: directions URL: " + url.toString());
      String result = AppUtil.downloadText(url);
      Logger.debug("MyTrails", "GoogleApi: directions " + result);
      RecordingTrack route = new RecordingTrack();
      JSONObject object = new JSONObject(result);
      String status = object.getString("status");
      if (!"OK".equals(status)) {
        Logger.info("MyTrails", "GoogleApi: directions failed: " + status);
        return null;
      }
      // Only the first route and its first leg are read.
      JSONObject jsonRoute = object.getJSONArray("routes").getJSONObject(0);
      JSONObject leg = jsonRoute.getJSONArray("legs").getJSONObject(0);
      JSONArray jsonSteps = leg.getJSONArray("steps");
      int n = jsonSteps.length();
      route.setSourceName(context.getString(R.string.directions_name, leg.getString("start_address"), leg.getString("end_address")));
      Logger.info("MyTrails", "GoogleApi: directions name: " + route.getName());
      try {
        route.setLabel(jsonRoute.getString("copyrights"));
      }
      catch (JSONException ignored) {}

      JSONObject jsonDistance = leg.getJSONObject("distance");
      if (jsonDistance != null) {
        route.setDistance(jsonDistance.getInt("value"));
      }
      route.updateBounds(parseBounds(jsonRoute, "bounds"));
      route.setTrackId(-5);
      long time = System.currentTimeMillis();
      route.setInitTimestamp(time);

      // Running total of step durations in seconds. Each step's polyline is timed from the
      // previous total to the new one.
      int timeOffset = 0;
      ArrayList<Waypoint> steps = new ArrayList<Waypoint>();

      for (int i = 0; i < n; i++) {
        JSONObject step = jsonSteps.getJSONObject(i);
        String instructions = step.getString("html_instructions");
        // Replaces each HTML tag with a space. For example, "Turn <b>left</b>" becomes "Turn  left
        // ".
        instructions = instructions.replaceAll("<(.*?)*>", " ");
        Waypoint waypoint = new Waypoint(-5);
        waypoint.setDescription(instructions);
        waypoint.setName(context.getString(R.string.directions_waypoint_name, i + 1));
        JSONObject location = step.getJSONObject("start_location");
        waypoint.setLatitude(location.getDouble("lat"));
        waypoint.setLongitude(location.getDouble("lng"));

        JSONObject jsonDuration = step.getJSONObject("duration");
        int duration = jsonDuration != null ? jsonDuration.getInt("value") : 0;

        String polyline = step.getJSONObject("polyline").getString("points");
        decodePolyline(polyline, route, timeOffset * 1000, (timeOffset + duration) * 1000);
        timeOffset += duration;
        // A step waypoint's time is the request time plus the cumulative duration up to the end of
        // that step.
        waypoint.setTime(time + timeOffset * 1000);
        steps.add(waypoint);
      }
      // The total route duration in seconds is what gets passed to setSourceType.
      route.setSourceType(timeOffset);
      return new DirectionsResult(route, steps);
    }
    catch (Throwable e) {
      Logger.errorWithThrowable("MyTrails", "GoogleApi: directions", e);
    }
    return null;
  }

}
