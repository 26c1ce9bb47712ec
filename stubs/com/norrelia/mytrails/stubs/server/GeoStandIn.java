// Stand-in for the geographic and small web services the app calls: maps.googleapis.com
// (geocode, elevation, directions), www.googleapis.com (oauth2 userinfo), nominatim.openstreetmap.org
// (search, reverse), wxs.ign.fr geoportail/ols (IGN geocoding), api.wunderground.com (conditions),
// geographiclib.sourceforge.io (GeoidEval) and httpbin.org (/get). See README.md here.
package com.norrelia.mytrails.stubs.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Answers requests meant for several outside map, account, weather and test services from the
 * gazetteer and made-up formulas in StandInPlaces. handle routes each request by host and path,
 * writes the reply through the request, and returns false for any endpoint it does not serve.
 * Access tokens from addGoogleAccount go into one synchronized static map, which the userinfo
 * endpoint reads and reset clears.
 */
public final class GeoStandIn {

	/** Google accounts by access token: id, email, name. */
	private static final Map<String, String[]> googleTokens = new HashMap<String, String[]>();

	static synchronized void reset() {
		googleTokens.clear();
	}

	/**
	 * Registers a Google account and returns an OAuth2 access token for it, as the device's
	 * account manager would hand to the app.
	 */
	public static synchronized String addGoogleAccount(String email, String name) {
		String token = "ya29." + UUID.randomUUID().toString().replace("-", "");
		String id = String.valueOf(100000000000000000L + Math.abs((long) email.toLowerCase(Locale.ROOT).hashCode()));
		// A token stays valid until reset and has no expiry, unlike real Google access tokens,
		// which expire.
		googleTokens.put(token, new String[] { id, email, name });
		return token;
	}

	/** The Google account (id, email, name) that the token belongs to, or null. */
	static synchronized String[] googleAccount(String token) {
		return token == null ? null : googleTokens.get(token);
	}

