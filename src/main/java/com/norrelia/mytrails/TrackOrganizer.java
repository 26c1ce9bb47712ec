/*
 * Hosts the track list, whose fragment is looked up at R.id.track_list. Legacy dialog callbacks
 * and requery are forwarded to that fragment when it exists, and option items go to the shared app
 * handler before the default handling. The drawer toggle created in onCreate is synced after state
 * restore.
 */
package com.norrelia.mytrails;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

/**
 * Hosts the track list.
 */
public class TrackOrganizer extends AppCompatActivity implements TrackDetailsFragment.TrackDetailsHost {
    ActionBarDrawerToggle drawerToggle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Logger.debug("MyTrails", "TrackOrganizer: onCreate " + AppUtil.describeIntent(intent));

        // Window features must be requested before any content is set, hence before super.onCreate
        // and the drawer setup.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        MyTrailsApp.getInstance().finishCreating();

        Logger.setStringKey("activity", "TrackOrganizer");

        // Kept so that option selection and onPostCreate can drive the drawer toggle; it may be
        // null, which onPostCreate checks.
        drawerToggle = MyTrailsApp.getInstance().setupDrawer(this, R.layout.track_organizer, getSupportActionBar());
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.track_list);
        // Without the fragment no dialog can be built, and null is returned.
        return fragment != null ? ((TrackListFragment) fragment).createDialog(id) : null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.debug("MyTrails", "TrackOrganizer: onOptionsItemSelected " + AppUtil.describeMenuItem(item));
        // The shared handler gets the first chance at each item, together with the drawer toggle;
        // only items it leaves unhandled reach the default handling.
        if (MyTrailsApp.getInstance().handleOptionsItem(this, drawerToggle, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null)
            drawerToggle.syncState();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.track_list);
        if (fragment != null) {
            ((TrackListFragment) fragment).prepareDialog(id, dialog, args);
        }
    }

    @Override
    public void onResume() {
        Logger.debug("MyTrails", "TrackOrganizer: onResume");

        // Registered as the current activity before super.onResume runs.
        MyTrailsApp.getInstance().setCurrentActivity(this);
        super.onResume();
    }

    /**
     * Edits are not tracked here, so dirty changes are ignored.
     */
    @Override
    public void onDirtyChanged(boolean dirty) {
    }

    @Override
    public void requery() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.track_list);


        if (fragment != null) {
            ((TrackListFragment) fragment).requery();
        }
    }
}
