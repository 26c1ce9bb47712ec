/*
 * Supplies the Honeycomb-and-later behaviour of the platform delegate by forwarding menu
 * invalidation, search-view setup and action-bar visibility to the wrapped activity's own APIs.
 * The constructor reads the action bar at once, so the activity must already have one when the
 * delegate is built.
 */
package com.norrelia.mytrails;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Context;
import android.util.Log;
import android.view.Menu;
import android.widget.SearchView;

/**
 * 
 * PlatformDelegate implementation for Honeycomb
 * 
 */
public class PlatformDelegateHoneycomb extends PlatformDelegate {
	
	@Override
	final public void invalidateOptionsMenu() {
		activity.invalidateOptionsMenu();
	}

	@Override
	final public void setupSearchView( Menu menu ) {
		final SearchView searchView = (SearchView) menu.findItem(R.id.search_address).getActionView();
		// The search item may have no action view, in which case search setup is skipped.
		if ( searchView != null ) {
			SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
			searchView.setSearchableInfo( searchManager.getSearchableInfo(activity.getComponentName()) );
			// Pro builds show the search field expanded; other builds show it as an icon until
			// tapped.
			searchView.setIconifiedByDefault( ! MyTrailsApp.isPro );
			searchView.setSubmitButtonEnabled( true );
		}
	}
	
	@Override
	final public void hideActionBar() {
		activity.getActionBar().hide();
	}

	@Override
	final public void toggleActionBar() {
		ActionBar actionBar = activity.getActionBar();
		Log.d( "MyTrails", "PlatformDelegateHoneycomb: toggleMenu " + actionBar.isShowing());
		if ( actionBar.isShowing() ) {
			actionBar.hide();
		} else {
			actionBar.show();
		}
	}
	
	public PlatformDelegateHoneycomb( MyTrails activity ) {
		super( activity );
		
		// Setup action bar features.
		ActionBar actionBar = activity.getActionBar();
		actionBar.setDisplayShowTitleEnabled(MyTrailsApp.isPro);
		
	}

}
