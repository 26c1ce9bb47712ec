/*
 * Loader for item "ttaxa" covering a fixed box whose midpoint, 36.84477, -3.915595, is the default
 * center. Two static session key slots are shared by all instances, and isEnabled() selects the
 * one in use.
 */
package com.norrelia.mytrails.loader;

import com.norrelia.mytrails.model.BasicLocation;

public class TtAxarquiaLoader extends TtLoader {
    public static final String ITEM_ID = "ttaxa";
    
	private static int primaryValue = 0;
	private static int secondaryValue = 0;
	
	public TtAxarquiaLoader() {
	    itemId = ITEM_ID;
	    startCorner = new BasicLocation(36.97239, -4.14682);
	    endCorner = new BasicLocation(36.71715, -3.68437);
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
