/*
 * Tile loader for one fixed area with item id and corners. Session keys sit in two static slots
 * shared class-wide, and isEnabled() picks which slot is read or written.
 */
package com.norrelia.mytrails.loader;

import com.norrelia.mytrails.model.BasicLocation;

public class TtMenorcaLoader extends TtLoader {
	private static int savedIndex = 0;
	private static int savedIndexAlt = 0;
	
	public static final String ITEM_ID = "ttmen";
	
	public TtMenorcaLoader() {
		this.itemId = ITEM_ID;
		startCorner = new BasicLocation(40.09869,3.77586);
		endCorner = new BasicLocation(39.79495,4.33153);
	}
	
	@Override
	public int getSessionKey() {
		return isEnabled() ? savedIndexAlt : savedIndex;		

	}

	@Override
	public void setSessionKey(int sessionKey) {
		if (isEnabled()) 
			TtMenorcaLoader.savedIndexAlt = sessionKey;
		else
			TtMenorcaLoader.savedIndex = sessionKey;		

	}

}
