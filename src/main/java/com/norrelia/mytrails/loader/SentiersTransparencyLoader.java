/*
 * A transparency loader whose first layer is a SentiersLoader sharing this loader's id, drawn at
 * full opacity.
 */
package com.norrelia.mytrails.loader;

import android.annotation.SuppressLint;
import android.content.ContentValues;

import com.norrelia.mytrails.R;

import java.util.Locale;

public class SentiersTransparencyLoader extends TransparencyLoader implements ItemIdHolder {
	public static final String ITEM_ID = "sentiers";
	
	@Override
	public String getTileUrl(double latitude, double longitude, int zoom) {
		return String.format(Locale.US, "http://www.vttrack.fr/?zoom=%3$d&lat=%1$f&lon=%2$f&layers=Sentiers", latitude, longitude, zoom);
	}
	
	@Override
	public void loadParams(ContentValues cv) {
		// The inherited parameters load first, then layer1Loader is replaced and alpha forced to
		// 255, overriding whatever the base set for them.
		super.loadParams(cv);
		SentiersLoader sentiersLoader = new SentiersLoader();
		sentiersLoader.setLoaderId(getLoaderId());
		layer1Loader = sentiersLoader;
		
		alpha = 255;
	}

	@SuppressLint("MissingSuperCall")
	@Override
	public String getSubtitle() {
		return "http://blog.vttrack.fr/post/2013/10/02/Couleurs-et-cotations-sur-VTTrack";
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
