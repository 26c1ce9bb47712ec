/*
 * Shows the pro upgrade screen: it first tells the app instance the screen was opened, then wires
 * the market and close buttons to listeners that are each given this activity.
 */
package com.norrelia.mytrails;

import android.app.Activity;
import android.os.Bundle;

public class ProUpgrade extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MyTrailsApp.getInstance().onProUpgradeOpened();
		
		setContentView( R.layout.pro_upgrade );

		findViewById( R.id.market ).setOnClickListener( new MarketClickListener(this) );		
		findViewById( R.id.close ).setOnClickListener( new CloseClickListener(this) );
	}

}
