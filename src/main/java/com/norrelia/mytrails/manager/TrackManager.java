/*
 * Keeps a SQLite catalogue of tracks imported from GPX files, and keeps the visible ones loaded in
 * memory for the rest of the app. Two worker threads do the slow work. GpxLoader parses queued
 * local files and downloaded online tracks into rows through loadFromGpx. CachedTrackLoader loads
 * each visible row from its binary cache or from its GPX into the shared loadedTracks map. The
 * "visible" column is the single source of truth: every visibility change ends in
 * reconcileLoadedTracks, which queues newly visible ids and evicts hidden ones. The singleton must
 * be built through getOrCreate, which opens the database before initialize creates both loaders
 * and starts the first reconciliation.
 */
package com.norrelia.mytrails.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;

import androidx.documentfile.provider.DocumentFile;

import com.norrelia.mytrails.MyTrails;
import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.TrackerService;
import com.norrelia.mytrails.account.Download;
import com.norrelia.mytrails.compat.DocumentFileUtil;
import com.norrelia.mytrails.model.Analytics;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.DropboxApi;
import com.norrelia.mytrails.util.Logger;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okio.BufferedSink;
import okio.Okio;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Single shared manager. Its synchronized methods serialize database access and the reuse of the
 * compiled statements below, while loadedTracks uses its own monitor so the loader thread can
 * publish tracks without taking the manager lock.
 */
public class TrackManager {

    /**
     * Projection used by queryTracks and queryTracksByIds. The tenth entry is a correlated
     * subquery, so each returned row also carries the number of waypoints whose track_id matches
     * it, under the alias "waypoints".
     */
    public static final String[] COLUMNS = {"name", "description", "distance", "duration", "color", "colorize", "nr_points", "visible", "_id", "(SELECT COUNT(*) FROM waypoints WHERE track_id = tracks._id) AS waypoints", "rating", "cum_climb", "gpx_filename", "tags"};

    /**
     * Assigned only by getOrCreate, so it stays null, and getInstance returns null, until the
     * first getOrCreate call.
     */
    public static TrackManager instance;

    /**
     * Opened in the constructor, which does not return until this is non-null.
     */
    private SQLiteDatabase database = null;
    /**
     * Each compiled statement is created the first time a method needs it and is re-bound on every
     * call, so each one holds the bindings of its last caller.
     */
    private SQLiteStatement cacheTimestampStatement = null;
    private SQLiteStatement visibleStatement = null;
    private SQLiteStatement colorStatement = null;
    private SQLiteStatement nameStatement = null;
    private SQLiteStatement idStatement = null;
    private SQLiteStatement gpxFilenameStatement = null;
    private SQLiteStatement countStatement = null;

    Context context;
    /**
     * Maps a track id to the CachedTrack handle shared by every listener asking for that id;
     * CachedTrack.removeListener drops the entry once its last listener leaves.
     */
    HashMap<Integer, CachedTrack> cachedTracks = new HashMap<>();
    /**
     * Waypoint store; track deletion, eviction and reloading all clear or refresh its per-track
     * data alongside the tracks table.
     */
    WaypointManager fileStore;
    /**
     * Folder for the per-track binary cache files named by gpxFile(int).
     */
    private File tracksDir;

    GpxLoader gpxLoader = null;
    CachedTrackLoader cacheLoader = null;
    /**
     * In-memory tracks keyed by id. Entries are added by CachedTrackLoader and by writeTrackToDb
     * for visible tracks, and are removed only by reconcileLoadedTracks; writes happen under this
     * map's own monitor.
     */
    final HashMap<Integer, TrackReadOnly> loadedTracks = new HashMap<>();

    /**
     * Set to true by GpxLoader.clearQueue and back to false whenever GpxLoader finds its queue
     * empty.
     */
    boolean loading = false;
    /**
     * SystemClock.uptimeMillis of the last touch() call; it is only comparable with other uptime
     * values.
     */
    long lastTouch = 0;

    /**
     * Receives tracks as CachedTrackLoader publishes or reconcileLoadedTracks evicts them, and as
     * the loadTracks background thread finishes reading them.
     */
    public interface TrackListener {
        void onTrackLoaded(TrackReadOnly track);
        void onTrackUnloaded(TrackReadOnly track);
    }

    /**
     * Callbacks run on the GpxLoader thread, not on the caller's thread.
     */
    public interface GpxLoadListener {
        void onLoadingChanged(boolean loading);

        void onLoadFailed(DocumentFile file);

        void onLoaded(DocumentFile file);
    }

    /**
     * Handle shared by all listeners of one track id. Its track field is null until the loadTracks
     * thread fills it, unless the track was already in loadedTracks.
     */
    public class CachedTrack {
        private HashSet<TrackListener> listeners;
        public int trackId;
        public TrackReadOnly track;

        public CachedTrack(int trackId, TrackListener listener) {
            this.trackId = trackId;
            this.listeners = new HashSet<>();
            this.listeners.add(listener);
        }

        public void addListener(TrackListener listener) {
            synchronized (this.listeners) {
                this.listeners.add(listener);
            }
        }

        /**
         * Once the last listener is removed, the handle is taken out of cachedTracks, so a later
         * loadTracks for the same id builds a fresh handle and reads the track again.
         */
        public void removeListener(TrackListener listener) {
            synchronized (this.listeners) {
                this.listeners.remove(listener);
                if (this.listeners.isEmpty()) {
                    cachedTracks.remove(this.trackId);
                }
            }
        }

        public String toString() {
            return "CachedTrack {listeners=" + this.listeners.toString() + ", trackId=" + this.trackId + ", track=" + this.track + "}";
        }
    }

    public static TrackManager getInstance() {
        return instance;
    }

    /**
     * Opening the database may already run onCreate or onUpgrade for schema version 20. The
     * explicit onUpgrade from 4 then re-runs every step from case 4 onward. Each of those steps
     * adds columns through execSafely, which logs and skips "duplicate column name" errors, so
     * columns that already exist do not stop the pass.
     */
    public static void upgradeDatabase(Context context) {
        TrackDbHelper helper = new TrackDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.onUpgrade(db, 4, 20);
        db.close();
    }

    /**
     * Synchronized on the class so that concurrent first calls build only one manager. initialize
     * runs after construction because it starts a thread that needs the open database and both
     * loaders.
     */
    public static synchronized TrackManager getOrCreate(Context context) {
        if (instance == null) {
            instance = new TrackManager(context);
            instance.initialize(context);
        }
        return instance;
    }

