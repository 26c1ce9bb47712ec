/*
 * Keeps the app's waypoints in the SQLite "waypoints" table and holds a row-id-keyed memory cache
 * of those belonging to tracks that the TrackManager reports as loaded, plus track ids -2 and -1.
 * Reads try the cache first and fall back to queries, whose results are returned but not cached.
 * Most database calls lock on the shared TrackManager object, while setColor and search lock on
 * this manager. Inserts, updates and single or batch deletes post a TrackEvent2 on the default
 * EventBus after the lock is released. The single instance comes from getOrCreate, which readies
 * TrackManager before opening the database and loading the cache.
 */
package com.norrelia.mytrails.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.norrelia.mytrails.MyTrails;
import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.model.Analytics;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.Waypoint;
import com.norrelia.mytrails.state.TrackEvent2;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import de.greenrobot.event.EventBus;

public class WaypointManager {
    /**
     * Projection for the list cursors from search and queryByTracks; track_name is a correlated
     * subquery on the tracks table, so it is read per row and is null when no track matches.
     */
    public static final String[] columns = new String[]{
            "name",
            "description",
            "color",
            BaseColumns._ID,
            "rating",
            "tags",
            "pause_duration",
            "(SELECT name FROM tracks WHERE tracks._id = track_id) AS track_name",
            "track_id"
    };
    /**
     * Stays null until getOrCreate has finished setup, so getInstance() can return null early in
     * startup.
     */
    public static WaypointManager instance;
    /**
     * Initial capacity 100, load factor 0.75 and concurrency level 1; keys are waypoint row ids
     * and values are the same Waypoint objects handed to callers, so changes to a returned cached
     * object are seen by every reader.
     */
    final ConcurrentHashMap<Integer, Waypoint> waypointCache = new ConcurrentHashMap<Integer, Waypoint>(100, 0.75f, 1);
    TrackManager trackManager;
    private SQLiteDatabase database = null;
    /**
     * These three statements are compiled on first use and reused; each call rebinds every
     * placeholder before running, so earlier bindings never leak into a later call.
     */
    private SQLiteStatement trackCountStatement = null;
    private SQLiteStatement pauseCountStatement = null;
    private SQLiteStatement setColorStatement = null;

