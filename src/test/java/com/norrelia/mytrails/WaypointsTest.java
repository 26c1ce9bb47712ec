/*
 * Drives the waypoint screens through Robolectric against the app's waypoint and track managers,
 * and checks what each user action leaves in storage or in a GPX file. Most tests first clear all
 * stored waypoints, because the managers are app-wide singletons shared between tests. Each test
 * then acts through a dialog, an activity or a search command and reads the result back through
 * WaypointManager or from the written file. Small helpers build an organizer activity, show the
 * edit dialog in it and count its list rows, and the tests call requery wherever the list must
 * show newly stored data.
 */
package com.norrelia.mytrails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;

import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.manager.WaypointManager;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.model.Waypoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;

/** Waypoints: created in the edit dialog, listed in WaypointOrganizer, edited in WaypointDetails, and kept in GPX files. */
@RunWith(RobolectricTestRunner.class)
public class WaypointsTest {

    /**
     * Shows the dialog fragment under the tag that the rotation test later looks up, and returns
     * its dialog. show commits a fragment transaction that does not run at once, so getDialog is
     * read only after StartApp.idle.
     */
    private static AlertDialog showEditDialog(WaypointOrganizer organizer, WaypointEditDialog dialog) {
        dialog.show(organizer.getSupportFragmentManager(), "waypoint_edit_dialog");
        StartApp.idle();
        return (AlertDialog) dialog.getDialog();
    }

    /**
     * Returns a started WaypointOrganizer, since setup drives it through create, start and resume.
     * Its list begins empty because all waypoints are deleted first.
     */
    private static WaypointOrganizer emptyOrganizer() {
        // The managers are app singletons that outlive a test: start from no waypoints.
        WaypointManager.getOrCreate(RuntimeEnvironment.getApplication()).deleteAll();
        WaypointOrganizer organizer = Robolectric.buildActivity(WaypointOrganizer.class).setup().get();
        StartApp.idle();
        return organizer;
    }

    /**
     * Gives the number of rows in the adapter behind android.R.id.list, which reflects storage
     * only as of the last query.
     */
    private static int listCount(WaypointOrganizer organizer) {
        return ((ListView) organizer.findViewById(android.R.id.list)).getAdapter().getCount();
    }

    @Test
    public void createdInDialogListedEditedInDetailsAndDeleted() {
        WaypointOrganizer organizer = emptyOrganizer();
        assertEquals(0, listCount(organizer));

        Location here = new Location("gps");
        here.setLatitude(45.5);
        here.setLongitude(6.25);
        // -1 asks the dialog for a new waypoint at the given location. The name typed with spaces
        // around it is stored trimmed as "Spring", which the asserts below check.
        AlertDialog d = showEditDialog(organizer, WaypointEditDialog.createForWaypoint(-1, here));
        ((EditText) d.findViewById(R.id.name)).setText("  Spring ");
        ((EditText) d.findViewById(R.id.tags)).setText("water");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle();

        // requery reloads the list from storage so the newly inserted row is counted.
        organizer.requery();
        ListView list = (ListView) organizer.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // The adapter's item id is the waypoint's row id, which WaypointManager looks up as an
        // int.
        long id = list.getAdapter().getItemId(0);
        Waypoint stored = WaypointManager.getInstance().getWaypoint((int) id);
        assertEquals("Spring", stored.getName());
        assertEquals("water", stored.getTags());
        assertEquals(45.5, stored.getLatitude(), 1e-5);
        // New waypoints go to the current recording unless another track was chosen before.
        assertEquals(-1, stored.getTrackId());

        // Clicking the row starts WaypointDetails, but Robolectric only records that intent, so
        // the test builds the activity from it by hand.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, id);
        Intent open = Shadows.shadowOf(organizer).getNextStartedActivity();
        assertEquals(WaypointDetails.class.getName(), open.getComponent().getClassName());
        WaypointDetails details = Robolectric.buildActivity(WaypointDetails.class, open).setup().get();
        StartApp.idle();
        TextView name = (TextView) details.findViewById(R.id.name);
        assertEquals("Spring", name.getText().toString());
        name.setText("Cold spring");
        // Save writes the edited name to storage and finishes the activity, as the two asserts
        // that follow confirm.
        details.findViewById(R.id.save).performClick();
        StartApp.idle();
        assertTrue(details.isFinishing());
        assertEquals("Cold spring", WaypointManager.getInstance().getWaypoint((int) id).getName());

        // The edit dialog of the stored waypoint starts from its values.
        d = showEditDialog(organizer, WaypointEditDialog.createForWaypoint((int) id, here));
        assertEquals("Cold spring", ((EditText) d.findViewById(R.id.name)).getText().toString());
        d.dismiss();

        // Checking a row (a long press) starts the action mode; its delete removes it and requeries.
        list.setItemChecked(0, true);
        StartApp.idle();
        // ListView keeps its multi-choice action mode in a private field with no public getter.
        // Reflection fetches it so the delete menu item can be run directly.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        // No requery is needed here because the delete handler reloads the list itself, and the
        // row is also gone from storage.
        assertEquals(0, listCount(organizer));
        assertNull(WaypointManager.getInstance().getWaypoint((int) id));
    }

