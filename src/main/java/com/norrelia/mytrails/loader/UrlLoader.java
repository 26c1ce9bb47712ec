/*
 * Tile loader whose "url" parameter holds one or more MessageFormat patterns separated by "||",
 * one pattern per layer. loadParams parses the patterns and zoom limits before the base class
 * loads the rest. getUrl fills a layer's pattern with tile x, y, zoom, a rotating subdomain, the
 * flipped y, the subdomain letter and optionally the tile bounds. Sample sites are loaded lazily
 * from parallel string-array resources.
 */
package com.norrelia.mytrails.loader;

import android.content.ContentValues;
import android.content.Context;
import android.opengl.GLSurfaceView;

import com.norrelia.mytrails.R;
import com.norrelia.mytrails.model.Analytics;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.TileKey;
import com.norrelia.mytrails.util.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

public class UrlLoader extends WebLoader {
	
	/**
	 * A preset tile source. zoomRange must look like "min-max", such as "0-18"; an empty or
	 * differently shaped range leaves both zooms at 0.
	 */
	public static class SampleSite {
		public String name, url, referer, userAgent;
		public int minZoom, maxZoom;
		public BasicLocation location = null;
		public SampleSite(String name, String url, String zoomRange, String referer, String userAgent) {
			this.name = name;
			this.url = url;
			this.referer = referer;
			this.userAgent = userAgent;
			
			if (zoomRange.length() != 0) {
				String[] values = zoomRange.split("-");
				if (values.length == 2) {
					minZoom = Integer.parseInt(values[0]);
					maxZoom = Integer.parseInt(values[1]);
				}
			}
		}		
		
		@Override
		public String toString() {
			return this.name;
		}
	}
	
	/**
	 * Static, so the subdomain rotation is shared by all UrlLoader instances and advances on every
	 * URL built.
	 */
	static int subdomainIndex = 1;
	int minZoom, maxZoom;
	static Pattern urlSeparator = Pattern.compile("\\|\\|");
	MessageFormat[] urlFormats;
	boolean usesQuadKey = false;
	
	char[] subdomains = {'a', 'b', 'c'};
	
	public static SampleSite[] samples;
	
	public static SampleSite[] loadSamples(int sampleNames, int sampleUrls, int sampleZoom, int sampleLocation, int sampleReferer, int sampleUserAgent, Context context) {
		String[] names = context.getResources().getStringArray(sampleNames);
		String[] urls = context.getResources().getStringArray(sampleUrls);
		String[] zooms = context.getResources().getStringArray(sampleZoom);
		String[] locations = context.getResources().getStringArray(sampleLocation);
		String[] referers = context.getResources().getStringArray(sampleReferer);
		// Without a user-agent array, a null-filled array the length of referers keeps the
		// indexing below uniform.
		String[] userAgents = sampleUserAgent != 0 ? context.getResources().getStringArray(sampleUserAgent) : new String[referers.length];
		
		SampleSite[] samples = new SampleSite[names.length];
		// All arrays are read by the same index, so each must be at least as long as names; a
		// location is "lat,lon", and an empty one leaves location null.
		for (int i = 0; i < names.length; i++) {
			samples[i] = new SampleSite(names[i], urls[i], zooms[i], referers[i], userAgents[i]);
			
			if (locations[i] != null && locations[i].length() != 0) {
				String[] xy = locations[i].split(",");
				samples[i].location = new BasicLocation(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
			}
		}
		return samples;
		
	}
	
	public static SampleSite[] getSamples(Context context) {
		if (samples == null) {
			
			// Loaded once and then cached in the static field for later calls.
			samples = UrlLoader.loadSamples(R.array.sample_names, R.array.sample_urls, R.array.sample_zoom, R.array.sample_location, R.array.sample_referer, R.array.sample_user_agent, context);
		}
		return samples;
	}
	
	@Override
	public void initForRendering(int w, int h, GLSurfaceView view) {
		super.initForRendering(w, h, view);
     	// The current URL pattern is recorded as a logger key while rendering, and shutdown clears
     	// it.
     	Logger.setStringKey("urlloader_url", this.getUrlPattern());		
	}
	
	@Override
	public void shutdown(GL10 gl) {
		super.shutdown(gl);				
     	Logger.setCustomKey("urlloader_url");
	}
	
	@Override
	public String getUrl(TileKey tile, int index) {

		// Starting from 1, successive calls give 2, 0, 1, 2, and so on, which map to 'c', 'a',
		// 'b'.
		subdomainIndex = (subdomainIndex + 1) % 3;
		
		
		try {
			// Placeholders: {0} x, {1} y, {2} zoom, {3} subdomain index, {4} y counted from the
			// bottom, {5} subdomain letter, {6} bounds. For zoom 3 and y 2, {4} is 8 - 2 - 1 = 5.
			return urlFormats[index].format(
					new Object[] { Integer.toString(tile.x), 
								   Integer.toString(tile.y), 
								   Integer.toString(tile.zoom),
								   Integer.toString(subdomainIndex),
								   Integer.toString((1 << tile.zoom) - tile.y - 1),
								   Character.valueOf(subdomains[subdomainIndex]),
								   usesQuadKey ? tile.getBounds() : ""
								   }
			);
		} catch (Exception e) {
			// Any failure, such as a null pattern for this layer or an index out of range, is
			// logged and gives null.
			Logger.errorWithThrowable("MyTrails", "UrlLoader: getUrl", e);
		}
		
		return null;
		
	}
	
	public String getUrlPattern() {
		try {
			return urlFormats[0].toPattern();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int getMaxZoom() {
		return maxZoom;
	}

	@Override
	public int getMinZoom() {
		return minZoom;
	}

	@Override
	public void loadParams(ContentValues params) {
		
		this.minZoom = LoaderBase.getIntValue(params, "minZoom", 0);
		// The default zoom range is 0 to 15 when the parameters do not set one.
		this.maxZoom = LoaderBase.getIntValue(params, "maxZoom", 15);
				
		// Without a "url" parameter, one OpenStreetMap pattern in {2}/{0}/{1} order is used.
		String[] strings = urlSeparator.split(LoaderBase.getStringValue(params, "url", "http://tile.openstreetmap.org/{2}/{0}/{1}.png"));
		Logger.debug("MyTrails", "UrlLoader: loadParams urls" + Arrays.toString(strings));
		
		urlFormats = new MessageFormat[strings.length];

		int i = 0;	
		for (String url : strings) {
			try {
				// One pattern containing {6} turns on bounds for every layer, and nothing here
				// turns it back off.
				if (url.contains("{6}"))
					usesQuadKey = true;
				// i++ is evaluated before the constructor runs, so a pattern that fails leaves a
				// null slot and later patterns keep their positions.
				urlFormats[i++] = new MessageFormat(url);		
			} catch (Exception e) {
				Logger.errorWithThrowable("MyTrails", "UrlLoader: loadParams", e);
			}
		}
		
		// The layer count includes patterns that failed to parse.
		this.layerCount = urlFormats.length;
		
		try {
			// Logs an analytics event named after the host of the first pattern; if that pattern
			// is not a valid URL, only the error is logged.
			Analytics.logEvent("total_url_" + new URL(strings[0]).getHost());
		} catch (MalformedURLException e) {
			Logger.errorWithThrowable("MyTrails", "UrlLoader: loadParams", e);
		}
		
		// The base class is called last, after the zooms, formats and layerCount are set.
		super.loadParams(params);
	}

}
