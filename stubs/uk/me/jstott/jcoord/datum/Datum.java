// Stand-in for Jcoord uk.me.jstott.jcoord.datum.Datum (not served by any registry here): a geodetic datum,
// given as the ellipsoid and WGS84 shift part of a proj4 definition (the maths is done by proj4j).
package uk.me.jstott.jcoord.datum;

public class Datum {
	public static final Datum WGS84 = new Datum("WGS84", "+ellps=WGS84 +towgs84=0,0,0,0,0,0,0");
	public static final Datum OSGB36 = new Datum("OSGB36",
			"+ellps=airy +towgs84=446.448,-125.157,542.06,0.15,0.247,0.842,-20.489");

	private final String name;
	private final String proj4Parameters;

	public Datum(String name, String proj4Parameters) {
		this.name = name;
		this.proj4Parameters = proj4Parameters;
	}

	public String getName() {
		return name;
	}

	/** The ellipsoid and towgs84 parameters of a proj4 definition. */
	public String getProj4Parameters() {
		return proj4Parameters;
	}

	@Override
	public String toString() {
		return name;
	}
}
