/*
 * Edits a loader backed by a local folder of offline map files. The user picks a folder, and the
 * editor lists the map names found in it in a single-choice list. Each path change or list click
 * reruns onPathChanged. That method rebuilds the list, restores a selection, sets the invalid flag
 * and creates the OfflineMap for the checked name, verifying it online when it is secure.
 * saveValues then writes the chosen name as mgm_name and stores that OfflineMap through
 * OfflineManager.
 */
package com.norrelia.mytrails.loader;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrelia.mytrails.MapOrganizer;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.manager.OfflineManager;
import com.norrelia.mytrails.model.OfflineMap;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.FilePickerBuilder;
import com.norrelia.mytrails.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MgmLoaderEditor extends LocalLoaderEditor {
	/**
	 * Built over mgmNames, so adding to or clearing the adapter changes that same list.
	 */
	public ArrayAdapter<String> mapAdapter;
	protected ListView mapList;
	/**
	 * Map names in list order; a checked list position indexes straight into it.
	 */
	public ArrayList<String> mgmNames = new ArrayList<String>();
	/**
	 * Map for the current folder and checked name, set by onPathChanged and saved by saveValues;
	 * verification callbacks compare against it by identity.
	 */
	public OfflineMap offlineMap;
	OfflineManager mapManager2;
	View statusView;
	TextView statusMessage;
	Button unregisterButton, buyButton;
	/**
	 * Non-null only while a list click reruns onPathChanged, so that click's name stays checked
	 * instead of the stored one.
	 */
	String pickedName;

	@Override
	protected boolean saveValues() {
		boolean changed = super.saveValues();
		
		// store the map we've chosen
		if (!invalid) {
			// Only reached when valid, because an invalid folder may leave the list empty with no
			// checked position.
			changed |= mapManager.setStringParamIfChanged(mapId, "mgm_name", mgmNames.get(mapList.getCheckedItemPosition()));
		}
		
		// store the offline map
		if (offlineMap != null && !invalid) {
			// Any exception from the insert, such as the map already being stored, falls back to
			// updating it.
			try {
				mapManager2.insertMap(offlineMap);
			} catch (Exception e) {
				Logger.debugWithThrowable("MyTrails", "MgmLoaderEditor: Expected exception if the offline map already existed", e); 
				mapManager2.updateMap(offlineMap);
			}
		}
		
		return changed;
	}

	@Override
	protected void onPickPath() {
		FilePickerBuilder builder = new FilePickerBuilder();
		builder.setMode(FilePickerBuilder.PickerMode.DIRECTORY);
		builder.setPickerSource(FilePickerBuilder.PickerSource.INTERNAL_LOCAL);
		builder.setPrompt(getString(R.string.pick_folder_prompt));
		builder.setButtonLabel(getString(R.string.pick_folder_button));
		builder.setExtensions("MGM");
		builder.setFiles("cache.conf");
		builder.setSaveId("mgm");
		// Starts the picker in the folder already typed, if any.
		if (pathField != null && pathField.length() != 0) {
			builder.setDefaultDirectory(pathField.getText().toString());
		}
		resuming = true;
		startActivityForResult(builder.build(this), 1);
	}
	
	@Override
	protected void onPathChanged() {
		File path = new File(pathField.getText().toString());
		boolean exists = true;
		mapAdapter.clear();
		// The folder is valid only if it exists, holds cache.conf and yields at least one map
		// name; exists tracks this.
		if (!path.exists() || !new File(path, "cache.conf").exists()) {
			Logger.warning("MyTrails", "MgmLoaderEditor: MGM path does not exist or does not contain cache.conf: " + path);
			exists = false;
		} else {
			// A listing error is only logged; with no names added, the folder is then treated as
			// invalid.
			try {
				for (String mapName : OfflineMap.listMapNames(path))
					mapAdapter.add(mapName);
			} catch (IOException e) {
				Logger.errorWithThrowable("MyTrails", "MgmLoaderEditor: ", e);
			}
			Logger.debug("MyTrails", "MgmLoaderEditor: MGM Names: " + mgmNames);
    		if (mgmNames.size() == 0)
    			exists = false;
    		else {
    			// This restores the map just picked in the list, else the previously stored map. If
    			// it is no longer in the folder, the first map is selected.
    			int mgmNameIndex = mgmNames.indexOf(pickedName != null ? pickedName : mapManager.getMapParam(mapId, "mgm_name"));
    			// Example: names [x, y, z] with y stored checks position 1; if y is gone, position
    			// 0 is checked.
    			if (mgmNameIndex != -1)
        			mapList.setItemChecked(mgmNameIndex, true);
    			else
    				mapList.setItemChecked(0, true);
    		}
		}
		// Hidden first, and shown again below only for a secure map.
		statusView.setVisibility(View.GONE);
		if (!exists) {
			pathField.setError(getText(R.string.mgm_cache_location_invalid));
			invalid = true;
		} else {
			AppUtil.clearErrorLater(pathField);
			invalid = false;

			try {
				offlineMap = new OfflineMap(path, mgmNames.get(mapList.getCheckedItemPosition()));
				offlineMap.setMapId(mapId);
				// if this is a secure map, verify it online now
				if (offlineMap.isSecure()) {
					// Both action buttons stay hidden while verifying; the callbacks reveal the
					// one that fits the result.
					statusView.setVisibility(View.VISIBLE);
					unregisterButton.setVisibility(View.GONE);
					buyButton.setVisibility(View.GONE);
					statusMessage.setText(R.string.offliner_verifying);
					offlineMap.verifyOnline(true, new OfflineMap.VerifyListener() {
						
						@Override
						public void onVerificationComplete(OfflineMap map, long usedInMb, long totalInMb, long safeToDeleteMb, String debugInfo) {
							// A result for an older OfflineMap, from a previous folder or
							// selection, is dropped so it cannot overwrite the current status.
							if (map == offlineMap) {
								unregisterButton.setVisibility(View.VISIBLE);
								statusMessage.setText(getString(R.string.secure_offline_status_ok, map.getTokenArea(), totalInMb, safeToDeleteMb));
							}
						}
						
						@Override
						public void onVerificationFailed(OfflineMap map, int status, String statusMessage2, Exception exception, long used, long total, String debugInfo) {
							if (map == offlineMap) {
								// Statuses 309 and 301 also show the buy button, 310 only sets its
								// message, and any other status shows the could-not-connect text.
								switch (status) {
								case 309:
									buyButton.setVisibility(View.VISIBLE);
									statusMessage.setText(getString(R.string.offliner_subscription_status_nok, used, total));
									break;
									
								case 301:
									buyButton.setVisibility(View.VISIBLE);									
									statusMessage.setText(R.string.offliner_no_offline_subscription);
									break;
									
								case 310:
									statusMessage.setText(R.string.offliner_invalid_token);
									break;
									
								default:
									statusMessage.setText(R.string.could_not_connect);
									break;
								}
							}
						}
					});							
				}
			} catch (IOException e) {
				// A map that cannot be opened marks the folder invalid, just like a missing
				// cache.conf.
				Logger.errorWithThrowable("MyTrails", "MgmLoaderEditor: ", e);
				pathField.setError(getText(R.string.mgm_cache_location_invalid));
				invalid = true;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug("MyTrails", "MgmLoaderEditor: onActivityResult " + requestCode + " - " + resultCode + " - " + AppUtil.describeIntent(data));
		// The request code is not checked, so any successful result carrying data sets the path
		// field.
		if (resultCode == RESULT_OK && data != null) {
			pathField.setText(data.getStringExtra("extra_result_string"));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug("MyTrails", "MgmLoaderEditor: onCreate");
		setContentView(R.layout.mgm_loader);
		
		super.onCreate(savedInstanceState);
		// Stops if the inherited setup already finished the activity, leaving the fields below
		// unset.
		if (isFinishing())
			return;
		
		mapManager2 = OfflineManager.init(getApplicationContext());
		
		unregisterButton = (Button) findViewById(R.id.unregister);
		unregisterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MgmLoaderEditor.this, MapOrganizer.class).putExtra("delete_id", mapId));
			}
		});
		buyButton = (Button) findViewById(R.id.buy);
		buyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the first map whose item id matches the offline map's, or shows a toast
				// when there is none.
				ArrayList<Integer> offlineMaps = mapManager.getMapIdsForItemId(offlineMap.getItemId());
				if (offlineMaps.size() != 0)
					startActivity(new Intent(MgmLoaderEditor.this, MapOrganizer.class).putExtra("map_id", offlineMaps.get(0)));
				else
					Toast.makeText(MgmLoaderEditor.this, "This map is incorrectly configured", Toast.LENGTH_LONG).show();
			}
		});

		statusView = findViewById(R.id.status);
		statusMessage = (TextView) findViewById(R.id.status_message);
		mapList = (ListView) findViewById(R.id.map_list);
		mapAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, mgmNames);
		mapList.setAdapter(mapAdapter);
		mapList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pickedName = mgmNames.get(position);
				onPathChanged();
				// Cleared right after so later path changes fall back to the stored mgm_name.
				pickedName = null;
			}
		});
	}

}
