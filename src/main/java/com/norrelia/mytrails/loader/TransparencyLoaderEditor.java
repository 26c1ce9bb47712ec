/*
 * Editor screen for a two-layer blend map. It binds two map pickers and a seek bar to the
 * "layer1", "layer2" and "transparency" parameters, reads them in loadFallbackValues and writes
 * them back in saveValues.
 */
package com.norrelia.mytrails.loader;

import android.content.ContentValues;
import android.os.Bundle;
import android.widget.SeekBar;

import com.norrelia.mytrails.R;

public class TransparencyLoaderEditor extends LoaderEditor {

	private SeekBar transparencyBar;

	@Override
	protected void loadFallbackValues(ContentValues values)
	{
		super.loadFallbackValues(values);
		// The seek bar shows the stored percentage, or 66 (0x42) when none is stored, which
		// matches the loader's default.
		transparencyBar.setProgress(LoaderBase.getIntValue(values, "transparency", 0x42));
		updateFallbackView(R.id.pick1, LoaderBase.getIntValue(values, "layer1", -1));
		updateFallbackView(R.id.pick2, LoaderBase.getIntValue(values, "layer2", -1));
	}

	@Override
	protected boolean saveValues()
	{
		// The non-short-circuit | makes every setter run; the result is true if any of them
		// changed a value.
		return super.saveValues() |
		(mapManager.setIntParamIfChanged(mapId, "layer1", getFallbackIdFromView(R.id.pick1))) |
		(mapManager.setIntParamIfChanged(mapId, "layer2", getFallbackIdFromView(R.id.pick2))) |
		(mapManager.setIntParamIfChanged(mapId, "transparency", transparencyBar.getProgress()));
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Views are bound before super.onCreate runs, because loadFallbackValues dereferences
		// transparencyBar and the bar must exist by the time anything calls it.
		setContentView(R.layout.transparency_loader);

		transparencyBar = (SeekBar) findViewById(R.id.transparency);

		setupFallbackView(R.id.layer1, R.id.pick1, -1, R.string.layer_not_selected, R.string.select_map_title, -1, null);
		setupFallbackView(R.id.layer2, R.id.pick2, -1, R.string.layer_not_selected, R.string.select_map_title, -1, null);

		super.onCreate(savedInstanceState);
	}

}
