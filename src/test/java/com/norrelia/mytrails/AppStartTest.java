/*
 * Starts the app under Robolectric and checks three things: the launcher intent resolves to
 * MyTrails, the started screen registers itself and the Application as the singletons and shows
 * the map, and each drawer row starts its own screen.
 */
package com.norrelia.mytrails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The app's start: the Application, the launcher screen and the drawer that opens the other screens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsTheMapScreen() {
        // The launch intent is asked of the package manager, so the test follows the manifest's
        // launcher entry rather than naming the activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MyTrails.class.getName(), launch.getComponent().getClassName());
        MyTrails main = Robolectric.buildActivity(MyTrails.class, launch).setup().get();
        // Idling runs the work the screen posted during setup before the singletons and views are
        // checked.
        StartApp.idle();
        assertSame(main, MyTrails.getInstance());
        assertSame(RuntimeEnvironment.getApplication(), MyTrailsApp.getInstance());
        assertNotNull(main.findViewById(R.id.map));
        assertEquals("My Trails", main.getSupportActionBar().getTitle());
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() throws Exception {
        String[] entries = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.drawer_entries);
        // The order must match the drawer_entries array row for row; the length check below
        // catches a drawer that gained or lost an entry.
        Class<?>[] screens = {MyTrails.class, TrackOrganizer.class, WaypointOrganizer.class, MapOrganizer.class,
                Stats.class, Graphs.class, PendingOrganizer.class, Preferences.class, Help.class};
        assertEquals(screens.length, entries.length);
        MyTrails main = Robolectric.buildActivity(MyTrails.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // Row 0 is the map screen itself, already shown and checked, so the loop starts at row 1.
        assertTrue(drawer.isItemChecked(0));
        for (int i = 1; i < screens.length; i++) {
            drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            Intent next = Shadows.shadowOf(main).getNextStartedActivity();
            // The entry's text is the assertion message, so a failure names the drawer row.
            assertEquals(entries[i], screens[i].getName(), next.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity opened = Robolectric.buildActivity((Class<? extends Activity>) screens[i], next).setup().get();
            StartApp.idle();
            assertTrue(entries[i], !opened.isFinishing());
        }
    }
}
