// Part of the local stand-in for the outside web servers (see README.md here): a GPX file sent to
// a track service, read for its points so that searches near a point and track figures work.
package com.norrelia.mytrails.stubs.server;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class StandInGpx {
	/** Each point: latitude, longitude, elevation (NaN if none), time in ms (NaN if none). */
	final List<double[]> points = new ArrayList<double[]>();
	String name;
	String description;

	/** Throws when the data is not GPX or holds no point. */
	static StandInGpx parse(byte[] data) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
		StandInGpx gpx = new StandInGpx();
		NodeList nodes = doc.getElementsByTagNameNS("*", "trkpt");
		if (nodes.getLength() == 0)
			nodes = doc.getElementsByTagNameNS("*", "rtept");
		if (nodes.getLength() == 0)
			nodes = doc.getElementsByTagNameNS("*", "wpt");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element point = (Element) nodes.item(i);
			String ele = childText(point, "ele");
			String time = childText(point, "time");
			gpx.points.add(new double[] { Double.parseDouble(point.getAttribute("lat")), Double.parseDouble(point.getAttribute("lon")),
					ele == null ? Double.NaN : Double.parseDouble(ele),
					time == null ? Double.NaN : DatatypeFactory.newInstance().newXMLGregorianCalendar(time).toGregorianCalendar().getTimeInMillis() });
		}
		if (gpx.points.isEmpty())
			throw new IllegalArgumentException("no point in the GPX");
		NodeList names = doc.getElementsByTagNameNS("*", "name");
		gpx.name = names.getLength() > 0 ? names.item(0).getTextContent().trim() : null;
		NodeList descriptions = doc.getElementsByTagNameNS("*", "desc");
		gpx.description = descriptions.getLength() > 0 ? descriptions.item(0).getTextContent().trim() : null;
		return gpx;
	}

	private static String childText(Element parent, String name) {
		NodeList children = parent.getElementsByTagNameNS("*", name);
		return children.getLength() == 0 ? null : children.item(0).getTextContent().trim();
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0088 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	double lengthKm() {
		double total = 0;
		for (int i = 1; i < points.size(); i++)
			total += distanceKm(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
		return total;
	}

	/** Sum of the rises (sign 1) or of the drops (sign -1) between points with an elevation. */
	double elevationChange(int sign) {
		double total = 0;
		double last = Double.NaN;
		for (double[] point : points) {
			if (Double.isNaN(point[2]))
				continue;
			if (!Double.isNaN(last) && (point[2] - last) * sign > 0)
				total += (point[2] - last) * sign;
			last = point[2];
		}
		return total;
	}

	/** Seconds between the first and last timed points, 0 if the track has no times. */
	long durationS() {
		double first = Double.NaN;
		double last = Double.NaN;
		for (double[] point : points)
			if (!Double.isNaN(point[3])) {
				if (Double.isNaN(first))
					first = point[3];
				last = point[3];
			}
		return Double.isNaN(first) ? 0 : (long) ((last - first) / 1000);
	}

	/** Distance from the given point to the nearest point of the track. */
	double distanceToKm(double lat, double lon) {
		double best = Double.MAX_VALUE;
		for (double[] point : points)
			best = Math.min(best, distanceKm(lat, lon, point[0], point[1]));
		return best;
	}
}
