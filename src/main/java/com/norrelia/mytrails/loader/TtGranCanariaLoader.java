/*
 * Loader for item "ttgca" covering a fixed box with midpoint 27.95489, -15.6011. Two static
 * session key slots are shared by all instances, and isEnabled() selects the active one.
 */
package com.norrelia.mytrails.loader;

import com.norrelia.mytrails.model.BasicLocation;

public class TtGranCanariaLoader extends TtLoader {
    public static final String ITEM_ID = "ttgca";
    
	private static int primaryValue = 0;
	private static int secondaryValue = 0;
	
	public TtGranCanariaLoader() {
	    itemId = ITEM_ID;
	    startCorner = new BasicLocation(28.18552, -15.84932);
	    endCorner = new BasicLocation(27.72426, -15.35288);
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
	
	/**
	 * Raises the minimum zoom to 13; the inherited maximum of 15 stays.
	 */
	@Override
    public int getMinZoom()
    {
        return 13;
    }
}
