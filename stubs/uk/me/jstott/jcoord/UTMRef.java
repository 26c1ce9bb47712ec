// Stand-in for Jcoord uk.me.jstott.jcoord.UTMRef (not served by any registry here): a UTM reference on a
// datum (WGS84 unless set); the projection is handed on to proj4j.
package uk.me.jstott.jcoord;

import org.locationtech.proj4j.ProjCoordinate;

import uk.me.jstott.jcoord.datum.Datum;

/**
 * Checks the zone, band and easting/northing ranges on construction, and toLatLng hands the
 * inverse projection to proj4j with bands before N taken as southern, where Jcoord computes it
 * with its own formulas.
 */
public class UTMRef {
	private final int lngZone;
	private final char latZone;
	private final double easting;
	private final double northing;
	private Datum datum = Datum.WGS84;

	public UTMRef(int lngZone, char latZone, double easting, double northing) {
		if (lngZone < 1 || lngZone > 60)
			throw new IllegalArgumentException("Longitude zone (" + lngZone + ") is not defined on the UTM grid.");
		if (latZone < 'C' || latZone > 'X' || latZone == 'I' || latZone == 'O')
			throw new IllegalArgumentException("Latitude zone (" + latZone + ") is not defined on the UTM grid.");
		if (easting < 0 || easting > 1000000)
			throw new IllegalArgumentException("Easting (" + easting + ") is not defined on the UTM grid.");
		if (northing < 0 || northing > 10000000)
			throw new IllegalArgumentException("Northing (" + northing + ") is not defined on the UTM grid.");
		this.lngZone = lngZone;
		this.latZone = latZone;
		this.easting = easting;
		this.northing = northing;
	}

	public void setDatum(Datum datum) {
		this.datum = datum;
	}

	int getLngZone() {
		return lngZone;
	}

	char getLatZone() {
		return latZone;
	}

	double getEasting() {
		return easting;
	}

	double getNorthing() {
		return northing;
	}

	/** The position on this reference's datum. */
	public LatLng toLatLng() {
		ProjCoordinate c = Proj.transform(Proj.utm(lngZone, latZone < 'N', datum), Proj.geographic(datum), easting, northing);
		return new LatLng(c.y, c.x, datum);
	}

	@Override
	public String toString() {
		return lngZone + "" + latZone + " " + Math.round(easting) + " " + Math.round(northing);
	}
}
