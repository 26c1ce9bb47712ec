/*
 * Editor screen for a map whose only adjustable setting is the second layer. It reuses the
 * inherited editor, adds an extra panel, hides the fallback controls and binds one map picker to
 * the "layer2" parameter. loadFallbackValues fills that picker from stored values and saveValues
 * writes it back. A link in the extra panel instead opens the organizer on a map for item
 * "skitrack1", creating one if none exists, and closes this screen.
 */
package com.norrelia.mytrails.loader;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norrelia.mytrails.MapOrganizer;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.manager.MapManager;

import java.util.ArrayList;

public class SkitrackTransparencyLoaderEditor extends NorreliaLoaderEditor {
    @Override
    protected void loadFallbackValues(ContentValues values)
    {
        super.loadFallbackValues(values);
        updateFallbackView(R.id.pick2, LoaderBase.getIntValue(values, "layer2", -1));
    }

    @Override
    protected boolean saveValues()
    {
        // The non-short-circuit | runs every setter, so layer2 is saved even when the inherited
        // save already reported a change; the result is true if any value changed.
        return super.saveValues() |
            (mapManager.setIntParamIfChanged(mapId, "layer2", getFallbackIdFromView(R.id.pick2)));
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The inherited onCreate can finish the activity; returning here skips inflating and
		// binding views that would never be shown.
		if (isFinishing())
		    return;
		
		FrameLayout more = (FrameLayout) findViewById(R.id.more);
		more.setVisibility(View.VISIBLE);
		getLayoutInflater().inflate(R.layout.sentiers_loader, more);

		findViewById(R.id.fallback_header).setVisibility(View.GONE);
		findViewById(R.id.fallback_block).setVisibility(View.GONE);

		setupFallbackView(R.id.layer2, R.id.pick2, -1, R.string.layer_not_selected, R.string.select_map_title, -1, null);

	    TextView tv = (TextView) findViewById(R.id.sentiers_advanced);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The local mapManager and mapId shadow the inherited fields of the same names.
                MapManager mapManager = MapManager.getInstance(getApplicationContext());
                ArrayList<Integer> mapIdsForItemId = mapManager.getMapIdsForItemId("skitrack1");
                // An empty list means no map for that item exists yet, so one is added from the
                // loader name; otherwise the first match is reused.
                int mapId = mapIdsForItemId.size() == 0 ? mapManager.addMapFromLoader("SkitrackLoader", -1) : mapIdsForItemId.get(0);
                startActivity(new Intent(SkitrackTransparencyLoaderEditor.this, MapOrganizer.class).putExtra("map_id", mapId));
                finish();
            }
        });
        tv.setText(R.string.skitrack_advanced_users_message);
	}
}
