/*
 * Loads map tile bitmaps on a pool of background threads and turns them into OpenGL textures on
 * the render thread, keeping a bounded cache of texture ids per tile. The render thread calls
 * initForRendering first, then each frame calls prepareTextures to hand over the wanted tiles and
 * wake workers, and finishLoads with the GL context active to upload finished bitmaps. Workers
 * take the highest-priority pending tile, call loadTile (the subclass's loadTileData, then the
 * fallback loader on status 1), and either queue the bitmap in loadedTiles or record the tile in
 * failedTiles. Texture ids evicted from the cache are queued in deletedTextures and deleted later
 * on the GL thread. shutdown stops the workers and deletes all cached textures.
 */
package com.norrelia.mytrails.loader;

import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.model.TileKey;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.FinitePool;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.MapBackedSet;
import com.norrelia.mytrails.util.PoolFactory;
import com.norrelia.mytrails.util.PoolableBitmap;
import com.norrelia.mytrails.util.PoolableBitmapOptions;
import com.norrelia.mytrails.util.PoolableTile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Handles loading map tiles in parallel with rendering, and conversion of tile
 * bitmaps to OpenGL textures.
 * 
 */
public abstract class TileLoader extends LoaderBase
{

   /**
    * Pool used to allocate tile bitmaps of various sizes.
    */
   public static final FinitePool<PoolableBitmap> bitmapPool = new FinitePool<PoolableBitmap>(
         new PoolFactory<PoolableBitmap>()
         {
            @Override
            public PoolableBitmap create(int size)
            {
               // The pool calls this factory whenever it needs a new bitmap of the requested size;
               // bufferPool below uses the same pattern.
               return new PoolableBitmap(size);
            }
         });

   /**
    * Pool used to allocate BitmapOptions of various sizes.
    */
   public static final FinitePool<PoolableBitmapOptions> bufferPool = new FinitePool<PoolableBitmapOptions>(
         new PoolFactory<PoolableBitmapOptions>()
         {
            @Override
            public PoolableBitmapOptions create(int size)
            {
               return new PoolableBitmapOptions(size);
            }
         });

   /**
    * Number of loader threads to create and wake. The static initializer sets it to ceil(cpus *
    * 1.3), capped at 4, and lowerCacheLimit reduces it one step at a time, down to 1.
    */
   private static int                              maxThreads;

   /**
    * Surface asked to redraw when a tile finishes or fails; it is null until initForRendering.
    */
   protected GLSurfaceView                             view;

   /**
    * Most textures kept in textureIds before the least recently used one is evicted. It is static,
    * so it is shared by every loader. prepareTextures raises it and lowerCacheLimit cuts it.
    */
   private static int                              cacheLimit;

   /**
    * Tile to GL texture id, in access order, so the eldest entry is the least recently used.
    */
   protected final LinkedHashMap<TileKey, Integer> textureIds;

   /**
    * Tiles whose load failed; the values are always null, so the map serves as a bounded set.
    */
   protected final Map<TileKey, Object>            failedTiles;

   /** Threads used to load tiles in parallel */
   protected ArrayList<TileLoadThread>             loaderThreads             = new ArrayList<TileLoadThread>();

   /**
    * Tiles still to be loaded. prepareTextures replaces the whole set, and workers take tiles from
    * it while holding this loader's monitor.
    */
   MapBackedSet<PoolableTile>                      pendingTiles              = null;

   /**
    * Bitmaps that workers have loaded and that finishLoads has not yet uploaded.
    */
   final HashMap<PoolableTile, PoolableBitmap>              loadedTiles               = new HashMap<PoolableTile, PoolableBitmap>();

   /**
    * Texture ids evicted from textureIds. They are deleted in finishLoads, because GL calls need
    * the render thread's context.
    */
   final ArrayList<Integer>                        deletedTextures           = new ArrayList<Integer>();

   /**
    * Besides the view size, getTextureId returns this as its value for a tile that is neither
    * loaded nor failed; it stays -1 until initForRendering.
    */
   public int                                      viewWidth                 = -1;

   /**
    * getTextureId also returns this as its value for a failed tile.
    */
   public int                                      viewHeight                = -1;

   /**
    * Cleared by shutdown: workers then leave their loop, and finishLoads discards loaded bitmaps
    * instead of uploading them.
    */
   boolean                                         running                   = true;

