package com.norrelia.mytrails;

import static com.norrelia.mytrails.AccountsTest.check;
import static com.norrelia.mytrails.AccountsTest.fillDialog;
import static com.norrelia.mytrails.AccountsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.norrelia.mytrails.account.DropboxAccount;
import com.norrelia.mytrails.account.DropboxDownload;
import com.norrelia.mytrails.account.DropboxFilePickerActivity;
import com.norrelia.mytrails.account.DropboxUpload;
import com.norrelia.mytrails.account.GPSiesAccount;
import com.norrelia.mytrails.account.GPSiesDownload;
import com.norrelia.mytrails.account.GPSiesUpload;
import com.norrelia.mytrails.account.My_TrailsAccount;
import com.norrelia.mytrails.account.My_TrailsDownload;
import com.norrelia.mytrails.account.My_TrailsUpload;
import com.norrelia.mytrails.account.UtagawaDownload;
import com.norrelia.mytrails.compat.DocumentFileUtil;
import com.norrelia.mytrails.manager.PendingManager;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.manager.WaypointManager;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.stubs.server.DropboxStandIn;
import com.norrelia.mytrails.stubs.server.StandInServer;
import com.norrelia.mytrails.stubs.server.TrackStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.util.Locale;

/** Uploads to each track service, downloads back into the track list, and the pending-upload queue. */
@RunWith(RobolectricTestRunner.class)
public class AccountTransfersTest {

    private StandInServer server;
    private Application app;
    private SharedPreferences prefs;
    /**
     * Created after the singleton reset; the helpers use it to count tracks, read links back and
     * watch the loader.
     */
    private TrackManager tracks;

    @Before
    public void startStandIns() throws Exception {
        server = StandInServer.start(0);
        // Set only after start, because the value is the address the started server reports.
        System.setProperty("mytrails.stub.url", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // a fresh install per test: the singletons open this test's databases
        ReflectionHelpers.setStaticField(TrackManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WaypointManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PendingManager.class, "instance", null);
        // Built only after the three resets, so it opens this test's database rather than a
        // leftover one.
        tracks = TrackManager.getOrCreate(app);
    }

    @After
    public void stopStandIns() throws Exception {
        // Undoes both setup steps, the property first, so nothing after the test still points at
        // the stopped server.
        System.clearProperty("mytrails.stub.url");
        server.stop();
    }

    /**
     * Builds an 11-point GPX 1.1 track heading due north: point i lies at lat + i * 0.0009, so
     * point 10 is 0.009 degrees, about 1 km, north of point 0, and its elevation climbs from 100
     * to 200 in steps of 10, one point per minute.
     */
    static String gpx(String name, double lat, double lon) {
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"test\" "
                + "xmlns=\"http://www.topografix.com/GPX/1/1\">\n<trk><name>" + name + "</name><trkseg>\n");
        // Locale.US in the format keeps the decimal separator a dot, as GPX coordinates need, even
        // where the default locale writes a comma.
        for (int i = 0; i < 11; i++)
            gpx.append(String.format(Locale.US, "<trkpt lat=\"%.6f\" lon=\"%.6f\"><ele>%d</ele><time>2020-05-01T10:%02d:00Z</time></trkpt>\n",
                    lat + i * 0.0009, lon, 100 + i * 10, i));
        return gpx.append("</trkseg></trk></gpx>\n").toString();
    }

    /** A track in the track folder and database, 1 km northwards from the point. */
    private int addTrack(String name, double lat, double lon) throws Exception {
        DocumentFile file = MyTrails.createTrackFile(app, name, true, true, true);
        OutputStream out = DocumentFileUtil.outputStream(file);
        out.write(gpx(name, lat, lon).getBytes("UTF-8"));
        // Closed before loading so the loader reads the whole file.
        out.close();
        // The returned id is what the tests pass in upload intents and to readTrackFromDb.
        return tracks.loadFromGpxNew(file, true);
    }

