/*
 * Builds the same tile URLs as its parent with a lower zoom cap, and keeps its own pair of static
 * session keys, so it never shares a key slot with the parent or IgnOrthoLoader.
 */
package com.norrelia.mytrails.loader;

import android.annotation.SuppressLint;

/**
 * The official IGN maps with a lower maximum zoom
 */
public class IgnLoader100k extends IgnLoader {

    public static final String ITEM_ID = "ign100k";
    public static final String ITEM_ID_PURCHASE = "ign";

    private static int sessionKey100k;
    private static int sessionKey100kAlt;

    public IgnLoader100k() {
        super();
        this.itemId = ITEM_ID;
        this.flipY = true;
    }

    @Override
    public int getSessionKey() {
        return r() ? sessionKey100kAlt : sessionKey100k;
    }

    @Override
    public void setSessionKey(int sessionKey) {
    	if (r())
    		IgnLoader100k.sessionKey100kAlt = sessionKey;
    	else
    		IgnLoader100k.sessionKey100k = sessionKey;
    }

    @Override
    public int getMaxZoom() {
        // Type 0 stops at zoom 14, every other type at 13; min zoom stays 4.
        return type == 0 ? 14 : 13;
    }

    @Override
    public int getMinZoom() {
        return 4;
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public String getSubtitle() {
        return "https://www.outdoorapp.example/ign-legend-simple";
    }
}
