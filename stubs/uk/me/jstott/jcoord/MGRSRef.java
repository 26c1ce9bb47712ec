// Stand-in for Jcoord uk.me.jstott.jcoord.MGRSRef (not served by any registry here): a Military Grid
// Reference (WGS84), made from or turned into a UTMRef.
package uk.me.jstott.jcoord;

import org.locationtech.proj4j.ProjCoordinate;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.me.jstott.jcoord.datum.Datum;

public class MGRSRef {
	private static final String[] COLUMNS = { "ABCDEFGH", "JKLMNPQR", "STUVWXYZ" };
	private static final String ROWS = "ABCDEFGHJKLMNPQRSTUV";
	private static final Pattern PATTERN = Pattern.compile("(\\d{1,2})([C-HJ-NP-X])([A-HJ-NP-Z])([A-HJ-NP-V])((?:\\d\\d){0,5})");

	private final int utmZoneNumber;
	private final char utmZoneChar;
	private final char eastingId;
	private final char northingId;
	private final int easting;
	private final int northing;

	public MGRSRef(UTMRef utm) {
		utmZoneNumber = utm.getLngZone();
		utmZoneChar = utm.getLatZone();
		int column = (int) Math.floor(utm.getEasting() / 100000);
		int row = (int) Math.floor(utm.getNorthing() / 100000);
		eastingId = COLUMNS[(utmZoneNumber - 1) % 3].charAt(column - 1);
		northingId = ROWS.charAt((row + (utmZoneNumber % 2 == 0 ? 5 : 0)) % 20);
		easting = (int) Math.floor(utm.getEasting() % 100000);
		northing = (int) Math.floor(utm.getNorthing() % 100000);
	}

	/** Parses a reference such as "32UMU1234567890" (spaces allowed, even digit count). */
	public MGRSRef(String ref) {
		Matcher m = PATTERN.matcher(ref.replaceAll("\\s", "").toUpperCase(Locale.US));
		if (!m.matches())
			throw new IllegalArgumentException("Not a Military Grid Reference: " + ref);
		utmZoneNumber = Integer.parseInt(m.group(1));
		utmZoneChar = m.group(2).charAt(0);
		eastingId = m.group(3).charAt(0);
		northingId = m.group(4).charAt(0);
		if (utmZoneNumber < 1 || utmZoneNumber > 60 || COLUMNS[(utmZoneNumber - 1) % 3].indexOf(eastingId) < 0)
			throw new IllegalArgumentException("Not a Military Grid Reference: " + ref);
		String digits = m.group(5);
		int half = digits.length() / 2;
		int unit = (int) Math.pow(10, 5 - half);
		easting = half == 0 ? 0 : Integer.parseInt(digits.substring(0, half)) * unit;
		northing = half == 0 ? 0 : Integer.parseInt(digits.substring(half)) * unit;
	}

	public UTMRef toUTMRef() {
		double e = (COLUMNS[(utmZoneNumber - 1) % 3].indexOf(eastingId) + 1) * 100000 + easting;
		double n = ((ROWS.indexOf(northingId) - (utmZoneNumber % 2 == 0 ? 5 : 0) + 20) % 20) * 100000 + northing;
		// The row letters repeat every 2000 km: take the first northing at or above the southern edge
		// of the latitude band (less some slack for the curvature of the parallels).
		double bandSouth = -80 + 8 * "CDEFGHJKLMNPQRSTUVWX".indexOf(utmZoneChar);
		boolean south = utmZoneChar < 'N';
		ProjCoordinate edge = Proj.transform(Proj.geographic(Datum.WGS84), Proj.utm(utmZoneNumber, south, Datum.WGS84),
				utmZoneNumber * 6 - 183, bandSouth);
		while (n < edge.y - 100000)
			n += 2000000;
		return new UTMRef(utmZoneNumber, utmZoneChar, e, n);
	}

	public LatLng toLatLng() {
		return toUTMRef().toLatLng();
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%d%c%c%c%05d%05d", utmZoneNumber, utmZoneChar, eastingId, northingId, easting, northing);
	}
}
