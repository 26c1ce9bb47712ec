/*
 * Base class for map tile loaders, holding an id, a name, an enabled flag and an optional fallback
 * loader that forms a chain. loadParams reads a default center and a projection choice from the
 * map's ContentValues. loadFallback and resolveFallback build the fallback through MapManager and
 * pass along the ids already in the chain so that cycles stop. Zoom ranges are combined across the
 * chain, and the enabled state is pushed down it.
 */
package com.norrelia.mytrails.loader;

import android.content.ContentValues;
import android.content.Context;

import com.norrelia.mytrails.manager.MapManager;
import com.norrelia.mytrails.manager.TileCacheManager;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.util.ConvertEllipsoidal;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.MercatorProjection;

import java.util.ArrayList;

public abstract class LoaderBase
{

	String name;
	int loaderId;
	private boolean enabled;
	protected TileLoader fallback = null;

	BasicLocation defaultCenter = null;

	/**
	 * Drops the map's cached tiles, and does nothing while no TileCacheManager instance exists
	 * yet.
	 */
	public static void notifyChanged(final int mapId)
	{
		if (TileCacheManager.instance != null)
			TileCacheManager.instance.removeMap(mapId);
	}

	/**
	 * Falls back to nullValue when getAsInteger yields null, for example when the key is absent.
	 */
	public static int getIntValue(final ContentValues params, final String key, final int nullValue)
	{
		final Integer value = params.getAsInteger(key);
		return value == null ? nullValue : value;
	}

	public static String getStringValue(final ContentValues params, final String key, final String nullValue)
	{
		final String value = params.getAsString(key);
		return value == null ? nullValue : value;
	}

	public BasicLocation getDefaultCenter()
	{
		return defaultCenter;
	}

	@Override
	public boolean equals(final Object obj)
	{
		// Equality depends only on loaderId, so loaders with the same id compare equal whatever
		// their names or classes.
		return obj != null && obj instanceof LoaderBase && ((LoaderBase) obj).loaderId == loaderId;
	}

	public TileLoader getFallback()
	{
		return fallback;
	}

	public int getLoaderId()
	{
		return loaderId;
	}

	/**
	 * Recurses down the fallback chain and keeps the highest value; for example, own max 17 with a
	 * fallback chain max of 19 gives 19.
	 */
	public int getMaxZoomChain()
	{
		int max = getMaxZoom();
		if (fallback != null)
		{
			final int fbMax = fallback.getMaxZoomChain();
			if (fbMax > max)
				max = fbMax;
		}
		return max;
	}

	/**
	 * Mirrors getMaxZoomChain but keeps the lowest min zoom found along the chain.
	 */
	public int getMinZoomChain()
	{
		int min = getMinZoom();
		if (fallback != null)
		{
			final int fbMin = fallback.getMinZoomChain();
			if (fbMin < min)
				min = fbMin;
		}
		return min;
	}

	public String getName()
	{
		return name;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Starts as the shared Mercator instance; loadParams may replace it.
	 */
	public MercatorProjection projection = MercatorProjection.INSTANCE;

	/**
	 * The center is set only when both strings are present and both parse as floats; a parse
	 * failure is logged and leaves defaultCenter unchanged. Only the exact value
	 * "ConvertEllipsoidal" changes the projection, and any other value keeps the current one.
	 */
	public void loadParams(final ContentValues params)
	{
		Logger.debug("MyTrails", "LoaderBase: loadParams " + params);
		final String latString = params.getAsString("defaultLatitude");
		final String lonString = params.getAsString("defaultLongitude");
		if (lonString != null && latString != null)
			try
			{
				defaultCenter = new BasicLocation(Float.parseFloat(latString), Float.parseFloat(lonString));
			}
			catch (final NumberFormatException e)
			{
				Logger.error("MyTrails", "LoaderBase: ", e);
			}
		final String proj = params.getAsString("projection");
		if ("ConvertEllipsoidal".equals(proj))
			projection = ConvertEllipsoidal.instance;
	}

	@Override
	public String toString()
	{
		return name;
	}

	/**
	 * Created lazily by resolveFallback and handed to MapManager.instantiateLoader along with the
	 * ids of loaders in the chain being built.
	 */
	public ArrayList<Integer> loadingIds = null;

	/**
	 * A missing "fallback" key becomes -1, which resolveFallback turns into a null fallback.
	 */
	public void loadFallback(final ContentValues params)
	{
		fallback = resolveFallback(getIntValue(params, "fallback", -1));

	}

	/**
	 * Returns null for -1, for this loader's own id, for an id already in loadingIds, or when
	 * instantiation throws ClassNotFoundException. Otherwise it adds this loader's id to
	 * loadingIds before instantiating, so the fallback can see it in the chain.
	 */
	public TileLoader resolveFallback(int fallbackMapId)
	{
		TileLoader fallback = null;
		if (fallbackMapId != -1 && fallbackMapId != loaderId)
		{
			// Ids already in the fallback chain guard against circular references
			if (loadingIds == null || !loadingIds.contains(fallbackMapId))
				try
				{
					if (loadingIds == null)
						loadingIds = new ArrayList<Integer>();
					loadingIds.add(loaderId);
					fallback = MapManager.peekInstance().instantiateLoader(fallbackMapId, loadingIds);
				}
				catch (final ClassNotFoundException e)
				{
					Logger.error("MyTrails", "LoaderBase: processSecondaryLoader", e);
				}
			else
				Logger.debug("MyTrails", "LoaderBase: processSecondaryLoader circular reference detected, stopping " + loadingIds);
		}
		return fallback;
	}

	/**
	 * Each fallback's setEnabled does the same, so the flag reaches every loader in the chain.
	 */
	public void setEnabled(final boolean enabled)
	{
		this.enabled = enabled;
		if (fallback != null)
		{
			fallback.setEnabled(enabled);
		}
	}

	public void setFallback(final TileLoader fallback)
	{
		this.fallback = fallback;
	}

	public void setLoaderId(final int loaderId)
	{
		this.loaderId = loaderId;
	}

	/**
	 * Sets the name of the loader
	 * 
	 * @param name
	 *            Name of the loader
	 */
	public void setName(final String name)
	{
		this.name = name;
	}

	/**
	 * Yields null when getNameResId returns 0, the base default.
	 */
	public String getLabel(final Context context)
	{
		final int nameResId = getNameResId();
		return nameResId == 0 ? null : context.getString(nameResId);
	}

	public String getSubtitle()
	{
		return null;
	}

	public String getTileUrl(final double templateVar1, final double templateVar2, final int templateVar3)
	{
		return null;
	}

	/**
	 * Abstract bounds that getMinZoomChain and getMaxZoomChain combine.
	 */
	public abstract int getMinZoom();

	public abstract int getMaxZoom();

	public int getPriority()
	{
		return 0;
	}

	public boolean isAvailable()
	{
		return true;
	}

	/**
	 * The base loader treats every location as covered.
	 */
	public boolean isValidAt(final BasicLocation location)
	{
		return true;
	}

	public int getNameResId()
	{
		return 0;
	}

	public int getDefaultZoom()
	{
		return 0;
	}

	public boolean isOverlay()
	{
		return false;
	}
}