	static boolean handle(StandInRequest r) throws Exception {
		String host = r.host;
		if (host.equals("maps.googleapis.com")) {
			if (r.path.equals("/maps/api/geocode/json"))
				geocode(r);
			else if (r.path.equals("/maps/api/elevation/json"))
				elevation(r);
			else if (r.path.equals("/maps/api/directions/json"))
				directions(r);
			else
				return false;
			return true;
		}
		if (host.equals("www.googleapis.com") && r.path.equals("/oauth2/v1/userinfo")) {
			String[] account = googleAccount(r.param("access_token"));
			if (account == null)
				r.json(401, StandInJson.map("error", StandInJson.map("code", 401, "message", "Invalid Credentials", "status", "UNAUTHENTICATED")));
			else
				r.json(200, StandInJson.map("id", account[0], "name", account[2], "given_name", account[2].split(" ")[0], "locale", "en"));
			return true;
		}
		if (host.equals("nominatim.openstreetmap.org")) {
			if (r.path.equals("/search"))
				nominatimSearch(r);
			else if (r.path.equals("/reverse"))
				r.json(200, nominatimPlace(StandInPlaces.nearest(Double.parseDouble(r.param("lat")), Double.parseDouble(r.param("lon")))));
			else
				return false;
			return true;
		}
		if (host.equals("wxs.ign.fr") && r.path.endsWith("/geoportail/ols")) {
			ign(r);
			return true;
		}
		if (host.equals("api.wunderground.com")) {
			Matcher m = Pattern.compile("/api/[^/]+/conditions/q/(-?[\\d.]+),(-?[\\d.]+)\\.json").matcher(r.path);
			if (!m.matches())
				return false;
			conditions(r, Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)));
			return true;
		}
		if (host.equals("geographiclib.sourceforge.io") && r.path.equals("/cgi-bin/GeoidEval")) {
			String[] input = r.param("input") == null ? new String[0] : r.param("input").trim().split("[\\s,]+");
			if (input.length != 2) {
				r.html(200, "GeoidEval", "<p>ERROR: give a latitude and a longitude</p>");
				return true;
			}
			double lat = Double.parseDouble(input[0]);
			double lon = Double.parseDouble(input[1]);
			// The EGM2008 figure comes from the made-up StandInPlaces.geoidHeight formula, not
			// from a geoid model.
			r.html(200, "GeoidEval", String.format(Locale.US, "<pre>\nPosition = %.5f %.5f\nGeoid height (m):\n  EGM2008 = %.4f\n</pre>",
					lat, lon, StandInPlaces.geoidHeight(lat, lon)));
			return true;
		}
		if (host.equals("httpbin.org") && r.path.equals("/get")) {
			Map<String, Object> args = new HashMap<String, Object>();
			for (Map.Entry<String, List<String>> e : r.params.entrySet())
				args.put(e.getKey(), e.getValue().size() == 1 ? e.getValue().get(0) : e.getValue());
			Map<String, Object> headers = new HashMap<String, Object>();
			headers.putAll(r.headers);
			headers.put("Host", host);
			r.json(200, StandInJson.map("args", args, "headers", headers, "origin", r.remoteAddress.getHostAddress(),
					"url", r.origin() + r.path + (r.query == null ? "" : "?" + r.query)));
			return true;
		}
		return false;
	}

	private static Map<String, Object> latLng(double lat, double lon) {
		return StandInJson.map("lat", lat, "lng", lon);
	}

	private static Map<String, Object> googleResult(StandInPlaces.Place place) {
		double[] box = place.box();
		return StandInJson.map("formatted_address", place.label(),
				"geometry", StandInJson.map("location", latLng(place.lat, place.lon), "location_type", "APPROXIMATE",
						"viewport", StandInJson.map("southwest", latLng(box[0], box[2]), "northeast", latLng(box[1], box[3]))),
				"types", java.util.Arrays.asList("locality", "political"));
	}

	private static void geocode(StandInRequest r) throws IOException {
		List<Object> results = new ArrayList<Object>();
		if (r.param("latlng") != null) {
			String[] latlng = r.param("latlng").split(",");
			results.add(googleResult(StandInPlaces.nearest(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]))));
		} else if (r.param("address") != null) {
			for (StandInPlaces.Place place : StandInPlaces.search(r.param("address")))
				results.add(googleResult(place));
		} else {
			r.json(200, StandInJson.map("results", results, "status", "INVALID_REQUEST"));
			return;
		}
		r.json(200, StandInJson.map("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK"));
	}

	private static void elevation(StandInRequest r) throws IOException {
		String locations = r.param("locations");
		List<double[]> points = new ArrayList<double[]>();
		if (locations != null && locations.startsWith("enc:"))
			points = StandInPlaces.decodePolyline(locations.substring(4));
		else if (locations != null)
			for (String location : locations.split("\\|")) {
				String[] latlng = location.split(",");
				points.add(new double[] { Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]) });
			}
		List<Object> results = new ArrayList<Object>();
		for (double[] point : points)
			results.add(StandInJson.map("elevation", StandInPlaces.elevation(point[0], point[1]), "location", latLng(point[0], point[1]), "resolution", 30.0));
		r.json(200, StandInJson.map("results", results, "status", points.isEmpty() ? "INVALID_REQUEST" : "OK"));
	}

	/** A straight line from origin to destination, as one step. */
	private static void directions(StandInRequest r) throws IOException {
		String[] from = r.param("origin") == null ? new String[0] : r.param("origin").split(",");
		String[] to = r.param("destination") == null ? new String[0] : r.param("destination").split(",");
		if (from.length != 2 || to.length != 2) {
			r.json(200, StandInJson.map("routes", new ArrayList<Object>(), "status", "NOT_FOUND"));
			return;
		}
		double lat1 = Double.parseDouble(from[0]), lon1 = Double.parseDouble(from[1]);
		double lat2 = Double.parseDouble(to[0]), lon2 = Double.parseDouble(to[1]);
		double km = StandInGpx.distanceKm(lat1, lon1, lat2, lon2);
		int n = (int) Math.min(100, Math.max(1, Math.ceil(km)));
		List<double[]> line = new ArrayList<double[]>();
		for (int i = 0; i <= n; i++)
			line.add(new double[] { lat1 + (lat2 - lat1) * i / n, lon1 + (lon2 - lon1) * i / n });
		String mode = r.param("mode") == null ? "driving" : r.param("mode");
		// Duration is the straight-line distance at a fixed speed per mode (5, 15, otherwise 50
		// km/h), unlike Google, which times the route it finds. Any other mode, such as transit,
		// gets 50 km/h but keeps its own name in travel_mode.
		double speed = mode.equals("walking") ? 5 : mode.equals("bicycling") ? 15 : 50;
		long meters = Math.round(km * 1000);
		long seconds = Math.round(km / speed * 3600);
		String[] headings = { "north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west" };
		double bearing = Math.toDegrees(Math.atan2(Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2)), Math.toRadians(lat2 - lat1)));
		String heading = headings[(int) Math.round(((bearing + 360) % 360) / 45) % 8];
		StandInPlaces.Place start = StandInPlaces.nearest(lat1, lon1);
		StandInPlaces.Place end = StandInPlaces.nearest(lat2, lon2);
		Map<String, Object> distance = StandInJson.map("text", String.format(Locale.US, "%.1f km", km), "value", meters);
		Map<String, Object> duration = StandInJson.map("text", (seconds / 60) + " mins", "value", seconds);
		Map<String, Object> step = StandInJson.map("html_instructions", "Head <b>" + heading + "</b> towards <b>" + end.name + "</b>",
				"start_location", latLng(lat1, lon1), "end_location", latLng(lat2, lon2), "distance", distance, "duration", duration,
				"polyline", StandInJson.map("points", StandInPlaces.encodePolyline(line)), "travel_mode", mode.toUpperCase(Locale.ROOT));
		List<Object> steps = new ArrayList<Object>();
		steps.add(step);
		Map<String, Object> leg = StandInJson.map("distance", distance, "duration", duration, "start_address", start.label(), "end_address", end.label(),
				"start_location", latLng(lat1, lon1), "end_location", latLng(lat2, lon2), "steps", steps);
		List<Object> legs = new ArrayList<Object>();
		legs.add(leg);
		Map<String, Object> route = StandInJson.map("bounds", StandInJson.map("southwest", latLng(Math.min(lat1, lat2), Math.min(lon1, lon2)),
				"northeast", latLng(Math.max(lat1, lat2), Math.max(lon1, lon2))), "copyrights", "Straight line (local stand-in)",
				"legs", legs, "overview_polyline", StandInJson.map("points", StandInPlaces.encodePolyline(line)), "summary", start.name + " - " + end.name);
		List<Object> routes = new ArrayList<Object>();
		routes.add(route);
		r.json(200, StandInJson.map("routes", routes, "status", "OK"));
	}

	private static Map<String, Object> nominatimPlace(StandInPlaces.Place place) throws IOException {
		double[] box = place.box();
		List<Object> boundingBox = new ArrayList<Object>();
		for (double v : box)
			boundingBox.add(String.format(Locale.US, "%.7f", v));
		// place_id is the place's position in the gazetteer plus one, and osm_type and type are
		// always node and city, unlike Nominatim, which gives each place's own OSM values.
		return StandInJson.map("place_id", StandInPlaces.all().indexOf(place) + 1, "osm_type", "node",
				"lat", String.format(Locale.US, "%.7f", place.lat), "lon", String.format(Locale.US, "%.7f", place.lon),
				"display_name", place.label(), "class", "place", "type", "city", "boundingbox", boundingBox);
	}

	private static void nominatimSearch(StandInRequest r) throws IOException {
		List<StandInPlaces.Place> found = StandInPlaces.search(r.param("q") == null ? "" : r.param("q"));
		// viewbox=left,top,right,bottom: places inside it come first
		if (r.param("viewbox") != null) {
			String[] v = r.param("viewbox").split(",");
			final double west = Math.min(Double.parseDouble(v[0]), Double.parseDouble(v[2]));
			final double east = Math.max(Double.parseDouble(v[0]), Double.parseDouble(v[2]));
			final double south = Math.min(Double.parseDouble(v[1]), Double.parseDouble(v[3]));
			final double north = Math.max(Double.parseDouble(v[1]), Double.parseDouble(v[3]));
			List<StandInPlaces.Place> inside = new ArrayList<StandInPlaces.Place>();
			for (StandInPlaces.Place place : found)
				if (place.lat >= south && place.lat <= north && place.lon >= west && place.lon <= east)
					inside.add(place);
			found.removeAll(inside);
			found.addAll(0, inside);
		}
		int limit = r.param("limit") == null ? 10 : Integer.parseInt(r.param("limit"));
		List<Object> results = new ArrayList<Object>();
		for (StandInPlaces.Place place : found.subList(0, Math.min(limit, found.size())))
			results.add(nominatimPlace(place));
		r.json(200, results);
	}

	/** IGN OpenLS: GeocodeRequest (freeFormAddress) or ReverseGeocodeRequest (gml:pos). */
	private static void ign(StandInRequest r) throws Exception {
		String key = r.path.split("/")[1];
		if (!VendorStandIn.ignKeyValid(key)) {
			r.xml(403, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ExceptionReport><Exception>Key not valid</Exception></ExceptionReport>\n");
			return;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(r.body));
		Element requestElement = (Element) request.getElementsByTagNameNS("*", "Request").item(0);
		String max = requestElement == null ? "" : requestElement.getAttribute("maximumResponses");
		int limit = max.isEmpty() ? 10 : Integer.parseInt(max);
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<XLS xmlns:gml=\"http://www.opengis.net/gml\" xmlns=\"http://www.opengis.net/xls\" version=\"1.2\">\n<ResponseHeader/>\n");
		NodeList addresses = request.getElementsByTagNameNS("*", "freeFormAddress");
		if (addresses.getLength() > 0) {
			List<StandInPlaces.Place> found = StandInPlaces.search(addresses.item(0).getTextContent());
			found = found.subList(0, Math.min(limit, found.size()));
			out.append("<Response requestID=\"uid42\" version=\"1.2\" numberOfResponses=\"1\">\n<GeocodeResponse>\n<GeocodeResponseList numberOfGeocodedAddresses=\"")
					.append(found.size()).append("\">\n");
			for (StandInPlaces.Place place : found)
				out.append("<GeocodedAddress>\n<gml:Point><gml:pos>").append(place.lat).append(' ').append(place.lon).append("</gml:pos></gml:Point>\n")
						.append("<Address countryCode=\"PositionOfInterest\"><freeFormAddress>").append(StandInRequest.esc(place.name + ", " + place.region))
						.append("</freeFormAddress><Place type=\"Municipality\">").append(StandInRequest.esc(place.name)).append("</Place></Address>\n")
						.append("<GeocodeMatchCode accuracy=\"1.0\" matchType=\"City\"/>\n</GeocodedAddress>\n");
			out.append("</GeocodeResponseList>\n</GeocodeResponse>\n</Response>\n</XLS>\n");
		} else {
			String[] pos = request.getElementsByTagNameNS("*", "pos").item(0).getTextContent().trim().split("\\s+");
			double lat = Double.parseDouble(pos[0]);
			double lon = Double.parseDouble(pos[1]);
			StandInPlaces.Place place = StandInPlaces.nearest(lat, lon);
			out.append("<Response requestID=\"uid42\" version=\"1.2\" numberOfResponses=\"1\">\n<ReverseGeocodeResponse>\n<ReverseGeocodedLocation>\n<gml:Point><gml:pos>")
					.append(place.lat).append(' ').append(place.lon).append("</gml:pos></gml:Point>\n<Address countryCode=\"PositionOfInterest\">")
					.append("<Place type=\"Municipality\">").append(StandInRequest.esc(place.name)).append("</Place>")
					.append("<Place type=\"Departement\">").append(StandInRequest.esc(place.region)).append("</Place></Address>\n")
					.append("<SearchCentreDistance value=\"").append(Math.round(StandInGpx.distanceKm(lat, lon, place.lat, place.lon) * 1000)).append("\"/>\n")
					.append("</ReverseGeocodedLocation>\n</ReverseGeocodeResponse>\n</Response>\n</XLS>\n");
		}
		r.xml(200, out.toString());
	}

	private static void conditions(StandInRequest r, double lat, double lon) throws IOException {
		StandInPlaces.Place place = StandInPlaces.nearest(lat, lon);
		// Temperature and pressure depend only on position, so they never change over time, while
		// observation_epoch is always the current time.
		double temperature = Math.round(StandInPlaces.temperatureC(lat, lon) * 10) / 10.0;
		long pressure = Math.round(StandInPlaces.pressureHpa(lat, lon));
		long elevation = Math.round(StandInPlaces.elevation(lat, lon));
		Map<String, Object> observation = StandInJson.map(
				"display_location", StandInJson.map("city", place.name, "state_name", place.region, "country", place.country,
						"latitude", String.valueOf(lat), "longitude", String.valueOf(lon), "elevation", String.valueOf(elevation)),
				"observation_location", StandInJson.map("latitude", String.valueOf(lat), "longitude", String.valueOf(lon),
						"elevation", Math.round(elevation / 0.3048) + " ft"),
				"observation_epoch", String.valueOf(System.currentTimeMillis() / 1000),
				"temp_c", temperature, "temp_f", Math.round((temperature * 9 / 5 + 32) * 10) / 10.0,
				"pressure_mb", String.valueOf(pressure), "pressure_in", String.format(Locale.US, "%.2f", pressure * 0.02953));
		r.json(200, StandInJson.map("response", StandInJson.map("version", "0.1", "features", StandInJson.map("conditions", 1)),
				"current_observation", observation));
	}
}