   /**
    * Default cache limit, and also the floor the static initializer never goes below.
    */
   private static final int                        MAXCACHEDTILES            = 40;

   static
   {
      // For example, 2 CPUs give ceil(2.6) = 3 threads, and 4 CPUs give ceil(5.2) = 6, which the
      // next check caps at 4.
      maxThreads = (int) Math.ceil(AppUtil.getCpuCount() * 1.3f);
      if (maxThreads > 4)
         maxThreads = 4;

      if (MyTrailsApp.largeMemoryClass == 0)
      {
         cacheLimit = MAXCACHEDTILES;
      }
      else
      {
         //  set cache size based on the number of 256x256 tiles covering the display
         cacheLimit = (MyTrailsApp.displayPixels / (256 * 256)) * 4;
      }

      // Worked example: 2073600 display pixels give 2073600 / 65536 = 31 by integer division,
      // times 4 = 124. A largeMemoryClass of 48 caps this at 96. Any result below 40, and every
      // case where largeMemoryClass is 0, ends at 40.
      if (cacheLimit >= MAXCACHEDTILES && MyTrailsApp.largeMemoryClass != 0)
      {
         // cap the cache size based on largeMemoryClass
         if (cacheLimit > MyTrailsApp.largeMemoryClass * 2)
            cacheLimit = MyTrailsApp.largeMemoryClass * 2;
      }
      else
         cacheLimit = MAXCACHEDTILES;

      Logger.debug("MyTrails", "TileLoader: cacheLimit: " + cacheLimit + " - " + MyTrailsApp.displayPixels
            / (256 * 256));
      Logger.debug("MyTrails", "TileLoader: maxThreads: " + maxThreads);

   }

   public TileLoader()
   {
      // The capacity lets the map hold cacheLimit + 1 entries at load factor 0.75 before eviction
      // trims it. For a limit of 40: ceil(53.3) + 1 = 55.
      final int capacity = (int) Math.ceil(cacheLimit / 0.75) + 1;
      // The third argument, true, selects access order, so each get or put moves an entry to the
      // end and eviction removes the least recently used tile.
      textureIds = new LinkedHashMap<TileKey, Integer>(capacity, 0.75f, true)
      {
         @Override
         protected boolean removeEldestEntry(Map.Entry<TileKey, Integer> eldest)
         {
            // Runs inside put once size exceeds cacheLimit. The evicted id is only queued here;
            // finishLoads deletes it on the GL thread.
            if (size() > cacheLimit)
            {
               synchronized (deletedTextures)
               {
                  deletedTextures.add(eldest.getValue());
                  return true;
               }
            }
            return false;
         }
      };

      // Keeps at most the 250 most recently used failures, so old failures are forgotten and those
      // tiles may be tried again.
      failedTiles = new LinkedHashMap<TileKey, Object>(250, 0.75f, true)
      {
         @Override
         protected boolean removeEldestEntry(Map.Entry<TileKey, Object> eldest)
         {
            return size() > 250;
         }
      };

   }

   /**
    * Returns every loaded bitmap to bitmapPool and every tile to the tile pool, then empties the
    * map. Callers hold the loadedTiles lock.
    */
   private void recycleLoadedTiles()
   {
      for (PoolableBitmap bitmap : loadedTiles.values())
         bitmapPool.release(bitmap);
      PoolableTile.recycleCollection(loadedTiles.keySet());
      loadedTiles.clear();
   }

   public boolean hasTexture(TileKey tileKey)
   {
      return textureIds.containsKey(tileKey);
   }

   /**
    * True when there is nothing left to load for the tile: it either has a texture or has failed.
    * The two locks are taken one after the other, never together.
    */
   public boolean isKnown(TileKey tile)
   {
      synchronized (textureIds)
      {
         if (textureIds.containsKey(tile))
            return true;
      }
      synchronized (failedTiles)
      {
         return failedTiles.containsKey(tile);
      }
   }

   public boolean isFailed(TileKey tile)
   {
      return failedTiles.containsKey(tile);
   }

   /**
    * Empties both static pools, which all loaders share. lowerCacheLimit calls this after an
    * out-of-memory error to free memory.
    */
   public void clearPools()
   {
      Logger.debug("MyTrails", "TileLoader: emptyPool");
      bitmapPool.clear();
      bufferPool.clear();
   }

