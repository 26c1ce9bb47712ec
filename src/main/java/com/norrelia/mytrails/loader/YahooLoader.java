/*
 * Builds tile URLs for five numbered type variants, each with its own host, row numbering and zoom
 * parameter.
 */
package com.norrelia.mytrails.loader;

import android.content.ContentValues;

import com.norrelia.mytrails.model.TileKey;

public class YahooLoader extends TypeLoader
{
	@Override
	public int getMaxZoom()
	{		
		// Type 3 allows zoom 19, type 4 zoom 18, and every other type 16.
		return type == 3 ? 19 : type == 4 ? 18 : 16;
	}

	@Override
	public int getMinZoom()
	{		
		return 1;
	}

	@Override
	public String getUrl(TileKey key, int layer)
	{
		int x, y;
		StringBuilder url = new StringBuilder();

		if (type == 3) {
			int size = 1 << key.zoom;
			x = key.x;
			// Rows are counted from the middle: y = (2^zoom - 2) / 2 - key.y, so at zoom 3 row 0
			// becomes 3 and row 5 becomes -2.
			y = ((size - 2) / 2) - key.y;
			url.append("http://ta.map.yahoo.co.jp/yta/map?v=4.3&r=1&x=")
			.append(x)
			.append("&y=")
			.append(y)
			.append("&z=")
			.append(key.zoom + 1);
		}
		else if (type == 4) {
			int size = 1 << key.zoom;
			x = key.x;
			y = ((size - 2) / 2) - key.y;
			url.append("http://l.yimg.com/kp/tl?x=")
			.append(x)
			.append("&y=")
			.append(y)
			.append("&z=")
			.append(16 - key.zoom + 2);
		}
		else {
			x = key.x;
			y = key.y;
			// The host number, 1 to 3, follows from (x + y) % 3, so a given tile always goes to
			// the same host.
			url.append("http://maps").append((x + y) % 3 + 1)
			.append(".yimg.com/");
			if (type == 0)
			{
				url.append("hx/tl?b=1&v=4.3");
			} 
			else if ((type == 2 && layer == 0) || type == 1)
			{
				url.append("ae/ximg?v=1.9&t=a&s=256");
			}
			else
			{
				url.append("hx/tl?v=4.3&t=h");
			}
			// Same centered row as above: 2^(zoom-1) - 1 - key.y, e.g. zoom 3 and row 1 give 2.
			y = (1 << key.zoom) >> 1;
			y -= 1;	
			y -= key.y;
			url.append("&.intl=en&x=")
			.append(key.x)
			.append("&y=")
			.append(y)
			.append("&z=")
			.append(key.zoom + 1)
			.append("&r=1");
		}
		return url.toString();
	}

	@Override
	public void loadParams(ContentValues values)
	{
		super.loadParams(values);
		// Type 2 has two layers, which getUrl tells apart by layer; every other type has one.
		layerCount = type == 2 ? 2 : 1;
	}
}
