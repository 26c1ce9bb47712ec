/*
 * Turns a tile key into a WMTS GetTile URL for one of several map layers once a session and a
 * service key exist. loadParams reads the integer type and picks the image format.
 * initForRendering then maps that type to a layer name, so it relies on loadParams having run
 * first. Session keys and the service key are static and shared by every instance; the get and set
 * methods pick one of two slots by r(), and subclasses override both with their own static pair.
 */
package com.norrelia.mytrails.loader;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.opengl.GLSurfaceView;

import com.norrelia.mytrails.R;
import com.norrelia.mytrails.manager.TileCacheManager;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.TileKey;

import okhttp3.Request;
import okhttp3.Response;
import org.json.simple.JSONObject;

/**
 * The official IGN maps.
 */
public class IgnLoader extends NorreliaLoader {

    public static final String ITEM_ID = "ign";

    /**
     * Filled by onSessionData from the session JSON's "ign_key" field; getUrl treats null as not
     * yet authenticated.
     */
    public static String ignKey;
	
	/**
	 * getUrl calls authenticate while the active slot is 0, and returns null while it is 0 or -1.
	 */
	private static int sessionKey;
	private static int sessionKeyAlt;

    String layerName;
    int type;

    public IgnLoader() {
    	this.itemId = ITEM_ID;
        this.flipY = true;
    }
    
    @Override
    public void initForRendering(int screenSizeX, int screenSizeY, GLSurfaceView view) {
    	super.initForRendering(screenSizeX, screenSizeY, view);
    	
        // Only these two item ids get a layer from type, so IgnOrthoLoader keeps the layer set in
        // its constructor; a type outside 0 to 3 leaves layerName unchanged.
        if (itemId.equals(IgnLoader.ITEM_ID) || itemId.equals(IgnLoader100k.ITEM_ID)) {
            switch (type) {
                case 0:
                    layerName = "GEOGRAPHICALGRIDSYSTEMS.MAPS";
                    break;
                case 1:
                    layerName = "GEOGRAPHICALGRIDSYSTEMS.MAPS.SCAN-EXPRESS.CLASSIQUE";
                    break;
                case 2:
                    layerName = "GEOGRAPHICALGRIDSYSTEMS.MAPS.SCAN-EXPRESS.STANDARD";
                    break;
                case 3:
                    layerName = "GEOGRAPHICALGRIDSYSTEMS.SLOPES.MOUNTAIN";
                    break;
            }
        }
        TileCacheManager instance = TileCacheManager.current();
        if (instance != null) {
        	instance.setMapLimit(getLoaderId(), 1000);
        }
    }

    String imageFormat = null;

    @Override
    public String getUrl(final TileKey mapTile, int maxZoom) {
        final StringBuilder stringBuilder = new StringBuilder();
        // authenticate can still leave the key at 0 or -1 or ignKey null, so the state is checked
        // again and null is returned instead of a URL.
        if (getSessionKey() == 0 || ignKey == null) {
            authenticate();
        }
        if (getSessionKey() == -1 || getSessionKey() == 0 || ignKey == null) {
            return null;
        }
        // Zoom, y and x fill TILEMATRIX, TILEROW and TILECOL in that order.
        stringBuilder.append("https://wxs.ign.fr/").append(ignKey).append("/geoportail/wmts?LAYER=").append(layerName)
                .append("&EXCEPTIONS=text/xml&FORMAT=")
                .append(imageFormat)
                .append("&SERVICE=WMTS&VERSION=1.0.0&REQUEST=GetTile&STYLE=normal&TILEMATRIXSET=PM&TILEMATRIX=")
                .append(mapTile.zoom).append("&TILEROW=")
                .append(mapTile.y).append("&TILECOL=")
                .append(mapTile.x);

        return stringBuilder.toString();
    }

    @Override
    public void handleErrorCode(Response response) {
        // A 403 response stops here and never reaches the base handler.
        if (response.code() == 403) 
        	return;

        super.handleErrorCode(response);
    }

    @Override
    public void addRequestHeaders(Request.Builder builder) {
        super.addRequestHeaders(builder);
        // These are set after super, so they replace any headers of the same name that the base
        // added.
        builder.header("User-Agent", "Android-MyTrails");
        builder.header("Referer", "maps.appmaker.example");
    }

    @Override
    public BasicLocation getDefaultCenter() {
        return new BasicLocation(45.0, 5.0);
    }

    @Override
    public int getMaxZoom() {
        return type == 0 ? 16 : 17;
    }

    /**
     * Offline (enabled) sessions are authenticated separately, so they keep their own session key.
     */
    boolean r() {
        return isEnabled();
    }

    @Override
    public int getSessionKey() {
        return r() ? sessionKeyAlt : sessionKey;
    }

    @Override
    public void setSessionKey(int sessionKey) {
    	if (r())
    		IgnLoader.sessionKeyAlt = sessionKey;
    	else
    		IgnLoader.sessionKey = sessionKey;
    }

    @Override
    void onSessionData(JSONObject json) {
        ignKey = (String) json.get("ign_key");
    }

    @Override
    public void loadParams(ContentValues params) {
        super.loadParams(params);

        this.type = LoaderBase.getIntValue(params, "type", 0);
        if (imageFormat == null) {
            // The format is chosen only while imageFormat is null, so a later loadParams with
            // another type keeps the first format; type 3 gives PNG, any other type JPEG.
            imageFormat = type == 3 ? "image/png" : "image/jpeg";
        }
    }

    @Override
    public int getNameResId() {
        return R.string.ign_copyright;
    }

    @Override
    public int getMinZoom() {
        return 4;
    }

    @Override public boolean isOverlay() {return true;}

    @Override
    @SuppressLint("MissingSuperCall")
    public String getSubtitle() {
        return "https://www.outdoorapp.example/ign-legend-simple";
    }

}
