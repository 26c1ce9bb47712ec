// Stand-in for the NAD27 datums of the modified Jcoord (not served by any registry here): NAD27 (Clarke
// 1866) for each region, with the regional three-parameter shifts to WGS84.
package uk.me.jstott.jcoord.datum.nad27;

import uk.me.jstott.jcoord.datum.Datum;

public enum NAD27Datum {
	CONUS(-8, 160, 176),
	ALASKA(-5, 135, 172),
	CANADA(-10, 158, 187),
	CARIBBEAN(-3, 142, 183),
	CENTRAL_AMERICA(0, 125, 194),
	CUBA(-9, 152, 178),
	GREENLAND(11, 114, 195),
	MEXICO(-12, 130, 190);

	private final Datum datum;

	NAD27Datum(int dx, int dy, int dz) {
		datum = new Datum("NAD27 " + name(), "+ellps=clrk66 +towgs84=" + dx + "," + dy + "," + dz + ",0,0,0,0");
	}

	public Datum getDatum() {
		return datum;
	}
}
