package com.norrelia.mytrails;

import android.view.Menu;

/**
 * 
 * PlatformDelegate implementation for Gingerbread
 * 
 */
public class PlatformDelegateGingerbread extends PlatformDelegate {
	/*
	 * The SearchWidget is not supported on Gingerbread.
	 */
	@Override
	final public void setupSearchView( Menu menu ) {
	}

	/*
	 * Menu invalidation is not supported before Honeycomb
	 */
	@Override
	final public void invalidateOptionsMenu() {
	}
	
	// Both not supported before Honeycomb
	@Override
	final public void hideActionBar() {}
	@Override
	final public void toggleActionBar() {}
	
	/**
	 * All overrides here do nothing, so callers can invoke them on any device without checking the
	 * platform version.
	 */
	public PlatformDelegateGingerbread( MyTrails activity ) {
		super( activity );
	}
}
