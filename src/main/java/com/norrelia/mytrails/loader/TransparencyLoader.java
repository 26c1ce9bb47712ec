/*
 * Blends two other tile loaders into one tile: the layer2 loader fills the bitmap and the layer1
 * loader is drawn over it with a paint alpha derived from the "transparency" parameter. loadParams
 * must run first, since it resolves both layers from stored map ids and sets the alpha. The zoom
 * range, default center, item id and overlay flag are then derived from whichever layers are
 * present. Tile results pass on the layers' codes: 2 is returned at once, 1 triggers fallbacks,
 * and 0 means the bitmap holds data to draw on.
 */
package com.norrelia.mytrails.loader;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;

import com.norrelia.mytrails.manager.MapManager;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.TileKey;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.PoolableBitmap;

import java.io.IOException;

public class TransparencyLoader extends TileLoader implements ItemIdHolder {

	/**
	 * Either layer may be null, and the methods below fall back to the remaining one.
	 */
	TileLoader layer1Loader;
	TileLoader layer2Loader;

	@Override
	public void setEnabled(boolean enabled) {
		if (layer1Loader != null) layer1Loader.setEnabled(enabled);
		if (layer2Loader != null) layer2Loader.setEnabled(enabled);
	}

	@Override
	public void initForRendering(int tileSize, int overlap, GLSurfaceView view) {
		super.initForRendering(tileSize, overlap, view);
		if (layer1Loader != null) layer1Loader.initForRendering(tileSize, overlap, view);
		if (layer2Loader != null) layer2Loader.initForRendering(tileSize, overlap, view);
	}

	/**
	 * Paint alpha for layer1, from 0 to 255; loadParams overwrites this starting value.
	 */
	int alpha = 0x54;
	
