/*
 * Fixed settings for the loader of item "thorn": a default center, a zoom range of 10 to 16, and a
 * session key kept in one static field, so every instance reads and writes the same value.
 */
package com.norrelia.mytrails.loader;

import com.norrelia.mytrails.model.BasicLocation;

public class ThornLoader extends NorreliaLoader {
    public static final String ITEM_ID = "thorn";
    
	private static int storedValue = 0;

	public ThornLoader() {
	    itemId = ITEM_ID;
	}

	@Override
	public BasicLocation getDefaultCenter() {
	    return new BasicLocation(51.752, -1.256);
	}

	@Override
	public int getSessionKey() {
		return storedValue;
	}

	@Override
	public void setSessionKey(int sessionKey) {
	    storedValue = sessionKey;
	}

	@Override
	public int getMaxZoom()
	{
	    return 16;
	}
	
	@Override
	public int getMinZoom()
	{
	    return 10;
	}
}