   public void requestRender()
   {
      if (view != null)
         view.requestRender();
   }

   /**
    * Fetches and removes the pending tile with the highest priority, or
    * returns {@code null} if there is none.
    * 
    * @return next tile to load
    */
   PoolableTile takeNextTile()
   {
      // Linear scan under this loader's monitor, the lock prepareTextures holds while it swaps the
      // set, so the scan and the removal see the same set. When priorities tie, the first tile in
      // iteration order wins because the comparison is strict. An empty set yields null.
      PoolableTile bestTile = null;
      int bestPriority = Integer.MIN_VALUE;
      synchronized (this)
      {
         for (PoolableTile thisTile : pendingTiles)
         {
            int thisPriority = thisTile.getPriority();
            if (thisPriority > bestPriority)
            {
               bestPriority = thisPriority;
               bestTile = thisTile;
            }
         }

         if (bestTile == null)
            return null;
         pendingTiles.remove(bestTile);
      }
      return bestTile;
   }

   /**
    * Thread used to load tiles. Each thread fetches the pending tile with the
    * highest priority, loads the tile image, hands it over to be turned into an
    * OpenGL texture, then repeats.
    * <p>
    * If no tiles are available, the thread waits on its own monitor.
    * 
    */
   class TileLoadThread extends Thread
   {
      /**
       * Tile this worker is loading. prepareTextures reads it to drop the same tile from a new
       * pending set, so it is not loaded twice. It is null while the worker is idle.
       */
      private PoolableTile currentTile = null;

      public TileLoadThread()
      {
         super("TileLoader");
         // Priority 3 is below Thread.NORM_PRIORITY (5), so tile loading gives way to rendering
         // and UI threads.
         setPriority(3);
      }

      /**
       * Starts the thread the first time. A thread that has already ended cannot be started again,
       * so start throws and the error is only logged. A live thread is notified instead, which
       * wakes it if it is waiting.
       */
      public void startOrWake()
      {
         if (!isAlive())
            try
            {
               start();
            }
            catch (IllegalThreadStateException e)
            {
               Logger.errorWithThrowable("MyTrails", "TileLoader: Still trying to load after loader thread was killed...", e);
            }
         else
            synchronized (this)
            {
               notify();
            }
      }

      /**
       * Used by shutdown so that a waiting worker wakes up, rechecks running and exits.
       */
      public void notifyWorker()
      {
         synchronized (this)
         {
            notify();
         }
      }

      @Override
      public void run()
      {
         // Set when the set looked non-empty but takeNextTile found nothing, for example because
         // another worker took the last tile. The next pass then waits instead of spinning.
         boolean noTiles = false;
         while (running)
         {
            if (!noTiles && !pendingTiles.isEmpty())
            {
               currentTile = takeNextTile();
               if (currentTile == null)
               {
                  noTiles = true;
                  continue;
               }
               // Load the tile
               PoolableBitmap bitmap = bitmapPool.acquire();
               try
               {
                  // Status 0 means the bitmap is loaded and 1 means the tile failed. Any other
                  // value only releases the bitmap and asks for a redraw, without marking the tile
                  // failed, so the tile can be requested again.
                  int status = loadTile(currentTile.tile, bitmap);
                  if (status == 0)
                  {
                     synchronized (loadedTiles)
                     {
                        // Hands the bitmap to finishLoads. The redraw request makes the render
                        // thread run soon and upload it.
                        loadedTiles.put(currentTile, bitmap);
                     }
                     requestRender();
                  }
                  else
                  {
                     bitmapPool.release(bitmap);
                     if (status == 1)
                     {
                        synchronized (failedTiles)
                        {
                           // A fresh TileKey is stored because currentTile goes back to
                           // PoolableTile.POOL right after, and the pooled object may then stand
                           // for a different tile.
                           failedTiles.put(new TileKey(currentTile.tile), null);
                        }
                        synchronized (TileLoader.this)
                        {
                           // Removes the tile from whichever pending set is current now, then
                           // returns it to the pool. Both happen under the same monitor that
                           // prepareTextures uses.
                           pendingTiles.remove(currentTile);
                           PoolableTile.POOL.release(currentTile);
                        }
                     }
                     if (view != null)
                        view.requestRender();
                  }
               }
               catch (IOException e)
               {
                  // An IOException is handled like status 1: the tile is recorded as failed and
                  // dropped from the pending set.
                  bitmapPool.release(bitmap);
                  Logger.infoWithThrowable("MyTrails", "TileLoader: Loading tile failed", e);
                  synchronized (failedTiles)
                  {
                     failedTiles.put(new TileKey(currentTile.tile), null);
                  }
                  synchronized (TileLoader.this)
                  {
                     pendingTiles.remove(currentTile);
                     PoolableTile.POOL.release(currentTile);
                  }
                  if (view != null)
                     view.requestRender();
               }
               catch (OutOfMemoryError e)
               {
                  // Out of memory does not mark the tile failed, so it can be loaded again later.
                  // lowerCacheLimit shrinks the cache and thread count and empties the pools.
                  bitmapPool.release(bitmap);
                  Logger.infoWithThrowable("MyTrails", "TileLoader: Loading tile failed", e);
                  if (view != null)
                     view.requestRender();
                  lowerCacheLimit();
               }
               // The tile has gone back to the pool, where it may come to stand for a tile that
               // prepareTextures must not drop as being loaded.
               currentTile = null;
            }
            else
            {
               try
               {
                  synchronized (this)
                  {
                     // Woken by startOrWake or notifyWorker. An interrupt is only logged, and the
                     // loop then rechecks running.
                     wait();
                  }
               }
               catch (InterruptedException e)
               {
                  Logger.warning("MyTrails", "TileLoader: Wait interrupted");
               }
               noTiles = false;
            }
         }

      }
   }

