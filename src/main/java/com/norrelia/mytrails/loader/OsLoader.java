/*
 * An overlay loader with a fixed item id, flipped y rows, a fixed default center and zooms 10 to
 * 15.
 */
package com.norrelia.mytrails.loader;

import com.norrelia.mytrails.model.BasicLocation;

public class OsLoader extends NorreliaLoader {
	public static final String ITEM_ID = "os";
	/**
	 * Static, so every instance shares them; isEnabled picks which of the two holds the session
	 * key, and each subclass keeps its own pair.
	 */
	private static int zoomCache, altZoomCache2;
	
	public OsLoader() {
		itemId = ITEM_ID;
		flipY = true;
	}
	
	@Override
	public BasicLocation getDefaultCenter() {
		return new BasicLocation(51.500151, -0.126203);
	}
	
	@Override
	public int getSessionKey() {
		if (isEnabled())
			return altZoomCache2;
		else
			return zoomCache;
	}

	@Override
	public void setSessionKey(int key) {
		if (isEnabled())
			altZoomCache2 = key;
		else
			zoomCache = key;
	}
	
	@Override
	public int getMaxZoom() {
		return 15;
	}
	
	@Override
	public int getMinZoom() {
		return 10;
	}

	@Override
	public boolean isOverlay() {
		return true;
	}
}
