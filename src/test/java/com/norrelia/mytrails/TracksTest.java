/*
 * Robolectric tests that drive the track screens end to end. GPX text is built in memory and then
 * reaches TrackImport through a VIEW intent, either as a file on shared storage, a link answered
 * by a local StandInServer, or a content: URI served by AttachmentProvider. The track id is read
 * from the intent that opens the map screen, checked against its database row, and then used to
 * open the organizer list, details, statistics and graph screens. setUp clears the manager
 * singletons before each test, and the tests call StartApp.idle in bounded loops until an activity
 * finishes, a dialog appears or a file is written.
 */
package com.norrelia.mytrails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.androidplot.xy.XYSeries;
import com.norrelia.mytrails.iap.GoogleIap;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.manager.WaypointManager;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.stubs.server.StandInServer;
import com.norrelia.mytrails.util.FilePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Set;

/** The track screens: import from other apps and links, the list and its action mode, details, statistics, graphs. */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {
    /** 11 points 0.0009° (100 m) north of each other, one a minute, climbing from 100 m to 150 m and back. */
    static final String HILL = gpx("Hill walk", 11, 0.0009, 0, new int[] { 100, 110, 120, 130, 140, 150, 140, 130, 120, 110, 100 });
    /** 21 points 0.0014° east of each other, one a minute, going down 1 m a minute. */
    static final String RIVER = gpx("River ride", 21, 0, 0.0014, null);

    /**
     * Set in setUp to the Download folder of external storage; tests write GPX files here and
     * import them as file: URIs.
     */
    File downloads;

    /**
     * Builds GPX 1.1 text with one trk and one trkseg. Point i lies at 48.85 + i·dLat, 2.3 +
     * i·dLon with time 10:i:00, so points must stay under 60. Its elevation is elevations[i], or
     * 50 − i when the array is null; for example, point 20 of RIVER is at lon 2.328 with ele 30.
     */
    static String gpx(String name, int points, double dLat, double dLon, int[] elevations) {
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n<trk><name>" + name + "</name><trkseg>\n");
        // Locale.US keeps a dot as the decimal separator in the coordinates whatever the default
        // locale is; a non-null elevations array needs at least `points` entries.
        for (int i = 0; i < points; i++)
            gpx.append(String.format(Locale.US, "<trkpt lat=\"%.6f\" lon=\"%.6f\"><ele>%d</ele><time>2020-05-01T10:%02d:00Z</time></trkpt>\n",
                    48.85 + i * dLat, 2.3 + i * dLon, elevations != null ? elevations[i] : 50 - i, i));
        // The closing tags follow the last point, so callers can splice extra tags (such as a new
        // trkseg) into the text by matching a point's time.
        return gpx.append("</trkseg></trk></gpx>\n").toString();
    }

    /**
     * Creates any missing parent folders, then overwrites the file. It returns the same File so a
     * call can be nested directly inside importFile.
     */
    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    @Before
    public void setUp() {
        // A fresh process: the managers of an earlier test hold its (deleted) database
        TrackManager.instance = null;
        WaypointManager.instance = null;
        // Files another app (a file manager, a mail app) keeps on the shared storage
        downloads = new File(Environment.getExternalStorageDirectory(), "Download");
    }

    /** Another app hands the app a file or link (VIEW); TrackImport runs until it finishes or asks for a name. */
    static Activity view(Uri uri, String type) {
        // setPackage limits resolution to this app, so the next line checks that the manifest
        // itself routes this data and type to TrackImport.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(TrackImport.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(TrackImport.class, intent).setup().get();
        // At most 40 idle passes; the loop stops early once the import finishes or shows an
        // AlertDialog, which is the name prompt a link without a .gpx name gets.
        for (int i = 0; i < 40 && !activity.isFinishing() && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++)
            StartApp.idle();
        return activity;
    }

    /** Imports a file: URI as a file manager would; returns the id the map screen is opened on. */
    static int importFile(File file) {
        // A null type leaves the file: URI's path as the only thing the intent filter can match
        // on.
        Activity activity = view(Uri.fromFile(file), null);
        // The import must have started the map screen; otherwise getNextStartedActivity returns
        // null and the lines below fail.
        Intent map = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MyTrails.class.getName(), map.getComponent().getClassName());
        // -1 comes back only if the map intent carries no trackId.
        return map.getIntExtra("trackId", -1);
    }

    /**
     * Returns name, distance, duration, cum_climb and gpx_filename as strings, or null when no row
     * has that id, which is how the forget test confirms a deletion.
     */
    static String[] row(int trackId) {
        Cursor cursor = TrackManager.getInstance().queryTracksByIds(new int[] { trackId });
        try {
            if (!cursor.moveToFirst())
                return null;
            return new String[] { cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("distance")),
                    cursor.getString(cursor.getColumnIndex("duration")), cursor.getString(cursor.getColumnIndex("cum_climb")),
                    cursor.getString(cursor.getColumnIndex("gpx_filename")) };
        } finally {
            // In finally so the cursor is closed on the early null return as well.
            cursor.close();
        }
    }

    static RecyclerView list(Activity organizer) {
        RecyclerView list = (RecyclerView) organizer.findViewById(android.R.id.list);
        // Measures and lays the list out at 480×800 so its rows exist as child views and
        // getChildAt can reach them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    static TrackListFragment listFragment(Activity organizer) {
        return (TrackListFragment) ((AppCompatActivity) organizer).getSupportFragmentManager().findFragmentById(R.id.track_list);
    }

    @Test
    public void importedFilesAreListedAndATapOpensTheirDetails() throws Exception {
        int hill = importFile(write(new File(downloads, "hill.gpx"), HILL));
        int river = importFile(write(new File(downloads, "river.gpx"), RIVER));
        assertEquals("Hill walk", row(hill)[0]);
        // 10 steps of 100.08 m in 10 minutes, 50 m of climb; the file stays where it is
        assertEquals(1001, Integer.parseInt(row(hill)[1]));
        assertEquals(600, Integer.parseInt(row(hill)[2]));
        assertEquals(50, Integer.parseInt(row(hill)[3]));
        // The stored gpx_filename is the file: URI of the imported file, not a copy in the track
        // folder.
        assertEquals(Uri.fromFile(new File(downloads, "hill.gpx")).toString(), row(hill)[4]);
        // A degree of longitude shrinks with the cosine of 48.85°, so River's 20 east steps are
        // shorter than 0.0014° of latitude would be; the delta of 1 absorbs rounding.
        assertEquals(2055, Integer.parseInt(row(river)[1]), 1);

        Activity organizer = Robolectric.buildActivity(TrackOrganizer.class).setup().get();
        StartApp.idle();
        RecyclerView list = list(organizer);
        // One row per imported track, with Hill in row 0 and River in row 1.
        assertEquals(2, list.getChildCount());
        assertEquals("Hill walk", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("River ride", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());

        // On a phone-sized screen, a tap on a row starts TrackDetails with that row's track id.
        list.getChildAt(1).performClick();
        Intent details = Shadows.shadowOf(organizer).getNextStartedActivity();
        assertEquals(TrackDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(river, details.getIntExtra("trackId", -1));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void onATabletATapShowsTheDetailsBesideTheList() throws Exception {
        importFile(write(new File(downloads, "hill.gpx"), HILL));
        Activity organizer = Robolectric.buildActivity(TrackOrganizer.class).setup().get();
        StartApp.idle();
        // The landscape 1024dp qualifiers give the two-pane layout, whose message view shows until
        // a track is picked.
        assertEquals(View.VISIBLE, organizer.findViewById(R.id.message).getVisibility());
        list(organizer).getChildAt(0).performClick();
        StartApp.idle();
        // No activity is started: the details open in the track_overview fragment of the same
        // screen, and the message is hidden.
        assertNull(Shadows.shadowOf(organizer).getNextStartedActivity());
        assertEquals(View.GONE, organizer.findViewById(R.id.message).getVisibility());
        TrackOverviewFragment overview = (TrackOverviewFragment) ((AppCompatActivity) organizer).getSupportFragmentManager().findFragmentById(R.id.track_overview);
        assertEquals(2, overview.getCurrentPage());
        assertEquals("Hill walk", ((TextView) overview.getView().findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aFileInFoldersWithDotsIsImported() throws Exception {
        // Dots in the folder and file names must not cut the path or the extension short; the
        // track name comes from the GPX.
        int hill = importFile(write(new File(downloads, "my.trips/2020.05/hill.v2.gpx"), HILL));
        assertEquals("Hill walk", row(hill)[0]);
    }

    @Test
    public void linksAreDownloadedIntoTheTrackFolder() throws Exception {
        StandInServer server = StandInServer.start(0);
        File web = Files.createTempDirectory("web").toFile();
        // These system properties point the app at the server and at the web folder. Files there
        // are laid out by host and path, and each link below is answered from that layout.
        System.setProperty("mytrails.stub.url", server.baseUrl());
        System.setProperty("mytrails.stub.web", web.getPath());
        try {
            write(new File(web, "tracks.example.org/walks/hill.gpx"), HILL);
            // a visugpx page link is fetched from its download address
            write(new File(web, "www.visugpx.com/files/download?id=42"), RIVER);

            Activity named = view(Uri.parse("https://tracks.example.org/walks/hill.gpx"), null);
            // A link ending in a .gpx name is imported without any prompt, so TrackImport finishes
            // within view().
            assertTrue(named.isFinishing());
            int hill = Shadows.shadowOf(named).getNextStartedActivity().getIntExtra("trackId", -1);
            assertEquals("Hill walk", row(hill)[0]);
            // Downloads are stored in the app's GPX directory under the link's last path segment.
            assertEquals(Uri.fromFile(new File(MyTrailsApp.getGpxDirectory(), "hill.gpx")).toString(), row(hill)[4]);

            // No .gpx name in the link: the user is asked for one
            Activity unnamed = view(Uri.parse("http://www.visugpx.com/?i=42"), null);
            // view() stopped on this name prompt, so the import is still running.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((TextView) dialog.findViewById(R.id.save_name)).setText("Along the river");
            // The typed name plus ".gpx" becomes the stored file name.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // view() returned at the dialog, so the download and import still need idle passes
            // after the click.
            for (int i = 0; i < 40 && !unnamed.isFinishing(); i++)
                StartApp.idle();
            int river = Shadows.shadowOf(unnamed).getNextStartedActivity().getIntExtra("trackId", -1);
            assertEquals("River ride", row(river)[0]);
            File stored = new File(MyTrailsApp.getGpxDirectory(), "Along the river.gpx");
            assertEquals(Uri.fromFile(stored).toString(), row(river)[4]);
            // The stored file holds exactly the bytes the server served.
            assertEquals(RIVER, new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));

            // A link the server answers with 404: its error page is neither kept in the track folder nor opened
            Activity missing = view(Uri.parse("https://tracks.example.org/walks/missing.gpx"), null);
            assertTrue(missing.isFinishing());
            // No map screen is started, so no track id exists for the failed link.
            assertNull(Shadows.shadowOf(missing).getNextStartedActivity());
            assertFalse(new File(MyTrailsApp.getGpxDirectory(), "missing.gpx").exists());
        } finally {
            // Cleared in finally so that later tests never reach a server that has been stopped.
            System.clearProperty("mytrails.stub.url");
            System.clearProperty("mytrails.stub.web");
            server.stop();
        }
    }

    /** A mail app's attachment provider. */
    public static class AttachmentProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; the test sets the file
         * before registering the provider.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // _display_name and _size are the OpenableColumns names a client reads for an
            // attachment's name and length; the single row describes `file` whatever the URI is.
            MatrixCursor cursor = new MatrixCursor(new String[] { "_display_name", "_size" });
            cursor.addRow(new Object[] { file.getName(), file.length() });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as GPX, matching the type the test's VIEW intent carries.
            return "application/gpx+xml";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Read-only, since importing only reads the attachment.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not part of this provider: insert returns null, and delete and update
            // change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void anAttachmentIsImportedOnce() throws Exception {
        AttachmentProvider.file = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "river.gpx"), RIVER);
        // Registers the provider under the authority the VIEW URI names, so that resolver calls
        // from TrackImport reach it.
        Robolectric.setupContentProvider(AttachmentProvider.class, "com.example.mail.attachments");
        Activity activity = view(Uri.parse("content://com.example.mail.attachments/7"), "application/gpx+xml");
        // Extra idle passes after view() give any second import a chance to run before the track
        // count is checked.
        for (int i = 0; i < 10; i++)
            StartApp.idle();
        assertTrue(activity.isFinishing());
        Cursor tracks = TrackManager.getInstance().queryTracks(null, null, true);
        assertEquals(1, tracks.getCount());
        tracks.close();
    }

    @Test
    public void actionModeSavesAsGpxAndForgetsWithTheFile() throws Exception {
        File hillFile = write(new File(downloads, "hill.gpx"), HILL);
        int hill = importFile(hillFile);
        importFile(write(new File(downloads, "river.gpx"), RIVER));
        Activity organizer = Robolectric.buildActivity(TrackOrganizer.class).setup().get();
        StartApp.idle();
        TrackListFragment fragment = listFragment(organizer);
        // A long click on row 0 (Hill) starts the action mode with Hill selected.
        assertTrue(list(organizer).getChildAt(0).performLongClick());
        assertNotNull(fragment.actionMode);

        // Reverse is a Pro action: the free edition goes to the purchase screen
        fragment.actionMode.getMenu().performIdentifierAction(R.id.reverse, 0);
        assertEquals(GoogleIap.class.getName(), Shadows.shadowOf(organizer).getNextStartedActivity().getComponent().getClassName());

        fragment.actionMode.getMenu().performIdentifierAction(R.id.save, 0);
        Intent picker = Shadows.shadowOf(organizer).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        // "SAVE" asks the picker for a save location; the result below comes back with no
        // extension.
        assertEquals("SAVE", picker.getStringExtra("extra_mode"));
        File saved = new File(downloads, "hill copy.gpx");
        // The path ends in "hill copy", and the export is expected at "hill copy.gpx", so the save
        // adds the extension.
        Shadows.shadowOf(organizer).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("extra_result_string", new File(downloads, "hill copy").getPath()));
        // The write runs in the background, so the loop waits until the file has content, for at
        // most 10 passes.
        for (int i = 0; i < 10 && saved.length() == 0; i++)
            StartApp.idle();
        String gpx = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        assertTrue(gpx.contains("<name><![CDATA[Hill walk]]></name>"));
        // Splitting on "<trkpt " gives one piece more than there are points, hence the − 1 for
        // Hill's 11 points.
        assertEquals(11, gpx.split("<trkpt ").length - 1);
        // Point 5 is at 48.85 + 5·0.0009 = 48.8545 with ele 150 at 10:05; the longitude is written
        // as 2.3, without trailing zeros.
        assertTrue(gpx.contains("<trkpt lat=\"48.8545\" lon=\"2.3\"><ele>150</ele><time>2020-05-01T10:05:00Z</time>"));

        // Share hands the file to the chosen app through the FileProvider
        fragment.actionMode.getMenu().performIdentifierAction(R.id.share, 0);
        // Share starts a chooser, whose EXTRA_INTENT holds the actual SEND intent.
        Intent send = Shadows.shadowOf(organizer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is the original file in Download, mapped to the provider's "external" root
        // rather than copied.
        assertEquals(Uri.parse("content://com.norrelia.mytrails.provider/external/Download/hill.gpx"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        fragment.actionMode.getMenu().performIdentifierAction(R.id.forget, 0);
        AlertDialog forget = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) forget.findViewById(R.id.delete_tracks_storage)).setChecked(true);
        forget.getButton(Dialog.BUTTON_POSITIVE).performClick();
        StartApp.idle();
        assertNull(row(hill));
        assertFalse(hillFile.exists());
        assertEquals(1, list(organizer).getChildCount());
        // Forgetting ends the action mode, and the list drops to River alone.
        assertNull(fragment.actionMode);
    }

    @Test
    public void detailsEditIsSavedToTheDatabaseAndTheGpx() throws Exception {
        File hillFile = write(new File(downloads, "hill.gpx"), HILL);
        int hill = importFile(hillFile);
        ActivityController<TrackDetails> screen = Robolectric.buildActivity(TrackDetails.class, new Intent().putExtra("trackId", hill)).setup();
        StartApp.idle();
        // after a rotation the details are still filled from the track, and saved below
        TrackDetails details = screen.recreate().get();
        StartApp.idle();
        assertFalse(((TextView) details.findViewById(R.id.distance)).getText().toString().isEmpty());
        TextView name = (TextView) details.findViewById(R.id.name);
        assertEquals("Hill walk", name.getText().toString());
        name.setText("Hill walk, edited");
        ((TextView) details.findViewById(R.id.description)).setText("Up and down");

        // Leaving with unsaved edits reminds the user first
        details.onBackPressed();
        // The unsaved name and description edits keep the screen open and show a reminder dialog
        // instead.
        assertFalse(details.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        ((CheckBox) Shadows.shadowOf(details).getOptionsMenu().findItem(R.id.update_gpx).getActionView()).setChecked(true);
        Shadows.shadowOf(details).clickMenuItem(R.id.save);
        for (int i = 0; i < 10 && !details.isFinishing(); i++)
            StartApp.idle();
        assertTrue(details.isFinishing());
        assertEquals("Hill walk, edited", row(hill)[0]);
        String gpx = new String(Files.readAllBytes(hillFile.toPath()), StandardCharsets.UTF_8);
        // The edits land in the imported file in Download itself, since that is where the track's
        // gpx_filename points.
        assertTrue(gpx.contains("<name><![CDATA[Hill walk, edited]]></name>"));
        assertTrue(gpx.contains("<desc><![CDATA[Up and down]]></desc>"));
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void statisticsOfAKnownTrack() throws Exception {
        int hill = importFile(write(new File(downloads, "hill.gpx"), HILL));
        // current_page 1 opens the statistics page; the h1200dp qualifier makes the screen tall
        // enough for the timed cells.
        TrackDetails details = Robolectric.buildActivity(TrackDetails.class, new Intent().putExtra("trackId", hill).putExtra("current_page", 1)).setup().get();
        StartApp.idle();
        TrackOverviewFragment overview = (TrackOverviewFragment) details.getSupportFragmentManager().findFragmentById(android.R.id.content);
        StatsFragment stats = (StatsFragment) overview.getPageFragment(1);
        // 1.0 km, 6.0 km/h over the 10 minutes, 50 m up between 100 m and 150 m
        assertEquals("1.0", statValue(stats, Track.Stat.DISTANCE_TOT));
        // 1.0008 km over 600 s is 6.005 km/h, shown as 6.0.
        assertEquals("6.0", statValue(stats, Track.Stat.CSPEED_AVG_TOT));
        assertEquals("50", statValue(stats, Track.Stat.ALTITUDE_CUM_P));
        assertEquals("150", statValue(stats, Track.Stat.ALTITUDE_MAX));

        // Stats that end in the background while a refresh pass runs (the pass reschedules its timed
        // update and leaves the loading cell blank) still get their cells drawn; the tall screen
        // shows the timed cells too
        TextView climb = (TextView) stats.grid.getChildAt(stats.statsList.indexOf(Track.Stat.ALTITUDE_CUM_P)).findViewById(R.id.value);
        // Both callbacks are run in a row, then the climb cell is blanked by hand; the idle pass
        // must redraw it with 50.
        stats.onStatsComputed();
        stats.onTrackChanged();
        climb.setText("");
        StartApp.idle();
        assertEquals("50", climb.getText().toString());

        // Climb and descent run from turn to turn, to the last point, and to the last point before a new <trkseg>
        String[] tracks = { gpx("Up", 5, 0.0009, 0, new int[] { 1200, 1260, 1330, 1370, 1400 }),
                gpx("Turn at the end", 5, 0.0009, 0, new int[] { 1200, 1260, 1330, 1310, 1400 }),
                gpx("Two segments", 6, 0.0009, 0, new int[] { 100, 120, 140, 150, 170, 190 }).replace("02:00Z</time></trkpt>", "02:00Z</time></trkpt></trkseg><trkseg>"),
                gpx("Turn before a break", 6, 0.0009, 0, new int[] { 100, 120, 140, 125, 130, 150 }).replace("03:00Z</time></trkpt>", "03:00Z</time></trkpt></trkseg><trkseg>"),
                // a first point without altitude is skipped, not taken as the turning altitude
                gpx("No first altitude", 5, 0.0009, 0, new int[] { 1200, 1260, 1330, 1370, 1400 }).replaceFirst("<ele>1200</ele>", "") };
        // Expected {climb, descent} per track. "Turn at the end": 1200→1330 is +130, 1330→1310 is
        // −20, 1310→1400 is +90, giving {220, 20}. "Two segments": 100→140 plus 150→190 gives {80,
        // 0}, without the 140→150 jump. "Turn before a break": 100→140, then 140→125, then 130→150
        // gives {60, 15}. "No first altitude": 1260→1400 gives 140.
        int[][] climbAndDescent = { { 200, 0 }, { 220, 20 }, { 80, 0 }, { 60, 15 }, { 140, 0 } };
        for (int i = 0; i < tracks.length; i++) {
            // Each track gets its own file name, so each import adds a new track;
            // getOrReadTrackFull returns the full track with its stats.
            Track track = TrackManager.getInstance().getOrReadTrackFull(importFile(write(new File(downloads, "climb" + i + ".gpx"), tracks[i])));
            assertEquals(climbAndDescent[i][0], track.getStat(Track.Stat.ALTITUDE_CUM_P).intValue());
            assertEquals(climbAndDescent[i][1], track.getStat(Track.Stat.ALTITUDE_CUM_N).intValue());
            // climb speed keeps its fraction: "Up" covers 400 m in 240 s
            if (i == 0)
                assertEquals(400 / 240f, track.getStat(Track.Stat.CSPEED_AVG_P).floatValue(), 0.01f);
        }
    }

    static String statValue(StatsFragment stats, Track.Stat stat) {
        // Builds the cell through the adapter at the stat's index, so it works whether or not the
        // grid currently shows that cell.
        View view = stats.adapter.getView(stats.statsList.indexOf(stat), null, stats.grid);
        return ((TextView) view.findViewById(R.id.value)).getText().toString();
    }

    @Test
    public void graphSeriesOfAKnownTrack() throws Exception {
        int hill = importFile(write(new File(downloads, "hill.gpx"), HILL));
        // Clearing MyTrails.instance makes the graphs run as if the main screen were not open,
        // which the end of the test relies on.
        MyTrails.instance = null;
        ActivityController<Graphs> screen = Robolectric.buildActivity(Graphs.class).setup();
        Graphs graphs = screen.get();
        StartApp.idle();
        GraphsFragment fragment = (GraphsFragment) graphs.getSupportFragmentManager().findFragmentById(R.id.graphs_fragment);
        // The free edition's default plot holds a single altitude series.
        assertEquals(1, fragment.plot.getSeriesSet().size());
        XYSeries altitude = fragment.plot.getSeriesSet().iterator().next();
        assertEquals(11, altitude.size());
        for (int i = 0; i < 11; i++) {
            assertEquals(i * 60, altitude.getX(i).intValue());
            // x is seconds since the first point (i·60); y rises 10 m a point up to 150 m at i = 5
            // and falls back, so i = 8 gives 100 + 10·2 = 130.
            assertEquals(100 + 10 * (5 - Math.abs(5 - i)), altitude.getY(i).intValue());
        }
        // Climb rate is a Pro series: the free edition gets the purchase prompt instead of the plot
        fragment.ySpinner.setSelection(GraphsFragment.RangeMode.CSPEED.ordinal());
        StartApp.idle();
        assertEquals(View.GONE, fragment.plot.getVisibility());
        // closed while the main screen is not open, the graphs let go of the track
        Track track = TrackManager.getInstance().getLoadedTrack(hill);
        screen.pause().stop().destroy();
        // The private listeners field is read by reflection; after destroy it must no longer hold
        // the fragment.
        assertFalse(((Set<?>) ReflectionHelpers.getField(track, "listeners")).contains(fragment));
    }
}
