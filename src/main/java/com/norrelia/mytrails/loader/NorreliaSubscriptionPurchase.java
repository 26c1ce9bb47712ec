/*
 * Shows a table of subscription offers for the item id passed in the launching intent, and reports
 * the offer the user picks back to the caller. onCreate builds up to three sections from resource
 * string arrays whose names are derived from that id, and wires every buy button to onClick.
 * onClick returns the tapped button's product name in the "bought" extra and finishes. A
 * serial/parallel choice for offline allotment is read from the default shared preferences on
 * create and written back on stop.
 */
package com.norrelia.mytrails.loader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;

public class NorreliaSubscriptionPurchase extends Activity implements View.OnClickListener {
	private SharedPreferences preferences;
	/**
	 * Taken from the "item_id" extra and used as a suffix for resource names. For "maps", the
	 * sections read subscription_names_maps, subscription_names_maps_online and
	 * subscription_names_maps_offline, plus the matching description and price arrays.
	 */
	public String itemId;

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		itemId = getIntent().getStringExtra("item_id");

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		MyTrailsApp.activityHelper.initActivity(this);

		setContentView(R.layout.norrelia_purchase);
		MyTrailsApp.activityHelper.setupHelp(this, R.string.help_premium_maps);	

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		final TableLayout table = (TableLayout) findViewById(R.id.table);
		final TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);

		// The non-short-circuit | runs all three calls, so every section that has arrays is added,
		// and the result is true when at least one section added rows. The first section has no
		// title, and the offline section has no subtitle but appends an extra layout.
		final boolean noProducts = addSubscriptionSection(table, params, itemId, null, getString(R.string.purchase_online_subtitle), 0) | 
				addSubscriptionSection(table, params,itemId + "_online", getString(R.string.online), 
						getString(R.string.purchase_online_subtitle), 0) | 
						addSubscriptionSection(table, params,itemId + "_offline", getString(R.string.offline), null, R.layout.norrelia_purchase_offline);

		// When no section added anything, the android.R.id.empty view from the layout is made
		// visible instead.
		if (!noProducts)
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);

		// The group may not exist among the inflated views, so it is restored only when found. A
		// stored true checks parallel, and anything else checks serial.
		final RadioGroup sp = (RadioGroup) findViewById(R.id.serial_parallel);
		if (sp != null)
			sp.check(preferences.getBoolean("offline_allotment_parallel", false) ? R.id.parallel: R.id.serial);

		findViewById(R.id.norrelia_account).setOnClickListener(new AccountClickListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MyTrailsApp.activityHelper.addHelpMenu(this, menu, R.string.help_premium_maps);

		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the choice with commit so that onCreate can restore it next time; this is skipped
		// when no parallel button exists.
		final RadioButton parallel = (RadioButton) findViewById(R.id.parallel);
		if (parallel != null)
			preferences.edit().putBoolean("offline_allotment_parallel", parallel.isChecked()).commit();
	}

	/**
	 * Adds a section built from the subscription resource arrays of the given item id.
	 * 
	 * @param table the table to add to
	 * @param params table layout parameters
	 * @param itemId the item id for the section
	 * @param title optional title
	 * @param subtitle optional subtitle
	 * @param layoutResourceId optional layout resource id
	 * @return true if any item was added
	 */
	private boolean addSubscriptionSection(TableLayout table, TableLayout.LayoutParams params, String itemId, String title, String subtitle, int layoutResourceId) {
		boolean result = false;

		// A zero identifier means no names array exists for this id, so the section adds nothing
		// and reports false.
		int ids = getResources().getIdentifier("subscription_names_" + itemId, "array", getPackageName());

		if (ids == 0)
			return false;

		String[] names = getResources().getStringArray(ids);
		// The description and price arrays are read by the same index as names, so each must have
		// at least as many entries as names.
		String[] descriptions = getResources().getStringArray(getResources().getIdentifier("subscription_descriptions_" + itemId, "array", getPackageName()));
		String[] prices = getResources().getStringArray(getResources().getIdentifier("subscription_prices_" + itemId, "array", getPackageName()));

		if (names.length > 0) {
			// Title and subtitle rows span three table columns.
			TableRow.LayoutParams span3 = new TableRow.LayoutParams();
			span3.span = 3;

			// Add title
			if (title != null) {
				TableRow row = new TableRow(this);
				TextView textView = new TextView(this, null, android.R.attr.listSeparatorTextViewStyle);
				textView.setText(title);
				row.addView(textView, span3);
				table.addView(row, params);
			}

			// Add subtitle
			if (subtitle != null) {
				TableRow row = new TableRow(this);
				TextView textView = new TextView(this);
				textView.setText(subtitle);
				row.addView(textView, span3);
				table.addView(row, params);
			}

			// Extra layout resource?
			if (layoutResourceId != 0) {
				table.addView(getLayoutInflater().inflate(layoutResourceId, null), params);	
			}

			// Add items
			for (int i = 0; i < names.length; i++) {
				// Each offer row is inflated from the item layout. Its buy button is labelled with
				// the formatted price and tagged with the product name that onClick reports.
				TableRow table_items = (TableRow) getLayoutInflater().inflate(R.layout.norrelia_purchase_item, null);
				((TextView) table_items.findViewById(R.id.description)).setText(descriptions[i]);
				Button buy = (Button) table_items.findViewById(R.id.buy);
				buy.setText(getString(R.string.buy1, prices[i]));
				buy.setTag(names[i]);
				buy.setOnClickListener(this);
				table.addView(table_items, params);
			}

			result = true;
		}

		return result;
	}

	@Override
	public void onClick(View v) {
		Log.d("MyTrails", "NorreliaSubscriptionPurchase: onClick");
		// The tag is the names[i] value set on the tapped row's button in addSubscriptionSection.
		setResult(RESULT_OK, new Intent().putExtra("bought", (String) v.getTag()));
		finish();

	}
}
