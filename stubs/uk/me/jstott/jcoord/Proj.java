// Stand-in for Jcoord internals (Jcoord is not served by any registry here): the coordinate transforms of
// LatLng, OSRef, UTMRef and MGRSRef, handed on to proj4j.
package uk.me.jstott.jcoord;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import java.util.HashMap;
import java.util.Map;

import uk.me.jstott.jcoord.datum.Datum;

final class Proj {
	private static final CRSFactory crsFactory = new CRSFactory();
	private static final CoordinateTransformFactory transformFactory = new CoordinateTransformFactory();
	private static final Map<String, CoordinateTransform> transforms = new HashMap<String, CoordinateTransform>();

	static String geographic(Datum datum) {
		return "+proj=longlat " + datum.getProj4Parameters() + " +no_defs";
	}

	static String utm(int zone, boolean south, Datum datum) {
		return "+proj=utm +zone=" + zone + (south ? " +south " : " ") + datum.getProj4Parameters() + " +units=m +no_defs";
	}

	static String nationalGrid() {
		return "+proj=tmerc +lat_0=49 +lon_0=-2 +k=0.9996012717 +x_0=400000 +y_0=-100000 "
				+ Datum.OSGB36.getProj4Parameters() + " +units=m +no_defs";
	}

	/** Geographic coordinates are x = longitude, y = latitude in degrees. */
	static ProjCoordinate transform(String from, String to, double x, double y) {
		CoordinateTransform t;
		synchronized (transforms) {
			t = transforms.get(from + "|" + to);
			if (t == null) {
				t = transformFactory.createTransform(crsFactory.createFromParameters("from", from),
						crsFactory.createFromParameters("to", to));
				transforms.put(from + "|" + to, t);
			}
		}
		ProjCoordinate result = new ProjCoordinate();
		synchronized (t) {
			t.transform(new ProjCoordinate(x, y), result);
		}
		return result;
	}
}
