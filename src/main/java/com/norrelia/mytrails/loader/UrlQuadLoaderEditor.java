/*
 * URL editor that swaps the URL help text for the quadkey text and lists the quadkey samples
 * through its getSamples override.
 */
package com.norrelia.mytrails.loader;

import android.os.Bundle;

import com.norrelia.mytrails.R;
import com.norrelia.mytrails.loader.UrlLoader.SampleSite;
import com.norrelia.mytrails.uiutil.DialogHelper;

public class UrlQuadLoaderEditor extends UrlLoaderEditor {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // The help tag is replaced after the base class registered its listener, and the listener
        // is set again on the same view.
        findViewById(R.id.help_url).setTag(getText(R.string.help_map_url_quad));
        DialogHelper.setHelpClickListener(this, findViewById(R.id.help_url));
	}
	
	@Override
	protected SampleSite[] getSamples() {
		return UrlQuadLoader.getSamples(getApplicationContext());
	}

}
