// Stand-in for bignerdranch recyclerview-multiselect com.bignerdranch.android.multiselector.MultiSelector
// (the served 0.2 is built on the old support library): selected positions and the selectable mode.
package com.bignerdranch.android.multiselector;

import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public class MultiSelector {
	private final SparseBooleanArray selections = new SparseBooleanArray();
	private boolean selectable;

	public void setSelectable(boolean isSelectable) {
		selectable = isSelectable;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelected(int position, long id, boolean isSelected) {
		// Only the position is kept; the library also refreshes the bound view holder, which this
		// class does not track.
		selections.put(position, isSelected);
	}

	public boolean isSelected(int position, long id) {
		return selections.get(position);
	}

	public void clearSelections() {
		selections.clear();
	}

	public List<Integer> getSelectedPositions() {
		List<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < selections.size(); i++) {
			if (selections.valueAt(i))
				positions.add(selections.keyAt(i));
		}
		return positions;
	}
}
