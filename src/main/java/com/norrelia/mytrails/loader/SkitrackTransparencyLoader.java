/*
 * A transparency loader whose first layer is a SkitrackLoader sharing this loader's id, drawn at
 * full opacity.
 */
package com.norrelia.mytrails.loader;

import android.content.ContentValues;

import com.norrelia.mytrails.R;

import java.util.Locale;

public class SkitrackTransparencyLoader extends TransparencyLoader implements ItemIdHolder {
	public static final String ITEM_ID = "sentiers";
	
	@Override
	public String getTileUrl(double latitude, double longitude, int zoom) {
		return String.format(Locale.US, "http://www.skitrack.fr/?zoom=%3$d&lat=%1$f&lon=%2$f", latitude, longitude, zoom);
	}
	
	@Override
	public void loadParams(ContentValues cv) {
		// The inherited parameters load first; layer1Loader and alpha are then overwritten
		// regardless of what the base set.
		super.loadParams(cv);
		SkitrackLoader skitrackLoader = new SkitrackLoader();
		skitrackLoader.setLoaderId(getLoaderId());
		layer1Loader = skitrackLoader;
		
		alpha = 255;
	}

	@Override
	public int getPriority() {
		return R.string.waypoint_open_online_vttrack;
	}
	
	@Override
	public int getDefaultZoom() {
		return 1;
	}

	@Override
	public boolean isOverlay() {
		return true;
	}
}
