/*
 * Loader for item "ttibi" covering a fixed box whose midpoint, 38.97287, 1.42449, is the default
 * center. Two static session key slots are shared by all instances, and isEnabled() selects the
 * active one.
 */
package com.norrelia.mytrails.loader;

import com.norrelia.mytrails.model.BasicLocation;

public class TtIbizaLoader extends TtLoader {
    public static final String ITEM_ID = "ttibi";
    
	private static int primaryValue = 0;
	private static int secondaryValue = 0;
	
	public TtIbizaLoader() {
	    itemId = ITEM_ID;
	    startCorner = new BasicLocation(39.12101, 1.1673);
	    endCorner = new BasicLocation(38.82473, 1.68168);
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
