/*
 * Loader for item "ttgra" covering a fixed box with midpoint 29.25397, -13.516445. Two static
 * session key slots are shared by all instances, and isEnabled() selects the one in use.
 */
package com.norrelia.mytrails.loader;

import com.norrelia.mytrails.model.BasicLocation;

public class TtGraciosaLoader extends TtLoader {
    public static final String ITEM_ID = "ttgra";
    
	private static int primaryValue = 0;
	private static int secondaryValue = 0;
	
	public TtGraciosaLoader() {
	    itemId = ITEM_ID;
	    startCorner = new BasicLocation(29.29823, -13.56571);
	    endCorner = new BasicLocation(29.20971, -13.46718);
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
	 * Gives a zoom range of 13 to 16 instead of the inherited 12 to 15.
	 */
	@Override
    public int getMaxZoom()
    {
        return 16;
    }

    @Override
    public int getMinZoom()
    {
        return 13;
    }
}
