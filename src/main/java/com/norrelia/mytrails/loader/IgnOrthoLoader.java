/*
 * Serves one photo layer as JPEG, with its own static session-key pair and zoom up to 18.
 */
package com.norrelia.mytrails.loader;

/**
 * IGN aerial photos
 */
public class IgnOrthoLoader extends IgnLoader {

    public static final String ITEM_ID = "ignortho";
    public static final String ITEM_ID_PURCHASE = "ign";

	private static int sessionKeyOrtho;
	private static int sessionKeyOrthoAlt;

    public IgnOrthoLoader() {
    	this.itemId = ITEM_ID;
    	// Set here because initForRendering only picks layers for the other two item ids, and
    	// loadParams keeps a non-null imageFormat.
    	this.layerName = "ORTHOIMAGERY.ORTHOPHOTOS";
        this.imageFormat = "image/jpeg";
    }

    @Override
    public int getSessionKey() {
        return r() ? sessionKeyOrthoAlt : sessionKeyOrtho;
    }

    @Override
    public void setSessionKey(int sessionKey) {
    	if (r())
    		IgnOrthoLoader.sessionKeyOrthoAlt = sessionKey;
    	else
    		IgnOrthoLoader.sessionKeyOrtho = sessionKey;
    }

    @Override
    public int getMaxZoom() {
        return 18;
    }
}
