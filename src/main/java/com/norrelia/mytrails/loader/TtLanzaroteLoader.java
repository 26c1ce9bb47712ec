/*
 * Loader for item "ttlan" covering a fixed box with midpoint 29.040815, -13.642445. Its start
 * latitude is below its end latitude, which isValidAt accepts. Two static session key slots are
 * shared by all instances, and isEnabled() selects the active one.
 */
package com.norrelia.mytrails.loader;

import com.norrelia.mytrails.model.BasicLocation;

public class TtLanzaroteLoader extends TtLoader {
    public static final String ITEM_ID = "ttlan";
    
	private static int primaryValue = 0;
	private static int secondaryValue = 0;
	
	public TtLanzaroteLoader() {
	    itemId = ITEM_ID;
	    startCorner = new BasicLocation(28.83746, -13.88466);
	    endCorner = new BasicLocation(29.24417, -13.40023);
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
