/*
 * A variant of the parent overlay loader with its own item id, its own static session keys and
 * zooms 10 to 14.
 */
package com.norrelia.mytrails.loader;

public class OsLoader50k extends OsLoader {
	public static final String ITEM_ID = "os50k";
	private static int zoomCache3, altZoomCache3;
	
	public OsLoader50k() {
		// Runs after the parent constructor, so this item id replaces the parent's.
		itemId = ITEM_ID;
		flipY = true;
	}
	
	@Override
	public int getSessionKey() {
		if (isEnabled())
			return altZoomCache3;
		else
			return zoomCache3;
	}

	@Override
	public void setSessionKey(int key) {
		if (isEnabled())
			altZoomCache3 = key;
		else
			zoomCache3 = key;
	}
	
	@Override
	public int getMaxZoom() {
		return 14;
	}
	
	@Override
	public int getMinZoom() {
		return 10;
	}
}
