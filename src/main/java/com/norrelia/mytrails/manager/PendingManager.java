/*
 * Keeps a persistent SQLite queue of tracks waiting for an uploader and mirrors its size in an
 * ongoing notification. One shared instance, created through getInstance, opens the database once
 * and compiles its reusable statements lazily. add, clear and removeById change the table and then
 * call updateNotification, which counts the rows and either posts or cancels the notification.
 * Readers use queryAll, getFirstId and getPendingInfo, the last turning a stored class name back
 * into a Class, while PendingDbHelper defines the schema and column names these queries share.
 */
package com.norrelia.mytrails.manager;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import androidx.core.app.NotificationCompat;

import com.norrelia.mytrails.MyTrails;
import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.PendingOrganizer;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

/**
 * Holds the list of tracks pending upload etc.
 * Uses the singleton pattern.
 */
public class PendingManager {

    public static final String[] DESCRIPTION_AND_ID_COLUMNS = {PendingDbHelper.DESCRIPTION, PendingDbHelper.ID};
    /**
     * Order matters: getPendingInfo reads the uploader class name at cursor index 0 and the track
     * ID at index 1.
     */
    private static final String[] ACTIVITY_AND_TRACK_COLUMNS = {PendingDbHelper.ACTIVITY, PendingDbHelper.TRACK_ID};
    /**
     * The static instance keeps the first Context it was given for the life of the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static PendingManager instance;
    private Context context;
    private SQLiteDatabase database = null;
    private SQLiteStatement firstIdStatement;
    private SQLiteStatement firstDescriptionStatement;
    private SQLiteStatement countStatement;

    /**
     * Loops until getWritableDatabase succeeds, sleeping 100 ms after each failure, so
     * construction blocks the caller while the database cannot be opened. An interrupt is only
     * logged and the loop continues.
     */
    private PendingManager(Context context) {
        this.context = context;
        SQLiteOpenHelper openHelper = new PendingDbHelper(context);
        // Retry until the database can be opened
        while (database == null) {
            try {
                database = openHelper.getWritableDatabase();
            } catch (Exception e) {
                Logger.errorWithThrowable("MyTrails", "PendingManager: PendingManager", e);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e2) {
                    Logger.errorWithThrowable("MyTrails", "PendingManager: PendingManager", e2);
                }
            }
        }
    }

    /**
     * No ORDER BY is used, so "first" is whichever row SQLite returns. updateNotification calls
     * this only when exactly one row exists, which makes it that row's description. An empty table
     * raises SQLiteDoneException, mapped to null.
     */
    private String getFirstDescription() {
        if (firstDescriptionStatement == null)
            firstDescriptionStatement = database.compileStatement("SELECT " + PendingDbHelper.DESCRIPTION + " FROM " + PendingDbHelper.TABLE_NAME + " LIMIT 1");
        try {
            return firstDescriptionStatement.simpleQueryForString();
        } catch (SQLiteDoneException e) {
            Logger.debug("MyTrails", "PendingManager: getFirstDescription no more pending");
            return null;
        }
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances. The context from the
     * first call is kept, and contexts passed later are ignored.
     */
    public static synchronized PendingManager getInstance(Context context) {
        if (instance == null) {
            instance = new PendingManager(context);
            instance.init();
        }
        return instance;
    }

    /**
     * The notification ID is R.string.pending_title, and cancel uses the same ID so an empty queue
     * removes it. For example, a count of 1 shows the single description, while a count of 3 shows
     * the generic plural text.
     */
    private void updateNotification() {
        int count = count();
        Logger.debug("MyTrails", "PendingManager: updateNotification count: " + count);
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (count != 0) {
            CharSequence title = context.getText(R.string.pending_title);
            CharSequence text;
            if (count == 1) {
                text = context.getString(R.string.pending_content_1, getFirstDescription());
            } else {
                text = context.getText(R.string.pending_content_2);
            }
            Intent intent = new Intent(context, PendingOrganizer.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, R.string.pending_title, intent, 0);


            // Posts on the channel whose ID is the name of the offline channel type.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MyTrailsApp.ChannelType.offline.name());
            builder
                    .setAutoCancel(false)
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(pendingIntent);

            Intent intent2 = new Intent(PendingManager.this.context, PendingOrganizer.class).setAction("com.norrelia.mytrails.run_all")
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 1 and the run_all action keep this PendingIntent distinct from the
            // content intent above, so the "run all" button opens the organizer in that mode.
            PendingIntent pendingIntent2 = PendingIntent.getActivity(PendingManager.this.context, (int) 1, intent2, 0);
            builder.addAction(R.drawable.ic_stat_play, context.getString(R.string.pending_run_all), pendingIntent2);

            manager.notify(R.string.pending_title, builder.build());
        } else {
            manager.cancel(R.string.pending_title);
        }
    }

    /**
     * Stores the uploader's fully qualified class name so getPendingInfo can reload it with
     * Class.forName. No uniqueness is enforced, so adding the same track twice queues two rows,
     * each with its own _id.
     */
    public void add(Class uploader, int trackID, String description) {
        ContentValues values = new ContentValues(3);
        values.put(PendingDbHelper.ACTIVITY, uploader.getName());
        values.put(PendingDbHelper.TRACK_ID, trackID);
        values.put(PendingDbHelper.DESCRIPTION, description);
        database.insert(PendingDbHelper.TABLE_NAME, null, values);
        updateNotification();
    }

    /**
     * The compiled statement is reused across calls, and the long count is narrowed to int.
     */
    public int count() {
        if (countStatement == null)
            countStatement = database.compileStatement("SELECT COUNT(*) FROM " + PendingDbHelper.TABLE_NAME);
        return (int) countStatement.simpleQueryForLong();
    }

    /**
     * Writes every column of every row into output for diagnostics.
     */
    public void dump(StringBuilder output) {
        Cursor cursor = database.query(PendingDbHelper.TABLE_NAME, null, null, null, null, null, null);
        AppUtil.dumpCursor(cursor, "Pending", output);
    }

    /**
     * Returns -1 when the table is empty. As with getFirstDescription, the row chosen is not
     * ordered.
     */
    public int getFirstId() {
        if (firstIdStatement == null)
            firstIdStatement = database.compileStatement("SELECT " + PendingDbHelper.ID + " FROM " + PendingDbHelper.TABLE_NAME + " LIMIT 1");
        try {
            return (int) firstIdStatement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            return -1;
        }
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor queryAll() {
        return database.query(PendingDbHelper.TABLE_NAME, DESCRIPTION_AND_ID_COLUMNS, null, null, null, null, null);
    }

    /**
     * The int id is concatenated into the WHERE clause. Returns null when no row matches or the
     * stored class name cannot be loaded.
     */
    public PendingInfo getPendingInfo(int id) {
        Cursor cursor = database.query(PendingDbHelper.TABLE_NAME, ACTIVITY_AND_TRACK_COLUMNS, PendingDbHelper.ID + " = " + id, null, null, null, null);
        PendingInfo result = null;
        if (cursor.moveToNext()) {
            try {
                result = new PendingInfo(cursor.getInt(1), Class.forName(cursor.getString(0)));
            } catch (ClassNotFoundException e) {
                Logger.errorWithThrowable("MyTrails", "PendingManager: getPendingInfo", e);
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Empties the whole queue, which makes updateNotification cancel the notification.
     */
    public void clear() {
        database.delete(PendingDbHelper.TABLE_NAME, null, null);
        updateNotification();
    }

    /**
     * Deleting an ID that does not exist removes nothing, but the notification is still refreshed.
     */
    public void removeById(int id) {
        database.delete(PendingDbHelper.TABLE_NAME, PendingDbHelper.ID + " = " + id, null);
        updateNotification();
    }

    private void init() {
    }

    /**
     * Result of getPendingInfo, pairing the track ID with the uploader class to run for it.
     */
    public static class PendingInfo {
        public int trackId;
        public Class uploader;

        PendingInfo(int trackId, Class uploader) {
            this.trackId = trackId;
            this.uploader = uploader;
        }

        @Override
        public String toString() {
            return "PendingInfo{" +
                    "trackId=" + trackId +
                    ", uploader=" + uploader +
                    '}';
        }
    }

    /**
     * Opens the database named MyTrails.TAG plus "_pending" at schema version 1.
     */
    public static class PendingDbHelper extends SQLiteOpenHelper {
        public static final String TABLE_NAME = "pending";
        public static final String ID = "_id";
        public static final String ACTIVITY = "activity";
        public static final String TRACK_ID = "track_id";
        public static final String DESCRIPTION = "description";

        PendingDbHelper(Context context) {
            super(context, MyTrails.TAG + "_pending", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // An INTEGER PRIMARY KEY column aliases the rowid, so SQLite assigns _id on insert.
            // That is why add does not supply it.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    ID + " INTEGER PRIMARY KEY ASC, " +
                    ACTIVITY + " TEXT NOT NULL, " +
                    TRACK_ID + " INTEGER NOT NULL, " +
                    DESCRIPTION + " TEXT NOT NULL" +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
