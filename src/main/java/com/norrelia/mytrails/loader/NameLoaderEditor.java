/*
 * A web loader editor that only puts the justname_loader layout in place before the inherited
 * onCreate runs.
 */
package com.norrelia.mytrails.loader;

import android.os.Bundle;

import com.norrelia.mytrails.R;

public class NameLoaderEditor extends WebLoaderEditor {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.justname_loader);
		super.onCreate(savedInstanceState);
	}
}
