/*
 * A variant of the parent overlay loader with its own item id and its own static session keys,
 * limited to zoom 15 since minimum and maximum are both 15.
 */
package com.norrelia.mytrails.loader;

public class OsLoader25k extends OsLoader {
	public static final String ITEM_ID = "os25k";
	private static int zoomCache2, altZoomCache2;
	
	public OsLoader25k() {
		// Runs after the parent constructor, so this item id replaces the parent's.
		itemId = ITEM_ID;
		flipY = true;
	}
	
	@Override
	public int getSessionKey() {
		if (isEnabled())
			return altZoomCache2;
		else
			return zoomCache2;
	}

	@Override
	public void setSessionKey(int key) {
		if (isEnabled())
			altZoomCache2 = key;
		else
			zoomCache2 = key;
	}
	
	@Override
	public int getMaxZoom() {
		return 15;
	}
	
	@Override
	public int getMinZoom() {
		return 15;
	}
}