   public int getMaxThreads()
   {
      return maxThreads;
   }

   /**
    * Gets the TextureID to use for a given tile: the id of the loaded texture
    * if there is one, {@link #viewHeight} if the tile has failed loading,
    * otherwise {@link #viewWidth}.
    * 
    * @param tileKey tile to be rendered
    * @return TextureID for tile, or one of the values described above
    */
   public int getTextureId(TileKey tileKey)
   {
      // get on an access-ordered map moves the entry to the end, so a lookup also delays the
      // tile's eviction; that is why the map is locked here.
      Integer textureID;
      synchronized (textureIds)
      {
         textureID = textureIds.get(tileKey);
      }
      if (textureID == null)
         synchronized (failedTiles)
         {
            // For example, a tile with no texture that is in failedTiles returns viewHeight; any
            // other tile without a texture returns viewWidth.
            if (failedTiles.containsKey(tileKey))
               textureID = viewHeight;
            else
               textureID = viewWidth;
         }

      return textureID;
   }

   /**
    * Stores the view size and surface, turns running back on, forgets all textures and failures,
    * and discards bitmaps waiting to be uploaded. If the fallback loader throws during its own
    * setup, the error is logged and the fallback is dropped.
    */
   public void initForRendering(int width, int height, GLSurfaceView view)
   {
      Logger.debug("MyTrails", "TileLoader: initForRendering " + getLoaderId());
      viewHeight = height;
      viewWidth = width;
      this.view = view;
      running = true;

      synchronized (textureIds)
      {
         textureIds.clear();
         synchronized (failedTiles)
         {
            failedTiles.clear();
         }
      }

      synchronized (loadedTiles)
      {
         recycleLoadedTiles();
      }

      if (fallback != null)
         try
         {
            fallback.initForRendering(width, height, view);
         }
         catch (Throwable e)
         {
            Logger.errorWithThrowable("MyTrails", "TileLoader: ", e);
            fallback = null;
         }
   }

   public boolean isIdle()
   {
      return (pendingTiles == null || pendingTiles.isEmpty()) && loadedTiles.isEmpty();
   }

   /**
    * Implemented by subclasses. loadTile and the workers read 0 as success and 1 as failure.
    */
   public abstract int loadTileData(TileKey tile, PoolableBitmap bitmap) throws IOException;

   /**
    * With a fallback loader, an IOException from this loader's own data counts as status 1, so the
    * fallback gets a chance to load the tile, and only the fallback's exceptions reach the worker.
    * Without a fallback, exceptions go straight to the worker.
    */
   public int loadTile(TileKey tileKey, PoolableBitmap bitmap) throws IOException
   {
      if (fallback != null)
      {
         int status = 1;
         try
         {
            status = loadTileData(tileKey, bitmap);
         }
         catch (IOException e)
         {
            // handled by the fallback below
         }
         if (status == 1)
            return fallback.loadTile(tileKey, bitmap);
         return status;
      }
      else
         return loadTileData(tileKey, bitmap);
   }

