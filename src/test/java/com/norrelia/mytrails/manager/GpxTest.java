/*
 * Round-trips a GPX track through TrackManager. A fixed four-point file is written to app storage,
 * imported, checked point by point and for its derived distance and sensor flags, then saved back
 * to GPX and imported again so both copies can be compared. A second test runs the database
 * helper's upgrade from version 2 on a bare in-memory database and checks that the waypoints table
 * exists afterwards.
 */
package com.norrelia.mytrails.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import androidx.documentfile.provider.DocumentFile;

import com.norrelia.mytrails.model.TrackReadOnly;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/** A GPX file read (GpxHandler, through TrackManager) into a track, and the track written back. */
@RunWith(RobolectricTestRunner.class)
public class GpxTest {

    /**
     * The four points lie 0.001 degree of latitude and one minute apart, each with an elevation.
     * Only the third carries a temperature, in the mytrails extension namespace.
     */
    private static final String GPX = "<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:mytrails=\"http://www.trailsapp.example/mytrails\">\n"
            + "<trk><name>Ridge walk</name><trkseg>\n"
            + "<trkpt lat=\"45.0000\" lon=\"6.0000\"><ele>1000</ele><time>2024-06-01T08:00:00Z</time></trkpt>\n"
            + "<trkpt lat=\"45.0010\" lon=\"6.0000\"><ele>1010</ele><time>2024-06-01T08:01:00Z</time></trkpt>\n"
            + "<trkpt lat=\"45.0020\" lon=\"6.0000\"><ele>1030</ele><time>2024-06-01T08:02:00Z</time><extensions><mytrails:temp>12</mytrails:temp></extensions></trkpt>\n"
            + "<trkpt lat=\"45.0030\" lon=\"6.0000\"><ele>1020</ele><time>2024-06-01T08:03:00Z</time></trkpt>\n"
            + "</trkseg></trk></gpx>\n";

    @Test
    public void readIntoTrackAndWriteBack() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gpx");
        dir.mkdirs();
        File in = new File(dir, "ridge.gpx");
        FileWriter writer = new FileWriter(in);
        writer.write(GPX);
        writer.close();

        TrackManager manager = TrackManager.getOrCreate(RuntimeEnvironment.getApplication());
        // A positive id means the import created a track.
        int id = manager.loadFromGpxNew(DocumentFile.fromFile(in), true);
        assertTrue(id > 0);
        TrackReadOnly track = manager.getOrReadTrackFull(id);
        assertEquals("Ridge walk", track.getName());
        // size2 counts the four trkpt entries read from the file.
        assertEquals(4, track.size2());
        // 3 steps of 0.001 degree of latitude: about 333.6 m
        assertEquals(334, track.getDistanceInt(), 2);
        assertEquals(45.002f, track.getLatitude(2), 1e-5f);
        // a temperature without an altimeter keeps the temperature and the GPS altitude
        assertTrue(track.hasTemperature() && !track.hasAltimeter());
        assertEquals(12, track.getTemperature(2));
        // With no altimeter, the third point's reading falls back to its ele value of 1030.
        assertEquals(1030, track.getAltimeterOrAltitude(2));

        File out = new File(dir, "ridge-out.gpx");
        track.saveToGpx(DocumentFile.fromFile(out), null);
        // Importing the written file must give the same coordinates for each point and the same
        // rounded distance.
        int again = manager.loadFromGpxNew(DocumentFile.fromFile(out), true);
        TrackReadOnly back = manager.getOrReadTrackFull(again);
        assertEquals(4, back.size2());
        for (int i = 0; i < 4; i++) {
            assertEquals(track.getLatitude(i), back.getLatitude(i), 1e-6f);
            assertEquals(track.getPoint(i).longitude, back.getPoint(i).longitude, 1e-6);
        }
        assertEquals(track.getDistanceInt(), back.getDistanceInt());
    }

    @Test
    public void upgradeFromVersion2CreatesWaypoints() {
        // the upgrade steps fall through, so a version-2 database gets the waypoints table
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // The old database holds only a bare tracks table before onUpgrade runs from 2 to 20.
        db.execSQL("CREATE TABLE tracks (_id INTEGER PRIMARY KEY)");
        new TrackManager.TrackDbHelper(RuntimeEnvironment.getApplication()).onUpgrade(db, 2, 20);
        // rawQuery throws if the table or any of the three columns is missing. The cursor is
        // closed right away because only the query's success matters.
        db.rawQuery("SELECT track_id, tags, rating FROM waypoints", null).close();
    }
}
