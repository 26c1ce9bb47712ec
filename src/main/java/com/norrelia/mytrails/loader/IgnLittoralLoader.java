/*
 * Configures the parent IgnLoader for the GEOGRAPHICALGRIDSYSTEMS.COASTALMAPS layer as PNG with
 * max zoom 18, keeping its session key in one of two static slots picked by isEnabled().
 */
package com.norrelia.mytrails.loader;

import android.annotation.SuppressLint;

public class IgnLittoralLoader extends IgnLoader {
	public static final String ITEM_ID = "ignlit";
	public static final String ITEM_ID_PURCHASE = "ign";

	public IgnLittoralLoader() {
		itemId = ITEM_ID;
		layerName = "GEOGRAPHICALGRIDSYSTEMS.COASTALMAPS";
		imageFormat = "image/png";
	}

	private static int storedIndex = 0;
	private static int storedIndexAlt = 0;

	@Override
	public int getSessionKey() {
		return isEnabled() ? storedIndexAlt : storedIndex;
	}

	@Override
	public void setSessionKey(int sessionKey) {
		if (isEnabled()) {
			storedIndexAlt = sessionKey;
		} else {
			storedIndex = sessionKey;
		}
	}

	@Override
	@SuppressLint("MissingSuperCall")
	public String getSubtitle() {
		// Returns a fixed legend page address without calling the parent's getSubtitle.
		return "https://www.hikingapp.example/mobile-pages/ign-france-littoral-legend/";
	}

	@Override
	public int getMaxZoom() {
		return 18;
	}
}
