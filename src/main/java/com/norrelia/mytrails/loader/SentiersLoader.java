/*
 * An overlay loader that serves tiles through a WmsLoader set up with a fixed WMS address and
 * layer, but only once a session key has been obtained. initForRendering must run before getUrl
 * can return anything. getUrl authenticates lazily while the key is 0.
 */
package com.norrelia.mytrails.loader;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.opengl.GLSurfaceView;

import com.norrelia.mytrails.R;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.TileKey;

import java.util.Locale;

public class SentiersLoader extends NorreliaLoader {
	public static final String ITEM_ID = "sentiers";
	/**
	 * Static and shared by all instances; since isEnabled returns false, the session key always
	 * lives in zoomCache.
	 */
	private static int zoomCache, altZoomCache;
	WmsLoader wmsLoader = null;
	
	public SentiersLoader() {
		itemId = ITEM_ID;
	}
	
	@Override
	public void initForRendering(int screenWidth, int screenHeight, GLSurfaceView view) {
		super.initForRendering(screenWidth, screenHeight, view);
		wmsLoader = new WmsLoader();
		ContentValues cv = new ContentValues();
		cv.put("url", "http://www.vttrack.fr/cgi-bin/mapserv.fcgi?map=/srv/d_vttrack/vttrack/production/mapserver/WMS-sentiers-mytrails.map&TRANSPARENT=true");
		cv.put("version", "1.1.1");
		cv.put("layers", "sentiers");
		cv.put("styles", "default");
		cv.put("format", "image/png");
		wmsLoader.loadParams(cv);
	}
	
	@Override
	public String getUrl(TileKey tk, int loaderCode) {
		// While the key is 0, every tile request calls authenticate again; a key still 0, or -1,
		// afterwards yields no URL.
		if (getSessionKey() == 0)
			authenticate();
		if (getSessionKey() == -1 || getSessionKey() == 0)
			return null;
		// Null until initForRendering has run.
		if (wmsLoader == null)
			return null;
		return wmsLoader.getUrl(tk, loaderCode);
	}

	@Override
	public BasicLocation getDefaultCenter() {
		return new BasicLocation(43.34514, 5.58199);
	}
	
	@Override
	public int getSessionKey() {
		if (isEnabled())
			return altZoomCache;
		else
			return zoomCache;
	}

	@Override
	public void setSessionKey(int key) {
		if (isEnabled())
			altZoomCache = key;
		else
			zoomCache = key;
	}
	
	@Override
	public String getTileUrl(double latitude, double longitude, int zoom) {
		// Locale.US keeps a dot as decimal separator and %3$d puts zoom first; lat 43.34514, lon
		// 5.58199, zoom 12 gives zoom=12&lat=43.345140&lon=5.581990.
		return String.format(Locale.US, "http://www.vttrack.fr/?zoom=%3$d&lat=%1$f&lon=%2$f&layers=Sentiers", latitude, longitude, zoom);
	}
	
	@SuppressLint("MissingSuperCall")
	@Override
	public String getSubtitle() {
		return "http://blog.vttrack.fr/post/2013/10/02/Couleurs-et-cotations-sur-VTTrack";
	}
	
	@Override
	public int getMaxZoom() {
		return 18;
	}
	
	@Override
	public int getMinZoom() {
		return 4;
	}

	@Override
	public int getPriority() {
		return R.string.waypoint_open_online_vttrack;
	}
	
	@Override
	public boolean isEnabled() {
		return false;
	}
	
	@Override
	public int getDefaultZoom() {
		return 1;
	}

	@Override
	public boolean isOverlay() {
		return true;
	}
}
