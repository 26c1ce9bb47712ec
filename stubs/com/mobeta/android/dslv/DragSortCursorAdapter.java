// Stand-in for drag-sort-listview com.mobeta.android.dslv.DragSortCursorAdapter (group not served; the
// served fork is built on the old support library): a CursorAdapter; as rows are never moved here, list
// positions are cursor positions.
package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.CursorAdapter;

public abstract class DragSortCursorAdapter extends CursorAdapter {
	@SuppressWarnings("deprecation")
	public DragSortCursorAdapter(Context context, Cursor c) {
		super(context, c);
	}

	public int getCursorPosition(int position) {
		return position;
	}
}
