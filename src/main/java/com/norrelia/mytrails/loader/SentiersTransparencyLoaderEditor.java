/*
 * Edits a transparency map. It hides the inherited fallback section, adds the sentiers_loader
 * panel, and offers one picker for a second layer that is read from and saved to the integer
 * parameter layer2. Its advanced button switches to editing a separate map built from
 * SentiersLoader, creating that map if needed.
 */
package com.norrelia.mytrails.loader;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.norrelia.mytrails.MapOrganizer;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.manager.MapManager;

import java.util.ArrayList;

public class SentiersTransparencyLoaderEditor extends NorreliaLoaderEditor {

	@Override
	protected void loadFallbackValues(ContentValues cv) {
		super.loadFallbackValues(cv);
		// A missing layer2 reads as -1.
		updateFallbackView(R.id.pick2, LoaderBase.getIntValue(cv, "layer2", -1));
	}
	
	@Override
	protected boolean saveValues() {
		boolean changed = super.saveValues();

		changed |= mapManager.setIntParamIfChanged(mapId, "layer2", getFallbackIdFromView(R.id.pick2));
		
		return changed;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing())
			return;
		
		FrameLayout more = (FrameLayout) findViewById(R.id.more);
		more.setVisibility(View.VISIBLE);
		getLayoutInflater().inflate(R.layout.sentiers_loader, more);
		
		findViewById(R.id.fallback_header).setVisibility(View.GONE);
		findViewById(R.id.fallback_block).setVisibility(View.GONE);
		
		setupFallbackView(R.id.layer2, R.id.pick2, -1, R.string.layer_not_selected, R.string.select_map_title, -1, null);

		findViewById(R.id.sentiers_advanced).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MapManager mapManager = MapManager.getInstance(getApplicationContext());
				int sentierId;
				// Looks up maps with item id sentiers1; if there are none, one is added from
				// SentiersLoader, otherwise the first match is used, and this editor then closes.
				ArrayList<Integer> sentierMaps = mapManager.getMapIdsForItemId(SentiersLoader.ITEM_ID + "1");
				if (sentierMaps.size() == 0) {
					sentierId = mapManager.addMapFromLoader("SentiersLoader", -1);
				} else {
					sentierId = sentierMaps.get(0);
				}
				startActivity(new Intent(SentiersTransparencyLoaderEditor.this, MapOrganizer.class).putExtra("map_id", sentierId));
				SentiersTransparencyLoaderEditor.this.finish();
			}
		});
	}

}
