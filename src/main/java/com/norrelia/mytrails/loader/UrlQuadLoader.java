/*
 * URL loader for quadkey tile services: each layer pattern is filled with only {0}, the tile's
 * quadkey. It keeps its own lazily loaded sample list.
 */
package com.norrelia.mytrails.loader;

import android.content.Context;

import com.norrelia.mytrails.R;
import com.norrelia.mytrails.model.TileKey;
import com.norrelia.mytrails.util.MercatorProjection;

public class UrlQuadLoader extends UrlLoader {
	
	public static SampleSite samples[];
	
	public static SampleSite[] getSamples(Context context) {
		if (samples == null)
			samples = UrlLoader.loadSamples(R.array.sample_names_quad, R.array.sample_urls_quad, R.array.sample_zoom_quad, R.array.sample_location_quad, R.array.sample_referer_quad, 0, context);
		return samples;
	}
	

	
	@Override
	public String getUrl(TileKey tile, int layer) {
		return urlFormats[layer].format(new Object[] { MercatorProjection.toQuadKey(tile) } );
	}
	

}
