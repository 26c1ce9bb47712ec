/*
 * Configures the parent IgnLoader for the CADASTRALPARCELS.PARCELS layer as PNG with max zoom 18.
 * Its session key is kept in one of two static slots shared by all instances, picked by
 * isEnabled() on each get and set.
 */
package com.norrelia.mytrails.loader;

public class IgnCadastreLoader extends IgnLoader {
	public static final String ITEM_ID = "igncad";
	public static final String ITEM_ID_PURCHASE = "ign";

	public IgnCadastreLoader() {
		itemId = ITEM_ID;
		layerName = "CADASTRALPARCELS.PARCELS";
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
	public int getMaxZoom() {
		return 18;
	}
}