    private int trackCount() {
        // The cursor is closed right after counting because loaded() calls this on every poll.
        Cursor cursor = tracks.queryTracks(null, null, true);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The track loader has fetched and read everything queued. */
    private boolean loaded(int expectedTracks) {
        // All three must hold: the row count matches, nothing is left in the loader's queue and
        // the loader is idle, so a matching count alone does not end the wait.
        return trackCount() == expectedTracks && tracks.getPendingCount() == 0 && !tracks.isLoaderBusy();
    }

    /** Checks the rows, presses Download and waits until the tracks are fetched into the track database. */
    private void download(Activity screen, int expectedTracks, int... rows) {
        ListView list = screen.findViewById(android.R.id.list);
        for (int row : rows)
            list.setItemChecked(row, true);
        // Download closes the screen at once (asserted next), and the fetch goes on in the
        // background, hence the wait on loaded.
        screen.findViewById(R.id.download).performClick();
        assertTrue(screen.isFinishing());
        waitFor(() -> loaded(expectedTracks));
    }

    /**
     * Waits until the screen's list adapter holds exactly count rows, then idles and checks again.
     */
    private static void listed(final Activity screen, final int count) {
        final ListView list = screen.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == count);
        // the filter spinners may reload the list once it has come
        StartApp.idle();
        waitFor(() -> list.getAdapter().getCount() == count);
    }

    /**
     * The account screen runs its full lifecycle up to destroy before the caller continues, so a
     * paused upload screen can resume after it.
     */
    private void logInToGpsies(Intent accountIntent, String password) {
        ActivityController<GPSiesAccount> account = Robolectric.buildActivity(GPSiesAccount.class, accountIntent).setup();
        check(account.get(), "gina", password);
        account.pause().stop().destroy();
    }

    @Test
    public void gpsiesUploadsSelectedTracksAndDownloadsThemBackIntoTheTrackList() throws Exception {
        TrackStandIn.addGpsiesAccount("gina", "alpine");
        int id = addTrack("Col walk", 45.02, 5.0);
        // one screen per selected track
        Activity selection = Robolectric.buildActivity(GPSiesUpload.class, new Intent().putExtra("trackIds", new int[] {id})).create().get();
        // Given a trackIds array, the first screen only starts a per-track screen and finishes;
        // that started intent is replayed into a new controller.
        assertTrue(selection.isFinishing());
        ActivityController<GPSiesUpload> upload = Robolectric.buildActivity(GPSiesUpload.class, shadowOf(selection).getNextStartedActivity()).setup();
        // without credentials the account screen comes first
        Intent accountIntent = shadowOf(upload.get()).getNextStartedActivity();
        assertEquals(GPSiesAccount.class.getName(), accountIntent.getComponent().getClassName());
        // Paused while the account screen runs and resumed afterwards, as on a device; once logged
        // in it must stay open.
        upload.pause();
        logInToGpsies(accountIntent, "alpine");
        upload.resume();
        assertFalse(upload.get().isFinishing());

        upload.get().findViewById(R.id.upload).performClick();
        waitFor(() -> upload.get().isFinishing());
        assertEquals(app.getString(R.string.track_uploaded), ShadowToast.getTextOfLatestToast());
        // The latest dialog is the upload's progress dialog: it must have reached 100 and been
        // dismissed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        // The upload stores the service's link on the track row; the downloaded copy must carry
        // the same link.
        String link = tracks.readTrackFromDb(id).getLink();
        assertTrue(link, link.startsWith("https://www.gpsies.com/map.do?fileId="));

        Activity download = Robolectric.buildActivity(GPSiesDownload.class).setup().get();
        listed(download, 1);
        // Row 0 is the one uploaded track; two tracks are expected, the original and its
        // downloaded copy.
        download(download, 2, 0);
        Cursor cursor = tracks.queryTracks(null, "_id", true);
        // The last row of this query is read as the downloaded track; the asserts below expect the
        // uploaded name and link on it.
        cursor.moveToLast();
        TrackReadOnly downloaded = tracks.readTrackFromDb(cursor.getInt(cursor.getColumnIndex("_id")));
        cursor.close();
        assertEquals("Col walk", downloaded.getName());
        assertEquals(link, downloaded.getLink());

        Activity trackList = Robolectric.buildActivity(TrackOrganizer.class).setup().get();
        final RecyclerView list = trackList.findViewById(android.R.id.list);
        // The track list must show both tracks once its adapter is set.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void myTrailsUploadsATrackAndDownloadsItBack() throws Exception {
        ActivityController<My_TrailsAccount> account = Robolectric.buildActivity(My_TrailsAccount.class).setup();
        account.get().findViewById(R.id.register).performClick();
        // The register dialog's fields are filled in order; the registration then fills the
        // account form, which the wait watches through the password field.
        fillDialog(new int[] {R.id.username, R.id.password, R.id.email}, "mike", "granite", "mike@example.com");
        waitFor(() -> ((TextView) account.get().findViewById(R.id.password)).length() > 0);
        assertEquals("Logged in", check(account.get(), "mike", "granite"));
        account.pause().stop().destroy();
        int id = addTrack("Lake loop", 45.03, 5.01);

        Activity selection = Robolectric.buildActivity(My_TrailsUpload.class, new Intent().putExtra("trackIds", new int[] {id})).create().get();
        final ActivityController<My_TrailsUpload> upload = Robolectric.buildActivity(My_TrailsUpload.class, shadowOf(selection).getNextStartedActivity()).setup();
        assertEquals("Lake loop", ((TextView) upload.get().findViewById(R.id.name)).getText().toString());
        // No account screen is started here, since the registration and check above left
        // credentials.
        assertNull(shadowOf(upload.get()).getNextStartedActivity());
        upload.get().findViewById(R.id.upload).performClick();
        waitFor(() -> upload.get().isFinishing());
        String link = tracks.readTrackFromDb(id).getLink();
        assertTrue(link, link.startsWith("https://mytrails.com.au/trails.php?tid="));

        Activity download = Robolectric.buildActivity(My_TrailsDownload.class).setup().get();
        listed(download, 1);
        download(download, 2, 0);
    }

