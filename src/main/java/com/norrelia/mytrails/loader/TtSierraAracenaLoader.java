/*
 * Tile loader for one fixed area with item id and corners. Session keys are held in two static
 * slots shared class-wide, with isEnabled() picking which slot is read or written.
 */
package com.norrelia.mytrails.loader;

import com.norrelia.mytrails.model.BasicLocation;

public class TtSierraAracenaLoader extends TtLoader {
	private static int savedIndex = 0;
	private static int savedIndexAlt = 0;
	
	public static final String ITEM_ID = "ttsie";
	
	public TtSierraAracenaLoader() {
		this.itemId = ITEM_ID;
		startCorner = new BasicLocation(37.98033,-6.86113);
		endCorner = new BasicLocation(37.83555,-6.43867);
	}
	
	@Override
	public int getSessionKey() {
		return isEnabled() ? savedIndexAlt : savedIndex;		

	}

	@Override
	public void setSessionKey(int sessionKey) {
		if (isEnabled()) 
			TtSierraAracenaLoader.savedIndexAlt = sessionKey;
		else
			TtSierraAracenaLoader.savedIndex = sessionKey;		

	}

}
