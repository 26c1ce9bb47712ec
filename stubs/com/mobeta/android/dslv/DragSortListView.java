// Stand-in for drag-sort-listview com.mobeta.android.dslv.DragSortListView (group not served; the served
// fork is built on the old support library): a plain ListView, rows are not draggable here.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DragSortListView extends ListView {
	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
