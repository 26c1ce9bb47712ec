/*
 * Extends the web loader editor with a single-choice list of types. The checked position of the
 * list is the stored "type" value: it is read in loadFallbackValues and written back in
 * saveValues.
 */
package com.norrelia.mytrails.loader;

import android.content.ContentValues;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norrelia.mytrails.R;

public class TypeLoaderEditor extends WebLoaderEditor {
	
	public ListView typeList;
	
	@Override
	protected void loadFallbackValues(ContentValues params) {
		super.loadFallbackValues(params);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, mapManager.getEditorTypes(mapId));
		typeList.setAdapter(adapter);
		// The stored type is used directly as a list position, so type 2 checks the third entry.
		typeList.setItemChecked(LoaderBase.getIntValue(params, "type", 0), true);
	}
	
	@Override
	protected boolean saveValues() {
		boolean restartCurrent = super.saveValues();
		// A changed type also requests a restart, and |= keeps a true result from the base class.
		// With no entry checked, the position is ListView.INVALID_POSITION (-1).
		restartCurrent |= mapManager.setIntParamIfChanged(mapId, "type", typeList.getCheckedItemPosition());
		
		return restartCurrent;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate so the base class runs with this layout in
		// place.
		this.setContentView(R.layout.type_loader);
		
	    super.onCreate(savedInstanceState);
	    
	    if (isFinishing())
	    	return;
	    
	    typeList = (ListView)findViewById(R.id.type);

	}

}
