/*
 * Editor for a URL loader, with fields for URL and user agent, a zoom range bar, and a default
 * location kept off-screen. Tapping a sample site fills all of these. saveValues writes them back,
 * and only a changed URL adds to the restart request. Subclasses change the sample list by
 * overriding getSamples.
 */
package com.norrelia.mytrails.loader;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.edmodo.rangebar.RangeBar;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.loader.UrlLoader.SampleSite;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.uiutil.DialogHelper;
import com.norrelia.mytrails.util.Logger;

public class UrlLoaderEditor extends WebLoaderEditor implements RangeBar.OnRangeBarChangeListener {
	
	private RangeBar zoomBar;
	private EditText urlField, userAgentField;
	
	BasicLocation defaultLocation = null; 
	
	@Override
	protected void loadFallbackValues(ContentValues params) {
		super.loadFallbackValues(params);
		
		// With no stored values the bar shows 0 to 18, while UrlLoader itself defaults maxZoom to
		// 15.
		zoomBar.setThumbIndices(LoaderBase.getIntValue(params, "minZoom", 0), LoaderBase.getIntValue(params, "maxZoom", 18));
		urlField.setText(LoaderBase.getStringValue(params, "url", "http://tile.openstreetmap.org/{2}/{0}/{1}.png"));
		
		String lat = params.getAsString("defaultLatitude");
		String lon = params.getAsString("defaultLongitude");
		
		// Both coordinates are required. An unparsable value leaves defaultLocation unchanged.
		// Parsing as double keeps the stored precision.
		if (lon != null && lat != null) {
			try {
				defaultLocation = new BasicLocation(Double.parseDouble(lat), Double.parseDouble(lon));
			} catch (NumberFormatException e) {
				Logger.errorWithThrowable("MyTrails", "UrlLoaderEditor: ", e);
			}
		}
		
		userAgentField.setText(LoaderBase.getStringValue(params, "userAgent", ""));
		
	}
	
	@Override
	protected boolean saveValues() {
		boolean restartCurrent = super.saveValues();
		
		// Only a URL change can turn the result true; |= keeps a true result from the base class.
		restartCurrent |= mapManager.setStringParamIfChanged(mapId, "url", urlField.getText().toString());
		
		// these should not restart the current session
		mapManager.setIntParamIfChanged(mapId, "maxZoom", Math.round(zoomBar.getRightIndex()));
		// The thumb indices are rounded before they are stored as zoom levels.
		mapManager.setIntParamIfChanged(mapId, "minZoom", Math.round(zoomBar.getLeftIndex()));
		// A default location is stored as two decimal strings; when none is set, any stored pair
		// is removed.
		if (defaultLocation != null) {
			mapManager.setParam(mapId, "defaultLatitude", Double.toString(defaultLocation.latitude), true);
			mapManager.setParam(mapId, "defaultLongitude", Double.toString(defaultLocation.longitude), true);
		} else {
			mapManager.removeParam(mapId, "defaultLatitude", false);
			mapManager.removeParam(mapId, "defaultLongitude", false);
		}
		mapManager.setStringParamIfChanged(mapId, "userAgent", userAgentField.getText().toString());

		return restartCurrent;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.url_loader);
		
	    super.onCreate(savedInstanceState);
	    
	    if (isFinishing())
	    	return;

	    zoomBar = (RangeBar) findViewById(R.id.zoom);
	    zoomBar.setOnRangeBarChangeListener(this);
	    zoomBar.setThumbIndices(0, 18);
	    
	    // Goes through the overridable getSamples so a subclass supplies its own presets.
	    final SampleSite[] samples = getSamples();
		
		urlField = (EditText) findViewById(R.id.url);
		userAgentField = (EditText) findViewById(R.id.user_agent);
	    
	    final ArrayAdapter<SampleSite> adapter = new ArrayAdapter<SampleSite>(this, android.R.layout.simple_list_item_2, android.R.id.text1, samples) {
	    			    	
	    	@Override
	    	public View getView(int position, View convertView, ViewGroup parent) {
	    		// The cast to TwoLineListItem depends on the simple_list_item_2 layout given to
	    		// the adapter.
	    		if (convertView == null)
	    			convertView = super.getView(position, convertView, parent);
	    		
	    		SampleSite site = this.getItem(position);
	    		TwoLineListItem view = (TwoLineListItem) convertView;
	    		view.getText1().setText(site.name);
	    		view.getText2().setText(site.url);
	    		
	    		return convertView;
	    		}
	    	
	    	};
	    
	    ListView samplesList = (ListView) findViewById(R.id.samples);
	    samplesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A sample overwrites URL, referer, zoom range, user agent and default location. A
				// sample with no location sets it to null, so saving then removes the stored
				// location.
				SampleSite site = adapter.getItem(position);
				Logger.debug("MyTrails", "UrlLoaderEditor: onItemClick " + position + " - " + id + " - " + site + " - " + site.url);
				
				urlField.setText(site.url);
				refererField.setText(site.referer != null ? site.referer : "");
				// A sample without a zoom range sets the bar to 0 to 0.
				zoomBar.setThumbIndices(site.minZoom, site.maxZoom);
				userAgentField.setText(site.userAgent != null ? site.userAgent : "");
				defaultLocation = site.location;

			}
		});
	    
	    samplesList.setAdapter(adapter);
	    
	    DialogHelper.setHelpClickListener(this, findViewById(R.id.help_url));
	    DialogHelper.setHelpClickListener(this, findViewById(R.id.help_referer));
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
				
		// Relies on the menu built by the base class containing the map_share item.
		MenuItem share = menu.findItem(R.id.map_share);
		share.setVisible(true);
	    return true;
	}

	protected SampleSite[] getSamples() {
		return UrlLoader.getSamples(getApplicationContext());
	}

	@Override
	public void onIndexChangeListener(RangeBar rangeBar, int start, int end) {
		((TextView) findViewById(R.id.zoom_range)).setText(getString(R.string.offliner_zoom_range, start, end));		
	}
	
}