    /**
     * Retries every 100 ms until getWritableDatabase succeeds, sleeping between tries. An
     * interrupt only shortens the sleep; it does not end the loop.
     */
    private TrackManager(Context context) {
        this.context = context;
        SQLiteOpenHelper helper = new TrackDbHelper(context);

        while (this.database == null) {
            try {
                this.database = helper.getWritableDatabase();
            } catch (Exception e) {
                Logger.errorWithThrowable("MyTrails", "TrackManager: TrackManager", e);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    Logger.errorWithThrowable("MyTrails", "TrackManager: TrackManager", e1);
                }
            }
        }
    }

    /**
     * Wires up the waypoint store and cache folder, moves the cache from the old base folder,
     * creates the loaders, and then on a separate thread logs the track count and runs the first
     * reconcileLoadedTracks.
     */
    private void initialize(Context context) {
        this.fileStore = WaypointManager.getOrCreate(context);
        this.tracksDir = new File(MyTrailsApp.getInstance().getCacheBase(), "tracks");
        // The folder must exist before any track cache file is written into it.
        this.tracksDir.mkdirs();

        File oldTracksDir = new File(MyTrailsApp.getInstance().getCacheBaseOld(), "tracks");
        // The equality check stops a move onto itself when both cache bases resolve to the same
        // folder.
        if (!oldTracksDir.equals(this.tracksDir) && oldTracksDir.exists()) {
            Logger.debug("MyTrails", "TrackManager: TrackManager " + oldTracksDir + " -> " + this.tracksDir);
            try {
                TileCacheManager.moveRecursive(oldTracksDir, this.tracksDir, true, null);
            } catch (Exception e) {
                Logger.errorWithThrowable("MyTrails", "TrackManager: start", e);
            }
        }

        // Both loaders must exist before the thread below calls reconcileLoadedTracks, because
        // that call enqueues visible ids on cacheLoader and so starts it.
        this.gpxLoader = new GpxLoader();
        this.cacheLoader = new CachedTrackLoader();
        new Thread() {
            public void run() {
                yield();
                try {
                    Analytics.logQuantityEvent("max_tracks", (int) database.compileStatement("SELECT COUNT(*) FROM tracks").simpleQueryForLong());
                } catch (SQLException e) {
                    Logger.errorWithThrowable("MyTrails", "TrackManager: run", e);
                }
                reconcileLoadedTracks();
            }
        }.start();
    }

    /**
     * Returns null when no row has this id: simpleQueryForString throws SQLiteDoneException on an
     * empty result, and the catch maps that to null.
     */
    private String getGpxFilename(int trackId) {
        if (this.gpxFilenameStatement == null) {
            this.gpxFilenameStatement = this.database.compileStatement("SELECT gpx_filename FROM tracks WHERE _id = ?;");
        }
        this.gpxFilenameStatement.bindLong(1, trackId);
        try {
            return this.gpxFilenameStatement.simpleQueryForString();
        } catch (Exception e) {
            Logger.warning("TrackManager: getGpxForTrackId", "DB can't find trackId, e");
            return null;
        }
    }

    /**
     * Splits on commas, trims and lowercases each tag. For example, "Hike, Alps ,hike" gives
     * {"hike", "alps"}. StringTokenizer skips empty runs such as ",,", but a whitespace-only token
     * such as " " becomes the empty string. A null input gives an empty set.
     */
    public static HashSet<String> parseTags(String tags) {
        HashSet<String> res = new HashSet<>();

        if (tags != null) {
            StringTokenizer st = new StringTokenizer(tags, ",");
            while (st.hasMoreTokens()) {
                res.add(st.nextToken().trim().toLowerCase());
            }
        }

        return res;
    }

    // Get the list of tracks in DB
    public synchronized ArrayList<TrackInfo> getTrackList() {
        // No ORDER BY, so rows come back in whatever order SQLite scans them.
        Cursor cursor = this.database.query("tracks", new String[] {"_id", "name"}, null, null, null, null, null);

        ArrayList<TrackInfo> result = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            result.add(new TrackInfo(cursor.getString(1), cursor.getInt(0)));
        }
        cursor.close();
        return result;
    }

    public static class TrackInfo {
        public String name;
        public int id;


        public TrackInfo(String name, int trackId) {
            this.name = name;
            this.id = trackId;
        }

        public String toString() {
            return name;
        }
    }

    // Get the list of all tags
    public synchronized List<String> getAllTags(String currentTags) {
        Cursor cursor = this.database.query("tracks", new String[] {"tags"}, null, null, null, null, null);

        Set<String> result = new HashSet<>();

        while (cursor.moveToNext()) {
            String tracktags = cursor.getString(0);

            if (tracktags != null) {
                StringTokenizer st = new StringTokenizer(tracktags, ",");
                while (st.hasMoreTokens()) {
                    result.add(st.nextToken().trim());
                }
            }
        }
        cursor.close();

        if (currentTags != null) {
            StringTokenizer st = new StringTokenizer(currentTags, ",");
            while (st.hasMoreTokens()) {
                result.add(st.nextToken().trim());
            }
        }

        List<String> resultList = new ArrayList<>(result);
        Collections.sort(resultList);
        return resultList;
    }

    public synchronized ArrayList<TrackInfo> getVisibleTracks() {
        Cursor cursor = this.database.query("tracks", new String[] {"_id", "name"}, "visible = 1", null, null, null, null);

        ArrayList<TrackInfo> result = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            result.add(new TrackInfo(cursor.getString(1), cursor.getInt(0)));
        }
        cursor.close();
        return result;
    }

    /**
     * Filters by substring on name, description, GPX path or tags, and sorts by the given column.
     * "gps_distance" and "map_distance" are turned into a squared distance in degrees from the
     * last GPS fix or from the map centre. The caller owns the returned cursor and must close it.
     */
    public synchronized Cursor queryTracks(String query, String sortColumn, boolean sortAscending) {
        boolean hasQuery = !TextUtils.isEmpty(query);
        String sortBy = null;
        if ("gps_distance".equals(sortColumn)) {
            TrackerService trackerService = MyTrailsApp.getRecorder();
            if (trackerService != null && trackerService.getLastGeoPoint() != null) {
                BasicLocation centerPoint = trackerService.getLastGeoPoint();
                // Squared Euclidean distance in degrees, enough for ordering. For example, with
                // the centre at 45.0/6.0, a track centred at 45.1/6.2 scores 0.01 + 0.04 = 0.05.
                // The same formula is used below for the map centre.
                sortBy = "(center_lat - " + centerPoint.latitude + ") * (center_lat - " + centerPoint.latitude + ") + (center_lon - " + centerPoint.longitude + ") * (center_lon - " + centerPoint.longitude + ")";
            }
        } else if ("map_distance".equals(sortColumn)) {
            if (MyTrails.getInstance() != null && MyTrails.getInstance().getMapFragment() != null && MyTrails.getInstance().getMapFragment().getCenter() != null) {
                BasicLocation centerPoint = MyTrails.getInstance().getMapFragment().getCenter();
                sortBy = "(center_lat - " + centerPoint.latitude + ") * (center_lat - " + centerPoint.latitude + ") + (center_lon - " + centerPoint.longitude + ") * (center_lon - " + centerPoint.longitude + ")";
            }
        } else {
            // Any other value, including null, is used verbatim as the ORDER BY expression. When
            // no location is available, sortBy stays null and the result is unsorted.
            sortBy = sortColumn;
        }

        Cursor result = this.database.query(
                "tracks",
                COLUMNS,
                hasQuery ? "name LIKE '%' || ?1 || '%' OR description LIKE '%' || ?1 || '%' OR gpx_filename LIKE '%' || ?1 || '%' OR tags LIKE '%' || ?1 || '%'" : null,
                hasQuery ? new String[] {query} : null,
                null,
                null,
                !TextUtils.isEmpty(sortBy) ? sortBy + " " + (sortAscending ? "ASC" : "DESC") : null);

        return result;
    }

    public synchronized Cursor queryTracksByIds(int[] ids) {
        // Arrays.toString gives "[3, 7]", which the replacements turn into "(3, 7)" for the IN
        // clause.
        String joined = Arrays.toString(ids).replace("[", "(").replace("]", ")");

        Cursor result = this.database.query(
                "tracks",
                COLUMNS,
                "_id IN " + joined,
                null,
                null,
                null,
                null);

        return result;
    }

    /**
     * When the licence has been checked and the user is not pro, more than one loaded track causes
     * every track to be hidden, and an empty list is returned. Otherwise the result is a new list,
     * so callers can iterate it while the map changes.
     */
    public synchronized ArrayList<Track> getLoadedTracks() {
        synchronized (this.loadedTracks) {
            if (MyTrailsApp.isLicenseChecked() && !MyTrailsApp.isPro() && this.loadedTracks.size() > 1) {
                hideAllTracks();
                return new ArrayList<>();
            }

            ArrayList<Track> result = new ArrayList<>();
            result.addAll(this.loadedTracks.values());
            return result;
        }
    }

    /**
     * Returns null when the row is missing or the column is null or empty. Otherwise the stored
     * text is parsed with json-simple and cast to JSONObject.
     */
    public synchronized JSONObject readJsonColumn(String column, int trackId) {
        Cursor cursor = this.database.query("tracks", new String[] {column}, "_id = " + trackId, null, null, null, null);
        String serialized = null;
        if (cursor.moveToNext()) {
            serialized = cursor.getString(0);
        }
        cursor.close();

        if (serialized == null || serialized.length() == 0) {
            return null;
        }

        JSONObject result = (JSONObject) JSONValue.parse(serialized);
        return result;
    }

    /**
     * Every id is followed by a comma, so ids 3 and 7 give "3,7," and no visible tracks give an
     * empty builder.
     */
    public synchronized StringBuilder getVisibleTrackIds() {
        StringBuilder ids = new StringBuilder();
        Cursor cursor = this.database.query("tracks", new String[] {"_id"}, "visible = 1", null, null, null, null);
        while (cursor.moveToNext()) {
            ids.append(cursor.getInt(0));
            ids.append(",");
        }
        cursor.close();
        return ids;
    }

    /**
     * Treats the stored gpx_filename as a filesystem path and reports a change when the file's
     * modification time differs from cache_timestamp by more than 5000 ms. For example, a cache of
     * 100000 and a file of 103000 differ by 3000, so it is unchanged. A missing row reports true;
     * a missing file reports false.
     */
    public synchronized boolean hasChanged(int trackId) {
        Cursor cursor = this.database.query("tracks", new String[] {"cache_timestamp", "gpx_filename"}, "_id = " + trackId, null, null, null, null);
        if (cursor.moveToNext()) {
            long cacheTimestamp = cursor.getLong(0);
            File gpxFile = new File(cursor.getString(1));
            cursor.close();
            if (gpxFile.exists() && Math.abs(cacheTimestamp - gpxFile.lastModified()) > 5000) {
                Logger.debug("MyTrails", "TrackManager: hasChanged " + trackId + " - " + cacheTimestamp + " - " + gpxFile.lastModified());
                return true;
            } else {
                return false;
            }
        } else {
            cursor.close();
            return true;
        }
    }

    /**
     * Looks up the row by the file's URI string and requires an exact timestamp match, with no
     * tolerance. No row means the file was never imported, so it is stale. A file that no longer
     * exists is reported as not stale, so it is not queued.
     */
    public synchronized boolean isCacheStale(DocumentFile gpxFile) {
        if (this.cacheTimestampStatement == null) {
            this.cacheTimestampStatement = this.database.compileStatement("SELECT cache_timestamp FROM tracks WHERE gpx_filename = ?;");
        }
        this.cacheTimestampStatement.bindString(1, gpxFile.getUri().toString());
        try {
            long cacheTimestamp = this.cacheTimestampStatement.simpleQueryForLong();
            return !gpxFile.exists() || cacheTimestamp == gpxFile.lastModified() ? false : true;
        } catch (SQLiteDoneException e) {
            return true;
        }
    }

    /**
     * Clears the flag on every row; the reconciliation then evicts every loaded track and notifies
     * the cache listener for each one.
     */
    public synchronized void hideAllTracks() {
        this.database.execSQL("UPDATE tracks SET visible = 0;");
        reconcileLoadedTracks();
    }

    public synchronized void hideAllTracksExcept(int trackId) {
        // Every other row is cleared; trackId's own flag is left as it is.
        this.database.execSQL("UPDATE tracks SET visible = 0 WHERE _id != ?;", new Object[]{trackId});
        reconcileLoadedTracks();
    }


    public boolean isLoaderBusy() {
        // idle is set by the GpxLoader thread and read here without the loader's lock.
        return !this.gpxLoader.idle;
    }

    public boolean isLoaded(int trackId) {
        return this.loadedTracks.containsKey(trackId);
    }

    /**
     * Parses a GPX document and returns the new track id, or -1 on failure. With track == null
     * this is a full import that first removes rows from the same URI. With a track given,
     * GpxHandler fills that object for track number trackN, and its DoneLoadingException ends the
     * parse early.
     */
    public int loadFromGpx(DocumentFile srcFileN, int trackN, TrackReadOnly track, boolean autoCommit) throws IOException {
        // Forget tracks previously loaded from this GPX
        if (track == null) {
            deleteTracksByGpx(srcFileN.getUri().toString());
        }
        GpxHandler gpxHandler = null;

        try {
            Logger.debug("MyTrails", "TrackManager: loadFromGpx: " + AppUtil.describeFile(srcFileN));
            if (srcFileN == null || !srcFileN.exists()) {
                Logger.debug("MyTrails", "TrackManager: loadFromGpx file not found");
                return -1;
            }

            // A file is accepted when either its MIME type is GPX or its name ends in ".gpx",
            // compared case-insensitively.
            if (!"application/gpx+xml".equals(srcFileN.getType()) && !srcFileN.getName().toLowerCase(Locale.ENGLISH).endsWith(".gpx")) {
                Logger.debug("MyTrails", "TrackManager: loadFromGpx is probably not a GPX, skipping");
                return -1;
            }

            SAXParserFactory parserFactory;
            SAXParser parser = null;
            parserFactory = SAXParserFactory.newInstance();
            parser = parserFactory.newSAXParser();

            gpxHandler = new GpxHandler(this, srcFileN, trackN, track, autoCommit);
            // Closed in the finally block, so the stream is released even when parsing throws.
            InputStream gpxStream = DocumentFileUtil.inputStream(srcFileN);
            try {
                parser.parse(gpxStream, gpxHandler);
            } finally {
                gpxStream.close();
            }
            Logger.debug("MyTrails", "TrackManager: loadFromGpx done: " + gpxHandler.resultTrackId);
            return gpxHandler.resultTrackId;
        } catch (GpxHandler.DoneLoadingException e) {
            Logger.debug("MyTrails", "TrackManager: loadFromGpx done (intoTrack): " + (gpxHandler != null ? gpxHandler.resultTrackId : 0));
            return gpxHandler != null ? gpxHandler.resultTrackId : -1;
        } catch (SAXParseException e) {
            Logger.debugWithThrowable("MyTrails", "TrackManager: loadFromGpx hasSaved=" + gpxHandler.loadedAnyTrack, e);
            // Retry with the encoding declared in the file
            String encoding = null;
            if (!gpxHandler.loadedAnyTrack) {
                BufferedReader reader = null;
                try {
                    // The raw text is read with the platform default charset, only to find the XML
                    // declaration's encoding attribute.
                    reader = new BufferedReader(new InputStreamReader(DocumentFileUtil.inputStream(srcFileN)));
                    String line;
                    while((line = reader.readLine()) != null) {
                        final String ENCODING_STRING = "encoding=\"";
                        int enc = line.indexOf(ENCODING_STRING);
                        if (enc != -1) {
                            // Takes the text between encoding=" and the next quote. For example, a
                            // declaration with encoding="windows-1252" yields "windows-1252".
                            encoding = line.substring(enc + ENCODING_STRING.length(), line.indexOf('"', enc + ENCODING_STRING.length()));
                            Logger.debug("MyTrails", "TrackManager: loadFromGpx found explicit encoding " + encoding);
                            break;
                        }
                    }
                } catch (Throwable e2) {
                    Logger.errorWithThrowable("MyTrails", "TrackManager: loadFromGpx", e2);
                } finally {
                    if (reader != null) reader.close();
                }
                if (encoding != null) {
                    // ISO-8859-15 is swapped for ISO-8859-1 before the retry.
                    if (encoding.equals("ISO-8859-15")) {
                        Logger.debug("MyTrails", "TrackManager: loadFromGpx falling back on ISO-8859-1");
                        encoding = "ISO-8859-1";
                    }
                    try {
                        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                        SAXParser parser = parserFactory.newSAXParser();
                        // A fresh handler is built so that state from the failed first pass is not
                        // reused in the retry.
                        gpxHandler = new GpxHandler(this, srcFileN, trackN, track, autoCommit);
                        InputStream retryStream = DocumentFileUtil.inputStream(srcFileN);
                        try {
                            InputSource source = new InputSource(new BufferedInputStream(retryStream));
                            // Setting the encoding on the InputSource makes the parser decode with
                            // the sniffed charset.
                            source.setEncoding(encoding);
                            parser.parse(source, gpxHandler);
                        } finally {
                            retryStream.close();
                        }
                        Logger.debug("MyTrails", "TrackManager: loadFromGpx done: " + gpxHandler.resultTrackId);
                        return gpxHandler.resultTrackId;
                    } catch (GpxHandler.DoneLoadingException e2) {
                        return gpxHandler.resultTrackId;
                    } catch (Throwable e2) {
                        Logger.errorWithThrowable("MyTrails", "TrackManager: Failed loading the GPX, part of the track have been loaded", e2);
                        return -1;
                    }
                } else {
                    Logger.errorWithThrowable("MyTrails", "TrackManager: No explicit encoding, giving up", e);
                    return -1;
                }
            }
            return -1;
        } catch (Throwable e) {
            Logger.errorWithThrowable("MyTrails", "TrackManager: Failed loading the GPX, part of the track have been loaded", e);
            return -1;
        }
    }

    public int loadFromGpxNew(DocumentFile file, boolean autoCommit) throws IOException {
        // Full import: track number -1 and no target track, so rows already stored for this URI
        // are replaced.
        return this.loadFromGpx(file, -1, null, autoCommit);
    }

    /**
     * Brings loadedTracks in line with the visible flags in the database. Visible ids that are not
     * loaded are queued on the cache loader. Loaded ids that are no longer visible are reported to
     * the cache listener, their waypoint cache is evicted, and they are removed from the map. The
     * lock order is manager, then loadedTracks.
     */
    public synchronized void reconcileLoadedTracks() {
        Cursor cursor = this.database.query("tracks", new String[] {"_id"}, "visible = 1", null, null, null, null);
        HashSet<Integer> active = new HashSet<>();

        synchronized (this.loadedTracks) {
            while (cursor.moveToNext()) {
                int trackId = (int) cursor.getLong(0);
                active.add(trackId);
                if (!this.loadedTracks.containsKey(trackId)) {
                    this.cacheLoader.enqueue(trackId);
                }
            }
            cursor.close();

            // Removal goes through the iterator because changing the map directly inside this loop
            // would throw ConcurrentModificationException.
            Iterator<Integer> it = this.loadedTracks.keySet().iterator();
            while (it.hasNext()) {
                int trackId = it.next();
                if (!active.contains(trackId)) {
                    TrackReadOnly track = this.loadedTracks.get(trackId);

                    if (this.cacheLoader.listener != null) {
                        this.cacheLoader.listener.onTrackUnloaded(track);
                    }
                    this.fileStore.evictTrack(trackId);

                    it.remove();
                }
            }
        }
    }

    /**
     * Reads only the database metadata, without points.
     */
    public TrackReadOnly readTrackFromDb(int trackId) {
        return readTrackFromDbOpt(trackId, false);
    }
        /**
         * Returns null only when the TrackReadOnly constructor throws IOException. If no row has
         * this id, the object comes back with just its id set, because fillTrackFromDb leaves it
         * untouched.
         */
        public TrackReadOnly readTrackFromDbOpt(int trackId, boolean loadCount) {
            TrackReadOnly track = null;
            try {
                track = new TrackReadOnly(trackId, false);
                fillTrackFromDb(track, loadCount);
            } catch (IOException e) {
                Logger.debugWithThrowable("MyTrails", "TrackManager: readTrackFromDb", e);
            }
            return track;
        }

    public void readTrackFromDbInto(TrackReadOnly track) {
        fillTrackFromDb(track, false);
    }

        /**
         * Copies each column into the track by name. Any exception, for example from a column
         * missing in an older schema, is logged and stops the remaining setters, so the fields
         * after it keep their previous values. With loadCount, the waypoint and pause counts are
         * also taken from the waypoint store.
         */
        public synchronized void fillTrackFromDb(TrackReadOnly track, boolean loadCount) {
            Cursor cursor = this.database.query("tracks", null, "_id = " + track.getId(), null, null, null, null);
            if (cursor.moveToNext()) {
                try {
                    track.setGpxPath(cursor.getString(cursor.getColumnIndex("gpx_filename")));
                    track.setStartOffset(cursor.getInt(cursor.getColumnIndex("gpx_tracknum")));
                    track.setSourceType(cursor.getInt(cursor.getColumnIndex("duration")));
                    track.setDistance(cursor.getInt(cursor.getColumnIndex("distance")));
                    track.setSourceName(cursor.getString(cursor.getColumnIndex("name")));
                    track.setLabel(cursor.getString(cursor.getColumnIndex("description")));
                    track.setVisible(cursor.getInt(cursor.getColumnIndex("visible")) != 0);
                    track.setVisibleGraphs(cursor.getInt(cursor.getColumnIndex("visible_graphs")) != 0);
                    track.setVisibleStats(cursor.getInt(cursor.getColumnIndex("visible_stats")) != 0);
                    // The bounds are stored in the order extent_mila, extent_mala, extent_milo,
                    // extent_malo, the same order as indices 0 to 3 of getSamples() in
                    // writeTrackToDb.
                    track.setBounds(new float[] {
                        cursor.getFloat(cursor.getColumnIndex("extent_mila")),
                        cursor.getFloat(cursor.getColumnIndex("extent_mala")),
                        cursor.getFloat(cursor.getColumnIndex("extent_milo")),
                        cursor.getFloat(cursor.getColumnIndex("extent_malo")),
                    });
                    track.setColor(cursor.getInt(cursor.getColumnIndex("color")));
                    track.setColorized(cursor.getInt(cursor.getColumnIndex("colorize")) != 0);
                    track.setCollapsed(cursor.getInt(cursor.getColumnIndex("blinking")) != 0);
                    track.setNumPoints(cursor.getInt(cursor.getColumnIndex("nr_points")));
                    track.setNormalized(cursor.getInt(cursor.getColumnIndex("normalized")) != 0);
                    track.setCenterX(cursor.getFloat(cursor.getColumnIndex("center_lat")));
                    track.setCenterY(cursor.getFloat(cursor.getColumnIndex("center_lon")));
                    track.setLengthMeters(cursor.getFloat(cursor.getColumnIndex("radius")));
                    track.setDirections(cursor.getInt(cursor.getColumnIndex("directions")) != 0);
                    track.setPauseDuration(cursor.getInt(cursor.getColumnIndex("pause_time")));
                    track.setTimestamp(cursor.getLong(cursor.getColumnIndex("recording_time")));
                    track.setSampleRate(cursor.getInt(cursor.getColumnIndex("rating")));
                    track.setTitle(cursor.getString(cursor.getColumnIndex("tags")));
                    track.setDescription(cursor.getString(cursor.getColumnIndex("community_id")));
                    track.setName(cursor.getString(cursor.getColumnIndex("community_url")));
                    track.setTempId(cursor.getInt(cursor.getColumnIndex("cum_climb")));
                    if (loadCount) {
                        track.setNumWaypoints(this.fileStore.countByTrack(track.getId()));
                        track.setNumPauses(this.fileStore.countPauses(track.getId()));
                    }
                } catch (Exception e) {
                    Logger.errorWithThrowable("MyTrails", "TrackManager: readTrackFromDb", e);
                }
            }
            cursor.close();
        }

    /**
     * Fills the points from the binary cache. On an IOException it rebuilds them: it clears and
     * reallocates the track, re-parses its GPX from the stored track number into the same object,
     * and writes a new cache. isVisible() is passed as the autoCommit flag.
     */
    public void readTrackFromCache(TrackReadOnly track) {
        try {
            track.loadFromCache(track.getId());
        } catch (IOException e) {
            Logger.debugWithThrowable("MyTrails", "TrackManager: readTrackFromFs can't read cache", e);
            try {
                track.clear(false);

                track.allocate(100, true, true, true, true);
                track.allocateOptional(true, true, true);
                this.loadFromGpx(track.getGpxFile(), track.getStartOffset(), track, track.isVisible());
                track.saveToCache();
            } catch (IOException e1) {
                Logger.debugWithThrowable("MyTrails", "TrackManager: readTrackFromFs can't read GPX", e1);
            }
        }
    }

    /**
     * Returns one handle per requested id, in the same order. Handles for tracks already in
     * loadedTracks get their track at once, and their listeners are not called. The other handles
     * are filled on one background thread, which then calls onTrackLoaded for each. A repeated id
     * shares one handle.
     */
    public CachedTrack[] loadTracks(int[] trackIds, final TrackListener listener) {
        CachedTrack[] result = new CachedTrack[trackIds.length];
        ArrayList<CachedTrack> toSync = null;

        for (int i = 0; i < trackIds.length; i++) {
            int trackId = trackIds[i];

            CachedTrack cachedTrack = this.cachedTracks.get(trackId);
            if (cachedTrack == null) {
                cachedTrack = new CachedTrack(trackId, listener);
                this.cachedTracks.put(trackId, cachedTrack);

                TrackReadOnly loadedTrack = (TrackReadOnly) this.getLoadedTrack(trackId);
                cachedTrack.track = loadedTrack;
                if (loadedTrack == null) {
                    if (toSync == null) {
                        toSync = new ArrayList<>();
                    }
                    toSync.add(cachedTrack);
                }
            } else {
                cachedTrack.addListener(listener);
            }

            result[i] = cachedTrack;
        }

        if (toSync != null) {
            final ArrayList<CachedTrack> pending = toSync;
            new Thread() {
                public void run() {
                    for (CachedTrack entry : pending) {
                        // getOrReadTrackFull can return null, and listeners are then called with
                        // null.
                        entry.track = getOrReadTrackFull(entry.trackId);
                        ArrayList<TrackListener> snapshot;
                        synchronized (entry.listeners) {
                            // The listener set is copied under its lock, so listeners can add or
                            // remove themselves during the callback without breaking the
                            // iteration.
                            snapshot = new ArrayList<>(entry.listeners);
                        }
                        for (TrackListener itListener : snapshot) {
                            itListener.onTrackLoaded(entry.track);
                        }
                    }
                }
            }.start();
        }

        return result;
    }

    /**
     * Persists the colour, then patches the loaded copy, if one exists, so the in-memory track
     * matches the database without a reload.
     */
    public synchronized void setColor(int trackId, int color) {
        Logger.debug("MyTrails", "TrackManager: setColor " + trackId);

        if (this.colorStatement == null) {
            this.colorStatement = this.database.compileStatement("UPDATE tracks SET color = ?  WHERE _id = ?;");
        }
        // The parameters are bound by explicit index, so the order of the two bind calls does not
        // matter.
        this.colorStatement.bindLong(2, trackId);
        this.colorStatement.bindLong(1, color);
        this.colorStatement.execute();

        Track loadedTrack = this.loadedTracks.get(trackId);
        if (loadedTrack != null) {
            loadedTrack.setColor(color);
        }
    }

    public void touch() {
        this.lastTouch = SystemClock.uptimeMillis();
    }

    public void queueOnlineTrack(Download.OnlineTrack item) {
        this.gpxLoader.queueOnlineTrackItem(item);
    }

    /**
     * The new listener is sent the current busy state at once, so it starts in sync with the
     * loader.
     */
    public void setLoadListener(GpxLoadListener listener) {
        this.gpxLoader.listener = listener;
        if (listener != null) {
            listener.onLoadingChanged(this.isLoaderBusy());
        }
    }

    /**
     * Queues the file on the GPX loader only when isCacheStale reports that the stored timestamp
     * no longer matches; the return value tells the caller whether it was queued.
     */
    public boolean queueIfStale(DocumentFile file) {
        if (this.isCacheStale(file)) {
            this.gpxLoader.queueFile(file);
            return true;
        }
        return false;
    }

    public void setCacheListener(TrackListener listener) {
        this.cacheLoader.listener = listener;
    }

    /**
     * Path of the binary cache for a track; for example, id 42 maps to
     * tracksDir/track_cache_42.bin.
     */
    public File gpxFile(int trackId) {
        return new File(this.tracksDir, "track_cache_" + trackId + ".bin");
    }

    public synchronized void setScreenshot(int trackId, File screenshot) {
        ContentValues values = new ContentValues(1);
        values.put("screenshot", screenshot.getAbsolutePath());
        this.database.update("tracks", values, "_id = " + trackId, null);
    }

    /**
     * Returns true when any of the given tracks shares its GPX file with another row. For example,
     * a file with two tracks stored as gpx_tracknum 0 and 1 counts 2 and returns true. Ids with no
     * row give a null filename and are skipped.
     */
    public boolean isDuplicateGpx(int... trackIds) {
        if (this.countStatement == null) {
            this.countStatement = this.database.compileStatement("SELECT COUNT(*) FROM tracks WHERE gpx_filename = ?;");
        }
        for (String filename : this.getGpxFilenames(trackIds)) {
            if (filename != null) {
                this.countStatement.bindString(1, filename);
                if (this.countStatement.simpleQueryForLong() > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The column name is inserted directly into the statement, and the object is stored as its
     * JSON text.
     */
    public synchronized void updateJsonColumn(String column, int trackId, JSONObject json) {
        ContentValues values = new ContentValues(1);
        values.put(column, json.toJSONString());
        this.database.update("tracks", values, "_id = " + trackId, null);
    }

    /**
     * Counts the tracks held in memory, not the rows in the database.
     */
    public int getTrackCount() {
        return this.loadedTracks.size();
    }

    /**
     * When not pro, every other track is hidden first, whatever the flag. On a non-pro install,
     * hiding a track therefore leaves no track visible. The final reconciliation loads or evicts
     * the tracks to match.
     */
    public synchronized void setVisible(int trackId, boolean visible) {
        Logger.debug("MyTrails", "TrackManager: setVisible " + trackId + " - " + visible);

        if (!MyTrailsApp.isPro()) {
            // Hide all other tracks
            this.hideAllTracksExcept(trackId);
        }

        if (this.visibleStatement == null) {
            this.visibleStatement = this.database.compileStatement("UPDATE tracks SET visible = ?  WHERE _id = ?;");
        }

        this.visibleStatement.bindLong(1, visible ? 1 : 0);
        this.visibleStatement.bindLong(2, trackId);
        this.visibleStatement.execute();
        this.reconcileLoadedTracks();
    }

    /**
     * Deletes each track's GPX source and the files returned by TrackReadOnly.derivedFiles.
     * Database rows, cache files and waypoints are left alone.
     */
    public void deleteGpxFiles(int... trackIds) {
        for (String filename : this.getGpxFilenames(trackIds)) {
            if (filename != null) {
                DocumentFile file = DocumentFileUtil.file(filename);
                DocumentFileUtil.delete(file);
                for (DocumentFile derived : TrackReadOnly.derivedFiles(file)) {
                    if (derived != null) {
                        DocumentFileUtil.delete(derived);
                    }
                }
            }
        }
    }

    /**
     * When not pro and showing more than one track, only the first id is kept; for example, [5, 9,
     * 12] becomes just 5. Unlike setVisible, tracks that are already visible are not hidden here.
     */
    public synchronized void setVisibleMany(int[] trackIds, boolean visible) {
        Logger.debug("MyTrails", "TrackManager: setVisible " + Arrays.toString(trackIds) + " - " + visible);

        if (!MyTrailsApp.isPro() && visible && trackIds.length > 1) {
            trackIds = new int[]{trackIds[0]};
        }

        String joined = Arrays.toString(trackIds).replace("[", "(").replace("]", ")");

        // Locale.US keeps %d as plain ASCII digits whatever the device locale.
        this.database.execSQL(String.format(Locale.US, "UPDATE tracks SET visible = %1$d WHERE _id IN %2$s;", visible ? 1 : 0, joined));
        this.reconcileLoadedTracks();
    }

    public synchronized void exportTracks(StringBuilder result) {
        AppUtil.dumpCursor(this.database.query("tracks", null, null, null, null, null, null), "Tracks", result);
    }

    /**
     * Removes the row, its binary cache and its waypoints, then reconciles so a loaded copy is
     * evicted and the cache listener is told.
     */
    public synchronized void deleteTrack(int trackId) {
        this.database.execSQL("DELETE FROM tracks WHERE _id = ?;", new Object[]{trackId});
        this.gpxFile(trackId).delete();
        this.fileStore.deleteByTrack(trackId);
        this.reconcileLoadedTracks();
    }

    /**
     * Drops queued items only; a file the loader has already taken keeps loading.
     */
    public void cancelPending() {
        this.gpxLoader.clearQueue();
    }

    /**
     * Collects the matching ids first, so each cache file and waypoint set can be removed before
     * the rows go. No reconciliation runs, so loaded copies stay in memory until the next one.
     */
    public synchronized void deleteTracksByGpx(String filename) {
        Cursor cursor = this.database.query("tracks", new String[] {"_id"}, "gpx_filename = ?", new String[]{filename}, null, null, null);
        while (cursor.moveToNext()) {
            int trackId = cursor.getInt(0);
            this.gpxFile(trackId).delete();
            this.fileStore.deleteByTrack(trackId);
        }
        cursor.close();

        this.database.execSQL("DELETE FROM tracks WHERE gpx_filename = ?;", new String[]{filename});
    }

    public void setListenerOnAll(TrackListener listener) {
        for (CachedTrack cachedTrack : this.cachedTracks.values()) {
            cachedTrack.addListener(listener);
        }
    }

    public void removeListenerOnAll(TrackListener listener) {
        // Iterates over a copy, because removeListener can delete entries from cachedTracks during
        // the loop.
        for (CachedTrack cachedTrack : new ArrayList<>(this.cachedTracks.values())) {
            cachedTrack.removeListener(listener);
        }
    }

    /**
     * Deletes each track as deleteTrack does, but reconciles only once at the end.
     */
    public synchronized void deleteTracks(int[] trackIds) {
        for (int trackId : trackIds) {
            this.database.execSQL("DELETE FROM tracks WHERE _id = ?;", new Object[]{trackId});
            this.gpxFile(trackId).delete();
            this.fileStore.deleteByTrack(trackId);
        }
        this.reconcileLoadedTracks();
    }

    /**
     * Writes whichever of the two values is non-null, and only to a row whose community_url and
     * community_id are both still null. A row that already has either one is left unchanged. With
     * both arguments null it returns without touching the database.
     */
    public synchronized void updateCommunity(int trackId, String communityUrl, String communityId) {
        ContentValues values = new ContentValues();

        if (communityUrl == null && communityId == null) {
            Logger.debug("MyTrails", "TrackManager: updateTrackCommunity url and id are both null");
            return;
        }

        if (communityUrl != null) {
            values.put("community_url", communityUrl);
        }

        if (communityId != null) {
            values.put("community_id", communityId);
        }

        // Do not overwrite other IDs
        database.update("tracks", values, "_id = " + trackId + " AND community_url IS NULL AND community_id IS NULL", null);
    }

    public CachedTrack getCachedTrack(int trackId) {
        return this.cachedTracks.get(trackId);
    }

    /**
     * Overwrites name, description and cache_timestamp every time. Refreshing the timestamp is
     * what lets hasChanged report false after a reload. The community fields are written only when
     * non-null, and cum_climb only when the temp id is not -1, the column's default.
     */
    public synchronized void updateTrackMetadata(TrackReadOnly track) {
        ContentValues values = new ContentValues();
        values.put("name", track.getName());
        values.put("description", track.getDescription());
        values.put("cache_timestamp", track.getGpxTimestamp());

        if (track.getLink() != null) {
            values.put("community_url", track.getLink());
        }
        if (track.getCommunityId() != null) {
            values.put("community_id", track.getCommunityId());
        }
        if (track.getTempId() != -1) {
            values.put("cum_climb", track.getTempId());
        }

        database.update("tracks", values, "_id = " + track.getId(), null);
    }

    public String getLoaderCurrentName() {
        return this.gpxLoader.getCurrentName();
    }

    /**
     * Writes the fields users can edit, then reconciles so that a change to the visible flag loads
     * or evicts the track.
     */
    public synchronized void updateTrackFull(TrackReadOnly track) {
        ContentValues values = new ContentValues();
        values.put("name", track.getName());
        values.put("description", track.getDescription());
        values.put("color", track.getColor());
        values.put("colorize", track.isColorized());
        values.put("visible", track.isVisible());
        values.put("visible_graphs", track.isVisibleGraphs());
        values.put("visible_stats", track.isVisibleStats());
        values.put("blinking", track.isCollapsed());
        values.put("rating", track.getRating());
        values.put("tags", track.getTags());
        values.put("normalized", track.isNormalized());

        database.update("tracks", values, "_id = " + track.getId(), null);
        this.reconcileLoadedTracks();
    }

    /**
     * Returns the id of the first matching row, or -1 when the file has no row or the query fails.
     */
    public synchronized int getTrackIdByGpx(String gpxFilename) {
        if (this.idStatement == null) {
            this.idStatement = this.database.compileStatement("SELECT _id FROM tracks WHERE gpx_filename = ?;");
        }
        this.idStatement.bindString(1, gpxFilename);
        try {
            return (int) this.idStatement.simpleQueryForLong();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Removes only the rows; the cache files, waypoints and loadedTracks are not touched.
     */
    public synchronized void deleteAllTracks() {
        this.database.execSQL("DELETE FROM tracks");
    }

    /**
     * Stores the track as a new row. Any row with the same file and track number is deleted first,
     * so the unique index tracks_idx1 does not reject the insert, which means a re-import gets a
     * new id. A visible track is put straight into loadedTracks, bypassing CachedTrackLoader.
     */
    public synchronized void writeTrackToDb(TrackReadOnly track) {
        this.database.delete("tracks", "gpx_filename = ? AND gpx_tracknum = ?", new String[] {track.getGpxPath(), "" + track.getStartOffset()});

        ContentValues values = new ContentValues();
        values.put("gpx_filename", track.getGpxPath());
        values.put("gpx_tracknum", track.getStartOffset());
        values.put("cache_timestamp", track.getGpxTimestamp());
        values.put("duration", track.getDuration());
        values.put("distance", track.getDistanceInt());
        String trackName = track.getName();
        // A track with no name takes a description of its GPX file's name instead.
        if (TextUtils.isEmpty(trackName)) {
            trackName = DocumentFileUtil.describeName(DocumentFileUtil.file(track.getGpxPath()), true);
        }
        values.put("name", trackName);
        values.put("description", track.getDescription());
        values.put("visible", track.isVisible());
        values.put("visible_graphs", track.isVisibleGraphs());
        values.put("visible_stats", track.isVisibleStats());
        float[] bounds = track.getSamples();
        values.put("extent_mila", bounds[0]);
        values.put("extent_mala", bounds[1]);
        values.put("extent_milo", bounds[2]);
        values.put("extent_malo", bounds[3]);
        values.put("color", track.getColor());
        values.put("colorize", track.isColorized());
        values.put("blinking", track.isCollapsed());
        values.put("nr_points", track.size2());
        values.put("normalized", track.isNormalized());
        values.put("center_lat", track.getCenterX());
        values.put("center_lon", track.getCenterY());
        values.put("radius", track.getLengthMeters());
        values.put("directions", track.hasDirections());
        values.put("pause_time", track.getPauseDuration());
        values.put("recording_time", track.getRecordingDuration());
        values.put("rating", track.getRating());
        values.put("tags", track.getTags());
        values.put("recording_timestamp", track.getInitTimestamp());

        values.put("community_id", track.getCommunityId());
        values.put("community_url", track.getLink());
        // cum_climb comes from the temp id when set. Otherwise it uses the ALTITUDE_CUM_P
        // statistic, but only if that value is an Integer; if not, the column default -1 applies.
        if (track.getTempId() != -1) {
            values.put("cum_climb", track.getTempId());
        } else {
            Number value = track.getStatRaw(Track.Stat.ALTITUDE_CUM_P);
            if (value instanceof Integer) {
                values.put("cum_climb", value.intValue());
            }
        }

        int trackId = -1;
        try {
            // When the insert throws, trackId stays -1 and the track keeps its previous id.
            trackId = (int) database.insertOrThrow("tracks", null, values);
        } catch (SQLException e) {
            Logger.debugWithThrowable("MyTrails", "TrackManager: writeTrackToDb", e);
        }
        if (trackId != -1) {
            track.setTrackId(trackId);
        }

        if (track.isVisible()) {
            synchronized (this.loadedTracks) {
                this.loadedTracks.put(trackId, track);
                // In the free version a second loaded track hides all the others. The re-entrant
                // monitors allow hideAllTracksExcept to take the manager and loadedTracks locks
                // again here.
                if (!MyTrailsApp.isPro() && (this.loadedTracks.size() > 1)) {
                    Logger.debug("MyTrails", "TrackManager: writeTrackToDb hiding other tracks (Free)");
                    hideAllTracksExcept(trackId);
                }
            }
        }
    }

    /**
     * Returns an array parallel to the input, with null wherever an id has no row.
     */
    public String[] getGpxFilenames(int... trackIds) {
        String[] result = new String[trackIds.length];
        for (int i = 0; i < trackIds.length; i++) {
            result[i] = this.getGpxFilename(trackIds[i]);
        }
        return result;
    }

    public long getLastTouch() {
        return this.lastTouch;
    }

    /**
     * Prefers the in-memory copy; otherwise it builds a metadata-only track from the database,
     * without points.
     */
    public TrackReadOnly getOrReadTrack(int trackId) {
        Logger.debug("MyTrails", "TrackManager: getOrReadTrackFromDb " + trackId);

        TrackReadOnly track = this.loadedTracks.get(trackId);

        // Check the DB
        if (track == null) {
            Logger.debug("MyTrails", "TrackManager: getOrReadTrackFromDb track not yet loaded, loading...");
            track = this.readTrackFromDb(trackId);
        }

        return track;
    }

    public TrackReadOnly getOrReadTrackFull(int trackId) {
        TrackReadOnly track = this.getOrReadTrack(trackId);
        if (track == null) {
            return null;
        }

        // Runs even when the track came from loadedTracks, so the shared in-memory object is
        // refilled from its cache too.
        this.readTrackFromCache(track);

        return track;
    }

    public int getPendingCount() {
        // Counts the items still waiting; the one being loaded is no longer in the queue.
        return this.gpxLoader.getQueueSize();
    }

    /**
     * Returns null when the row is missing or the stored path is null or empty.
     */
    public synchronized File getScreenshot(int trackId) {
        Cursor cursor = this.database.query("tracks", new String[] {"screenshot"}, "_id = " + trackId, null, null, null, null);
        String path = null;
        if (cursor.moveToNext()) {
            path = cursor.getString(0);
        }
        cursor.close();

        if (path == null || path.length() == 0) {
            return null;
        }

        return new File(path);
    }

    public Track getLoadedTrack(int trackId) {
        return this.loadedTracks.get(trackId);
    }

    /**
     * Falls back to the "unknown file" string when no row has this id.
     */
    public synchronized String getTrackName(int trackId) {
        if (this.nameStatement == null) {
            this.nameStatement = this.database.compileStatement("SELECT name FROM tracks WHERE _id = ?;");
        }
        this.nameStatement.bindLong(1, trackId);
        try {
            return this.nameStatement.simpleQueryForString();
        } catch (Exception e) {
            return MyTrailsApp.getInstance().getString(R.string.unknown_file);
        }
    }

    /**
     * -2 and -1 are special ids with their own labels. Any other id returns its name, underlined
     * across its full length, or the unknown-file text when the stored name is null.
     */
    public CharSequence getTrackDisplayName(int trackId) {
        if (trackId == -2) {
            return MyTrailsApp.getInstance().getString(R.string.waypoint_no_track);
        } else if (trackId == -1) {
            return MyTrailsApp.getInstance().getString(R.string.waypoint_current_recording);
        } else {
            String name = getTrackName(trackId);
            SpannableString spanText = new SpannableString(name == null ? MyTrailsApp.getInstance().getString(R.string.unknown_file) : name);
            spanText.setSpan(new UnderlineSpan(), 0, spanText.length(), 0);
            return spanText;
        }
    }

    /**
     * Background thread that loads queued track ids into loadedTracks. The queue is guarded by
     * this thread object's monitor, and the thread is started on the first enqueue.
     */
    class CachedTrackLoader extends Thread {
        TrackListener listener;
        ArrayList<Integer> queue = new ArrayList<>();
        boolean running = true;

        public CachedTrackLoader() {
            super("CachedTrackLoader");
        }

        /**
         * Duplicates are not filtered, so an id queued twice is loaded twice.
         */
        public synchronized void enqueue(int trackId) {
            Logger.debug("MyTrails", "TrackManager: CacheLoaderThread add " + trackId);
            this.queue.add(trackId);
            this.ensureRunning();
        }

        /**
         * Starts the thread the first time; after that it wakes the waiting run loop with notify.
         * Both run under this object's monitor, so a wake-up cannot fall between run's empty check
         * and its wait.
         */
        public synchronized void ensureRunning() {
            if (!this.isAlive()) {
                if (this.running) {
                    this.start();
                } else {
                    Logger.warning("MyTrails", "TrackManager: Still trying to load after loader thread was killed...");
                }
            } else {
                synchronized (this) {
                    this.notify();
                }
            }
        }

        /**
         * Rebuilds a track from its GPX. It reads the row, resets the point buffers and distance,
         * clears the track's waypoints, and parses the GPX into the same object from its stored
         * track number. updateTrackMetadata then refreshes cache_timestamp. An IOException deletes
         * the track. The id returned by loadFromGpx is not checked.
         */
        private TrackReadOnly reloadTrack(int trackId) {
            Logger.debug("MyTrails", "TrackManager: reloadGpx reading track from db " + trackId);
            TrackReadOnly track = TrackManager.this.readTrackFromDb(trackId);
            if (track == null) {
                Logger.debug("MyTrails", "TrackManager: reloadGpx couldn't find track in DB, forgetting");
                // A missing track is deleted here. deleteTrack reconciles, which can enqueue other
                // ids on this same loader.
                TrackManager.this.deleteTrack(trackId);
                return null;
            }

            track.allocate(100, true, true, true, true);
            track.allocateOptional(true, true, true);
            track.setDistance(0);
            try {
                TrackManager.this.fileStore.deleteByTrack(trackId);
                TrackManager.this.loadFromGpx(track.getGpxFile(), track.getStartOffset(), track, false);
                TrackManager.this.updateTrackMetadata(track);
            } catch (IOException e) {
                Logger.errorWithThrowable("MyTrails", "TrackManager: Could not load gpx " + trackId, e);
                TrackManager.this.deleteTrack(trackId);
                return null;
            }

            return track;
        }

        /**
         * Each queued id is reloaded from its GPX when hasChanged says the file moved on.
         * Otherwise it is read from the binary cache plus the database row, and a failed cache
         * read falls back to reloadTrack. An OutOfMemoryError skips the id. Each loaded track is
         * published to loadedTracks, the listener and the waypoint store.
         */
        public void run() {
            TrackReadOnly track = null;

            while (this.running) {
                if (this.queue.size() == 0) {
                    try {
                        synchronized (this) {
                            // The emptiness test is repeated under the monitor, because an id may
                            // have been queued since the unlocked check.
                            if (this.queue.size() == 0) {
                                this.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        Logger.warning("MyTrails", "TrackManager: Wait interrupted");
                    }
                } else {
                    Integer trackIdObj;
                    synchronized (this) {
                        trackIdObj = this.queue.remove(0);
                    }
                    if (trackIdObj != null) {
                        int trackId = trackIdObj;

                        track = null;

                        if (TrackManager.this.hasChanged(trackId)) {
                            track = reloadTrack(trackId);
                        }

                        if (track == null) {
                            try {
                                Logger.debug("MyTrails", "TrackManager: CacheLoaderThread reading track from cache " + trackId);
                                // Passing true here makes the constructor read the points from the
                                // cache. An IOException from it takes the reloadTrack path below.
                                track = new TrackReadOnly(trackId, true);
                                Logger.debug("MyTrails", "TrackManager: CacheLoaderThread reading track from db " + trackId);
                                TrackManager.this.readTrackFromDbInto(track);
                            } catch (IOException e) {
                                Logger.errorWithThrowable("MyTrails", "TrackManager: Could not load cache " + trackId, e);
                                track = reloadTrack(trackId);
                            } catch (OutOfMemoryError e) {
                                Logger.errorWithThrowable("MyTrails", "TrackManager: Out of memory", e);
                            }
                        }

                        if (track != null) {
                            synchronized (TrackManager.this.loadedTracks) {
                                TrackManager.this.loadedTracks.put(trackId, track);

                                Analytics.logQuantityEvent("max_tracks_loaded", TrackManager.this.loadedTracks.size());
                            }

                            if (this.listener != null) {
                                this.listener.onTrackLoaded(track);
                            }

                            // The waypoint cache is loaded only after the listener has been
                            // notified.
                            TrackManager.this.fileStore.loadCacheForTrack(track.getId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the database named MyTrails.TAG plus "_tracks" at schema version 20, and creates or
     * migrates both tables.
     */
    public static class TrackDbHelper extends SQLiteOpenHelper {

        TrackDbHelper(Context context) {
            super(context, MyTrails.TAG + "_tracks", null, 20);
        }

        /**
         * Creates the current schema in one step. The unique index on (gpx_filename, gpx_tracknum)
         * allows only one row per track number of each file.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS tracks (_id INTEGER PRIMARY KEY ASC, " +
                    "gpx_filename TEXT NOT NULL, " +
                    "gpx_tracknum INTEGER NOT NULL, " +
                    "cache_timestamp INTEGER, " +
                    "duration INTEGER NOT NULL, " +
                    "distance INTEGER NOT NULL, " +
                    "name TEXT, " +
                    "description TEXT, " +
                    "visible BOOLEAN NOT NULL, " +
                    "visible_stats BOOLEAN NOT NULL DEFAULT 1, " +
                    "visible_graphs BOOLEAN NOT NULL DEFAULT 1, " +
                    "extent_mila FLOAT NOT NULL, " +
                    "extent_mala FLOAT NOT NULL, " +
                    "extent_milo FLOAT NOT NULL, " +
                    "extent_malo FLOAT NOT NULL, " +
                    "color INTEGER NOT NULL, " +
                    "colorize BOOLEAN NOT NULL DEFAULT 1, " +
                    "blinking BOOLEAN NOT NULL DEFAULT 0, " +
                    "nr_points INTEGER NOT NULL, " +
                    "normalized BOOLEAN NOT NULL DEFAULT 0, " +
                    "center_lat FLOAT NOT NULL, " +
                    "center_lon FLOAT NOT NULL, " +
                    "radius FLOAT NOT NULL, " +
                    "directions BOOLEAN NOT NULL DEFAULT 0, " +
                    "pause_time INTEGER NOT NULL DEFAULT 0, " +
                    "recording_time INTEGER NOT NULL DEFAULT 0, " +
                    "my_trails_data VARCHAR(2048), " +
                    "gpsies_data VARCHAR(2048), " +
                    "dropbox_data VARCHAR(2048), " +
                    "randogps_data VARCHAR(2048), " +
                    "screenshot VARCHAR(2048), " +
                    "rating INTEGER NOT NULL DEFAULT 0, " +
                    "tags VARCHAR(2048), " +
                    "recording_timestamp INTEGER, " +
                    "community_id TEXT, " +
                    "community_url TEXT, " +
                    "cum_climb INTEGER NOT NULL DEFAULT -1 " +
                    ");");
            db.execSQL("CREATE INDEX IF NOT EXISTS tracks_idx ON tracks (gpx_filename);");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS tracks_idx1 ON tracks (gpx_filename, gpx_tracknum);");
            db.execSQL("CREATE TABLE IF NOT EXISTS waypoints (_id INTEGER PRIMARY KEY ASC, " +
                    "track_id INTEGER NOT NULL, " +
                    "name TEXT, " +
                    "description TEXT, " +
                    "timestamp DATE NOT NULL, " +
                    "color INTEGER NOT NULL, " +
                    "use_track_color BOOLEAN NOT NULL DEFAULT 1, " +
                    "pause_duration INTEGER NOT NULL DEFAULT 1, " +
                    "lat FLOAT NOT NULL, " +
                    "lon FLOAT NOT NULL, " +
                    "alt INTEGER, " +
                    "tags VARCHAR(2048), " +
                    "rating INTEGER NOT NULL DEFAULT 0 " +
                    ");");
            db.execSQL("CREATE INDEX IF NOT EXISTS waypoints_idx ON waypoints (track_id);");
        }

        /**
         * Overridden so that a downgrade only logs. SQLiteOpenHelper's default would throw, and
         * the existing schema is left as it is.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.debug("MyTrails", "TrackManager: onDowngrade " + oldVersion + " to " + newVersion);
        }

        /**
         * Runs a statement and treats "duplicate column name" as already done, so an ADD COLUMN
         * can safely run twice. Every other SQLite error is rethrown.
         */
        private void execSafely(SQLiteDatabase db, String sql) {
            try {
                db.execSQL(sql);
            } catch (android.database.sqlite.SQLiteException e) {
                if (e.getMessage().contains("duplicate column name")) {
                    Logger.errorWithThrowable("MyTrails", "TrackManager: onUpgrade", e);
                } else {
                    throw e;
                }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.debug("MyTrails", "TrackManager: onUpgrade " + oldVersion + " - " + newVersion);
            // Each step falls through to the next one, an error stops the upgrade
            switch (oldVersion) {
                case 1:
                    try {
                        // Drops and recreates the file index and adds the unique index, so two
                        // rows cannot share a file and track number.
                        db.execSQL("DROP INDEX tracks_idx");
                        db.execSQL("CREATE INDEX IF NOT EXISTS tracks_idx ON tracks (gpx_filename);");
                        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS tracks_idx1 ON tracks (gpx_filename, gpx_tracknum);");
                    } catch (Throwable e) {
                        Logger.errorWithThrowable("MyTrails", "TrackManager: onUpgrade", e);
                        Logger.setStringKey("error", "TrackManager.onUpgrade");
                        Logger.logException(e);
                        break;
                    }
                case 2:
                    try {
                        // Upgrades from version 1 or 2 drop the tracks table, so all stored rows
                        // are lost and rebuilt empty with the current columns.
                        db.execSQL("DROP TABLE tracks");
                        db.execSQL("CREATE TABLE IF NOT EXISTS tracks (_id INTEGER PRIMARY KEY ASC, " +
                                "gpx_filename TEXT NOT NULL, " +
                                "gpx_tracknum INTEGER NOT NULL, " +
                                "cache_timestamp INTEGER, " +
                                "duration INTEGER NOT NULL, " +
                                "distance INTEGER NOT NULL, " +
                                "name TEXT, " +
                                "description TEXT, " +
                                "visible BOOLEAN NOT NULL, " +
                                "visible_stats BOOLEAN NOT NULL DEFAULT 1, " +
                                "visible_graphs BOOLEAN NOT NULL DEFAULT 1, " +
                                "extent_mila FLOAT NOT NULL, " +
                                "extent_mala FLOAT NOT NULL, " +
                                "extent_milo FLOAT NOT NULL, " +
                                "extent_malo FLOAT NOT NULL, " +
                                "color INTEGER NOT NULL, " +
                                "colorize BOOLEAN NOT NULL DEFAULT 1, " +
                                "blinking BOOLEAN NOT NULL DEFAULT 0, " +
                                "nr_points INTEGER NOT NULL, " +
                                "normalized BOOLEAN NOT NULL DEFAULT 0, " +
                                "center_lat FLOAT NOT NULL, " +
                                "center_lon FLOAT NOT NULL, " +
                                "radius FLOAT NOT NULL, " +
                                "directions BOOLEAN NOT NULL DEFAULT 0, " +
                                "pause_time INTEGER NOT NULL DEFAULT 0, " +
                                "recording_time INTEGER NOT NULL DEFAULT 0, " +
                                "my_trails_data VARCHAR(2048), " +
                                "gpsies_data VARCHAR(2048), " +
                                "dropbox_data VARCHAR(2048), " +
                                "randogps_data VARCHAR(2048), " +
                                "screenshot VARCHAR(2048), " +
                                "rating INTEGER NOT NULL DEFAULT 0, " +
                                "tags VARCHAR(2048), " +
                                "recording_timestamp INTEGER, " +
                                "community_id TEXT, " +
                                "community_url TEXT, " +
                                "cum_climb INTEGER NOT NULL DEFAULT -1 " +
                                ");");
                        db.execSQL("CREATE INDEX IF NOT EXISTS tracks_idx ON tracks (gpx_filename);");
                        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS tracks_idx1 ON tracks (gpx_filename, gpx_tracknum);");
                    } catch (Throwable e) {
                        Logger.errorWithThrowable("MyTrails", "TrackManager: onUpgrade", e);
                        Logger.setStringKey("error", "TrackManager.onUpgrade");
                        Logger.logException(e);
                        break;
                    }
                case 3:
                    try {
                        // IF NOT EXISTS keeps this step from failing when the waypoints table
                        // already exists.
                        db.execSQL("CREATE TABLE IF NOT EXISTS waypoints (_id INTEGER PRIMARY KEY ASC, " +
                                "track_id INTEGER NOT NULL, " +
                                "name TEXT, " +
                                "description TEXT, " +
                                "timestamp DATE NOT NULL, " +
                                "color INTEGER NOT NULL, " +
                                "use_track_color BOOLEAN NOT NULL DEFAULT 1, " +
                                "pause_duration INTEGER NOT NULL DEFAULT 1, " +
                                "lat FLOAT NOT NULL, " +
                                "lon FLOAT NOT NULL, " +
                                "alt INTEGER, " +
                                "tags VARCHAR(2048), " +
                                "rating INTEGER NOT NULL DEFAULT 0 " +
                                ");");
                        db.execSQL("CREATE INDEX IF NOT EXISTS waypoints_idx ON waypoints (track_id);");
                    } catch (Throwable e) {
                        Logger.errorWithThrowable("MyTrails", "TrackManager: onUpgrade", e);
                        Logger.setStringKey("error", "TrackManager.onUpgrade");
                        Logger.logException(e);
                        break;
                    }
                case 4:
                    try {
                        // From here on, each step adds columns through execSafely, which is why
                        // upgradeDatabase can replay them from 4.
                        execSafely(db, "ALTER TABLE tracks ADD COLUMN directions BOOLEAN NOT NULL DEFAULT 0;");
                    } catch (Throwable e) {
                        Logger.errorWithThrowable("MyTrails", "TrackManager: onUpgrade", e);
                        Logger.setStringKey("error", "TrackManager.onUpgrade");
                        Logger.logException(e);
                        break;
                    }
                case 5:
                    try {
                        execSafely(db, "ALTER TABLE tracks ADD COLUMN pause_time INTEGER NOT NULL DEFAULT 0;");
                    } catch (Throwable e) {
                        Logger.errorWithThrowable("MyTrails", "TrackManager: onUpgrade", e);
                        Logger.setStringKey("error", "TrackManager.onUpgrade");
                        Logger.logException(e);
                        break;
                    }
                case 6:
                    try {
                        execSafely(db, "ALTER TABLE waypoints ADD COLUMN pause_duration INTEGER NOT NULL DEFAULT 0;");
                    } catch (Throwable e) {
                        Logger.errorWithThrowable("MyTrails", "TrackManager: onUpgrade", e);
                        Logger.setStringKey("error", "TrackManager.onUpgrade");
                        Logger.logException(e);
                        break;
                    }
                case 7:
                    try {
                        execSafely(db, "ALTER TABLE tracks ADD COLUMN recording_time INTEGER NOT NULL DEFAULT 0;");
                    } catch (Throwable e) {
                        Logger.errorWithThrowable("MyTrails", "TrackManager: onUpgrade", e);
                        Logger.setStringKey("error", "TrackManager.onUpgrade");
                        Logger.logException(e);
                        break;
                    }
                case 8:
                    try {
                        execSafely(db, "ALTER TABLE tracks ADD COLUMN my_trails_data VARCHAR(2048);");
                        execSafely(db, "ALTER TABLE tracks ADD COLUMN gpsies_data VARCHAR(2048);");
                    } catch (Throwable e) {
                        Logger.errorWithThrowable("MyTrails", "TrackManager: onUpgrade", e);
                        Logger.setStringKey("error", "TrackManager.onUpgrade");
                        Logger.logException(e);
                        break;
                    }
                case 9:
                    try {
                        execSafely(db, "ALTER TABLE tracks ADD COLUMN dropbox_data VARCHAR(2048);");
                    } catch (Throwable e) {
                        Logger.errorWithThrowable("MyTrails", "TrackManager: onUpgrade", e);
                        Logger.setStringKey("error", "TrackManager.onUpgrade");
                        Logger.logException(e);
                        break;
                    }
                case 10:
                    try {
                        execSafely(db, "ALTER TABLE tracks ADD COLUMN screenshot VARCHAR(2048);");
                    } catch (Throwable e) {
                        Logger.errorWithThrowable("MyTrails", "TrackManager: onUpgrade", e);
                        Logger.setStringKey("error", "TrackManager.onUpgrade");
                        Logger.logException(e);
                        break;
                    }
                // Version 11 has no step of its own and falls straight into the columns added for
                // 12.
                case 11:
                case 12:
                    try {
                        execSafely(db, "ALTER TABLE tracks ADD COLUMN blinking BOOLEAN NOT NULL DEFAULT 0;");
                        execSafely(db, "ALTER TABLE tracks ADD COLUMN rating BOOLEAN NOT NULL DEFAULT 0;");
                    } catch (Throwable e) {
                        Logger.errorWithThrowable("MyTrails", "TrackManager: onUpgrade", e);
                        Logger.setStringKey("error", "TrackManager.onUpgrade");
                        Logger.logException(e);
                        break;
                    }

                case 13:
                    try {
                        execSafely(db, "ALTER TABLE tracks ADD COLUMN recording_timestamp INTEGER;");
                    } catch (Throwable e) {
                        Logger.errorWithThrowable("MyTrails", "TrackManager: onUpgrade", e);
                        Logger.setStringKey("error", "TrackManager.onUpgrade");
                        Logger.logException(e);
                        break;
                    }

                case 14:
                    try {
                        execSafely(db, "ALTER TABLE waypoints ADD COLUMN alt INTEGER;");
                    } catch (Throwable e) {
                        Logger.errorWithThrowable("MyTrails", "TrackManager: onUpgrade", e);
                        Logger.setStringKey("error", "TrackManager.onUpgrade");
                        Logger.logException(e);
                        break;
                    }
                case 15:
                    try {
                        execSafely(db, "ALTER TABLE tracks ADD COLUMN visible_graphs BOOLEAN NOT NULL DEFAULT 1;");
                        execSafely(db, "ALTER TABLE tracks ADD COLUMN visible_stats BOOLEAN NOT NULL DEFAULT 1;");
                    } catch (Throwable e) {
                        Logger.errorWithThrowable("MyTrails", "TrackManager: onUpgrade", e);
                        Logger.setStringKey("error", "TrackManager.onUpgrade");
                        Logger.logException(e);
                        break;
                    }
                case 16:
                    try {
                        execSafely(db, "ALTER TABLE tracks ADD COLUMN community_id TEXT;");
                        execSafely(db, "ALTER TABLE tracks ADD COLUMN community_url TEXT;");
                        execSafely(db, "ALTER TABLE tracks ADD COLUMN cum_climb INTEGER NOT NULL DEFAULT -1;");
                    } catch (Throwable e) {
                        Logger.errorWithThrowable("MyTrails", "TrackManager: onUpgrade", e);
                        Logger.setStringKey("error", "TrackManager.onUpgrade");
                        Logger.logException(e);
                        break;
                    }
                case 17:
                    try {
                        execSafely(db, "ALTER TABLE tracks ADD COLUMN randogps_data VARCHAR(2048);");
                    } catch (Throwable e) {
                        Logger.errorWithThrowable("MyTrails", "TrackManager: onUpgrade", e);
                        Logger.setStringKey("error", "TrackManager.onUpgrade");
                        Logger.logException(e);
                        break;
                    }
                case 18:
                    try {
                        execSafely(db, "ALTER TABLE tracks ADD COLUMN tags VARCHAR(2048);");
                        execSafely(db, "ALTER TABLE waypoints ADD COLUMN tags VARCHAR(2048);");
                    } catch (Throwable e) {
                        Logger.errorWithThrowable("MyTrails", "TrackManager: onUpgrade", e);
                        Logger.setStringKey("error", "TrackManager.onUpgrade");
                        Logger.logException(e);
                        break;
                    }
                case 19:
                    try {
                        // This is the last step, so there is no later step to skip and no break
                        // after the catch.
                        execSafely(db, "ALTER TABLE waypoints ADD COLUMN rating INTEGER NOT NULL DEFAULT 0;");
                    } catch (Throwable e) {
                        Logger.errorWithThrowable("MyTrails", "TrackManager: onUpgrade", e);
                        Logger.setStringKey("error", "TrackManager.onUpgrade");
                        Logger.logException(e);
                    }
            }
        }
    }

    /**
     * Background thread that imports queued work items, which are either local GPX files or online
     * tracks to download first. It reports busy and idle changes and per-file results to its
     * listener, on this thread.
     */
    class GpxLoader extends Thread {
        boolean running = true;
        boolean idle = true;
        /**
         * Holds DocumentFile and Download.OnlineTrack items together; run tells them apart with
         * instanceof.
         */
        ArrayList<Object> queue = new ArrayList<Object>();
        GpxLoadListener listener = null;
        String currentName;

        public GpxLoader() {
            super("GpxLoader");
        }

        public synchronized void queueFile(DocumentFile file) {
            Logger.debug("MyTrails", "TrackManager: GpxLoaderThread add " + AppUtil.describeFile(file));
            this.queue.add(file);
            this.ensureRunning();
        }

        public synchronized void queueOnlineTrackItem(Download.OnlineTrack item) {
            Logger.debug("MyTrails", "TrackManager: GpxLoaderThread add " + item);
            this.queue.add(item);
            this.ensureRunning();
        }

        /**
         * Clears under the same monitor that run uses to take items, so run never removes from a
         * list that is being cleared.
         */
        public synchronized void clearQueue() {
            this.queue.clear();
            loading = true;
        }

        public String getCurrentName() {
            return this.currentName;
        }

        public int getQueueSize() {
            // Read without the lock, so the count can be out of date.
            return this.queue.size();
        }

        public synchronized void ensureRunning() {
            if (!this.isAlive()) {
                if (this.running) {
                    this.start();
                } else {
                    Logger.warning("MyTrails", "TrackManager: Still trying to load after loader thread was killed...");
                }
            } else {
                synchronized (this) {
                    this.notify();
                }
            }
        }

        /**
         * When the queue is empty it marks itself idle, reports false, and waits. Otherwise it
         * reports true, takes the next item, downloads it when it is an online track, and imports
         * the resulting file with loadFromGpxNew, reporting success or failure per file.
         */
        public void run() {
            while (this.running) {
                if (this.queue.size() == 0) {
                    try {
                        synchronized (this) {
                            this.idle = true;
                            loading = false;

                            if (listener != null) {
                                this.listener.onLoadingChanged(false);
                            }

                            if (this.queue.size() == 0) {
                                this.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        Logger.warning("MyTrails", "TrackManager: Wait interrupted");
                    }
                } else {
                    if (this.listener != null) {
                        this.listener.onLoadingChanged(true);
                    }
                    this.idle = false;
                    boolean autoCommit;
                    Object item;
                    synchronized (this) {
                        // The queue may have been cleared since the unlocked check; continue goes
                        // back to the top of the loop, where the idle branch runs.
                        if (this.queue.size() == 0) {
                            continue;
                        }
                        // autoCommit is true only for the last queued item. For example, with
                        // three files queued, the first two are loaded with false and the third
                        // with true.
                        autoCommit = this.queue.size() == 1;
                        item = this.queue.remove(0);
                    }
                    DocumentFile file = null;
                    if (item instanceof Download.OnlineTrack) {
                        Download.OnlineTrack onlineItem = (Download.OnlineTrack) item;
                        file = MyTrails.createTrackFile(context, onlineItem.name, true, false, true);
                        if (file != null) {
                            Logger.info("MyTrails", "TrackManager: Downloading " + onlineItem.downloadLink + " " + onlineItem.dropboxPath + " to " + AppUtil.describeFile(file));
                            this.currentName = onlineItem.downloadLink;

                            if (this.listener != null) {
                                this.listener.onLoadingChanged(true);
                            }

                            BufferedSink outputStream = null;
                            Response response = null;
                            try {
                                HttpUrl url = HttpUrl.parse(onlineItem.downloadLink);
                                Request.Builder builder = new Request.Builder();

                                if (onlineItem.dropboxPath != null) {
                                    // Items with a dropboxPath get the saved token as an auth
                                    // header and their path as a JSON "arg" query parameter; for
                                    // example, "/gpx/a.gpx" becomes arg={"path":"/gpx/a.gpx"}.
                                    String token = PreferenceManager.getDefaultSharedPreferences(context).getString("dropbox_token2", null);
                                    DropboxApi.addAuthHeader(builder, token);

                                    JSONObject query = new JSONObject();
                                    query.put("path", onlineItem.dropboxPath);
                                    HttpUrl.Builder urlBuilder = url.newBuilder();
                                    urlBuilder.addQueryParameter("arg", query.toJSONString());

                                    url = urlBuilder.build();
                                }

                                builder.url(url);
                                response = MyTrailsApp.getBaseHttpClient().newCall(builder.build()).execute();
                                // A non-2xx status is turned into an IOException, so it takes the
                                // same cleanup path as a network error.
                                if (!response.isSuccessful())
                                    throw new IOException("HTTP " + response.code());
                                // The output is opened only after a successful response, and the
                                // whole body is then streamed into the target file.
                                outputStream = Okio.buffer(Okio.sink(DocumentFileUtil.outputStream(file)));

                                outputStream.writeAll(response.body().source());
                            } catch (IOException e) {
                                Logger.errorWithThrowable("MyTrails", "TrackManager: run", e);
                                // The sink is closed before the partial file is deleted. Setting
                                // file to null then skips the import step below.
                                AppUtil.closeQuietly(outputStream);
                                DocumentFileUtil.delete(file);
                                if (this.listener != null) {
                                    this.listener.onLoadFailed(file);
                                }
                                file = null;
                            } finally {
                                AppUtil.closeQuietly(response);
                                AppUtil.closeQuietly(outputStream);
                            }
                        } else {
                            // When no target file can be created, a preference value is stored and
                            // the listener is told of a failure with a null file.
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("showDialog", 35).apply();
                            if (this.listener != null) {
                                this.listener.onLoadFailed(null);
                            }
                        }
                    } else {
                        file = (DocumentFile) item;
                    }

                    if (file != null) {
                        this.currentName = DocumentFileUtil.describePath(file);
                        if (this.listener != null) {
                            this.listener.onLoadingChanged(true);
                        }
                        try {
                            // A -1 result, including parse failures that loadFromGpx catches
                            // itself, is reported through onLoadFailed.
                            int trackId = TrackManager.this.loadFromGpxNew(file, autoCommit);
                            if (trackId != -1) {
                                if (item instanceof Download.OnlineTrack && ((Download.OnlineTrack) item).overrideGpxMeta) {
                                    Logger.debug("MyTrails", "TrackManager: GPXLoaderThread overriding metadata " + item);

                                    // Reads back the row just written, overwrites its metadata
                                    // with the online item's values, and saves it with
                                    // updateTrackMetadata.
                                    TrackReadOnly track = TrackManager.this.readTrackFromDb(trackId);
                                    Logger.debug("MyTrails", "TrackManager: GPXLoaderThread " + track);

                                    track.setSourceName(((Download.OnlineTrack) item).name);
                                    track.setLabel(((Download.OnlineTrack) item).description);
                                    track.setDescription(((Download.OnlineTrack) item).communityId);
                                    track.setName(((Download.OnlineTrack) item).webLink);
                                    track.setTempId(((Download.OnlineTrack) item).ascent);

                                    TrackManager.this.updateTrackMetadata(track);
                                }

                                if (this.listener != null) {
                                    this.listener.onLoaded(file);
                                }

                            } else {
                                if (this.listener != null) {
                                    this.listener.onLoadFailed(file);
                                }
                            }
                        } catch (IOException e) {
                            Logger.errorWithThrowable("MyTrails", "TrackManager: Could not load Gpx " + this.currentName, e);
                            if (this.listener != null) {
                                this.listener.onLoadFailed(file);
                            }
                        }
                        // Cleared after each file, so getCurrentName returns null between items.
                        this.currentName = null;
                    }
                }
            }
        }
    }
}
