/*
 * Shows the stats screen inside the app's drawer and builds its options menu, including a font
 * submenu made of a default entry and one entry per file in the fonts assets folder. Choosing a
 * font stores it under hud_font, reports it to analytics, clears AutoWidthTextView's cached
 * typeface and restarts the activity, so the screen is rebuilt with the new font. The add, add_hud
 * and add_wear items are passed to StatsFragment's add dialog with their item id, and drawer items
 * are handled before them.
 */
package com.norrelia.mytrails;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import com.norrelia.mytrails.model.Analytics;
import com.norrelia.mytrails.uiutil.AutoWidthTextView;
import com.norrelia.mytrails.util.Logger;

import java.io.IOException;

public class Stats extends AppCompatActivity {
	/**
	 * Returned by setupDrawer, and onPostCreate checks it for null before syncing.
	 */
	ActionBarDrawerToggle drawerToggle;

	/**
	 * Set in onCreate and read by the font menu listeners.
	 */
	public SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debug("MyTrails","Stats: onCreate");
		super.onCreate(savedInstanceState);
		Logger.setStringKey("activity", "Stats");
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The stats layout is handed to setupDrawer rather than set with setContentView here.
		drawerToggle = MyTrailsApp.getInstance().setupDrawer(this, R.layout.stats, getSupportActionBar());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		getMenuInflater().inflate(R.menu.stats, m);
		SubMenu sm = m.findItem(R.id.font).getSubMenu();
		// Removes any items the menu resource placed in the submenu before the font entries are
		// added.
		sm.clear();
		try {
			MenuItem defaultFont = sm.add(R.string.switch_font_default);
			defaultFont.setCheckable(true);
			// An empty hud_font marks the default font, and because an unset preference reads as
			// digital, this entry starts unchecked.
			defaultFont.setChecked("".equals(prefs.getString("hud_font", "digital")));
			defaultFont.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					prefs.edit().putString("hud_font", "").apply();
					Analytics.setUserProperty("hud_font", "");
					AutoWidthTextView.customTypeface = null;
					// Finishing and then restarting rebuilds the screen now that the cached
					// typeface is cleared.
					finish();
					startActivity(new Intent(Stats.this, Stats.class));
					return true;
				}
			});
			// One menu entry per font file in the assets, named without its extension
			String[] fonts = getResources().getAssets().list("fonts");
			for(String fontFile : fonts) {
				try {
					// Drops the last four characters, so digital.ttf becomes digital; a shorter
					// name throws, is logged by the inner catch and skips only that entry.
					final String font = fontFile.substring(0, fontFile.length()-4);
					MenuItem mi = sm.add(font);
					mi.setCheckable(true);
					// The entry is checked when its name equals the stored font, which defaults to
					// digital.
					mi.setChecked(font.equals(prefs.getString("hud_font", "digital")));
					mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							prefs.edit().putString("hud_font", font).apply();
							Analytics.setUserProperty("hud_font", font);
							AutoWidthTextView.customTypeface = null;
							finish();
							startActivity(new Intent(Stats.this, Stats.class));
							return true;
						}
					});
				} catch (Exception e) {
					Logger.errorWithThrowable("MyTrails", "Stats: onCreateOptionsMenu", e);
				}
			}
		} catch (IOException e) {
			// If the fonts folder cannot be listed, the submenu keeps only the default entry.
			e.printStackTrace();
		}
		// Both add items for HUD and wear are passed through markProMenuItem.
		MyTrailsApp.markProMenuItem(this, m, R.id.add_hud);
		MyTrailsApp.markProMenuItem(this, m, R.id.add_wear);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.debug("MyTrails","Stats: onMenuItemSelected " + item);
		// The drawer toggle and drawer items get the first chance to handle the selection.
		if (MyTrailsApp.getInstance().onDrawerOptionsItemSelected(this, drawerToggle, item)) {
			return true;
		}
		switch (item.getItemId()) {
			case R.id.add:
			case R.id.add_hud:
			case R.id.add_wear:
				// All three add items open the same fragment dialog, and the item id passed to it
				// tells them apart.
				final StatsFragment f = (StatsFragment)getSupportFragmentManager().findFragmentById(R.id.stats_fragment);
				f.showAddStatDialog(item.getItemId());
				break;
			}
		return false;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// drawerToggle can be null here, so it is synced only when present.
		if (drawerToggle != null)
			drawerToggle.syncState();
	}

	@Override
	public void onResume() {
		Logger.debug("MyTrails","Stats: onResume");
    	// Registers this screen as the current activity before the superclass resume runs.
    	MyTrailsApp.getInstance().setCurrentActivity(this);
    	super.onResume();
	}

}
