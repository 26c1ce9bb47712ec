/*
 * Builds quadkey tile URLs for a web tile server, choosing host, layer letter and file type from
 * the type field, for zooms 1 to 19.
 */
package com.norrelia.mytrails.loader;

import com.norrelia.mytrails.model.TileKey;

public class MicrosoftLoader extends TypeLoader {

	@Override
	public String getUrl(TileKey tk, int loaderCode) {
		StringBuilder quadKey = new StringBuilder();
		quadKey.append("http://ecn.t");
		// Spreads requests over hosts 0 to 7; x=3, y=1 gives (3+1)&7 = 4.
		quadKey.append((tk.x + tk.y) & 7);
		quadKey.append(".tiles.virtualearth.net/tiles/");
		quadKey.append(type == 2 ? "h" : (type == 1 ? "a" : "r"));
		for (int i = tk.zoom - 1; i >= 0; i--) {
			// One digit per level, most significant first, equal to 2*ybit + xbit; zoom 2, x=3,
			// y=1 gives 1 then 3, so quadkey 13.
			quadKey.append((((tk.y >> i) & 1)<<1) + ((tk.x >> i) & 1));
		}
		quadKey.append((type == 0 || type == 3) ? ".png" : ".jpeg");
		quadKey.append("?g=409&mkt=en-us");
		if (type == 3)
			quadKey.append("&shading=hill");
		return quadKey.toString();
	}

	@Override
	public int getMaxZoom() {
		return 19;
	}

	@Override
	public int getMinZoom() {
		return 1;
	}
}
