/*
 * Editor screen for a subscription map item. On create it disables the buy button and labels it
 * with a price string looked up by item id. showSubscriptionStatus either reveals a download
 * control or offers a fallback map and purchase controls. A download starts and binds
 * OfflinerService through OfflinerConnection, which prepares the cache folder and offline map file
 * and starts a job over the loader's corners for zooms 1 to max. Once the job has started, the
 * connection unbinds, opens the progress screen and finishes this activity.
 */
package com.norrelia.mytrails.loader;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.norrelia.mytrails.MyTrails;
import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.PreferenceNames;
import com.norrelia.mytrails.Preferences;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.iap.PurchaseActivity;
import com.norrelia.mytrails.manager.MapManager;
import com.norrelia.mytrails.manager.OfflineManager;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.OfflineMap;
import com.norrelia.mytrails.offliner.Offliner;
import com.norrelia.mytrails.offliner.OfflinerProgress;
import com.norrelia.mytrails.offliner.OfflinerService;
import com.norrelia.mytrails.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class TtLoaderEditor extends NorreliaLoaderEditor {

	@Override
	void startPurchase() {
		// The product id is itemId with a fixed suffix; for itemId "tt" it is "tt.pe.10000.pe".
		PurchaseActivity.launchPurchaseWithTitle(this, itemId + ".pe.10000.pe", getTitle().toString(), true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base onCreate may already have finished the activity, and then the views below must
		// not be touched.
		if (isFinishing())
			return;
		
		// The button stays disabled until showSubscriptionStatus reaches its quota-exhausted
		// branch, which enables it.
		buyButton.setEnabled(false);
		
		// The string resource is found by name, so a "subscription_price_<itemId>" string must
		// exist for every item id that uses this editor.
		int priceId = 
			getResources().getIdentifier("subscription_price_" + itemId, "string", getPackageName());
		
		String price = getResources().getString(priceId);
		
		buyButton.setText(getString(R.string.buy1, price));

	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		
		
		switch (id) {
		// Shown by showPurchased right after a purchase; "yes" starts the download and "no" only
		// dismisses.
		case 101 : { 
			// asks whether to start downloading right away
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
			       .setTitle(R.string.download_now_title)
			       .setMessage(R.string.download_now_message)
			       .setCancelable(false)
			       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(DialogInterface dialog, int id) {  
			        	   startDownload();
			           }
			       })
			       .setNegativeButton(R.string.no, null);
			
			return builder.create();			
			}
		default:
			return super.onCreateDialog(id, args);
		}
	}
		
	@Override
	void showPurchased() {
		super.showPurchased();
		
		showDialog(101);
	}	

	

	@Override
	void showSubscriptionStatus(org.json.simple.JSONObject data, Number quotaLeft) {
		Number allotment = (Number)data.get("area_allotment");

		// && binds tighter than ||, so the OK branch runs when the allotment is non-zero, or
		// whenever quotaLeft is null; an allotment of 0 with quotaLeft 5 goes to the else branch.
		if ( allotment != null && allotment.longValue() != 0 || quotaLeft == null ) {
			statusText.setText(R.string.subscription_status_ok);
			View downloadView = findViewById(R.id.download);
			downloadView.setVisibility(View.VISIBLE);
			downloadView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startDownload();					
				}
			});
		} else {
			statusText.setText(R.string.subscription_status_nok);
			
			TextView graciosa = (TextView) findViewById(R.id.subscription_status1);
			graciosa.setText(R.string.tt_try_graciosa);
			graciosa.setVisibility(View.VISIBLE);
			graciosa.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reuses the first existing "ttgra" map or registers a new one, selects it,
					// then opens the main screen.
					ArrayList<Integer> ids = mapManager.getMapIdsForItemId("ttgra");
					if (ids.size() == 0)
						ids.add(mapManager.addMap(MapManager.loaderByItemId.get("ttgra")));
					try {
						mapManager.selectMap(ids.get(0));
					} catch (ClassNotFoundException e) {
						Logger.errorWithThrowable("MyTrails", "TtLoaderEditor: onClick", e);
					}
					startActivity(new Intent(TtLoaderEditor.this, MyTrails.class));
				}
			});
			
			copyButton.setVisibility(View.VISIBLE);
			accountButton.setVisibility(View.VISIBLE);
			
			buyButton.setEnabled(true);
			
		}
	}



	/**
	 * Receives the local service binder, configures and starts one offline job, and acts as that
	 * job's start/error listener.
	 */
	public class OfflinerConnection implements ServiceConnection, OfflinerService.OnStartedListener {
		
		OfflinerService service = null;
		
		@Override
		public void onError() {
			statusText.setText(R.string.offliner_status_download_failed);
		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The cast assumes the service runs in this process and returns its LocalBinder.
			this.service = ((OfflinerService.LocalBinder)service).getService();

			try {				
				TtLoader ttLoader = (TtLoader) mapManager.getLoader(mapId);
				
        		// The cache folder comes from the "offline_map_location" preference, defaulting to
        		// "offline" under the app base folder.
        		File cacheDir = new File(prefs.getString("offline_map_location", new File(MyTrailsApp.getBaseDir(), "offline").getPath())); 
        		if (!cacheDir.exists()) {
    		    	cacheDir.mkdirs();
    		    	// If mkdirs could not create the folder, the user is sent to that preference,
    		    	// and no job is started.
    		    	if (!cacheDir.exists()) {
    		    		runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(getBaseContext(), R.string.offliner_change_location, Toast.LENGTH_LONG).show();
								// FLAG_ACTIVITY_NEW_TASK is added because the start goes through
								// the base context rather than the activity.
								startActivity(new Intent(getBaseContext(), Preferences.class)
								.putExtra("preference_screen", PreferenceNames.OTHER)
								.putExtra("preference_item", "offline_map_location")
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

							}
						});
    		    		
    		    		return;
    		    	}
    		    }
        		
        		
        		String name = getString(R.string.offliner_new_name, ttLoader.getName());
	        	// Every non-word character becomes "_", so a name such as "My map 1" gives the
	        	// file "My_map_1".
	        	File file = new File(cacheDir, name.replaceAll("\\W", "_"));

	        	OfflineManager offlineManager = OfflineManager.init(getApplicationContext());
	        	
	        	OfflineMap oamOfflineMap = null;
	        	// When the file cannot be opened or filled, the IOException is only logged and a
	        	// null map is passed to the service.
	        	try {
	        		oamOfflineMap = new OfflineMap(file, "MyTrails");
	        		
	        		offlineManager.fillMap(oamOfflineMap);        	        			
	    		} catch (IOException e) {
	    		 	Logger.debugWithThrowable("MyTrails", "TtLoaderEditor: File does not exist yet", e);

	    		}

				BasicLocation startCorner = ttLoader.getStartCorner();
				BasicLocation endCorner = ttLoader.getEndCorner();
				
				// Zoom always runs from 1 to the loader's max, and countTiles gives the service
				// the total tile count for that range and area.
				int min = 1;
				int max = ttLoader.getMaxZoom();
				
				this.service.start(ttLoader, name, false, file, oamOfflineMap, startCorner, endCorner, null, min, max, Offliner.countTiles(min, max, ttLoader, startCorner, endCorner), this);
        		
			} catch (ClassNotFoundException e) {
				Logger.errorWithThrowable("MyTrails", "TtLoaderEditor: ", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			this.service = null;			
		}

		@Override
		public void onStarted() {
			// Unbinding can throw IllegalArgumentException if this connection is no longer bound,
			// so the exception is caught before moving to the progress screen.
			try {
				unbindService(this);
			} catch (IllegalArgumentException e) {
				Logger.debugWithThrowable("MyTrails", "TtLoaderEditor: onStarted (more or less expected) ", e);
			}
			startActivity(new Intent(TtLoaderEditor.this, OfflinerProgress.class));
			finish();			
		}
		
	}
	
	private void startDownload() {
		// startService keeps the service running after onStarted unbinds, and bindService delivers
		// the binder to onServiceConnected.
		OfflinerConnection connection = new OfflinerConnection();
		
		Intent i = new Intent(TtLoaderEditor.this, OfflinerService.class);
		startService(i);
		bindService(i, connection, Context.BIND_AUTO_CREATE);

	}

	
@Override
public String getItemId() {
	return "tt";
}


	
}
