/*
 * Adds a map-type spinner to the loader editor. Its entries come from mapManager for this map, its
 * selection is read from the fallback "type" value, and its position is saved back as "type".
 */
package com.norrelia.mytrails.loader;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.norrelia.mytrails.R;

public class IgnLoaderEditor extends NorreliaLoaderEditor {

    public Spinner typeSpinner;

    @Override
    protected void loadFallbackValues(final ContentValues fallback) {
        super.loadFallbackValues(fallback);

        final ArrayAdapter<String> mapTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                mapManager.getEditorTypes(mapId));
        mapTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(mapTypeAdapter);
        // The spinner position is stored as the type number itself, so entry order has to line up
        // with the loader's type cases 0 to 3.
        typeSpinner.setSelection(LoaderBase.getIntValue(fallback, "type", 0), true);
    }

    @Override
    protected boolean saveValues() {
        boolean result = super.saveValues();
        result |= mapManager.setIntParamIfChanged(mapId, "type", typeSpinner.getSelectedItemPosition());
        return result;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.isFinishing()) {
            return;
        }

        final FrameLayout moreContainer = (FrameLayout) findViewById(R.id.more);
		    moreContainer.setVisibility(View.VISIBLE);
		    // The spinner comes from this inflated layout, so looking it up has to follow the
		    // inflate.
		    getLayoutInflater().inflate(R.layout.ign_loader, moreContainer);

        typeSpinner = (Spinner) findViewById(R.id.type);
	}
}
