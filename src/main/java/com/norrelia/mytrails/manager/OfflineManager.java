/*
 * Keeps the offline table, which ties offline map directories on storage to map entries held by
 * MapManager in the same database. init builds the single instance, opening a writable database,
 * and arranges a scan that runs when the next AppEvent.ContextRef is posted on the default
 * EventBus. The scan adds a row for each map name in a directory that is not yet recorded. The
 * other methods read, insert, update and delete rows by row id, by map id, or by path and map
 * name, using three statements compiled on first use.
 */
package com.norrelia.mytrails.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;

import com.norrelia.mytrails.MyTrails;
import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.model.OfflineMap;
import com.norrelia.mytrails.state.AppEvent;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This singleton class takes care of our offline maps database table.
 */
public class OfflineManager {

    /**
     * Null until init runs, so getInstance returns null before then.
     */
    public static OfflineManager instance;
    private SQLiteDatabase db = null;
    /**
     * Compiled on first use and then reused, with new parameters bound on each call.
     */
    private SQLiteStatement countStatement = null;
    private SQLiteStatement pathIdStatement = null;
    private SQLiteStatement mapIdStatement = null;
    /**
     * Map list store used by the scan to find or create the map entry each offline row points to.
     */
    MapManager mapStore;

    SharedPreferences prefs;

    public static OfflineManager getInstance() {
        return instance;
    }

    /**
     * Synchronized so concurrent first calls create one instance and arrange one scan; later calls
     * return the existing instance unchanged.
     */
    public synchronized static OfflineManager init(Context context) {
        if (instance == null) {
            instance = new OfflineManager(context);
            instance.scanOfflineMaps(context);
        }
        return instance;
    }

    private OfflineManager(final Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Opening is done while holding the MapManager class lock, and the loop retries every 100
        // ms until a writable database is obtained.
        synchronized (MapManager.class) {
            final SQLiteOpenHelper helper = new MapManager.DatabaseHelper(context);
            while (this.db == null) {
                try {
                    this.db = helper.getWritableDatabase();
                } catch (final Exception e) {
                    Logger.errorWithThrowable("MyTrails", "OfflineManager: OfflineManager", e);
                    try {
                        Thread.sleep(100);
                    } catch (final InterruptedException ex) {
                        Logger.errorWithThrowable("MyTrails", "OfflineManager: OfflineManager", ex);
                    }
                }
            }
        }
    }

    /**
     * The scan does not run here: it waits for the next ContextRef event and unregisters on
     * delivery, so each call runs it once.
     */
    private void scanOfflineMaps(Context context) {

        mapStore = MapManager.getInstance(context);
        EventBus.getDefault().register(new Object() {
            public void onEvent(final AppEvent.ContextRef event) {
                EventBus.getDefault().unregister(this);
                Logger.debug("MyTrails", "OfflineManager: onEvent " + event);
                int count = 0;
                synchronized (mapStore) {
                    // The offline folder comes from the offline_map_location preference, with the
                    // offline folder under the app base directory as the default; only its
                    // subdirectories are examined.
                    final File[] files = new File(prefs.getString("offline_map_location", new File(MyTrailsApp.getBaseDir(), "offline").getPath())).listFiles();
                    if (files != null) {
                        for (final File file : files) {
                            Logger.debug("MyTrails", "OfflineManager: Inventory offline " + file.toString());
                            if (file.isDirectory()) {
                                try {
                                    final OfflineMap offlineMap = new OfflineMap(file);
                                    for (final String name : offlineMap.getMapNames()) {
                                        // Names already recorded for this directory are skipped,
                                        // so repeated scans add only new maps.
                                        if (!OfflineManager.this.existsByPathAndName(file.toString(), name)) {
                                            offlineMap.setMgmName(name);
                                            final ArrayList<Integer> mapIds = OfflineManager.this.mapStore.getMapIdsForOffline(offlineMap);
                                            // An existing map entry for the offline map is reused,
                                            // taking the first id found; otherwise a new MgmLoader
                                            // entry is created with its mgm_name and path
                                            // parameters.
                                            if (mapIds.size() != 0) {
                                                offlineMap.setMapId(mapIds.get(0));
                                            } else {
                                                // A map named MyTrails is listed under its directory
                                                // name, e.g. a directory alps holding the MyTrails
                                                // map gives a map named alps.
                                                final String mapName = name.equals("MyTrails") ? file.getName() : offlineMap.getMgmName();
                                                final int mapId = OfflineManager.this.mapStore.insertMap(mapName, "MgmLoader");
                                                OfflineManager.this.mapStore.setParam(mapId, "mgm_name", name, false);
                                                OfflineManager.this.mapStore.setParam(mapId, "path", offlineMap.getPath(), false);
                                                offlineMap.setMapId(mapId);
                                            }
                                            Logger.debug("MyTrails", "OfflineManager: created offline " + OfflineManager.this.insertMap(offlineMap));
                                            count++;
                                        }
                                    }
                                } catch (final IOException e) {
                                    Logger.warning("MyTrails", "OfflineManager: Trying to load mgm parameters " + e.toString());
                                }
                            }
                        }
                    }
                }
                // A toast is shown only when at least one new row was added.
                if (count != 0) {
                    MyTrails.showToastOnUi(context.getString(R.string.initialized_offline_maps), 0);
                }
            }
        });
    }

