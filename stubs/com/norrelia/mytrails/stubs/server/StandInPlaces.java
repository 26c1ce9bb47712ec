// Part of the local stand-in for the outside web servers (see README.md here): the place names of
// the geocoding stand-ins (gazetteer.csv beside this file, read by path) and the made-up terrain,
// geoid and weather formulas that the elevation, GeoidEval and conditions stand-ins answer from.
package com.norrelia.mytrails.stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class StandInPlaces {

	static final class Place {
		final String name;
		final String region;
		final String country;
		final double lat;
		final double lon;
		final double extentKm;

		Place(String name, String region, String country, double lat, double lon, double extentKm) {
			this.name = name;
			this.region = region;
			this.country = country;
			this.lat = lat;
			this.lon = lon;
			this.extentKm = extentKm;
		}

		String label() {
			return name + ", " + region + ", " + country;
		}

		/** South, north, west, east. */
		double[] box() {
			double dLat = extentKm / 111.32;
			double dLon = extentKm / (111.32 * Math.max(0.01, Math.cos(Math.toRadians(lat))));
			return new double[] { lat - dLat, lat + dLat, lon - dLon, lon + dLon };
		}
	}

	private static List<Place> places;

	/**
	 * The data files are found under stubs/ by path: from the system property mytrails.stub.data
	 * (a directory), else from the working directory or one of its parents (the project root).
	 */
	static File dataFile(String name) {
		String dir = System.getProperty("mytrails.stub.data");
		if (dir != null)
			return new File(dir, name);
		for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
			File f = new File(d, "stubs/com/norrelia/mytrails/stubs/server/" + name);
			if (f.isFile())
				return f;
		}
		throw new IllegalStateException("stand-in data file " + name + " not found from " + new File("").getAbsolutePath());
	}

	static synchronized List<Place> all() throws IOException {
		if (places == null) {
			List<Place> result = new ArrayList<Place>();
			for (String line : Files.readAllLines(dataFile("gazetteer.csv").toPath(), StandardCharsets.UTF_8)) {
				if (line.startsWith("#") || line.trim().isEmpty())
					continue;
				String[] f = line.split(";");
				result.add(new Place(f[0], f[1], f[2], Double.parseDouble(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5])));
			}
			places = result;
		}
		return places;
	}

	static Place nearest(double lat, double lon) throws IOException {
		Place best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Place place : all()) {
			double d = StandInGpx.distanceKm(lat, lon, place.lat, place.lon);
			if (d < bestDistance) {
				bestDistance = d;
				best = place;
			}
		}
		return best;
	}

	static String normalize(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
				.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
	}

	/**
	 * Places whose name, region and country hold every word of the query (as word starts); those
	 * whose name is the whole query come first, then the larger ones.
	 */
	static List<Place> search(String query) throws IOException {
		final String q = normalize(query);
		List<Place> result = new ArrayList<Place>();
		if (q.isEmpty())
			return result;
		for (Place place : all()) {
			String words = " " + normalize(place.name + " " + place.region + " " + place.country) + " ";
			boolean all = true;
			for (String word : q.split(" "))
				all &= words.contains(" " + word);
			if (all)
				result.add(place);
		}
		Collections.sort(result, new Comparator<Place>() {
			@Override
			public int compare(Place a, Place b) {
				boolean ea = normalize(a.name).equals(q);
				boolean eb = normalize(b.name).equals(q);
				if (ea != eb)
					return ea ? -1 : 1;
				return Double.compare(b.extentKm, a.extentKm);
			}
		});
		return result;
	}

	/** A made-up terrain in metres: smooth hills of several sizes, never below 20 m. */
	static double elevation(double lat, double lon) {
		double la = Math.toRadians(lat);
		double lo = Math.toRadians(lon);
		double h = 500 + 300 * Math.sin(la * 40) * Math.cos(lo * 40) + 150 * Math.sin((la + lo) * 97)
				+ 60 * Math.sin(la * 1500) * Math.cos(lo * 1300) + 15 * Math.sin(la * 9000 + lo * 7000);
		return Math.max(20, h);
	}

	/** A made-up geoid height in metres (not a real geoid model). */
	static double geoidHeight(double lat, double lon) {
		double la = Math.toRadians(lat);
		double lo = Math.toRadians(lon);
		return 30 * Math.sin(2 * la) * Math.cos(lo) + 15 * Math.cos(3 * lo) * Math.cos(la) - 10 * Math.sin(la) * Math.sin(2 * lo);
	}

	/** A made-up air temperature: warmer at the equator, 6.5 °C colder per km of the terrain. */
	static double temperatureC(double lat, double lon) {
		return 28 - 0.45 * Math.abs(lat) - 0.0065 * elevation(lat, lon);
	}

	/** Sea-level pressure in hPa: a made-up smooth field around the standard 1013.25. */
	static double pressureHpa(double lat, double lon) {
		return 1013.25 + 8 * Math.sin(Math.toRadians(lat) * 3) * Math.cos(Math.toRadians(lon) * 2);
	}

	/** Google's encoded polyline of the given points (latitude, longitude pairs). */
	static String encodePolyline(List<double[]> points) {
		StringBuilder result = new StringBuilder();
		long lastLat = 0;
		long lastLon = 0;
		for (double[] point : points) {
			long lat = Math.round(point[0] * 1e5);
			long lon = Math.round(point[1] * 1e5);
			encodeValue(lat - lastLat, result);
			encodeValue(lon - lastLon, result);
			lastLat = lat;
			lastLon = lon;
		}
		return result.toString();
	}

	private static void encodeValue(long v, StringBuilder result) {
		v = v < 0 ? ~(v << 1) : v << 1;
		while (v >= 0x20) {
			result.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		result.append((char) (v + 63));
	}

	static List<double[]> decodePolyline(String encoded) {
		List<double[]> points = new ArrayList<double[]>();
		int index = 0;
		long lat = 0;
		long lon = 0;
		while (index < encoded.length()) {
			long[] values = new long[2];
			for (int k = 0; k < 2; k++) {
				long result = 0;
				int shift = 0;
				int b;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (long) (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				values[k] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
			}
			lat += values[0];
			lon += values[1];
			points.add(new double[] { lat / 1e5, lon / 1e5 });
		}
		return points;
	}
}
