/*
 * Web loader that also reads an integer "type" parameter, defaulting to 0, after the base
 * parameters.
 */
package com.norrelia.mytrails.loader;

import android.content.ContentValues;

public abstract class TypeLoader extends WebLoader {
	
	int type;
	
	@Override
	public void loadParams(ContentValues params) {
		super.loadParams(params);
		
		this.type = LoaderBase.getIntValue(params, "type", 0);
		
		
	}

	

}