    @Test
    public void newWaypointConfirmedAfterRotationIsStored() {
        // The override colour survives recreation, so OK on a rotated dialog still stores the waypoint.
        WaypointManager.getOrCreate(RuntimeEnvironment.getApplication()).deleteAll();
        // The controller is kept so the activity can be recreated as on a rotation.
        ActivityController<WaypointOrganizer> c = Robolectric.buildActivity(WaypointOrganizer.class).setup();
        showEditDialog(c.get(), WaypointEditDialog.createForWaypoint(-1, new Location("gps")));
        // recreate destroys and rebuilds the activity. The fragment manager restores the dialog
        // fragment under the same tag, and the next step reads the new dialog from it to press OK.
        WaypointOrganizer organizer = c.recreate().get();
        StartApp.idle();
        ((AlertDialog) ((DialogFragment) organizer.getSupportFragmentManager().findFragmentByTag("waypoint_edit_dialog")).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle();
        organizer.requery();
        // One row shows that OK on the restored dialog inserted the waypoint.
        assertEquals(1, listCount(organizer));
    }

    @Test
    public void unsavedWaypointIsInsertedAndOneWithoutTrackIsRefused() {
        WaypointOrganizer organizer = emptyOrganizer();
        // A point picked on a track: not stored yet (row id -1), so OK inserts it.
        Waypoint picked = new Waypoint(-2);
        picked.setLatitude(45.1);
        picked.setLongitude(6.1);
        picked.setName("Bridge");
        // createForUnsavedWaypoint fills the fields from the given waypoint, so the name field
        // already holds "Bridge".
        AlertDialog d = showEditDialog(organizer, WaypointEditDialog.createForUnsavedWaypoint(picked));
        assertEquals("Bridge", ((EditText) d.findViewById(R.id.name)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle();
        organizer.requery();
        // After OK the organizer lists exactly the picked waypoint.
        assertEquals(1, listCount(organizer));

        // A waypoint with no track (-5) is refused, not stored.
        Waypoint orphan = new Waypoint(-5);
        orphan.setName("Nowhere");
        WaypointManager.getInstance().save(orphan);
        organizer.requery();
        // The count stays at one: saving the trackless waypoint added no row.
        assertEquals(1, listCount(organizer));
    }

    @Test
    public void attachedToATrackInDetailsAndWrittenIntoItsGpx() throws Exception {
        WaypointManager.getOrCreate(RuntimeEnvironment.getApplication()).deleteAll();
        // Writes a two-point track into app storage. loadFromGpxNew imports it and returns the new
        // track's id, and this same file is later checked for the waypoint element.
        File in = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ridge.gpx");
        Files.write(in.toPath(), ("<gpx><trk><name>Ridge</name><trkseg><trkpt lat=\"45.0\" lon=\"6.0\"><time>2024-06-01T08:00:00Z</time></trkpt>"
                + "<trkpt lat=\"45.003\" lon=\"6.0\"><time>2024-06-01T08:05:00Z</time></trkpt></trkseg></trk></gpx>").getBytes("UTF-8"));
        int trackId = TrackManager.getOrCreate(RuntimeEnvironment.getApplication()).loadFromGpxNew(DocumentFile.fromFile(in), true);
        Waypoint spring = new Waypoint(-2);
        spring.setLatitude(45.001);
        spring.setLongitude(6.001);
        spring.setName("Spring");
        // save gives the waypoint a row id, which the details activity then receives as its
        // waypointId extra.
        WaypointManager.getInstance().save(spring);

        WaypointDetails details = Robolectric.buildActivity(WaypointDetails.class,
                new Intent().putExtra("waypointId", spring.getRowId())).setup().get();
        StartApp.idle();
        // The track picker, the track, then save with "update the GPX file"
        StartApp.runStep(details, "click:waypoint_pick_track");
        // The picker lists the imported track under its GPX name, Ridge.
        StartApp.runStep(details, "click:Ridge");
        // A tap on the track name opens the track just picked, not the stored one.
        details.findViewById(R.id.track_name).performClick();
        // The waypoint has not been saved yet at this point, so the trackId extra matching the
        // imported id shows the tap follows the pick rather than storage.
        assertEquals(trackId, Shadows.shadowOf(details).getNextStartedActivity().getIntExtra("trackId", 0));
        StartApp.runStep(details, "click:update_gpx");
        StartApp.runStep(details, "click:save");
        // After save, the stored waypoint belongs to the picked track.
        assertEquals(trackId, WaypointManager.getInstance().getWaypoint(spring.getRowId()).getTrackId());
        String gpx = new String(Files.readAllBytes(in.toPath()), "UTF-8");
        // The GPX text is passed as the failure message, so a failing run prints what was written.
        // The wpt element must carry the waypoint's coordinates exactly as given.
        assertTrue(gpx, gpx.contains("<wpt lat=\"45.001\" lon=\"6.001\">") && gpx.contains("Spring"));
    }

    @Test
    public void hiddenCommandExportsTheWaypointsWithoutTrack() throws Exception {
        WaypointManager.getOrCreate(RuntimeEnvironment.getApplication()).deleteAll();
        // Lake is saved with -2 and Camp with -1 as the constructor value, and only Lake is
        // expected in the export.
        Waypoint global = new Waypoint(-2);
        global.setLatitude(45.2);
        global.setLongitude(6.2);
        global.setName("Lake");
        WaypointManager.getInstance().save(global);
        Waypoint recorded = new Waypoint(-1);
        recorded.setName("Camp");
        WaypointManager.getInstance().save(recorded);

        // The command typed in the main screen's search
        Robolectric.buildActivity(MyTrails.class, new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "export global waypoints")).setup();
        // The export is looked up by name in the track save directory. Its URI points at a plain
        // file, so its path is read with java.nio.
        DocumentFile file = com.norrelia.mytrails.compat.DocumentFileUtil.trackSaveDirectory().findFile("global_waypoints.gpx");
        String gpx = new String(Files.readAllBytes(new File(file.getUri().getPath()).toPath()), "UTF-8");
        // The export must hold Lake and leave out Camp.
        assertTrue(gpx, gpx.contains("Lake") && !gpx.contains("Camp"));
    }

    @Test
    public void gpxWaypointsReadIntoTrackAndWrittenBack() throws Exception {
        // Writes one GPX 1.1 file with two waypoints and a track. The hut carries an elevation, a
        // description and tags in the mytrails extension namespace.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gpx");
        dir.mkdirs();
        File in = new File(dir, "hut.gpx");
        FileWriter writer = new FileWriter(in);
        writer.write("<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:mytrails=\"http://www.trailsapp.example/mytrails\">\n"
                + "<wpt lat=\"45.0005\" lon=\"6.0001\"><ele>1005</ele><name>Hut</name><desc>Open in summer</desc><extensions><mytrails:tags>water</mytrails:tags></extensions></wpt>\n"
                + "<wpt lat=\"45.0025\" lon=\"6.0002\"><name>Col</name><desc>Col</desc></wpt>\n"
                + "<trk><name>To the hut</name><trkseg>\n"
                + "<trkpt lat=\"45.0000\" lon=\"6.0000\"><time>2024-06-01T08:00:00Z</time></trkpt>\n"
                + "<trkpt lat=\"45.0030\" lon=\"6.0000\"><time>2024-06-01T08:05:00Z</time></trkpt>\n"
                + "</trkseg></trk></gpx>\n");
        writer.close();

        TrackManager manager = TrackManager.getOrCreate(RuntimeEnvironment.getApplication());
        WaypointManager waypoints = WaypointManager.getOrCreate(RuntimeEnvironment.getApplication());
        int id = manager.loadFromGpxNew(DocumentFile.fromFile(in), true);
        // Waypoints from the file are attached to the imported track and read back by its id.
        ArrayList<Waypoint> read = waypoints.loadWaypointsByTracks(id);
        assertEquals(2, read.size());
        // The order of the two waypoints is not assumed, so each is picked by name.
        Waypoint hut = "Hut".equals(read.get(0).getName()) ? read.get(0) : read.get(1);
        Waypoint col = read.get(0) == hut ? read.get(1) : read.get(0);
        assertEquals("Open in summer", hut.getDescription());
        assertEquals("water", hut.getTags());
        // The ele value 1005 becomes the waypoint's altitude as an int.
        assertEquals(1005, hut.getAltitude());
        assertEquals(45.0005, hut.getLatitude(), 1e-5);
        // A description that only repeats the name is dropped.
        assertEquals("", col.getDescription());

        // The fully read track is written back, and the output must include both waypoints and the
        // hut's description.
        TrackReadOnly track = manager.getOrReadTrackFull(id);
        File out = new File(dir, "hut-out.gpx");
        track.saveToGpx(DocumentFile.fromFile(out), null);
        String written = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertTrue(written, written.contains("Hut") && written.contains("Col") && written.contains("Open in summer"));
        // Reading the written file imports a second track with its own id and the same two
        // waypoints.
        int again = manager.loadFromGpxNew(DocumentFile.fromFile(out), true);
        ArrayList<Waypoint> back = waypoints.loadWaypointsByTracks(again);
        assertEquals(2, back.size());
        assertFalse(again == id);
    }
}
