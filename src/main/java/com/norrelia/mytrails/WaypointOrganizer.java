/*
 * Shows the saved waypoints in a list backed by a cursor from WaypointManager, and lets the user
 * open one for editing or select several for deletion. onCreate builds the adapter with no cursor;
 * requery supplies one on every onResume and after a delete, and onDestroy releases it. A tap
 * shows the waypoint inline or starts a separate details screen. A long press starts the
 * multi-choice action mode, whose delete removes the checked rows and reloads the list.
 */
package com.norrelia.mytrails;

import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.norrelia.mytrails.manager.WaypointManager;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

/**
 * Hosts the waypoint list. A tap edits the waypoint in the waypoint_details container when the
 * layout has one, otherwise in WaypointDetails.
 */
public class WaypointOrganizer extends AppCompatActivity implements AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener {
    /**
     * Set by setupDrawer in onCreate; onPostCreate allows for it being null.
     */
    ActionBarDrawerToggle drawerToggle;

    SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("MyTrails", "WaypointOrganizer: onCreate " + AppUtil.describeIntent(getIntent()));
        super.onCreate(savedInstanceState);

        MyTrailsApp.getInstance().finishCreating();

        Logger.setStringKey("activity", "WaypointOrganizer");

        // The layout is handed to setupDrawer instead of setContentView, so the findViewById calls
        // below only find their views because this call comes first.
        drawerToggle = MyTrailsApp.getInstance().setupDrawer(this, R.layout.waypoint_organizer, getSupportActionBar());

        ListView waypointList = (ListView) findViewById(android.R.id.list);
        waypointList.setEmptyView(findViewById(android.R.id.empty));
        waypointList.setOnItemClickListener(this);
        // A long press selects waypoints for the action mode's delete.
        waypointList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        waypointList.setMultiChoiceModeListener(this);
        // The cursor is set in requery, called from onResume.
        adapter = new SimpleCursorAdapter(this, R.layout.waypoint_list_item, null,
                new String[]{"name", "description"}, new int[]{R.id.name, R.id.description}, 0);
        waypointList.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // changeCursor closes the previous cursor.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.debug("MyTrails", "WaypointOrganizer: onItemClick " + position + " - " + id);
        View detailsLayout = findViewById(R.id.waypoint_details);
        // Same rule as TrackListFragment: inline only when the container exists and is visible.
        if (detailsLayout != null && detailsLayout.getVisibility() == View.VISIBLE) {
            Fragment existing = getSupportFragmentManager().findFragmentById(R.id.waypoint_details);
            // Tapping the waypoint already shown returns early, so the open fragment is not
            // replaced and any edits in progress are kept.
            if (existing instanceof WaypointDetailsFragment && ((WaypointDetailsFragment) existing).getWaypointId() == id)
                return;
            getSupportFragmentManager().beginTransaction().replace(R.id.waypoint_details, WaypointDetailsFragment.newInstance((int) id)).commit();
        } else {
            // Phone-style layout, or the container is hidden: the waypoint id travels as an int
            // extra.
            startActivity(new Intent(this, WaypointDetails.class).putExtra("waypointId", (int) id));
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.waypoint_actionmode_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false means the menu inflated in onCreateActionMode is left unchanged.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        Logger.debug("MyTrails", "WaypointOrganizer: onActionItemClicked " + AppUtil.describeMenuItem(item));
        if (item.getItemId() != R.id.delete)
            return false;
        // The ids come from the cursor's _id column, so they are waypoint ids rather than list
        // positions; for example, checked ids {4, 9} become int[]{4, 9}.
        long[] checked = ((ListView) findViewById(android.R.id.list)).getCheckedItemIds();
        int[] ids = new int[checked.length];
        for (int i = 0; i < ids.length; i++)
            ids[i] = (int) checked[i];
        // deleteByIds posts the change, so the map redraws without them.
        WaypointManager.getOrCreate(this).deleteByIds(ids);
        // Ending the mode clears the selection before the list is reloaded without the deleted
        // rows.
        mode.finish();
        requery();
        return true;
    }

    /**
     * Nothing to update per item, since the menu does not depend on how many items are checked.
     */
    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.debug("MyTrails", "WaypointOrganizer: onOptionsItemSelected " + AppUtil.describeMenuItem(item));
        // The drawer gets the first chance at the item; an item it handles is not passed on to the
        // superclass.
        if (MyTrailsApp.getInstance().onDrawerOptionsItemSelected(this, drawerToggle, item)) {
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
    public void onResume() {
        Logger.debug("MyTrails", "WaypointOrganizer: onResume");

        MyTrailsApp.getInstance().setCurrentActivity(this);
        super.onResume();
        // Picks up edits and deletions made in WaypointDetails.
        requery();
    }

    /**
     * Reloads the list, sorted by name.
     */
    public void requery() {
        // changeCursor swaps in the fresh cursor and closes the old one, so repeated calls from
        // onResume do not leave cursors open.
        adapter.changeCursor(WaypointManager.getOrCreate(this).search(null, "name", true, false));
    }
}