   public void lowerCacheLimit()
   {
      // The compound assignment truncates back to int, so 40 becomes 36, then 32 on the next call.
      cacheLimit *= 0.9;
      // Only limits how many threads later calls create and wake; threads already running keep
      // running.
      if (maxThreads > 1)
         maxThreads--;
      clearPools();
      Logger.debug("MyTrails", "TileLoader: lowerCacheLimit " + cacheLimit + " - " + maxThreads);
   }

   public MapBackedSet<PoolableTile> prepareTextures(MapBackedSet<PoolableTile> tiles, GL10 gl)
   {
      // The cache must hold every wanted tile at once; otherwise uploading new textures would
      // evict ones still on screen.
      if (cacheLimit < tiles.size())
      {
         cacheLimit = tiles.size();
         Logger.debug("MyTrails", "TileLoader: prepareTextures increasing cache to " + cacheLimit);
      }
      // Returns the previous set, emptied and with its tiles recycled, or a new set sized like the
      // incoming one, so the caller can fill it for the next frame.
      MapBackedSet<PoolableTile> oldTiles = pendingTiles;
      synchronized (this)
      {
         pendingTiles = tiles;
         if (oldTiles == null)
            oldTiles = new MapBackedSet<PoolableTile>(tiles.size());
         else
         {
            PoolableTile.recycleCollection(oldTiles);
            oldTiles.clear();
         }
         // Drop tiles that a loader thread is already working on
         for (TileLoadThread loader : loaderThreads)
         {
            if (loader.currentTile != null)
            {
               // removeElement returns the equal element stored in the set, and that element goes
               // back to the pool.
               PoolableTile match = pendingTiles.removeElement(loader.currentTile);
               if (match != null)
                  PoolableTile.POOL.release(match);
            }
         }
      }

      wakeLoaderThreads();

      return oldTiles;
   }

