/*
 * Loader for item "ttfor" covering a fixed box whose midpoint, 38.724975, 1.479465, is the default
 * center. Two static session key slots are shared by all instances, and isEnabled() selects the
 * active one.
 */
package com.norrelia.mytrails.loader;

import com.norrelia.mytrails.model.BasicLocation;

public class TtFormenteraLoader extends TtLoader {
    public static final String ITEM_ID = "ttfor";
    
	private static int primaryValue = 0;
	private static int secondaryValue = 0;
	
	public TtFormenteraLoader() {
	    itemId = ITEM_ID;
	    startCorner = new BasicLocation(38.81243, 1.35836);
	    endCorner = new BasicLocation(38.63752, 1.60057);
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
