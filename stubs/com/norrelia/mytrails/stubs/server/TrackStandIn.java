// Stand-in for the track services: www.gpsies.com (validateLogin.do, upload.do, api.do, map.do),
// the My Trails service on mytrails.com.au and routepartner.example (service_register.php,
// service_registrationcheck.php, service/upload.php, service_location.php, trails.php) and
// www.utagawavtt.com (topo search, GPX download, topo page). Uploaded GPX files are kept and are
// what the searches near a point and the downloads return. See README.md here.
package com.norrelia.mytrails.stubs.server;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TrackStandIn {

	private static final class Stored {
		final String id;
		final String owner;
		final String name;
		final String description;
		final byte[] gpx;
		final StandInGpx track;
		final Map<String, List<String>> fields = new HashMap<String, List<String>>();

		Stored(String id, String owner, String name, String description, byte[] gpx, StandInGpx track) {
			this.id = id;
			this.owner = owner;
			this.name = name;
			this.description = description;
			this.gpx = gpx;
			this.track = track;
		}

		List<String> fields(String key) {
			List<String> values = fields.get(key);
			return values == null ? new ArrayList<String>() : values;
		}

		String field(String key) {
			List<String> values = fields.get(key);
			return values == null || values.isEmpty() ? "" : values.get(0);
		}
	}

	/** GPSies user name to the md5 hex of the password. */
	private static final Map<String, String> gpsiesAccounts = new HashMap<String, String>();
	/** My Trails user name to password and email. */
	private static final Map<String, String[]> myTrailsAccounts = new HashMap<String, String[]>();
	/**
	 * Tracks are kept per service key (gpsies, mytrails, utagawa), only in memory until reset().
	 * handle() and the public adders are synchronized, so the pool's request threads take turns on
	 * these lists and the account maps.
	 */
	private static final Map<String, List<Stored>> tracks = new HashMap<String, List<Stored>>();
	/**
	 * One counter numbers the tracks of all three services. A GPSies id also packs a hash of the
	 * name, e.g. counter 3 and name hash 255 give 00000003000000ff.
	 */
	private static int nextId;

	static synchronized void reset() {
		gpsiesAccounts.clear();
		myTrailsAccounts.clear();
		tracks.clear();
		tracks.put("gpsies", new ArrayList<Stored>());
		tracks.put("mytrails", new ArrayList<Stored>());
		tracks.put("utagawa", new ArrayList<Stored>());
		nextId = 1;
	}

	/** GPSies accounts are made on its web site, which the app never calls: tests add them here. */
	public static synchronized void addGpsiesAccount(String username, String password) {
		gpsiesAccounts.put(username, md5Hex(password));
	}

	/** Utagawa has no upload in the app: tests add topos here. Returns the topo id. */
	public static synchronized String addUtagawaTopo(String title, String description, byte[] gpx) throws Exception {
		Stored topo = new Stored(String.valueOf(nextId++), "utagawa", title, description, gpx, StandInGpx.parse(gpx));
		tracks.get("utagawa").add(topo);
		return topo.id;
	}

	private static String md5Hex(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The GPSies user whose authenticateHash (base64 of "user|md5(password)") is valid, or null. */
	private static String gpsiesUser(String hash) {
		if (hash == null)
			return null;
		try {
			// The limit of 2 splits user|md5 into two parts and keeps any later bar in the md5
			// part. Text without a bar gives one part and so null, and bad base64 lands in the
			// catch.
			String[] decoded = new String(Base64.getDecoder().decode(hash.trim()), "UTF-8").split("\\|", 2);
			String md5 = gpsiesAccounts.get(decoded[0]);
			return decoded.length == 2 && md5 != null && md5.equalsIgnoreCase(decoded[1]) ? decoded[0] : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean myTrailsLogin(String username, String password) {
		String[] account = username == null ? null : myTrailsAccounts.get(username);
		return account != null && account[0].equals(password);
	}

	private static Stored find(String service, String id) {
		for (Stored s : tracks.get(service))
			if (s.id.equals(id))
				return s;
		return null;
	}

	/** Stored tracks of the service passing within radiusKm of the point, nearest first. */
	private static List<Stored> near(String service, double lat, double lon, double radiusKm) {
		List<Stored> result = new ArrayList<Stored>();
		List<Double> distances = new ArrayList<Double>();
		for (Stored s : tracks.get(service)) {
			double d = s.track.distanceToKm(lat, lon);
			if (d > radiusKm)
				continue;
			// Insertion keeps the distances ascending. The <= steps past equal distances, so ties
			// stay in upload order, e.g. inserting 3 into [1, 3] goes to index 2.
			int i = 0;
			while (i < distances.size() && distances.get(i) <= d)
				i++;
			distances.add(i, d);
			result.add(i, s);
		}
		return result;
	}

	private static String cdata(String text, boolean cdata) {
		if (text == null)
			text = "";
		return cdata ? "<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>" : StandInRequest.esc(text);
	}

	static synchronized boolean handle(StandInRequest r) throws IOException {
		if (r.host.equals("www.gpsies.com"))
			return gpsies(r);
		if (r.host.equals("mytrails.com.au") || r.host.equals("routepartner.example"))
			return myTrails(r);
		if (r.host.equals("www.utagawavtt.com"))
			return utagawa(r);
		return false;
	}

	private static boolean gpsies(StandInRequest r) throws IOException {
		if (r.path.equals("/validateLogin.do")) {
			r.text(200, gpsiesUser(r.param("authenticateHash")) != null ? "<AUTHENTICATED>" : "<NOT AUTHENTICATED>");
		} else if (r.path.equals("/upload.do")) {
			Map<String, List<String>> fields = new HashMap<String, List<String>>();
			byte[] gpx = null;
			for (StandInRequest.Part part : r.multipart()) {
				if (part.filename != null) {
					gpx = part.data;
					continue;
				}
				if (!fields.containsKey(part.name))
					fields.put(part.name, new ArrayList<String>());
				fields.get(part.name).add(part.value());
			}
			String user = gpsiesUser(fields.containsKey("authenticateHash") ? fields.get("authenticateHash").get(0) : null);
			if (user == null) {
				r.text(200, "ERROR[authentication failed]");
				return true;
			}
			StandInGpx track;
			try {
				track = StandInGpx.parse(gpx == null ? new byte[0] : gpx);
			} catch (Exception e) {
				r.text(200, "ERROR[the file is not a GPX track]");
				return true;
			}
			String name = fields.containsKey("filename") ? fields.get("filename").get(0) : track.name;
			String description = fields.containsKey("fileDescription") ? fields.get("fileDescription").get(0) : track.description;
			Stored s = new Stored(String.format("%08x%08x", nextId++, Math.abs(name == null ? 0 : name.hashCode())), user, name, description, gpx, track);
			s.fields.putAll(fields);
			tracks.get("gpsies").add(s);
			r.text(200, "OK[" + r.origin() + "/map.do?fileId=" + s.id + "]");
		} else if (r.path.equals("/api.do")) {
			double lat = Double.parseDouble(r.param("lat")), lon = Double.parseDouble(r.param("lon"));
			double radius = r.param("perimeter") == null ? 10 : Double.parseDouble(r.param("perimeter"));
			int limit = r.param("limit") == null ? 100 : Integer.parseInt(r.param("limit"));
			boolean cdata = "true".equals(r.param("cdata"));
			String searchUser = r.param("searchUsername");
			// A username filter counts only when it names the authenticated user. Otherwise it
			// becomes the empty name, which matches only tracks whose owner is empty.
			if (searchUser != null && !searchUser.equals(gpsiesUser(r.param("authenticateHash"))))
				searchUser = "";
			StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpsies>\n<tracks>\n");
			int count = 0;
			for (Stored s : near("gpsies", lat, lon, radius)) {
				// Once limit tracks are written, the rest are skipped, so resultSize never exceeds
				// limit.
				if (count == limit || searchUser != null && !searchUser.equals(s.owner)
						|| r.param("trackTypes") != null && !s.fields("trackTypes").contains(r.param("trackTypes"))
						|| r.param("trackRoads") != null && !s.fields("trackRoads").contains(r.param("trackRoads")))
					continue;
				count++;
				out.append("<track>\n<title>").append(cdata(s.name, cdata)).append("</title>\n<description>").append(cdata(s.description, cdata))
						.append("</description>\n<fileId>").append(s.id).append("</fileId>\n<downloadLink>")
						.append(cdata(r.origin() + "/map.do?fileId=" + s.id, cdata)).append("</downloadLink>\n<trackLengthM>")
						.append(Math.round(s.track.lengthKm() * 1000)).append("</trackLengthM>\n<totalAscentM>")
						.append(Math.round(s.track.elevationChange(1))).append("</totalAscentM>\n</track>\n");
			}
			out.append("</tracks>\n<meta><resultSize>").append(count).append("</resultSize></meta>\n</gpsies>\n");
			r.xml(200, out.toString());
		} else if (r.path.equals("/map.do")) {
			Stored s = find("gpsies", String.valueOf(r.param("fileId")));
			if (s == null)
				r.html(404, "GPSies", "<p>No such track</p>");
			else if (r.param("filetype") != null)
				r.send(200, "application/gpx+xml", s.gpx);
			else
				trackPage(r, s);
		} else
			return false;
		return true;
	}

	private static void trackPage(StandInRequest r, Stored s) throws IOException {
		r.html(200, s.name, String.format(Locale.US, "<h1>%s</h1>\n<p>%s</p>\n<p>%.2f km, %d m up, by %s</p>", StandInRequest.esc(s.name),
				StandInRequest.esc(s.description), s.track.lengthKm(), Math.round(s.track.elevationChange(1)), StandInRequest.esc(s.owner)));
	}

	private static boolean myTrails(StandInRequest r) throws IOException {
		String path = r.path;
		if (path.equals("/service_registrationcheck.php")) {
			r.text(200, myTrailsLogin(r.param("username"), r.param("password")) ? "success" : "Invalid username or password");
		} else if (path.equals("/service_register.php")) {
			String username = r.param("username"), password = r.param("password"), email = r.param("emailaddress");
			if (username == null || username.isEmpty() || password == null || password.isEmpty() || email == null || !email.contains("@"))
				r.text(200, "A username, a password and an email address are needed");
			else if (myTrailsAccounts.containsKey(username))
				r.text(200, "The username " + username + " is already taken");
			else {
				myTrailsAccounts.put(username, new String[] { password, email });
				r.text(200, "success");
			}
		} else if (path.equals("/service/upload.php")) {
			Map<String, String> fields = new HashMap<String, String>();
			byte[] gpx = null;
			for (StandInRequest.Part part : r.multipart())
				if (part.filename != null)
					gpx = part.data;
				else
					fields.put(part.name, part.value());
			if (!myTrailsLogin(fields.get("username"), fields.get("password"))) {
				r.text(200, "Invalid username or password");
				return true;
			}
			StandInGpx track;
			try {
				track = StandInGpx.parse(gpx == null ? new byte[0] : gpx);
			} catch (Exception e) {
				r.text(200, "The file is not a GPX track");
				return true;
			}
			String name = fields.containsKey("name") ? fields.get("name") : track.name;
			Stored s = new Stored(String.valueOf(nextId++), fields.get("username"), name,
					fields.containsKey("description") ? fields.get("description") : track.description, gpx, track);
			// The password field is left out of the fields the stored trail keeps.
			for (Map.Entry<String, String> e : fields.entrySet())
				if (!e.getKey().equals("password"))
					s.fields.put(e.getKey(), java.util.Collections.singletonList(e.getValue()));
			tracks.get("mytrails").add(s);
			r.text(200, "true".equals(fields.get("returnId")) ? "success: " + s.id : "success");
		} else if (path.equals("/service_location.php")) {
			double lat = Double.parseDouble(r.param("latitude")), lon = Double.parseDouble(r.param("longitude"));
			double radius = r.param("radius") == null ? 10 : Double.parseDouble(r.param("radius"));
			StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<trails>\n");
			for (Stored s : near("mytrails", lat, lon, radius))
				out.append("<trail>\n<name>").append(StandInRequest.esc(s.name)).append("</name>\n<description>").append(StandInRequest.esc(s.description))
						.append("</description>\n<owner>").append(StandInRequest.esc(s.owner)).append("</owner>\n<filePath>/trails.php?tid=").append(s.id)
						.append("&amp;format=gpx</filePath>\n<externalLink>").append(StandInRequest.esc(r.origin() + "/trails.php?tid=" + s.id))
						.append("</externalLink>\n<distanceKms>").append(String.format(Locale.US, "%.2f", s.track.lengthKm()))
						.append("</distanceKms>\n<terrain>").append(StandInRequest.esc(s.field("terrain"))).append("</terrain>\n<mode>")
						.append(StandInRequest.esc(s.field("mode"))).append("</mode>\n</trail>\n");
			out.append("</trails>\n");
			r.xml(200, out.toString());
		} else if (path.equals("/trails.php")) {
			Stored s = find("mytrails", String.valueOf(r.param("tid")));
			if (s == null)
				r.html(404, "My Trails", "<p>No such trail</p>");
			else if ("gpx".equals(r.param("format")))
				r.send(200, "application/gpx+xml", s.gpx);
			else
				trackPage(r, s);
		} else
			return false;
		return true;
	}

	private static boolean utagawa(StandInRequest r) throws IOException {
		Matcher m;
		if ((m = Pattern.compile("/api/topos/search/dist/([-\\d.Ee]+)/lon/([-\\d.Ee]+)/lat/([-\\d.Ee]+)/?").matcher(r.path)).matches()) {
			List<Object> result = new ArrayList<Object>();
			// The path gives distance, longitude and latitude in that order, while near() takes
			// latitude first.
			for (Stored s : near("utagawa", Double.parseDouble(m.group(3)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(1)))) {
				double km = s.track.lengthKm();
				double climb = s.track.elevationChange(1);
				// without times: 12 km/h plus an hour per 600 m of climb
				double hours = s.track.durationS() > 0 ? s.track.durationS() / 3600.0 : km / 12 + climb / 600;
				result.add(StandInJson.map("topo_id", s.id, "title", s.name, "track_description", s.description,
						"distance_km", String.format(Locale.US, "%.1f", km), "climb_m", String.valueOf(Math.round(climb)),
						"descent_m", String.valueOf(Math.round(s.track.elevationChange(-1))), "average_time_h", String.format(Locale.US, "%.1f", hours)));
			}
			r.json(200, result);
		} else if ((m = Pattern.compile("/api/topos/gpx/tid/(\\d+)/?").matcher(r.path)).matches()) {
			Stored s = find("utagawa", m.group(1));
			if (s == null)
				r.json(404, StandInJson.map("error", "unknown topo"));
			else
				r.send(200, "application/gpx+xml", s.gpx);
		} else if (r.path.equals("/randonnee-vtt-gps") && find("utagawa", String.valueOf(r.param("topo"))) != null) {
			trackPage(r, find("utagawa", r.param("topo")));
		} else
			return false;
		return true;
	}
}
