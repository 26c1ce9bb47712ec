// Stand-in for the map tile servers: z/x/y URL templates (tile.openstreetmap.org and any user
// template), WMS GetCapabilities/GetMap (any host, e.g. www.idee.es, orthoimage.er.usgs.gov,
// www.vttrack.fr, www.skitrack.fr), the Google, Microsoft, Yahoo, Yandex, IGN WMTS, MyTopo and
// DoCelu tile URLs, and the vendor tile host (maps.mapvendor.example/tile). Each tile is drawn for
// the tile asked: its numbers, its bounds and a grid, as PNG or JPEG. See README.md here.
package com.norrelia.mytrails.stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class TileStandIn {
	/** The Google satellite and terrain tile versions the stand-in's maps page names. */
	static final int EARTH_VERSION = 950, TERRAIN_VERSION = 512;

	static boolean handle(StandInRequest r) throws IOException {
		if (r.host.equals("www.mytopo.com") && r.path.equals("/google/mytopo.js")) {
			// the loader reads its tile base URL from this script
			r.send(200, "application/javascript", ("var tileMytopo = {};\ntileMytopo.myBaseURL = '" + r.origin() + "/tiles/';\n").getBytes("UTF-8"));
			return true;
		}
		if (r.host.equals("www.google.com") && r.path.startsWith("/maps")) {
			// the Google loader reads its satellite (kh) and terrain (sxforms ep) tile versions from this page
			r.html(200, "Google Maps", "<script>var tiles = [\"//khms0.google.com/kh/v\\u003d" + EARTH_VERSION + "\",\n"
					+ "\"https://www.google.com/maps/vt/sxforms?ep\\u003d" + TERRAIN_VERSION + "\\u0026v\\u003d" + Integer.toHexString(TERRAIN_VERSION) + "\"];</script>");
			return true;
		}
		String request = r.paramIgnoreCase("REQUEST");
		if ("GetCapabilities".equalsIgnoreCase(request) && "WMS".equalsIgnoreCase(r.paramIgnoreCase("SERVICE"))) {
			capabilities(r);
			return true;
		}
		if ("GetMap".equalsIgnoreCase(request)) {
			wmsMap(r);
			return true;
		}
		if (r.host.equals("maps.mapvendor.example") && r.path.equals("/tile")
				&& !VendorStandIn.sessionAllows(r.param("session_key"), r.param("item_id"))) {
			r.text(403, "Session not valid for this map");
			return true;
		}
		if (r.host.equals("wxs.ign.fr") && "GetTile".equalsIgnoreCase(request) && !VendorStandIn.ignKeyValid(r.path.split("/")[1])) {
			r.text(403, "Key not valid");
			return true;
		}
		int[] zxy = tileOf(r);
		if (zxy == null)
			return false;
		int z = zxy[0], x = zxy[1], y = zxy[2];
		double n = 1 << z;
		double west = x / n * 360 - 180, east = (x + 1) / n * 360 - 180;
		double north = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
		double south = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + 1) / n))));
		String format = r.paramIgnoreCase("FORMAT");
		boolean jpeg = format != null ? format.contains("jp") : r.path.matches(".*\\.jpe?g$") || r.host.startsWith("khm");
		draw(r, jpeg, false, r.host, String.format(Locale.US, "z=%d x=%d y=%d", z, x, y),
				String.format(Locale.US, "N %.5f", north), String.format(Locale.US, "S %.5f", south),
				String.format(Locale.US, "W %.5f E %.5f", west, east));
		return true;
	}

	/** Zoom, x and y of the tile a URL names, or null if it names none. */
	private static int[] tileOf(StandInRequest r) {
		String host = r.host;
		Matcher m;
		int[] zxy = null;
		Map<String, String> values = new HashMap<String, String>();
		for (String token : (r.path + "&" + (r.query == null ? "" : r.query)).split("[/&?;]")) {
			int eq = token.indexOf('=');
			if (eq > 0)
				values.put(token.substring(0, eq).toLowerCase(Locale.ROOT), token.substring(eq + 1));
		}
		if (host.endsWith(".tiles.virtualearth.net") && (m = Pattern.compile("/tiles/[a-z]([0-3]*)\\.\\w+").matcher(r.path)).matches()) {
			String quad = m.group(1);
			zxy = new int[] { quad.length(), 0, 0 };
			for (char digit : quad.toCharArray()) {
				zxy[1] = zxy[1] * 2 + ((digit - '0') & 1);
				zxy[2] = zxy[2] * 2 + ((digit - '0') >> 1);
			}
		} else if (host.equals("a.wpimg.pl") && (m = Pattern.compile(".*/z([0-9a-f]+)x([0-9a-f]+)y([0-9a-f]+)\\.png").matcher(r.path)).matches()) {
			zxy = new int[] { Integer.parseInt(m.group(1), 16), Integer.parseInt(m.group(2), 16), Integer.parseInt(m.group(3), 16) };
		} else if (values.containsKey("tilematrix") && values.containsKey("tilerow") && values.containsKey("tilecol")) {
			zxy = new int[] { Integer.parseInt(values.get("tilematrix")), Integer.parseInt(values.get("tilecol")), Integer.parseInt(values.get("tilerow")) };
		} else if (values.containsKey("x") && values.containsKey("y") && values.containsKey("z")) {
			int x = Integer.parseInt(values.get("x")), y = Integer.parseInt(values.get("y")), z = Integer.parseInt(values.get("z"));
			if (host.equals("ta.map.yahoo.co.jp")) {
				z = z - 1;
				y = ((1 << z) - 2) / 2 - y;
			} else if (host.equals("l.yimg.com")) {
				z = 18 - z;
				y = ((1 << z) - 2) / 2 - y;
			} else if (host.matches("maps\\d\\.yimg\\.com")) {
				z = z - 1;
				y = ((1 << z) >> 1) - 1 - y;
			}
			zxy = new int[] { z, x, y };
		} else if ((m = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)(\\.\\w+)?").matcher(r.path)).matches()) {
			zxy = new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) };
		}
		if (zxy == null || zxy[0] < 0 || zxy[0] > 30 || zxy[1] < 0 || zxy[2] < 0 || zxy[1] >= 1 << zxy[0] || zxy[2] >= 1 << zxy[0])
			return null;
		return zxy;
	}

	/** GetMap in EPSG:4326: the box drawn with its corners; WMS 1.3 gives the box latitude first. */
	private static void wmsMap(StandInRequest r) throws IOException {
		String bbox = r.paramIgnoreCase("BBOX");
		String[] b = bbox == null ? new String[0] : bbox.split(",");
		if (b.length != 4) {
			r.xml(400, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ServiceExceptionReport><ServiceException code=\"InvalidParameterValue\">BBOX</ServiceException></ServiceExceptionReport>\n");
			return;
		}
		// Axis order follows VERSION alone. For 1.3 the box is read latitude first whatever CRS is
		// sent, and the CRS or SRS parameter is never read. WMS 1.3 itself reads a CRS:84 box
		// longitude first.
		boolean latFirst = String.valueOf(r.paramIgnoreCase("VERSION")).startsWith("1.3");
		double west = Double.parseDouble(b[latFirst ? 1 : 0]), south = Double.parseDouble(b[latFirst ? 0 : 1]);
		double east = Double.parseDouble(b[latFirst ? 3 : 2]), north = Double.parseDouble(b[latFirst ? 2 : 3]);
		String format = String.valueOf(r.paramIgnoreCase("FORMAT"));
		boolean jpeg = format.contains("jp");
		boolean transparent = !jpeg && "true".equalsIgnoreCase(r.paramIgnoreCase("TRANSPARENT"));
		// The image is always 256x256 because WIDTH and HEIGHT are ignored, whereas a WMS server
		// returns an image of the size asked for.
		draw(r, jpeg, transparent, r.host, "WMS " + r.paramIgnoreCase("LAYERS"),
				String.format(Locale.US, "N %.5f", north), String.format(Locale.US, "S %.5f", south),
				String.format(Locale.US, "W %.5f E %.5f", west, east));
	}

	/**
	 * WMS 1.3.0 capabilities of this host: the layer named after the service path (or its map
	 * file) and a "grid" layer, both in EPSG:4326 over the world; GetMap draws any layer asked.
	 */
	private static void capabilities(StandInRequest r) throws IOException {
		StringBuilder base = new StringBuilder(r.origin()).append(r.path);
		String name = r.path.replaceAll(".*/", "").replaceAll("\\..*", "");
		char separator = '?';
		for (Map.Entry<String, java.util.List<String>> e : r.params.entrySet()) {
			String key = e.getKey().toUpperCase(Locale.ROOT);
			if (key.equals("REQUEST") || key.equals("SERVICE") || key.equals("VERSION"))
				continue;
			if (key.equals("MAP"))
				name = e.getValue().get(0).replaceAll(".*/", "").replaceAll("\\..*", "");
			base.append(separator).append(java.net.URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(java.net.URLEncoder.encode(e.getValue().get(0), "UTF-8"));
			separator = '&';
		}
		if (name.isEmpty())
			name = "map";
		String href = StandInRequest.esc(base.toString());
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n")
				.append("<Service><Name>WMS</Name><Title>").append(StandInRequest.esc(r.host)).append("</Title>")
				.append("<OnlineResource xlink:type=\"simple\" xlink:href=\"").append(href).append("\"/></Service>\n")
				.append("<Capability><Request>\n<GetCapabilities><Format>text/xml</Format></GetCapabilities>\n")
				.append("<GetMap><Format>image/png</Format><Format>image/jpeg</Format>")
				.append("<DCPType><HTTP><Get><OnlineResource xlink:type=\"simple\" xlink:href=\"").append(href).append("\"/></Get></HTTP></DCPType></GetMap>\n")
				.append("</Request>\n<Layer><Title>").append(StandInRequest.esc(r.host)).append("</Title><CRS>EPSG:4326</CRS>\n")
				.append("<EX_GeographicBoundingBox><westBoundLongitude>-180</westBoundLongitude><eastBoundLongitude>180</eastBoundLongitude>")
				.append("<southBoundLatitude>-90</southBoundLatitude><northBoundLatitude>90</northBoundLatitude></EX_GeographicBoundingBox>\n");
		// Only these two layers are listed, each with a single style. GetMap draws any LAYERS
		// value, even one not listed, where a WMS server answers an unknown layer with a
		// LayerNotDefined exception.
		for (String layer : new String[] { name, "grid" })
			out.append("<Layer><Name>").append(StandInRequest.esc(layer)).append("</Name><Title>").append(StandInRequest.esc(layer))
					.append("</Title><Style><Name>default</Name><Title>default</Title></Style></Layer>\n");
		out.append("</Layer>\n</Capability>\n</WMS_Capabilities>\n");
		r.xml(200, out.toString());
	}

	/** 256x256 tile: background tinted per host, a 32 px grid, a frame and the given lines. */
	private static void draw(StandInRequest r, boolean jpeg, boolean transparent, String... lines) throws IOException {
		BufferedImage image = new BufferedImage(256, 256, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		if (!transparent) {
			g.setColor(Color.getHSBColor((r.host.hashCode() & 0xff) / 255f, 0.15f, 0.97f));
			g.fillRect(0, 0, 256, 256);
		}
		g.setColor(new Color(150, 150, 150));
		for (int i = 32; i < 256; i += 32) {
			g.drawLine(i, 0, i, 255);
			g.drawLine(0, i, 255, i);
		}
		g.setColor(new Color(60, 60, 60));
		g.drawRect(0, 0, 255, 255);
		g.setColor(Color.BLACK);
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], 8, 24 + 20 * i);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, jpeg ? "jpeg" : "png", out);
		r.send(200, jpeg ? "image/jpeg" : "image/png", out.toByteArray());
	}
}
