/*
 * Builds tile URLs for a map service, with type 0 requesting one tile set and every other type
 * another. Requests rotate across three numbered hosts and use the ellipsoidal projection set in
 * the constructor.
 */
package com.norrelia.mytrails.loader;

import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.TileKey;
import com.norrelia.mytrails.util.ConvertEllipsoidal;

public class YandexLoader extends TypeLoader
{
	/**
	 * Shared by all instances; each getUrl call advances it through 2, 3, 1, 2 and so on before
	 * use.
	 */
	static int serverIndex = 1;
	
	public YandexLoader()
	{
		projection = ConvertEllipsoidal.instance;
	}

	@Override
	public int getMaxZoom()
	{		
		// Type 0 stops at zoom 17, other types at 18.
		return type == 0 ? 17 : 18; 
	}

	@Override
	public int getMinZoom()
	{		
		return 1;
	}

	@Override
	public String getUrl(TileKey key, int layer)
	{	
		serverIndex = (serverIndex % 3) + 1;
		StringBuilder url = new StringBuilder();
		if (type == 0) url.append("http://vec0");
		else url.append("http://sat0");
		url.append(serverIndex);
		url.append(".maps.yandex.net/tiles?");
		if (type == 0) url.append("l=map&v=2.20.0&x=");
		else url.append("l=sat&v=1.25.0&x=");
		url.append(key.x);
		url.append("&y=");
		url.append(key.y);
		url.append("&z=");
		url.append(key.zoom);
		return url.toString();
	}

	@Override
	public BasicLocation getDefaultCenter()
	{
		// Fixed default center coordinates.
		return new BasicLocation(55.755777, 37.617638);
	}
}
