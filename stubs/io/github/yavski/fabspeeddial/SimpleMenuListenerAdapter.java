// Stand-in for fab-speed-dial io.github.yavski.fabspeeddial.SimpleMenuListenerAdapter (not served by any
// registry here): shows the menu unchanged and handles no item.
package io.github.yavski.fabspeeddial;

import android.view.MenuItem;

import com.google.android.material.internal.NavigationMenu;

public class SimpleMenuListenerAdapter implements FabSpeedDial.MenuListener {
	@Override
	public boolean onPrepareMenu(NavigationMenu navigationMenu) {
		return true;
	}

	@Override
	public boolean onMenuItemSelected(MenuItem menuItem) {
		return false;
	}
}