	@Override
	public int loadTileData(TileKey thisKey, PoolableBitmap bitmap) throws IOException {
		int rc;
		
		// With no layer2, the code skips straight to a plain layer1 load at the end.
		if (layer2Loader != null) {
			try {
				rc = layer2Loader.loadTile(thisKey, bitmap);
			} catch (Throwable t) {
				Logger.errorWithThrowable("MyTrails", "TransparencyLoader: loadBitmap", t);
				rc = 1;
			}
			if (rc == 2) return 2;
			
			if (rc == 1) {
				if (layer1Loader == null) return 1;
				// The parent fallback needs the layer2 chain to reach one zoom lower: at zoom 12,
				// a minimum chain zoom of 11 allows it and 12 does not.
				if (layer2Loader.getMinZoomChain() <= thisKey.zoom - 1) {
					TileKey parentKey = thisKey.getParent();
					rc = layer2Loader.loadTileData(parentKey, bitmap);
					if (rc == 2) return 2;
					
					if (rc == 0) {
						PoolableBitmap scratchBitmap = bitmapPool.acquire();
						
                        if (scratchBitmap.bitmap == null) {
                        	scratchBitmap.bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                        }
                        
                        if (!scratchBitmap.bitmap.isMutable()) {    // Copy to a mutable bitmap so it can be drawn on
                            Bitmap.Config bmConfig = scratchBitmap.bitmap.getConfig();
                            if (bmConfig == null) bmConfig = Bitmap.Config.ARGB_8888;
                            scratchBitmap.bitmap = scratchBitmap.bitmap.copy(bmConfig, true);
                        }
                        
						Canvas canvas = new Canvas(scratchBitmap.bitmap);
						Paint paint = new Paint();
                        paint.setFilterBitmap(true);
						// The offset picks the part of the parent tile that covers this tile. A
						// child x of 5 under a parent x of 2 gives (5 - 4) * 128 = 128, the right
						// half; that 128-pixel square is then scaled up to 256.
						int xOffset = (thisKey.x - (parentKey.x << 1)) * 128;
						int yOffset = (thisKey.y - (parentKey.y << 1)) * 128;	
						Logger.debug("MyTrails", "TransparencyLoader: loadBitmap " + xOffset + ", " + yOffset);
						canvas.drawBitmap(bitmap.bitmap, new Rect(xOffset, yOffset, xOffset + 128, yOffset + 128), new Rect(0, 0, 256, 256), paint);
						
						// Swapping hands the upscaled bitmap to the caller and returns the
						// parent-sized source to the pool, so no pixels are copied back.
						Bitmap swap = bitmap.bitmap;
						bitmap.bitmap = scratchBitmap.bitmap;
						scratchBitmap.bitmap = swap;
						bitmapPool.release(scratchBitmap);						
					} else {
                        // The grandparent is tried only when the parent is also missing, and it
                        // needs the chain to reach two zooms lower.
                        if (layer2Loader.getMinZoomChain() <= thisKey.zoom - 2) {
                            TileKey grandparentKey = thisKey.getGrandparent();
                            rc = layer2Loader.loadTileData(grandparentKey, bitmap);
                            if (rc == 2) return 2;
                            
                            if (rc == 0) {
                                PoolableBitmap scratchBitmap = bitmapPool.acquire();
                                
                                if (scratchBitmap.bitmap == null) {
                                    scratchBitmap.bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                                }
                                
                                if (!scratchBitmap.bitmap.isMutable()) {    // Copy to a mutable bitmap so it can be drawn on
                                    Bitmap.Config bmConfig = scratchBitmap.bitmap.getConfig();
                                    if (bmConfig == null) bmConfig = Bitmap.Config.ARGB_8888;
                                    scratchBitmap.bitmap = scratchBitmap.bitmap.copy(bmConfig, true);
                                }
                                
                                Canvas canvas = new Canvas(scratchBitmap.bitmap);
                                Paint paint = new Paint();
                                paint.setFilterBitmap(true);
                                // Each grandparent tile spans 4 by 4 of these tiles, so offsets
                                // run from 0 to 192 in steps of 64. A child x of 7 under a
                                // grandparent x of 1 gives (7 - 4) * 64 = 192.
                                int xOffset = (thisKey.x - (grandparentKey.x << 2)) * 64;
                                int yOffset = (thisKey.y - (grandparentKey.y << 2)) * 64;
                                Logger.debug("MyTrails", "TransparencyLoader: loadBitmap " + xOffset + ", " + yOffset);
                                canvas.drawBitmap(bitmap.bitmap, new Rect(xOffset, yOffset, xOffset + 64, yOffset + 64), new Rect(0, 0, 256, 256), paint);
                                
                                Bitmap swap = bitmap.bitmap;
                                bitmap.bitmap = scratchBitmap.bitmap;
                                scratchBitmap.bitmap = swap;
                                bitmapPool.release(scratchBitmap);                      
                            }
                        }
					}
				}
			}
		} else {
			// A missing layer2 counts as a missing base, which leads to the layer1-only load
			// below.
			rc = 1;
		}

		// At this point bitmap holds layer2 data, and layer1 is loaded into a separate scratch
		// bitmap to be blended over it.
		if (rc == 0) {
			
			PoolableBitmap scratchBitmap = bitmapPool.acquire();
			
			int rc1;
			try {
				rc1 = layer1Loader.loadTile(thisKey, scratchBitmap);
			} catch (Throwable t) {
			    Logger.errorWithThrowable("MyTrails", "TransparencyLoader: loadBitmap", t);
				rc1 = 1;
			}

			if (rc1 == 2) {
				bitmapPool.release(scratchBitmap);
				return 2;
			}
			// If layer1 has no tile, the layer2 result stands alone and the scratch bitmap goes
			// back to the pool.
			if (rc1 == 1) {
				bitmapPool.release(scratchBitmap);
				return rc;
			}			
			
	        if (!bitmap.bitmap.isMutable()) {   // Copy to a mutable bitmap so it can be drawn on
                Bitmap.Config bmConfig = bitmap.bitmap.getConfig();
                if (bmConfig == null) bmConfig = Bitmap.Config.ARGB_8888;
                bitmap.bitmap = bitmap.bitmap.copy(bmConfig, true);
            }

			Canvas canvas = new Canvas(bitmap.bitmap);
			Paint paint = new Paint();
			// Alpha sets how strongly layer1 shows; 255 draws it opaque over layer2.
			paint.setAlpha(alpha);
			canvas.drawBitmap(scratchBitmap.bitmap, 0, 0, paint);
			bitmapPool.release(scratchBitmap);
			
			return rc1;
		}		

		// Reached when layer2 is absent or yielded nothing, even after the parent and grandparent
		// tries; layer1 then fills the whole tile with no blending.
		if (layer1Loader != null) return layer1Loader.loadTile(thisKey, bitmap);
		
		return 1;
	}

