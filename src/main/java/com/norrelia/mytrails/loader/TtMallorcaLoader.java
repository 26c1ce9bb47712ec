/*
 * Tile loader for one fixed area with item id and corners. Session keys sit in two static slots
 * shared class-wide, and isEnabled() picks which slot is read or written.
 */
package com.norrelia.mytrails.loader;

import com.norrelia.mytrails.model.BasicLocation;

public class TtMallorcaLoader extends TtLoader{
	private static int savedIndex = 0;
	private static int savedIndexAlt = 0;
	
	public static final String ITEM_ID = "ttmal";
	
	public TtMallorcaLoader() {
		this.itemId = ITEM_ID;
		startCorner = new BasicLocation(39.97830,3.25315);
		endCorner = new BasicLocation(39.43367,2.23743);
	}
	
	@Override
	public int getSessionKey() {
		return isEnabled() ? savedIndexAlt : savedIndex;		

	}

	@Override
	public void setSessionKey(int sessionKey) {
		if (isEnabled()) 
			TtMallorcaLoader.savedIndexAlt = sessionKey;
		else
			TtMallorcaLoader.savedIndex = sessionKey;		

	}
	

	

}