    /**
     * The new row id is also stored on the map object, and a failed insert throws instead of
     * returning -1.
     */
    public int insertMap(final OfflineMap offlineMap) {
        final ContentValues values = new ContentValues();
        values.put("map_id", offlineMap.getMapId());
        values.put("secure", offlineMap.isSecure());
        values.put("path", offlineMap.getPath());
        values.put("mgm_name", offlineMap.getMgmName());
        values.put("area_definition", offlineMap.getTokenAreaDefinition());
        final int id = (int) this.db.insertOrThrow("offline", "path", values);
        offlineMap.setRowId(id);
        return id;
    }

    /**
     * Returns how many rows have this path and map name, and 0 if the query yields no row.
     */
    public int countByPathAndName(final String path, final String name) {
        if (this.countStatement == null) {
            this.countStatement = this.db.compileStatement("SELECT COUNT(*) FROM offline WHERE path = ? AND mgm_name = ?;");
        }
        try {
            this.countStatement.bindString(1, path);
            this.countStatement.bindString(2, name);
            final long result = this.countStatement.simpleQueryForLong();
            return (int) result;
        } catch (final SQLiteDoneException e) {
            Logger.debugWithThrowable("MyTrails", "OfflineManager: countPathAndName", e);
            return 0;
        }
    }

    /**
     * Appends every row of the offline table to the builder under the heading Offline.
     */
    public void dumpOffline(final StringBuilder s) {

        final Cursor cursor = this.db.query("offline", null, null, null, null, null, null);
        AppUtil.dumpCursor(cursor, "Offline", s);

    }

    public boolean existsByPathAndName(final String path, final String name) {
        return countByPathAndName(path, name) != 0;
    }

    /**
     * Returns the _id of the first row found for the map id, or -1 when there is none.
     */
    public int findIdByMapId(int mapId) {
        if (this.mapIdStatement == null) {
            this.mapIdStatement = this.db.compileStatement("SELECT _id FROM offline WHERE map_id = ?;");
        }
        try {
            this.mapIdStatement.bindLong(1, mapId);
            return (int) this.mapIdStatement.simpleQueryForLong();
        } catch (final SQLiteDoneException e) {
            return -1;
        }
    }

    /**
     * Returns the _id of the first row with this path and map name, or -1 when there is none.
     */
    public int findIdByPathAndName(final String path, final String mgmName) {
        if (this.pathIdStatement == null) {
            this.pathIdStatement = this.db.compileStatement("SELECT _id FROM offline WHERE path = ? AND mgm_name = ?;");
        }
        try {
            this.pathIdStatement.bindString(1, path);
            this.pathIdStatement.bindString(2, mgmName);
            return (int) this.pathIdStatement.simpleQueryForLong();
        } catch (final SQLiteDoneException e) {
            return -1;
        }
    }

    /**
     * @return An ordered list of all our offline maps
     */
    public ArrayList<MapManager.MapItem> listOfflineMaps() {
        // The inner join leaves out offline rows without a matching map entry. Each item pairs the
        // map name with the offline row id, sorted by map order.
        final String query = "SELECT offline._id, maps.name FROM offline,maps WHERE offline.map_id = maps._id ORDER BY maps.map_order";
        final Cursor c = this.db.rawQuery(query, null);
        final ArrayList<MapManager.MapItem> list = new ArrayList<>(c.getCount());
        while (c.moveToNext()) {
            list.add(new MapManager.MapItem(c.getString(1), c.getInt(0)));
        }
        c.close();
        return list;
    }

    public OfflineMap loadMap(final int rowId) {
        final OfflineMap map = new OfflineMap(rowId);
        if (!fillMap(map)) {
            return null;
        }
        return map;
    }

    /**
     * A map without a row id is first located by path and map name. The row is then copied into
     * the map, and false is returned if either step finds nothing.
     */
    public boolean fillMap(final OfflineMap map) {
        if (map.getRowId() == -1) {
            final int rowId = findIdByPathAndName(map.getPath(), map.getMgmName());
            if (rowId == -1) {
                return false;
            }
            map.setRowId(rowId);
        }
        final Cursor c = this.db.query("offline", null, "_id = ?", new String[]{"" + map.getRowId()}, null, null, null);
        if (c.moveToNext()) {
            map.setMapId(c.getInt(c.getColumnIndex("map_id")));
            // Secure is stored as 1 or 0, so only 1 reads back as true.
            map.setSecure(c.getInt(c.getColumnIndex("secure")) == 1);
            map.setPath(c.getString(c.getColumnIndex("path")));
            map.setMgmName(c.getString(c.getColumnIndex("mgm_name")));
            map.setTokenAreaDefinition(c.getString(c.getColumnIndex("area_definition")));
            c.close();
            return true;
        }
        c.close();
        return false;
    }

    /**
     * Removes only the offline row; the map entry it points to is left in place.
     */
    public void deleteMap(final int rowId) {
        this.db.delete("offline", "_id = ?", new String[]{"" + rowId});
    }

    /**
     * Every row is deleted at once, but the rescan runs only when the next ContextRef event
     * arrives.
     */
    public void resetOffline(Context context) {
        this.db.execSQL("DELETE FROM offline");
        scanOfflineMaps(context);
    }

    /**
     * Overwrites all columns of the row matched by the map's row id and returns the number of rows
     * changed.
     */
    public int updateMap(final OfflineMap map) {
        final ContentValues values = new ContentValues();
        values.put("map_id", map.getMapId());
        values.put("secure", map.isSecure());
        values.put("path", map.getPath());
        values.put("mgm_name", map.getMgmName());
        values.put("area_definition", map.getTokenAreaDefinition());
        return this.db.update("offline", values, "_id = ?", new String[]{"" + map.getRowId()});
    }

}