   /**
    * Finish loading tiles and map them to textures. GL context is active in
    * this thread.
    */
   public void finishLoads(GL10 gl, MapBackedSet<PoolableTile> tiles)
   {
      // Evicted ids are deleted first, by copying them under the lock and then calling GL outside
      // it.
      if (deletedTextures.size() != 0)
      {
         int deleteCount;
         int[] deleteTab;
         synchronized (deletedTextures)
         {
            deleteCount = deletedTextures.size();
            deleteTab = new int[deleteCount];
            for (int i = 0; i < deletedTextures.size(); i++)
               deleteTab[i] = deletedTextures.get(i);

            deletedTextures.clear();
         }
         gl.glDeleteTextures(deleteCount, deleteTab, 0);
      }
      if (loadedTiles.size() == 0)
         return;

      synchronized (loadedTiles)
      {
         if (!running)
         {
            recycleLoadedTiles();
            return;
         }
         try
         {
            // Remove tiles that are no longer of interest.
            Iterator<PoolableTile> keyIter = loadedTiles.keySet().iterator();
            while (keyIter.hasNext())
            {
               PoolableTile tile = keyIter.next();
               // Loaded tiles that are no longer in the current wanted set are dropped, and their
               // bitmap and tile go back to their pools.
               if (!tiles.contains(tile))
               {
                  bitmapPool.release(loadedTiles.get(tile));
                  keyIter.remove();
                  PoolableTile.POOL.release(tile);
               }
            }
            // Get as many textures as possible from TextureIDs map.
            int texturesToLoad = loadedTiles.size();
            int[] textures = new int[texturesToLoad];
            // Worked example: with cacheLimit 40, 38 cached textures and 5 loaded tiles, this
            // gives 3. The ids of the 3 least recently used entries are reused, and 2 new ids are
            // generated into textures[3] and textures[4]. Removing through the iterator bypasses
            // removeEldestEntry, so reused ids are never queued for deletion.
            int textureIndicesToDelete = (textureIds.size() + texturesToLoad) - cacheLimit;
            int loaderFreeIndexStart = 0;
            if (textureIndicesToDelete > 0)
            {
               // Fetch indices from the textureIDs map. The map is
               // modified, and the indices are reused.
               if (textureIndicesToDelete > texturesToLoad)
                  textureIndicesToDelete = texturesToLoad;
               synchronized (textureIds)
               {
                  Iterator<Map.Entry<TileKey, Integer>> entryIter = textureIds.entrySet().iterator();
                  for (int i = 0; i < textureIndicesToDelete; i++)
                  {
                     textures[i] = entryIter.next().getValue();
                     entryIter.remove();
                  }
               }
               loaderFreeIndexStart = textureIndicesToDelete;
            }
            int genTextures = texturesToLoad - loaderFreeIndexStart;
            if (genTextures > 0)
               gl.glGenTextures(genTextures, textures, loaderFreeIndexStart);

            // From here the index counts how many ids have been used up.
            loaderFreeIndexStart = 0;
            Iterator<Map.Entry<PoolableTile, PoolableBitmap>> tileIter = loadedTiles.entrySet().iterator();
            while (tileIter.hasNext())
            {
               Map.Entry<PoolableTile, PoolableBitmap> entry = tileIter.next();
               // When shutdown happens mid-upload, the ids not yet used are deleted and the
               // remaining bitmaps are released.
               if (!running)
               {
                  // free the textures that were not used
                  gl.glDeleteTextures(texturesToLoad - loaderFreeIndexStart, textures, loaderFreeIndexStart);
                  // release the bitmaps of the tiles that were not turned into textures
                  bitmapPool.release(entry.getValue());
                  while (tileIter.hasNext())
                     bitmapPool.release(tileIter.next().getValue());
                  break;
               }
               int texture = textures[loaderFreeIndexStart];
               loaderFreeIndexStart++;
               PoolableBitmap bitmap = entry.getValue();

               // initialize texture
               gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
               // Create the texture
               GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap.bitmap, 0);
               // This put may evict the eldest entry, which queues its id for deletion on the next
               // finishLoads.
               synchronized (textureIds)
               {
                  PoolableTile tile = entry.getKey();
                  textureIds.put(new TileKey(tile.tile), texture);
               }
               // Release bitmap
               bitmapPool.release(bitmap);

               // Clamp-to-edge wrapping and linear filtering are applied to the texture just
               // bound.
               gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
               gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
               gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
               gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

            }
         }
         catch (Throwable t)
         {
            Logger.errorWithThrowable("MyTrails", "TileLoader: Error in LoaderFinisher", t);
         }
         // Recycling is safe after upload because textureIds holds copied TileKeys, not the pooled
         // tiles.
         PoolableTile.recycleCollection(loadedTiles.keySet());
         loadedTiles.clear();
      }
   }

   public void wakeLoaderThreads()
   {
      synchronized (textureIds)
      {
         // When there are fewer threads than the maximum, a full batch of maxThreads new threads
         // is appended, not just the shortfall.
         if (loaderThreads.size() < getMaxThreads())
            for (int i = 0; i < maxThreads; i++)
               loaderThreads.add(new TileLoadThread());
         // Wakes the first min(threads, pending tiles, max) workers. pendingTiles must be set
         // first, which prepareTextures does before calling this.
         int loadersToWake = Math.min(loaderThreads.size(), pendingTiles.size());
         loadersToWake = Math.min(loadersToWake, getMaxThreads());
         for (int i = 0; i < loadersToWake; i++)
            loaderThreads.get(i).startOrWake();
      }

   }

   public void shutdown(GL10 gl)
   {
      Logger.debug("MyTrails", "TileLoader: shutdown");
      // Holds the same lock as wakeLoaderThreads, so the thread list is not changed while workers
      // are being created or woken.
      synchronized (textureIds)
      {
         running = false;
         for (TileLoadThread loader : loaderThreads)
            loader.notifyWorker();
         // Workers that have been notified are dropped from the list, so a later wake creates new
         // threads.
         loaderThreads.clear();

         if (gl != null)
         {
            // Textures are deleted only when a GL context is passed; without one their ids are
            // just forgotten along with the map.
            int textureIdsSize = textureIds.size();
            int[] textureIdArray = new int[textureIdsSize];
            int count = 0;
            int i = 0;
            Iterator<Integer> iter = textureIds.values().iterator();
            while (iter.hasNext())
            {
               textureIdArray[i++] = iter.next();
               count++;
            }
            gl.glDeleteTextures(count, textureIdArray, 0);
         }

         textureIds.clear();
         synchronized (failedTiles)
         {
            failedTiles.clear();
         }
      }

      if (fallback != null)
         fallback.shutdown(gl);
   }

}
