/*
 * Supplies the tile source settings that WebLoader needs: a WMS GetMap URL for each tile, a
 * default map center, and a zoom range of 6 to 16, outside which WebLoader requests nothing.
 */
package com.norrelia.mytrails.loader;

import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.TileKey;

/**
 * Retrieves topographic maps from http://www.usgs.gov/
 */
public class UsGsLoader extends WebLoader {

	@Override
  public BasicLocation getDefaultCenter() {
	  return new BasicLocation(38.897621, -77.036551);
  }
	
  @Override
  public String getUrl(TileKey key, int layer) {
    // Only the tile bounds change between requests and the layer argument is ignored, so each tile
    // is a single 256x256 JPEG request.
    return "http://orthoimage.er.usgs.gov/ogcmap.ashx?REQUEST=GetMap&SERVICE=WMS&VERSION=1.1.1&LAYERS=DRG&STYLES=" +
	    			"&FORMAT=image/jpeg&BGCOLOR=0xFFFFFF&TRANSPARENT=TRUE&SRS=EPSG:4326&BBOX=" + key.getBounds() +
	    			"&WIDTH=256&HEIGHT=256&reaspect=false";
  }

	@Override
	public int getMaxZoom() {
		return 16;
	}

	@Override
	public int getMinZoom() {
		return 6;
	}

}
