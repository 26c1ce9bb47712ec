/*
 * Keeps a disk cache of map tile image files, indexed by an SQLite table, and runs as a background
 * thread that records new tiles, refreshes their last-use times and trims the cache. Callers get
 * the shared instance from getInstance, start the writer thread with setRenderer, queue work
 * through queueAdd and loadTile, and match each getInstance with a call to release. When no
 * clients remain, release persists pending work and closes the database. The writer sleeps between
 * passes, runs persistPending only while the renderer is null or idle, and can be paused and
 * resumed. Tile files sit under cacheDir in folders named by the last digits of x and y, and the
 * table holds one row per map, x, y and z with its last use time and file size.
 */
package com.norrelia.mytrails.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.norrelia.mytrails.MapRenderer;
import com.norrelia.mytrails.MyTrails;
import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.loader.TileLoader;
import com.norrelia.mytrails.model.TileKey;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.PoolableBitmap;
import com.norrelia.mytrails.util.PoolableBitmapOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A single object serves three roles: the cache index, the writer thread whose run method drives
 * persistPending, and the listener for the disk_cache preference.
 */
public class TileCacheManager extends Thread implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set by getInstance and cleared by the shutdown thread that release starts, so current() may
     * return null before the first client arrives or after the last one leaves.
     */
    public static TileCacheManager instance = null;
    /**
     * Counts getInstance calls not yet matched by release. Shutdown happens only when this count
     * drops to zero and is still zero when checked under the class lock.
     */
    private static int clientCount = 0;

    /**
     * Set only once, by setRenderer; run asks it whether it is idle before each pass.
     */
    private MapRenderer renderer;
    /**
     * Opened in the constructor, which retries until a writable database is obtained, so it is
     * non-null for every constructed instance.
     */
    private SQLiteDatabase database = null;
    /**
     * Each statement below is compiled lazily on first use and then reused by binding new values.
     */
    private SQLiteStatement insertStatement = null;
    private SQLiteStatement countStatement = null;
    private SQLiteStatement countByMapStatement = null;
    private SQLiteStatement sizeStatement = null;
    private SQLiteStatement touchStatement = null;
    private SQLiteStatement deleteStatement = null;
    /**
     * These hold pending work consumed by persistPending. toAdd and toTouch are both filled under
     * the instance lock.
     */
    HashSet<QuickTile> toTouch = new HashSet<QuickTile>();
    HashSet<QuickTile> toAdd = new HashSet<QuickTile>();
    /**
     * Per-map maximum tile counts, filled by setMapLimit. A map without an entry is trimmed only
     * through the global disk_cache limit.
     */
    HashMap<Integer, Integer> mapLimits = new HashMap<Integer, Integer>();
    /**
     * True from setRenderer until shutdown; the run loop ends once it is false.
     */
    private boolean running = false;
    /**
     * pauseWriter only raises pauseRequested; run turns it into paused after its sleep, so a pause
     * takes effect between passes. resumeWriter clears both flags and wakes the waiting thread.
     */
    private boolean paused = false;
    private boolean pauseRequested = false;
    /**
     * Cleared at the start of each persistPending pass and set by callers that add work or resume
     * the writer, which makes the pass return early.
     */
    boolean idle;
    /**
     * Set by onUpgrade for database versions 2 and 3, after which the constructor wipes all tile
     * files and rows in a background thread.
     */
    boolean upgraded = false;
    /**
     * Maximum number of rows across all maps, taken from the disk_cache preference (default
     * "1000").
     */
    private int diskCacheLimit;
    public static File cacheDir;

    /**
     * Key for one tile. Equality covers map, x, y and z, so repeated adds or touches of the same
     * tile collapse into one set entry. The no-argument form serves as a reusable holder filled
     * from cursor rows.
     */
    private class QuickTile {
        int mapId;
        int x;
        int y;
        int z;

        public QuickTile() {
        }

        public QuickTile(TileKey tk, int mapId) {
            this.mapId = mapId;
            x = tk.x;
            y = tk.y;
            z = tk.zoom;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            QuickTile that = (QuickTile) o;

            return mapId == that.mapId && x == that.x && y == that.y && z == that.z;
        }

        /**
         * Combines the same four fields that equals compares, which HashSet needs to find
         * duplicates.
         */
        @Override
        public int hashCode() {
            int result = x;
            result = 31 * result + y;
            result = 31 * result + z;
            result = 31 * result + mapId;
            return result;
        }

        @Override
        public String toString() {
            return "QuickTile{" +
                    "mapId=" + mapId +
                    ", x=" + x +
                    ", y=" + y +
                    ", z=" + z +
                    '}';
        }
    }

    /**
     * Opens the database named MyTrails.TAG at schema version 4.
     */
    public class CacheOpenHelper extends SQLiteOpenHelper {

        CacheOpenHelper(Context context) {
            super(context, MyTrails.TAG, null, 4 /* database version */);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // last_use holds milliseconds from System.currentTimeMillis, and size holds the file
            // length in bytes, both set at insert time.
            db.execSQL("CREATE TABLE IF NOT EXISTS cache (" +
                    "map INTEGER NOT NULL, " +
                    "x INTEGER NOT NULL, " +
                    "y INTEGER NOT NULL, " +
                    "z INTEGER NOT NULL, " +
                    "last_use INTEGER NOT NULL, " +
                    "size INTEGER NOT NULL);");

            // The unique index makes a second insert of the same tile fail, which persistPending
            // catches and logs. It also serves the per-tile update and delete lookups, while
            // cache_idx1 serves the per-map counts and queries.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS cache_idx ON cache (map, x, y, z);");
            db.execSQL("CREATE INDEX IF NOT EXISTS cache_idx1 ON cache (map);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.debug("MyTrails", "TileCacheManager: onUpgrade " + oldVersion + " -> " + newVersion);
            // The schema itself is left unchanged. Only old versions 2 and 3 are flagged for a
            // full wipe; any other old version gets no action.
            switch (oldVersion) {
                case 2:
                case 3:
                    upgraded = true;
                    break;
            }
        }
    }

    private TileCacheManager(Context context) {
        super("TileCacheManager");

        cacheDir = MyTrailsApp.getInstance().getCacheBase();

        CacheOpenHelper openHelper = new CacheOpenHelper(context);
        // Blocks the calling thread, retrying once a second. Because getInstance holds the class
        // lock during construction, other getInstance callers wait as well.
        while (database == null) {
            try {
                database = openHelper.getWritableDatabase();
            } catch (Exception e) {
                Logger.errorWithThrowable("MyTrails", "TileCacheManager: TileCacheManager", e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    Logger.errorWithThrowable("MyTrails", "TileCacheManager: TileCacheManager", ex);
                }
            }
        }

        // The wipe deletes up to ten directory trees, so it runs on its own thread instead of
        // delaying construction.
        if (upgraded) {
            Thread invalidate = new Thread() {
                @Override
                public void run() {
                    try {
                        Logger.debug("MyTrails", "TileCacheManager: onUpgrade invalidating cache dates");
                        clearCache(database);
                    } catch (Exception e) {
                        Logger.errorWithThrowable("MyTrails", "TileCacheManager: ", e);
                    }
                }
            };
            invalidate.start();
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.registerOnSharedPreferenceChangeListener(this);
        // Integer.parseInt throws NumberFormatException on a non-numeric preference value, and
        // that exception would leave the constructor.
        diskCacheLimit = Integer.parseInt(sharedPref.getString("disk_cache", "1000"));

        // Runs before any tile file can be written, so the folder and its marker files exist.
        createCacheDirs();

        final File old = MyTrailsApp.getInstance().getCacheBaseOld();
        // The migration copies the old cache root into cacheDir on a background thread and skips a
        // top-level "tracks" entry. Children are deleted as they are copied, but the old root
        // itself is kept here and removed later by the release shutdown thread.
        if (!old.equals(cacheDir) && old.exists()) {
            Logger.debug("MyTrails", "TileCacheManager: TileCacheManager " + old + " -> " + cacheDir);

            Thread moveCache = new Thread("Migrate old cache") {
                @Override
                public void run() {
                    try {
                        Logger.debug("MyTrails", "TileCacheManager: Moving old cache");
                        moveRecursive(old, cacheDir, false, "tracks");
                        Logger.debug("MyTrails", "TileCacheManager: Done moving old cache");
                    } catch (Throwable e) {
                        Logger.errorWithThrowable("MyTrails", "TileCacheManager: Could not move old cache...", e);
                    }
                }
            };
            moveCache.start();
        }
    }

    /**
     * The layout spreads files over at most 100 folders. For example, x=1234, y=567, map 3, zoom
     * 12 gives cacheDir/4/7/3_12_1234_567.cache.
     */
    public static File tileFile(final QuickTile qt) {
        String ls = Integer.toString(qt.x);
        String rs = Integer.toString(qt.y);
        final File pf = new File(cacheDir, ls.charAt(ls.length() - 1) + "/" + rs.charAt(rs.length() - 1) + "/" + qt.mapId + "_" + qt.z + "_" + ls + "_" + rs + ".cache");
        return pf;
    }

    /**
     * Must produce the same path as tileFile, so loadTile and removeTile find the files that
     * persistPending indexed.
     */
    public static File cachedTileFile(final TileKey k, final int mapId) {
        String ls = Integer.toString(k.x);
        String rs = Integer.toString(k.y);
        final File pf = new File(cacheDir, ls.charAt(ls.length() - 1) + "/" + rs.charAt(rs.length() - 1) + "/" + mapId + "_" + k.zoom + "_" + ls + "_" + rs + ".cache");
        return pf;
    }

    /**
     * Copies in 1 KB chunks until read reports no more bytes. Both streams are closed in finally
     * blocks, the output first, and the source file is left in place.
     */
    public static void copyFile(File in, File out) throws IOException {
        FileInputStream fis = new FileInputStream(in);
        try {
            FileOutputStream fos = new FileOutputStream(out);
            try {
                byte[] buf = new byte[1024];
                int i = 0;
                while ((i = fis.read(buf)) > 0) {
                    fos.write(buf, 0, i);
                }
            } finally {
                fos.close();
            }
        } finally {
            fis.close();
        }
    }

    /**
     * mkdirs also creates missing parent folders. The two empty marker files are created only when
     * absent, and an IOException is logged rather than thrown.
     */
    private static void createCacheDirs() {
        try {
            if (cacheDir == null) {
                cacheDir = MyTrailsApp.getInstance().getCacheBase();
            }
            cacheDir.mkdirs();
            File nomedia = new File(cacheDir, ".nomedia");
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
            File noscan = new File(cacheDir, ".noscanandnomtp");
            if (!noscan.exists()) {
                noscan.createNewFile();
            }
        } catch (IOException e) {
            Logger.errorWithThrowable("MyTrails", "TileCacheManager: Couldn't create .nomedia or cache directory", e);
        }
    }

    /**
     * Folders 0 through 9 are every first-level folder tileFile can produce. The files go first,
     * the root and marker files are recreated, and then every row is deleted.
     */
    public static void clearCache(SQLiteDatabase database) {
        for (int i = 0; i <= 9; i++) {
            File f = new File(cacheDir, "" + i);
            deleteFiles(f);
        }
        createCacheDirs();
        database.execSQL("DELETE FROM cache;");
    }

    /**
     * Tries an external rm -rf first and treats exit code 0 as success. On a non-zero exit or an
     * exception, it falls back to deleteRecursive.
     */
    public static boolean deleteFiles(File f) {
        boolean deleted = false;
        try {
            Process process = Runtime.getRuntime().exec(new String[]{
                    "rm", "-rf", f.toString()
            });

            int result = process.waitFor();
            deleted = result == 0;
        } catch (IOException e) {
            Logger.errorWithThrowable("MyTrails", "TileCacheManager: ", e);
        } catch (InterruptedException e) {
            Logger.errorWithThrowable("MyTrails", "TileCacheManager: ", e);
        }
        if (!deleted) {
            deleted = deleteRecursive(f);
        }
        return deleted;
    }

    /**
     * Works depth-first and treats a missing path as deleted. After one child fails, the &&
     * short-circuit skips the remaining children and the directory itself is kept, returning
     * false.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (!fileOrDirectory.exists()) return true;
        boolean deleted = true;
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleted = deleted && deleteRecursive(child);
                }
            }
        }
        if (deleted) {
            return fileOrDirectory.delete();
        } else {
            return false;
        }
    }

    /**
     * May return null; unlike getInstance, it neither creates an instance nor counts a client.
     */
    public static TileCacheManager current() {
        return instance;
    }

    /**
     * Synchronized, so it excludes queueAdd's and loadTile's set insertions, removeTile and the
     * shutdown block. It runs three phases in order: insert queued tiles, update last_use for
     * touched tiles, then evict.
     */
    private synchronized void persistPending() {
        idle = false;
        try {
            if (insertStatement == null) {
                insertStatement = database.compileStatement("INSERT INTO cache VALUES (?, ?, ?, ?, ?, ?);");
            }

            // Each queued tile is dropped from toAdd whether its row was inserted, already
            // existed, or its file was missing.
            Iterator<QuickTile> iterator = toAdd.iterator();
            while (iterator.hasNext()) {
                // queueAdd, loadTile and resumeWriter set idle to true while this pass holds the lock.
                // Checking it for each tile lets the pass return early, so those callers are not
                // blocked for a whole pass. Entries not yet handled stay in the sets for the next
                // pass.
                if (idle) {
                    Logger.debug("MyTrails", "TileCacheManager: broke out of idle");
                    return;
                }
                QuickTile qt = iterator.next();
                File pf = tileFile(qt);
                if (pf.exists()) {
                    insertStatement.bindLong(1, qt.mapId);
                    insertStatement.bindLong(2, qt.x);
                    insertStatement.bindLong(3, qt.y);
                    insertStatement.bindLong(4, qt.z);
                    insertStatement.bindLong(5, System.currentTimeMillis());
                    insertStatement.bindLong(6, pf.length());
                    try {
                        insertStatement.execute();
                        // A freshly inserted row already carries the current time, so a pending
                        // touch for the same tile is redundant.
                        toTouch.remove(qt);
                    } catch (Throwable e) {
                        Logger.errorWithThrowable("MyTrails", "TileCacheManager: tile " + qt + " was already in the cache", e);
                    }
                } else {
                    Logger.debug("MyTrails", "TileCacheManager: tile " + qt + " was not on disk");
                }
                iterator.remove();
            }

            try {
                if (touchStatement == null) {
                    touchStatement = database.compileStatement("UPDATE cache SET last_use = ? WHERE map = ? AND x = ? AND y = ? AND z = ?;");
                }

                // Touches for tiles that have no row match nothing in the UPDATE and are simply
                // dropped.
                iterator = toTouch.iterator();
                while (iterator.hasNext()) {
                    if (idle) {
                        Logger.debug("MyTrails", "TileCacheManager: broke out of idle");
                        return;
                    }
                    QuickTile qt = iterator.next();
                    touchStatement.bindLong(1, System.currentTimeMillis());
                    touchStatement.bindLong(2, qt.mapId);
                    touchStatement.bindLong(3, qt.x);
                    touchStatement.bindLong(4, qt.y);
                    touchStatement.bindLong(5, qt.z);
                    touchStatement.execute();
                    iterator.remove();
                }
            } catch (ConcurrentModificationException ex) {
                Logger.warning("MyTrails", "TileCacheManager: toTouch was modified concurrently, no big deal");
            }

            String sdPath = Environment.getExternalStorageDirectory().getPath();
            int freeSpace = AppUtil.getFreeSpace(sdPath);
            // If the free space is less than 1000, start deleting rows.
            int minFreeSpace = 1 * 1000;
            // Eviction budget, for example freeSpace 400 gives (1000 - 400) / 30 = 20 tiles. If
            // currentTiles is 1200 against a limit of 1000, another 200 are added, making 220.
            int tilesToDelete = freeSpace < minFreeSpace ? (minFreeSpace - freeSpace) / 30 : 0;
            int currentTiles = countTiles();
            int perUserLimit = diskCacheLimit;
            try {
                if (currentTiles > perUserLimit) {
                    tilesToDelete += currentTiles - perUserLimit;
                }

                StringBuilder deletedRowIDs = new StringBuilder();
                // A map over its limit loses its oldest tiles, and that number is taken off the
                // global budget because those rows also shrink the total. For example, 350 tiles
                // against a limit of 300 deletes 50 and lowers a 220 budget to 170; the budget may
                // go negative, and then no global eviction runs.
                for (int mapId : mapLimits.keySet()) {
                    int limit = mapLimits.get(mapId);
                    int tiles = countTilesForMap(mapId);
                    if (tiles > limit) {
                        int toDelete = tiles - limit;
                        tilesToDelete -= toDelete;
                        Cursor c = database.query("cache", new String[]{"x", "y", "z", "map", "rowid", "last_use"}, "map = " + mapId, null, null, null, "last_use asc", "" + toDelete);
                        // One holder is reused for every cursor row, since tileFile only reads its
                        // fields.
                        QuickTile tile = new QuickTile();
                        while (c.moveToNext()) {
                            if (idle) {
                                Logger.debug("MyTrails", "TileCacheManager: broke out of idle");
                                c.close();
                                return;
                            }
                            tile.x = c.getInt(0);
                            tile.y = c.getInt(1);
                            tile.z = c.getInt(2);
                            tile.mapId = c.getInt(3);
                            // Row ids are gathered so that all rows can be removed with a single
                            // DELETE after the files.
                            deletedRowIDs.append(c.getInt(4));
                            deletedRowIDs.append(",");

                            File pf = tileFile(tile);
                            try {
                                if (!pf.delete()) {
                                    Logger.debug("MyTrails", "TileCacheManager: Didn't exist " + pf);
                                }
                            } catch (Throwable e) {
                                Logger.error("MyTrails", "TileCacheManager: Couldn't delete " + pf);
                            }
                        }
                        c.close();
                    }
                }

                // The global phase takes the least recently used rows across all maps, up to the
                // remaining budget.
                if (tilesToDelete > 0) {
                    Cursor c = database.query("cache", new String[]{"x", "y", "z", "map", "rowid", "last_use"}, null, null, null, null, "last_use asc", "" + tilesToDelete);
                    QuickTile tile = new QuickTile();
                    while (c.moveToNext()) {
                        if (idle) {
                            Logger.debug("MyTrails", "TileCacheManager: broke out of idle");
                            c.close();
                            return;
                        }
                        tile.x = c.getInt(0);
                        tile.y = c.getInt(1);
                        tile.z = c.getInt(2);
                        tile.mapId = c.getInt(3);
                        deletedRowIDs.append(c.getInt(4));
                        deletedRowIDs.append(",");

                        File pf = tileFile(tile);
                        try {
                            if (!pf.delete()) {
                                Logger.debug("MyTrails", "TileCacheManager: Didn't exist " + pf);
                            }
                        } catch (Throwable e) {
                            Logger.error("MyTrails", "TileCacheManager: Couldn't delete " + pf);
                        }
                    }
                    c.close();
                }

                if (deletedRowIDs.length() > 0) {
                    // Drops the trailing comma, so "5,9," becomes "5,9".
                    int deleted = database.delete("cache", "rowid IN (" + deletedRowIDs.substring(0, deletedRowIDs.length() - 1) + ")", null);
                    Logger.debug("MyTrails", "TileCacheManager: Deleted " + deleted + " rows");
                }
            } catch (Throwable e) {
                Logger.debugWithThrowable("MyTrails", "TileCacheManager: Error while deleting", e);
            }
        } catch (Throwable ex) {
            Logger.errorWithThrowable("MyTrails", "TileCacheManager: Threading issue?", ex);
        }
    }

    /**
     * Moves by copying and deleting, not by renaming. A file that already exists at the target is
     * not copied but still counts as moved, so its source is deleted when deleteIfCopied is true.
     * Once a child fails, later children are not attempted. The skip name applies only at the top
     * level, because recursive calls pass null.
     */
    public static boolean moveRecursive(File fileOrDirectory, File target, boolean deleteIfCopied, String skip) {
        if (!fileOrDirectory.exists()) return true;
        boolean copied = true;
        if (fileOrDirectory.isDirectory()) {
            target.mkdir();
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    final String name = child.getName();
                    if (skip != null && name.equals(skip)) {
                        Logger.debug("MyTrails", "TileCacheManager: moveRecursive skipped");
                    } else if (copied && moveRecursive(child, new File(target, name), true, null)) {
                        copied = true;
                    } else {
                        copied = false;
                    }
                }
            }
        } else {
            if (!target.exists()) {
                try {
                    copyFile(fileOrDirectory, target);
                } catch (IOException e) {
                    Logger.errorWithThrowable("MyTrails", "TileCacheManager: moveRecursive", e);
                    copied = false;
                }
            }
        }
        if (deleteIfCopied) {
            return copied && fileOrDirectory.delete();
        } else {
            return copied;
        }
    }

    /**
     * Each call counts one client and must be matched by release. Only the first call constructs
     * the instance, which can block while the database open is retried.
     */
    public static synchronized TileCacheManager getInstance(final Context context) {
        clientCount++;
        if (instance == null) {
            instance = new TileCacheManager(context);
        }
        return instance;
    }

    /**
     * A release with no matching getInstance clamps the count at zero and does nothing else. At
     * zero, the shutdown work runs on a new thread, so release itself returns at once.
     */
    public static void release() {
        clientCount--;
        Logger.debug("MyTrails", "TileCacheManager: onDestroy (" + clientCount + " clients remaining)");
        if (clientCount < 0) {
            clientCount = 0;
            return;
        }
        if (clientCount == 0) {
            if (instance != null) {
                Thread destroy = new Thread() {
                    @Override
                    public void run() {
                        Logger.debug("MyTrails", "TileCacheManager: onDestroy actually shutting down");
                        if (instance != null) {
                            try {
                                // Flushes queued adds and touches before the database may be
                                // closed.
                                instance.persistPending();
                                // getInstance may have been called since release started this
                                // thread; in that case the instance and its writer are kept.
                                synchronized (TileCacheManager.class) {
                                if (clientCount <= 0) {
                                    // Clearing running and notifying wakes a paused run loop,
                                    // which then returns. A loop that is not paused ends after its
                                    // current sleep.
                                    instance.running = false;
                                    synchronized (instance) {
                                        instance.notify();
                                    }
                                    if (instance.touchStatement != null) {
                                        instance.touchStatement.close();
                                    }
                                    if (instance.deleteStatement != null) {
                                        instance.deleteStatement.close();
                                    }
                                    if (instance.insertStatement != null) {
                                        instance.insertStatement.close();
                                    }
                                    if (instance.countStatement != null) {
                                        instance.countStatement.close();
                                    }
                                    instance.database.close();
                                    // Clearing the field means the next getInstance builds a fresh
                                    // instance with a new database and writer thread.
                                    instance = null;
                                    Logger.debug("MyTrails", "TileCacheManager: onDestroy done shutting down");
                                } else {
                                    Logger.debug("MyTrails", "TileCacheManager: onDestroy didn't destroy because a new client came up");
                                }
                                }
                                final File old = MyTrailsApp.getInstance().getCacheBaseOld();
                                if (old.exists()) {
                                    // File.delete removes a directory only when it is empty, so
                                    // this succeeds only after migration has moved everything out.
                                    boolean del = old.delete();
                                    Logger.debug("MyTrails", "TileCacheManager: deleting old cache " + old + ": " + del);
                                }
                            } catch (Exception e) {
                                Logger.errorWithThrowable("MyTrails", "TileCacheManager: shutting down", e);
                            }
                        }
                    }
                };
                destroy.start();
            }
        }
    }

    /**
     * Only records the request; run applies it after finishing its current pass and sleep.
     */
    public static void pauseWriter() {
        Logger.debug("MyTrails", "TileCacheManager: onPause");
        if (instance != null) {
            if (!instance.paused) {
                instance.pauseRequested = true;
            }
        }
    }

    /**
     * Clears any request still pending. If the writer is already paused, this unpauses it, sets
     * idle and wakes its wait.
     */
    public static void resumeWriter() {
        Logger.debug("MyTrails", "TileCacheManager: onResume");
        try {
            if (instance != null) {
                instance.pauseRequested = false;
                if (instance.paused) {
                    instance.paused = false;
                    instance.idle = true;
                    synchronized (instance) {
                        instance.notify();
                    }
                }
            }
        } catch (Exception e) {
            Logger.errorWithThrowable("MyTrails", "TileCacheManager: ", e);
        }
    }

    /**
     * The thread is started only on the first call, because a Java Thread cannot be started twice.
     */
    public void setRenderer(MapRenderer renderer) {
        if (this.renderer == null) {
            running = true;
            this.renderer = renderer;
            start();
        } else {
            Logger.warning("MyTrails", "TileCacheManager: setRenderer called multiple times");
        }
    }

    /**
     * Counts rows across all maps; persistPending compares this total with diskCacheLimit.
     */
    public int countTiles() {
        if (countStatement == null) {
            countStatement = database.compileStatement("SELECT COUNT(*) FROM cache;");
        }
        return (int) countStatement.simpleQueryForLong();
    }

    /**
     * Reports the sizes recorded at insert time, so later changes to the files on disk are not
     * reflected.
     */
    public long sizeBytes() {
        if (sizeStatement == null) {
            // sum of the stored tile file lengths
            sizeStatement = database.compileStatement("SELECT SUM(size) FROM cache;");
        }
        long l = sizeStatement.simpleQueryForLong();
        Logger.debug("MyTrails", "TileCacheManager: sizeBytes: " + l);
        return l;
    }

    public int countTilesForMap(final int mapId) {
        if (countByMapStatement == null) {
            countByMapStatement = database.compileStatement("SELECT COUNT(*) FROM cache WHERE map = ?;");
        }
        // The one shared statement is rebound for each map id before querying.
        countByMapStatement.bindLong(1, mapId);
        return (int) countByMapStatement.simpleQueryForLong();
    }

    public void queueAdd(TileKey k, int mapId) {
        // Setting idle before taking the lock tells a running pass to return soon, so this caller
        // does not wait out the whole pass. The set ignores a tile already queued.
        idle = true;
        synchronized (this) {
            toAdd.add(new QuickTile(k, mapId));
        }
    }

    /**
     * Deletes the row first and then the file, ignoring the file delete's result. Any failure is
     * logged, not thrown.
     */
    public synchronized void removeTile(final TileKey k, final int mapId) {
        try {
            if (deleteStatement == null) {
                deleteStatement = database.compileStatement("DELETE FROM cache WHERE map = ? AND x = ? AND y = ? AND z = ?;");
            }

            deleteStatement.bindLong(1, mapId);
            deleteStatement.bindLong(2, k.x);
            deleteStatement.bindLong(3, k.y);
            deleteStatement.bindLong(4, k.zoom);
            deleteStatement.execute();
            File pf = cachedTileFile(k, mapId);
            pf.delete();
        } catch (Throwable e) {
            Logger.errorWithThrowable("MyTrails", "TileCacheManager: ", e);
        }
    }


    /**
     * Performs the same full wipe as clearCache on this instance's database and logs failures at
     * debug level.
     */
    public void clear() {
        try {
            clearCache(database);
        } catch (Throwable e) {
            Logger.debugWithThrowable("MyTrails", "TileCacheManager: deleteAll", e);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the disk_cache key is read; the new limit applies from the next pass.
        if ("disk_cache".equals(key)) {
            diskCacheLimit = Integer.parseInt(prefs.getString("disk_cache", "1000"));
        }
    }

    /**
     * Deletes every file of the map, using a single holder whose mapId is set once, then removes
     * all of its rows in one statement.
     */
    public void removeMap(final int mapId) {
        Cursor c = database.query("cache", new String[]{"x", "y", "z"}, "map = " + mapId, null, null, null, null);
        QuickTile tile = new QuickTile();
        tile.mapId = mapId;
        while (c.moveToNext()) {
            tile.x = c.getInt(0);
            tile.y = c.getInt(1);
            tile.z = c.getInt(2);
            File pf = tileFile(tile);
            try {
                pf.delete();
            } catch (Throwable e) {
                Logger.error("MyTrails", "TileCacheManager: Couldn't delete " + pf);
            }
        }
        c.close();
        database.execSQL("DELETE FROM cache WHERE map = ?;", new Object[]{mapId});
    }

    @Override
    public void run() {
        try {
            // Waits two seconds before the first pass.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
        while (running) {
            if (paused) {
                try {
                    Logger.debug("MyTrails", "TileCacheManager: Waiting to be unpaused");
                    synchronized (this) {
                        // Woken by resumeWriter or by the release shutdown; the running check then
                        // lets shutdown end the thread.
                        this.wait();
                    }
                    Logger.debug("MyTrails", "TileCacheManager: Unpaused");
                    if (!running) return;
                } catch (InterruptedException e) {
                    Logger.warning("MyTrails", "TileCacheManager: Wait interrupted");
                }
            }

            // Cache bookkeeping is skipped while the renderer reports it is not idle.
            if (renderer == null || renderer.isIdle()) {
                persistPending();
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Logger.warning("MyTrails", "TileCacheManager: Wait interrupted");
            }
            // The pause is applied only here, after a pass and its sleep, so the next iteration
            // waits.
            if (pauseRequested) {
                pauseRequested = false;
                paused = true;
            }
        }
    }

    /**
     * Returns true only when the cached file exists and decodes. On success it queues a last_use
     * update; when decoding fails, it removes both the row and the file.
     */
    public boolean loadTile(final TileKey tk, final int mapId, final PoolableBitmap bitmap) {
        final File pf = cachedTileFile(tk, mapId);
        if (pf.exists()) {
            PoolableBitmapOptions options = TileLoader.bufferPool.acquire();
            // Asks the decoder to reuse the caller's bitmap memory, with options taken from and
            // returned to the shared pool.
            options.setInBitmap(bitmap.bitmap);
            // decodeFile returns null on failure, so bitmap.bitmap becomes null in that case.
            bitmap.bitmap = BitmapFactory.decodeFile(pf.toString(), options);
            TileLoader.bufferPool.release(options);
            if (bitmap.bitmap != null) {
                idle = true;
                synchronized (this) {
                    toTouch.add(new QuickTile(tk, mapId));
                }
                return true;
            } else {
                Logger.warning("MyTrails", "TileCacheManager: Decode of cached tile failed: " + pf.toString() + " - " + bitmap.id);
                removeTile(tk, mapId);
            }
        }
        return false;
    }

    public void setMapLimit(int mapId, int limit) {
        // Read on each later pass, which trims this map to at most limit rows, oldest first.
        mapLimits.put(mapId, limit);
    }
}
