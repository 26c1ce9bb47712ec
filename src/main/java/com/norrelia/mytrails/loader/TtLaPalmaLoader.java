/*
 * Loader for item "ttlap" covering a fixed box whose midpoint, 28.655745, -17.87939, is the
 * default center. Two static session key slots are shared by all instances, and isEnabled()
 * selects the active one.
 */
package com.norrelia.mytrails.loader;

import com.norrelia.mytrails.model.BasicLocation;

public class TtLaPalmaLoader extends TtLoader {
    public static final String ITEM_ID = "ttlap";
    
	private static int primaryValue = 0;
	private static int secondaryValue = 0;
	
	public TtLaPalmaLoader() {
	    itemId = ITEM_ID;
	    startCorner = new BasicLocation(28.86317, -18.01672);
	    endCorner = new BasicLocation(28.44832, -17.74206);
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
