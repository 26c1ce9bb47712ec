/*
 * Tile loader for one fixed area: the constructor sets item id and corners. Session keys live in
 * two static slots shared by every instance, chosen by isEnabled().
 */
package com.norrelia.mytrails.loader;

import com.norrelia.mytrails.model.BasicLocation;

public class TtTenerifeLoader extends TtLoader {
	private static int savedIndex = 0;
	private static int savedIndexAlt = 0;
	
	public static final String ITEM_ID = "ttten";
	
	public TtTenerifeLoader() {
		this.itemId = ITEM_ID;
		startCorner = new BasicLocation(28.60909,-16.10098);
		endCorner = new BasicLocation(27.99213,-16.96701);
	}
	
	@Override
	public int getSessionKey() {
		return isEnabled() ? savedIndexAlt : savedIndex;		

	}

	@Override
	public void setSessionKey(int sessionKey) {
		if (isEnabled()) 
			TtTenerifeLoader.savedIndexAlt = sessionKey;
		else
			TtTenerifeLoader.savedIndex = sessionKey;		

	}
	

	@Override
	public int getMinZoom() {
		// Tiles are only requested from zoom 13 up for this area.
		return 13;
	}

}