    /**
     * Retries getWritableDatabase every 100 ms until it succeeds, so construction blocks the
     * calling thread for as long as opening fails; an interrupted sleep is only logged and the
     * loop goes on.
     */
    private WaypointManager(Context context) {
        SQLiteOpenHelper openHelper = new TrackManager.TrackDbHelper(context);
        while (database == null) {
            try {
                database = openHelper.getWritableDatabase();
            } catch (Exception e) {
                Logger.error("MyTrails", "WaypointManager: WaypointManager", e);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    Logger.error("MyTrails", "WaypointManager: WaypointManager", e1);
                }
            }
        }
    }

    /**
     * The cursor must carry every waypoints column, as the null-projection queries in this class
     * do. The pause_duration column is read into the photo count, and a NULL alt leaves the
     * altitude unset.
     */
    private Waypoint cursorToWaypoint(Cursor cursor) {
        Waypoint waypoint = new Waypoint(-5);
        waypoint.setRowId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
        waypoint.setTrackId(cursor.getInt(cursor.getColumnIndex("track_id")));
        waypoint.setName(cursor.getString(cursor.getColumnIndex("name")));
        waypoint.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        waypoint.setTime(cursor.getLong(cursor.getColumnIndex("timestamp")));
        waypoint.setColor(cursor.getInt(cursor.getColumnIndex("color")));
        // Any stored value other than 1 reads as false.
        waypoint.setUseTrackColor(cursor.getInt(cursor.getColumnIndex("use_track_color")) == 1);
        waypoint.setPhotoCount(cursor.getInt(cursor.getColumnIndex("pause_duration")));
        waypoint.setLatitude(cursor.getFloat(cursor.getColumnIndex("lat")));
        waypoint.setLongitude(cursor.getFloat(cursor.getColumnIndex("lon")));
        if (!cursor.isNull(cursor.getColumnIndex("alt"))) {
            waypoint.setAltitude(cursor.getInt(cursor.getColumnIndex("alt")));
        }
        waypoint.setTags(cursor.getString(cursor.getColumnIndex("tags")));
        waypoint.setRating(cursor.getInt(cursor.getColumnIndex("rating")));
        return waypoint;
    }

    public static WaypointManager getInstance() {
        return instance;
    }

    /**
     * The class lock makes concurrent first calls build only one manager.
     */
    public static synchronized WaypointManager getOrCreate(Context context) {
        // A new TrackManager takes its waypoint store from this method, so it is created first
        // and that nested call builds the one manager.
        TrackManager.getOrCreate(context);
        if (instance == null) {
            final WaypointManager manager = new WaypointManager(context);
            // The instance is published after setup(), so getInstance() returns it only once the
            // cache has loaded.
            manager.setup(context);
            instance = manager;
        }
        return instance;
    }

    /**
     * Needs the database already open; it fetches the TrackManager before loadCache because
     * loadCache locks on it and asks it for visible track ids.
     */
    private void setup(Context context) {
        trackManager = TrackManager.getOrCreate(context);
        loadCache();

        try {
            // A failed count is only logged, so setup still finishes and the instance is
            // published.
            final long waypointCount = database.compileStatement("SELECT COUNT(*) FROM waypoints").simpleQueryForLong();
            Analytics.logQuantityEvent("max_waypoints", waypointCount);
        } catch (SQLException e) {
            Logger.error("MyTrails", "WaypointManager: run", e);
        }
    }

    /**
     * Always queries the table and never reads or fills the cache; it returns null when no row has
     * this id.
     */
    public Waypoint queryWaypoint(int ID) {
        Waypoint waypoint = null;
        synchronized (trackManager) {
            Cursor c = database.query("waypoints", null, BaseColumns._ID + " = ?", new String[]{Integer.toString(ID)}, null, null, null);
            if (c.moveToNext()) {
                waypoint = cursorToWaypoint(c);
            }
            c.close();
        }
        return waypoint;
    }

    /**
     * Placeholder 1 is the color and placeholder 2 the row id, matching the SQL order rather than
     * the bind order. The cached object, if there is one, is changed in place, and no event is
     * posted.
     */
    public synchronized void setColor(int waypointId, int color) {
        Logger.debug("MyTrails", "WaypointManager: setColor " + waypointId);
        if (setColorStatement == null) {
            setColorStatement = database.compileStatement("UPDATE waypoints SET color = ?  WHERE _id = ?;");
        }
        setColorStatement.bindLong(2, waypointId);
        setColorStatement.bindLong(1, color);
        setColorStatement.execute();
        final Waypoint waypoint = waypointCache.get(waypointId);
        if (waypoint != null) {
            waypoint.setColor(color);
        }
    }

    /**
     * Only the cache is touched. The ConcurrentHashMap iterator supports remove while other
     * threads keep using the map.
     */
    public void evictTrack(int trackId) {
        final Iterator<Waypoint> iterator = waypointCache.values().iterator();
        while (iterator.hasNext()) {
            Waypoint waypoint = iterator.next();
            if (waypoint.getTrackId() == trackId) {
                iterator.remove();
            }
        }
    }

    /**
     * Rewrites every mapped column of the row with this id. Because alt is left out when the
     * waypoint has no altitude, the stored altitude then keeps its old value. The cache is not
     * touched.
     */
    public void update(Waypoint waypoint) {
        synchronized (trackManager) {
            final ContentValues contentValues = toContentValues(waypoint);
            database.update("waypoints", contentValues, BaseColumns._ID + " = " + waypoint.getRowId(), null);
        }
        EventBus.getDefault().post(new TrackEvent2(waypoint.getRowId(), 0));
    }

    /**
     * Clears the table in one statement and posts no event.
     */
    public void deleteAll() {
        synchronized (trackManager) {
            database.execSQL("DELETE FROM waypoints");
        }
    }

    /**
     * A waypoint with track id -5 is logged as an exception and nothing is written or posted.
     */
    public void save(Waypoint waypoint) {
        if (waypoint.getTrackId() == -5) {
            Logger.logException(new RuntimeException("Trying to save a waypoint not associated with a track"));
            return;
        }

        synchronized (trackManager) {
            final ContentValues contentValues = toContentValues(waypoint);
            // SQLiteDatabase.insert returns -1 on failure; such a waypoint is neither cached nor
            // announced.
            long newRowId = database.insert("waypoints", null, contentValues);
            if (newRowId == -1) {
                Logger.logException(new RuntimeException("Waypoint insert failed"));
                return;
            }
            // The row id assigned by SQLite is written back into the caller's object, which is the
            // object that may be cached next.
            waypoint.setRowId((int) newRowId);
            int trackId = waypoint.getTrackId();
            // Mirrors loadCache's selection, visible tracks plus -2 and -1, so a new waypoint is
            // cached only when its track's waypoints are cached too.
            if (trackId == -2 || trackId == -1 || trackManager.isLoaded(trackId)) {
                waypointCache.put(waypoint.getRowId(), waypoint);
            }
        }
        EventBus.getDefault().post(new TrackEvent2(waypoint.getRowId(), 0));
    }

    /**
     * The row id is never included, so insert gets a new id and update cannot change it.
     */
    private ContentValues toContentValues(Waypoint waypoint) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("track_id", waypoint.getTrackId());
        contentValues.put("name", waypoint.getName());
        contentValues.put("description", waypoint.getDescription());
        contentValues.put("timestamp", waypoint.getTime());
        contentValues.put("color", waypoint.getColor());
        contentValues.put("use_track_color", waypoint.usesTrackColor());
        contentValues.put("pause_duration", waypoint.getPhotoCount());
        contentValues.put("lon", waypoint.getLongitude());
        contentValues.put("lat", waypoint.getLatitude());
        if (waypoint.hasAltitude()) {
            contentValues.put("alt", waypoint.getAltitude());
        }
        contentValues.put("tags", waypoint.getTags());
        contentValues.put("rating", waypoint.getRating());
        return contentValues;
    }

    /**
     * Only cached waypoints of the old track are considered. Each one is copied and inserted as a
     * new row under the new track id, while the original rows and cache entries stay as they were.
     */
    public void reassignTrack(int oldTrackId, int newTrackId) {
        for (Waypoint waypoint : waypointCache.values()) {
            if (waypoint.getTrackId() == oldTrackId) {
                Waypoint copy = new Waypoint(waypoint);
                copy.setTrackId(newTrackId);
                save(copy);
            }
        }
    }

    /**
     * Counts the track's rows whose pause_duration is not zero.
     */
    public int countPauses(int trackId) {
        synchronized (trackManager) {
            if (pauseCountStatement == null) {
                pauseCountStatement = database.compileStatement("SELECT COUNT(*) FROM waypoints WHERE pause_duration != 0 AND track_id = ?;");
            }
            pauseCountStatement.bindLong(1, trackId);
            return (int) pauseCountStatement.simpleQueryForLong();
        }
    }

    public int countByTrack(int trackId) {
        synchronized (trackManager) {
            if (trackCountStatement == null) {
                trackCountStatement = database.compileStatement("SELECT COUNT(*) FROM waypoints WHERE track_id = ?;");
            }
            trackCountStatement.bindLong(1, trackId);
            return (int) trackCountStatement.simpleQueryForLong();
        }
    }

    /**
     * Evicting and deleting happen under the same lock so no reader sees cache entries for rows
     * that are being removed; no event is posted.
     */
    public void deleteByTrack(int trackId) {
        synchronized (trackManager) {
            evictTrack(trackId);
            database.delete("waypoints", "track_id = " + trackId, null);
        }
    }

    /**
     * Event code 2 is posted with the removed id; save and update use code 0.
     */
    public void deleteById(int waypointId) {
        synchronized (trackManager) {
            database.delete("waypoints", BaseColumns._ID + " = " + waypointId, null);
            waypointCache.remove(waypointId);
        }
        EventBus.getDefault().post(new TrackEvent2(waypointId, 2));
    }

    /**
     * Arrays.toString turns ids {3, 8} into "[3, 8]", which becomes the SQL list "(3, 8)". One
     * event with id -1 is posted for the whole batch.
     */
    public void deleteByIds(int... ids) {
        synchronized (trackManager) {
            String where = Arrays.toString(ids).replace("[", "(").replace("]", ")");
            database.delete("waypoints", BaseColumns._ID + " IN " + where, null);
            for (int id : ids) {
                waypointCache.remove(id);
            }
        }
        EventBus.getDefault().post(new TrackEvent2(-1, 2));
    }

    /**
     * The full table is dumped through AppUtil into the caller's builder while the lock is held.
     */
    public void dump(StringBuilder output) {
        synchronized (trackManager) {
            Cursor c = database.query("waypoints", null, null, null, null, null, null);
            AppUtil.dumpCursor(c, "Waypoints", output);
        }
    }

    /**
     * A row loaded from the database after a cache miss is returned without being cached, so each
     * later call for that id queries again; null means no such row.
     */
    public Waypoint getWaypoint(int id) {
        Waypoint waypoint = waypointCache.get(id);
        if (waypoint == null) {
            synchronized (trackManager) {
                Cursor c = database.query("waypoints", null, BaseColumns._ID + " = ?", new String[]{"" + id}, null, null, null);
                if (c.moveToNext()) {
                    waypoint = cursorToWaypoint(c);
                }
                c.close();
            }
        }

        return waypoint;
    }

    /**
     * Cached hits come first in argument order, followed by database rows in query order. For ids
     * 4, 7 and 9 with only 7 cached, the result is 7 and then 4 and 9. Ids with no row are simply
     * absent, and a repeated cached id appears once per occurrence.
     */
    public ArrayList<Waypoint> getWaypoints(int... waypointIds) {
        ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
        ArrayList<Integer> idsToLoad = new ArrayList<Integer>();
        for (int waypointId : waypointIds) {
            final Waypoint waypoint = waypointCache.get(waypointId);
            if (waypoint != null) {
                waypoints.add(waypoint);
            } else {
                idsToLoad.add(waypointId);
            }
        }
        if (!idsToLoad.isEmpty()) {
            String where = Arrays.toString(idsToLoad.toArray()).replace("[", "(").replace("]", ")");
            synchronized (trackManager) {
                Cursor c = database.query("waypoints", null, BaseColumns._ID + " IN " + where, null, null, null, null);
                while (c.moveToNext()) {
                    waypoints.add(cursorToWaypoint(c));
                }
                c.close();
            }
        }
        return waypoints;
    }

    /**
     * Each track is served from the cache if the TrackManager reports it loaded and from a fresh
     * query otherwise; a track id given twice has its waypoints added twice.
     */
    public ArrayList<Waypoint> getWaypointsForTracks(int... trackIds) {
        ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();

        for (int trackId : trackIds) {
            final boolean cached = trackManager.isLoaded(trackId);
            if (cached) {
                for (Waypoint waypoint : waypointCache.values()) {
                    if (waypoint.getTrackId() == trackId) {
                        waypoints.add(waypoint);
                    }
                }
            } else {
                final ArrayList<Waypoint> trackWaypoints = loadWaypointsByTracks(trackId);
                waypoints.addAll(trackWaypoints);
            }
        }
        return waypoints;
    }

    /**
     * Adds the pause_duration value of this track's waypoints that report hasPhotos.
     */
    public int getTotalPauseDuration(int trackId) {
        int count = 0;
        final ArrayList<Waypoint> waypoints = getWaypointsForTracks(trackId);
        for (Waypoint waypoint : waypoints) {
            if (waypoint.hasPhotos()) {
                if (waypoint.getTrackId() == trackId) {
                    count += waypoint.getPhotoCount();
                }
            }
        }
        return count;
    }

    /**
     * Adds every entry's value without filtering, and an empty list gives 0.
     */
    public int sumPauseDurations(List<Waypoint> waypoints) {
        int count = 0;
        for (Waypoint waypoint : waypoints) {
            count += waypoint.getPhotoCount();
        }
        return count;
    }

    /**
     * Returns how much of [begin, end] is covered by this track's pauses, with each pause lasting
     * its stored value in seconds from its timestamp.
     */
    public long getPauseTimeBetween(int trackId, long begin, long end) {
        long count = 0;
        final ArrayList<Waypoint> waypoints = getWaypointsForTracks(trackId);
        for (Waypoint waypoint : waypoints) {
            if (waypoint.hasPhotos()) {
                final long pauseStart = waypoint.getTime();
                // For begin 10000 and end 20000, a pause at 15000 lasting 10 s ends at 25000. It
                // starts inside the window but ends after it, so the later branch adds 20000 -
                // 15000 = 5000.
                final long end1 = pauseStart + waypoint.getPhotoCount() * 1000;
                // A pause that straddles the whole window returns the window length at once and
                // ignores the other waypoints.
                if (pauseStart > end || end1 < begin) {
                    // waypoint outside window
                } else if (pauseStart < begin && end1 > end) {
                    // window is in the middle of waypoint
                    return (int) (end - begin);
                } else if (pauseStart >= begin && end1 <= end) {
                    // waypoint within window
                    count += end1 - pauseStart;
                } else if (pauseStart >= begin) {
                    // waypoint start within window
                    count += end - pauseStart;
                } else {
                    // waypoint end within window
                    count += end1 - begin;
                }
            }
        }
        return count;
    }

    /**
     * The HashSet drops repeated ids before they are joined into the IN list, and DISTINCT makes
     * each track id appear once; the array length is the cursor's row count, and the order is
     * whatever SQLite returns.
     */
    public int[] getTrackIds(int[] waypointIds) {
        final HashSet<Integer> ids = new HashSet<Integer>();
        for (int waypointId : waypointIds) {
            ids.add(waypointId);
        }
        Cursor c = database.rawQuery("SELECT DISTINCT(track_id) FROM waypoints WHERE " + BaseColumns._ID + " IN (" + TextUtils.join(",", ids) + ")", null);
        int[] trackIds = new int[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            trackIds[i] = c.getInt(0);
            i++;
        }
        AppUtil.closeCursor(c);
        return trackIds;
    }

    /**
     * Reads only the cache and returns null for any waypoint whose track is not cached.
     */
    public Waypoint getCached(int trackPointId) {
        return waypointCache.get(trackPointId);
    }

    /**
     * Returns the map's live values view, so it reflects later cache changes.
     */
    public Collection<Waypoint> getCachedWaypoints() {
        return waypointCache.values();
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor queryTrackWaypoints(int trackId) {
        synchronized (trackManager) {
            return database.query("waypoints", new String[]{"name", "description", "color", "use_track_color", BaseColumns._ID}, "track_id = " + trackId, null, null, null, null);
        }
    }

    /**
     * A sort of gps_distance orders by the squared latitude and longitude difference from the
     * recorder's last point, and map_distance does the same from the map centre. Without that
     * reference the sort is dropped. Any other sort string is used as the ORDER BY expression.
     */
    public synchronized Cursor search(String term, String sort, boolean ascending, boolean hidePauses) {
        final boolean hasSearchTerm = !TextUtils.isEmpty(term);
        String where = null;
        String sortOrder = sort;
        // distance sorts order by the squared distance to a reference location
        if ("gps_distance".equals(sort)) {
            if (MyTrailsApp.getRecorder() != null && MyTrailsApp.getRecorder().getLastLocation() != null) {
                final BasicLocation location = MyTrailsApp.getRecorder().getLastGeoPoint();
                sortOrder = "(lat - " + location.latitude + ") * (lat - " + location.latitude + ") + (lon - " + location.longitude + ") * (lon - " + location.longitude + ")";
            } else {
                sortOrder = null;
            }
        } else if ("map_distance".equals(sort)) {
            if (MyTrails.getInstance() != null && MyTrails.getInstance().getMapFragment() != null && MyTrails.getInstance().getMapFragment().getCenter() != null) {
                final BasicLocation mapCenter = MyTrails.getInstance().getMapFragment().getCenter();
                sortOrder = "(lat - " + mapCenter.latitude + ") * (lat - " + mapCenter.latitude + ") + (lon - " + mapCenter.longitude + ") * (lon - " + mapCenter.longitude + ")";
            } else {
                sortOrder = null;
            }
        }
        // ?1 appears three times but is bound once, so the term is matched inside name,
        // description or tags.
        if (hasSearchTerm) {
            where = "(name LIKE '%' || ?1 || '%' OR description LIKE '%' || ?1 || '%' OR tags LIKE '%' || ?1 || '%')";
        }
        // With term "lake" and hidePauses set, the filter becomes the term clause AND
        // pause_duration = 0; without a term it is just pause_duration = 0.
        if (hidePauses) {
            where = (hasSearchTerm ? where + " AND " : "") + "pause_duration = 0";
        }
        // An empty or null sort order leaves rows in table order with no ORDER BY.
        return database.query("waypoints", columns, where, hasSearchTerm ? new String[]{term} : null, null, null, !TextUtils.isEmpty(sortOrder) ? (sortOrder + " " + (ascending ? "ASC" : "DESC")) : null);
    }

    /**
     * Uses the same bracket-to-parenthesis list as deleteByIds; the caller must close the cursor.
     */
    public Cursor queryByTracks(int[] trackIds) {
        synchronized (trackManager) {
            String selection = Arrays.toString(trackIds).replace("[", "(").replace("]", ")");
            Cursor cursor = database.query("waypoints", columns, "track_id IN " + selection, null, null, null, null);
            return cursor;
        }
    }

    /**
     * Adds to the cache without clearing it, so existing entries remain and rows that are read
     * again replace their entries.
     */
    public void loadCache() {
        synchronized (trackManager) {
            final StringBuilder trackIdSelection = trackManager.getVisibleTrackIds();
            // If the visible ids come back as "3,5,", appending gives "3,5,-2,-1,", and cutting
            // the last character leaves "3,5,-2,-1".
            trackIdSelection.append(-2).append(",").append(-1).append(",");
            String selection = trackIdSelection.substring(0, trackIdSelection.length() - 1);
            Cursor c = database.query("waypoints", null, "track_id IN (" + selection + ")", null, null, null, null);

            while (c.moveToNext()) {
                final Waypoint w = cursorToWaypoint(c);
                waypointCache.put(w.getRowId(), w);
            }
            c.close();
        }
    }

    /**
     * A null array returns null and an empty one an empty list. One query runs per track id, and
     * the results are not cached.
     */
    public ArrayList<Waypoint> loadWaypointsByTracks(int... trackIds) {
        if (trackIds == null) return null;
        ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
        for (int trackId : trackIds) {
            final Cursor c = database.query("waypoints", null, "track_id = " + trackId, null, null, null, null);
            while (c.moveToNext()) {
                final Waypoint w = cursorToWaypoint(c);
                waypoints.add(w);
            }
            c.close();
        }
        return waypoints;
    }

    /**
     * Caches every row of the given track, replacing cache entries that have the same row ids.
     */
    public void loadCacheForTrack(int trackId) {
        synchronized (trackManager) {
            Cursor c = database.query("waypoints", null, "track_id = " + trackId, null, null, null, null);

            while (c.moveToNext()) {
                final Waypoint w = cursorToWaypoint(c);
                waypointCache.put(w.getRowId(), w);
            }
            c.close();
        }
    }

}
