/*
 * Loader for item "ttcos" covering a fixed box with midpoint 38.72893, -0.19252. Two static
 * session key slots are shared by all instances, and isEnabled() selects the one read or written.
 */
package com.norrelia.mytrails.loader;

import com.norrelia.mytrails.model.BasicLocation;

public class TtCostaBlancaLoader extends TtLoader {
    public static final String ITEM_ID = "ttcos";
    
	private static int primaryValue = 0;
	private static int secondaryValue = 0;
	
	public TtCostaBlancaLoader() {
	    itemId = ITEM_ID;
	    startCorner = new BasicLocation(38.5679, -0.38126);
	    endCorner = new BasicLocation(38.88996, -0.00378);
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
	 * Raises the inherited minimum zoom of 12 to 13, leaving the maximum at 15.
	 */
	@Override
    public int getMinZoom()
    {
        return 13;
    }
}