	@Override
	public BasicLocation getDefaultCenter() {
        // Prefers the center of layer1, and falls back to layer2 when layer1 is absent or returns
        // no center.
        LoaderBase loader = layer1Loader == null ? layer2Loader : layer2Loader == null ? layer1Loader : layer1Loader.getDefaultCenter() == null ? layer2Loader : layer1Loader;
		return loader == null ? null : loader.getDefaultCenter();
	}

	@Override
	public String getItemId() {
	    // Joins the ids of the layers that expose one with "|", for example "a|b". It gives a
	    // single id when only one layer has one, and is empty when neither does.
	    StringBuilder sb = new StringBuilder();
	    if (layer1Loader != null && layer1Loader instanceof ItemIdHolder) sb.append(((ItemIdHolder) layer1Loader).getItemId());
	    if (layer2Loader != null && layer2Loader instanceof ItemIdHolder) {
	        if (sb.length() != 0) sb.append("|");
	        sb.append(((ItemIdHolder) layer2Loader).getItemId());
	    }
	    return sb.toString();
	}
	
	@Override
	public int getMaxZoom()
	{
	    // Takes the larger of both chain maxima when both layers exist, the single layer's value
	    // when one exists, and 14 when there are none.
	    return layer1Loader == null ? layer2Loader == null ? 14 : layer2Loader.getMaxZoomChain() : layer2Loader == null ? layer1Loader.getMaxZoomChain() : Math.max(layer1Loader.getMaxZoomChain(), layer2Loader.getMaxZoomChain());
	}
	
	@Override
	public int getMinZoom()
	{
	    // Takes the smaller of both chain minima, the single layer's value, or 10 when there are
	    // no layers.
	    return layer1Loader == null ? layer2Loader == null ? 10 : layer2Loader.getMinZoomChain() : layer2Loader == null ? layer1Loader.getMinZoomChain() : Math.min(layer1Loader.getMinZoomChain(), layer2Loader.getMinZoomChain());
	}

	@Override
	public void loadParams(ContentValues params) {
	    MapManager mapManager = MapManager.peekInstance();
	    
		layer1Loader = resolveFallback(LoaderBase.getIntValue(params, "layer1", -1));
	        loadingIds = null;
		layer2Loader = resolveFallback(LoaderBase.getIntValue(params, "layer2", -1));
		// Transparency is a percentage. The default 66 (0x42) gives 66 * 255 / 100 = 168 in
		// integer math, so alpha is 255 - 168 = 87; 0 gives an opaque layer1 and 100 an invisible
		// one.
		alpha = 0xFF - (LoaderBase.getIntValue(params, "transparency", 0x42) * 0xFF / 100);
		
		Logger.debug("MyTrails", "TransparencyLoader: loadParams " + layer1Loader + " (" + mapManager.getMapIdForBuiltinId(41) + ") - " + layer2Loader + " - " + alpha);
		
            super.loadParams(params);
	}

	@Override
	public boolean isOverlay() {
	    // The blend counts as an overlay if either layer is one.
	    return (layer1Loader != null && layer1Loader.isOverlay()) || (layer2Loader != null && layer2Loader.isOverlay());
	}
}
