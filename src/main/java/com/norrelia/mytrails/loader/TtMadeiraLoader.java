/*
 * Tile loader for one fixed area: the constructor sets item id and corners. Session keys live in
 * two static slots shared by every instance, chosen by isEnabled().
 */
package com.norrelia.mytrails.loader;

import com.norrelia.mytrails.model.BasicLocation;

public class TtMadeiraLoader extends TtLoader{
	private static int savedIndex = 0;
	private static int savedIndexAlt = 0;
	
	public static final String ITEM_ID = "ttmad";
	
	public TtMadeiraLoader() {
		this.itemId = ITEM_ID;
		startCorner = new BasicLocation(32.87872,-17.27205);
		endCorner = new BasicLocation(32.62391,-16.64978);
	}
	
	@Override
	public int getSessionKey() {
		return isEnabled() ? savedIndexAlt : savedIndex;		

	}

	@Override
	public void setSessionKey(int sessionKey) {
		if (isEnabled()) 
			TtMadeiraLoader.savedIndexAlt = sessionKey;
		else
			TtMadeiraLoader.savedIndex = sessionKey;		

	}
	
	@Override
	public int getMinZoom() {
		// Tiles are only requested from zoom 13 up for this area.
		return 13;
	}
	

}
