// Stand-in for bignerdranch recyclerview-multiselect
// com.bignerdranch.android.multiselector.ModalMultiSelectorCallback (the served 0.2 is built on the old
// support library): an action mode callback that switches its MultiSelector's selectable mode.
package com.bignerdranch.android.multiselector;

import android.view.Menu;

import androidx.appcompat.view.ActionMode;

public abstract class ModalMultiSelectorCallback implements ActionMode.Callback {
	private final MultiSelector multiSelector;

	public ModalMultiSelectorCallback(MultiSelector multiSelector) {
		this.multiSelector = multiSelector;
	}

	@Override
	public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
		multiSelector.clearSelections();
		multiSelector.setSelectable(true);
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode actionMode) {
		multiSelector.clearSelections();
		multiSelector.setSelectable(false);
	}
}