    @Test
    public void dropboxUploadsATrackAndPicksItBack() throws Exception {
        DropboxStandIn.Account dropbox = DropboxStandIn.addAccount("Dora Box");
        int id = addTrack("Ridge run", 45.3, 5.2);
        // A single trackId opens the upload screen directly, with no per-track step.
        ActivityController<DropboxUpload> upload = Robolectric.buildActivity(DropboxUpload.class, new Intent().putExtra("trackId", id)).setup();
        // not logged in: the account screen first
        ShadowActivity.IntentForResult account = shadowOf(upload.get()).getNextStartedActivityForResult();
        assertEquals(DropboxAccount.class.getName(), account.intent.getComponent().getClassName());
        // The token is stored as the account screen would, and that screen's result is then
        // delivered as OK so the upload continues.
        prefs.edit().putString("dropbox_token2", dropbox.accessToken).apply();
        shadowOf(upload.get()).receiveResult(account.intent, Activity.RESULT_OK, null);
        // The default target is the track name at the root with a .gpx suffix.
        assertEquals("/Ridge run.gpx", ((TextView) upload.get().findViewById(R.id.filename)).getText().toString());
        upload.get().findViewById(R.id.upload).performClick();
        waitFor(() -> upload.get().isFinishing());

        DropboxDownload download = Robolectric.buildActivity(DropboxDownload.class).setup().get();
        // The download screen starts the file picker for a result; the test runs the picker from
        // that intent and hands its result back by hand.
        Intent pick = shadowOf(download).getNextStartedActivityForResult().intent;
        DropboxFilePickerActivity picker = Robolectric.buildActivity(DropboxFilePickerActivity.class, pick).setup().get();
        final ListView files = picker.findViewById(android.R.id.list);
        waitFor(() -> files.getCount() == 1);
        assertEquals("/Ridge run.gpx", files.getItemAtPosition(0).toString());
        // a folder where a file stands is not made, and the picker says so
        picker.createDirectory(new File("/Ridge run.gpx"));
        waitFor(() -> app.getString(R.string.create_directory_failed).equals(ShadowToast.getTextOfLatestToast()));
        files.setItemChecked(0, true);
        picker.findViewById(R.id.select).performClick();
        shadowOf(download).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Receiving the picked file closes the download screen at once; the file then loads in the
        // background until there are two tracks.
        assertTrue(download.isFinishing());
        waitFor(() -> loaded(2));
    }

    @Test
    public void utagawaMoreDoublesTheRadiusAndDownloadsTheTopo() throws Exception {
        // 15 km north of the default search point 45, 5
        TrackStandIn.addUtagawaTopo("Tour du lac", "Singletrack", gpx("Tour du lac", 45.135, 5.0).getBytes("UTF-8"));
        Activity download = Robolectric.buildActivity(UtagawaDownload.class).setup().get();
        final TextView empty = download.findViewById(android.R.id.empty);
        // The first search finds nothing, and the empty view says so.
        waitFor(() -> app.getString(R.string.download_no_results).equals(empty.getText().toString()));
        // Pressing More searches again, and this time the one topo must be listed.
        download.findViewById(R.id.more).performClick();
        listed(download, 1);
        // One track is expected because this test's database starts empty.
        download(download, 1, 0);
        Cursor cursor = tracks.queryTracks(null, null, true);
        cursor.moveToFirst();
        assertEquals("Tour du lac", cursor.getString(cursor.getColumnIndex("name")));
        cursor.close();
    }

