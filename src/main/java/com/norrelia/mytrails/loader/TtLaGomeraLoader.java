/*
 * Loader for item "ttlag" covering a fixed box whose midpoint, 28.11751, -17.233775, is the
 * default center. Two static session key slots are shared by all instances, and isEnabled()
 * selects the active one.
 */
package com.norrelia.mytrails.loader;

import com.norrelia.mytrails.model.BasicLocation;

public class TtLaGomeraLoader extends TtLoader {
    public static final String ITEM_ID = "ttlag";
    
	private static int primaryValue = 0;
	private static int secondaryValue = 0;
	
	public TtLaGomeraLoader() {
	    itemId = ITEM_ID;
	    startCorner = new BasicLocation(28.22531, -17.37471);
	    endCorner = new BasicLocation(28.00971, -17.09284);
	}

	@Override
	public int getSessionKey() {
		return isEnabled() ? secondaryValue : primaryValue; 
	}
	
	@Override
	public void setSessionKey(int sessionKey) {
		if (isEnabled()) 
			secondaryValue = sessionKey;
		else
			primaryValue = sessionKey;
	}
}
