// Stand-in for Jcoord uk.me.jstott.jcoord.LatLng (not served by any registry here): latitude/longitude on
// a datum (WGS84 unless changed); datum shifts and projections are handed on to proj4j.
package uk.me.jstott.jcoord;

import org.locationtech.proj4j.ProjCoordinate;

import uk.me.jstott.jcoord.datum.Datum;

public class LatLng {
	private static final String LAT_ZONES = "CDEFGHJKLMNPQRSTUVWX";

	private double latitude;
	private double longitude;
	private Datum datum;

	public LatLng(double latitude, double longitude) {
		this(latitude, longitude, Datum.WGS84);
	}

	LatLng(double latitude, double longitude, Datum datum) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.datum = datum;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Converts this position in place to the given datum. */
	public void toDatum(Datum d) {
		if (d == datum)
			return;
		ProjCoordinate c = Proj.transform(Proj.geographic(datum), Proj.geographic(d), longitude, latitude);
		longitude = c.x;
		latitude = c.y;
		datum = d;
	}

	public void toWGS84() {
		toDatum(Datum.WGS84);
	}

	public void toOSGB36() {
		toDatum(Datum.OSGB36);
	}

	/** The OS National Grid reference of this position, taken as OSGB36 (see toOSGB36). */
	public OSRef toOSRef() {
		ProjCoordinate c = Proj.transform(Proj.geographic(Datum.OSGB36), Proj.nationalGrid(), longitude, latitude);
		return new OSRef(c.x, c.y);
	}

	/** The UTM reference of this position, on this position's datum. */
	public UTMRef toUTMRef() {
		if (latitude < -80 || latitude > 84)
			throw new IllegalArgumentException("Latitude " + latitude + " is not on the UTM grid");
		int zone = (int) Math.floor((longitude + 180) / 6) % 60 + 1;
		if (latitude >= 56 && latitude < 64 && longitude >= 3 && longitude < 12)
			zone = 32;
		if (latitude >= 72) {
			if (longitude >= 0 && longitude < 9)
				zone = 31;
			else if (longitude >= 9 && longitude < 21)
				zone = 33;
			else if (longitude >= 21 && longitude < 33)
				zone = 35;
			else if (longitude >= 33 && longitude < 42)
				zone = 37;
		}
		char latZone = LAT_ZONES.charAt(Math.min(19, (int) Math.floor((latitude + 80) / 8)));
		ProjCoordinate c = Proj.transform(Proj.geographic(datum), Proj.utm(zone, latitude < 0, datum), longitude, latitude);
		UTMRef utm = new UTMRef(zone, latZone, c.x, c.y);
		utm.setDatum(datum);
		return utm;
	}

	public MGRSRef toMGRSRef() {
		return new MGRSRef(toUTMRef());
	}

	@Override
	public String toString() {
		return "(" + latitude + ", " + longitude + ")";
	}
}
