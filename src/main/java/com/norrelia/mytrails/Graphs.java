/*
 * Activity that shows GraphsFragment under the app's navigation drawer and puts the fragment's two
 * axis spinners in the action bar. onCreate inflates tab_bar, hands its x and y spinners to the
 * fragment through setSeriesSpinners, and installs the bar as a right-aligned custom view. The
 * fragment hides its own spinner row when its activity is Graphs, so only these spinners drive it.
 */
package com.norrelia.mytrails;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import com.norrelia.mytrails.util.Logger;

public class Graphs extends AppCompatActivity {

    /**
     * Returned by setupDrawer; onPostCreate skips syncState when it is null.
     */
    ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("MyTrails", "Graphs: onCreate");
        super.onCreate(savedInstanceState);
        Logger.setStringKey("activity", "Graphs");
        ActionBar actionBar = getSupportActionBar();
        drawerToggle = MyTrailsApp.getInstance().setupDrawer(this, R.layout.graphs, actionBar);
        // Without this flag the action bar does not show the custom view set below.
        actionBar.setDisplayShowCustomEnabled(true);
        View customNav = getLayoutInflater().inflate(R.layout.tab_bar, null);
        ((GraphsFragment) getSupportFragmentManager().findFragmentById(R.id.graphs_fragment)).setSeriesSpinners((Spinner) customNav.findViewById(R.id.x), (Spinner) customNav.findViewById(R.id.y));
        actionBar.setCustomView(customNav, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        Logger.debug("MyTrails", "Graphs: onCreate " + getResources().getConfiguration());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (MyTrailsApp.getInstance().onDrawerOptionsItemSelected(this, drawerToggle, item))
    		return true;
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null)
        drawerToggle.syncState();
    }

    @Override public void onResume() {
    	Logger.debug("MyTrails", "Graphs: onResume");
        // Registers this activity with the app before super.onResume runs.
        MyTrailsApp.getInstance().setCurrentActivity(this);
        super.onResume();
    }

}
