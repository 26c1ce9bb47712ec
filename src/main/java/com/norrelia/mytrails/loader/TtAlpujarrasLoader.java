/*
 * Loader for item "ttalp" covering a fixed box; its default center is the box midpoint, 36.967915,
 * -3.333065. The session key lives in two static slots shared by all instances, and isEnabled()
 * picks which slot getSessionKey and setSessionKey use.
 */
package com.norrelia.mytrails.loader;

import com.norrelia.mytrails.model.BasicLocation;

public class TtAlpujarrasLoader extends TtLoader {
    public static final String ITEM_ID = "ttalp";
    
	private static int primaryValue = 0;
	private static int secondaryValue = 0;
	
	public TtAlpujarrasLoader() {
	    itemId = ITEM_ID;
	    startCorner = new BasicLocation(37.07791, -3.52524);
	    endCorner = new BasicLocation(36.85792, -3.14089);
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