    @Test
    public void pendingUploadsRunOneAllStopAndKeepAFailedOne() throws Exception {
        TrackStandIn.addGpsiesAccount("gina", "alpine");
        // A null intent opens the account screen plainly; the stored login then serves every
        // upload below.
        logInToGpsies(null, "alpine");
        int[] ids = {addTrack("First", 45.1, 5.0), addTrack("Second", 45.2, 5.0), addTrack("Third", 45.3, 5.0)};
        for (int id : ids) {
            GPSiesUpload upload = Robolectric.buildActivity(GPSiesUpload.class, new Intent().putExtra("trackId", id)).setup().get();
            // Upload later queues the track and closes the screen without uploading, so three jobs
            // wait after the loop.
            upload.findViewById(R.id.upload_later).performClick();
            assertTrue(upload.isFinishing());
        }
        PendingManager pending = PendingManager.getInstance(app);
        assertEquals(3, pending.count());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the pending title id; its first action must be Run all,
        // whose intent is kept for the last part.
        Notification notification = shadowOf(notifications).getNotification(R.string.pending_title);
        assertEquals(app.getString(R.string.pending_run_all), notification.actions[0].title.toString());
        Intent runAll = shadowOf(notification.actions[0].actionIntent).getSavedIntent();

        // Opened from the notification's content intent, as a tap on it would.
        Activity organizer = Robolectric.buildActivity(PendingOrganizer.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        // run all, stopped during the first upload
        organizer.findViewById(R.id.run_all).performClick();
        organizer.findViewById(R.id.stop_all).performClick();
        final View runAllButton = organizer.findViewById(R.id.run_all);
        // The run is over when Run all is visible and enabled again; the first upload still
        // completes, leaving two jobs and a link on the first track.
        waitFor(() -> runAllButton.getVisibility() == View.VISIBLE && runAllButton.isEnabled());
        assertEquals(2, pending.count());
        assertNotNull(tracks.readTrackFromDb(ids[0]).getLink());
        // run one: the last row
        ListView list = organizer.findViewById(android.R.id.list);
        // Row 1 of the two remaining rows is Third: only that job runs, so Third gets a link and
        // Second keeps none.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        waitFor(() -> runAllButton.isEnabled());
        assertEquals(1, pending.count());
        assertNotNull(tracks.readTrackFromDb(ids[2]).getLink());
        assertNull(tracks.readTrackFromDb(ids[1]).getLink());

        // with a wrong password the notification's "Run all" fails and the job stays queued
        logInToGpsies(null, "wrong");
        ActivityController<PendingOrganizer> again = Robolectric.buildActivity(PendingOrganizer.class, runAll).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().equals("authentication failed"));
        assertEquals(1, pending.count());
        // The failed job stays queued and Run all is enabled again for another try.
        assertTrue(again.get().findViewById(R.id.run_all).isEnabled());

        // Delete all empties the queue and also removes the notification.
        again.get().findViewById(R.id.delete_all).performClick();
        assertEquals(0, pending.count());
        assertNull(shadowOf(notifications).getNotification(R.string.pending_title));
    }

    @Test
    public void aRunAllAfterAStoppedOneCanBeStoppedToo() throws Exception {
        // the stop button is enabled again for the next run-all
        prefs.edit().putString("dropbox_token2", DropboxStandIn.addAccount("Dora Box").accessToken).apply();
        // The trackIds array is passed straight to the Dropbox upload screen, and Upload later is
        // pressed on it to queue the two tracks.
        Robolectric.buildActivity(DropboxUpload.class, new Intent().putExtra("trackIds", new int[] {addTrack("First", 45.1, 5.0), addTrack("Second", 45.2, 5.0)})).setup().get().findViewById(R.id.upload_later).performClick();
        Activity organizer = Robolectric.buildActivity(PendingOrganizer.class).setup().get();
        organizer.findViewById(R.id.run_all).performClick();
        organizer.findViewById(R.id.stop_all).performClick();
        waitFor(() -> organizer.findViewById(R.id.run_all).isEnabled());
        organizer.findViewById(R.id.run_all).performClick();
        // Stop must be enabled again as soon as the second run starts, not only after that run
        // ends.
        assertTrue(organizer.findViewById(R.id.stop_all).isEnabled());
        // The second run is not stopped, so it empties the queue.
        waitFor(() -> PendingManager.getInstance(app).count() == 0);
    }
}
