package com.norrelia.mytrails;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over a cursor that has an "_id" column. Item ids are the row ids, and each
 * row is bound by its ListFragment holder.
 */
public abstract class CursorListAdapter extends RecyclerView.Adapter<ListFragment.SwappableHolder> {
	private Cursor cursor;

	/**
	 * Returns the previous cursor without closing it.
	 */
	public Cursor swapCursor(Cursor newCursor) {
		Cursor old = cursor;
		cursor = newCursor;
		notifyDataSetChanged();
		return old;
	}

	@Override
	public int getItemCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public long getItemId(int position) {
		cursor.moveToPosition(position);
		return cursor.getLong(cursor.getColumnIndex("_id"));
	}

	@Override
	public void onBindViewHolder(ListFragment.SwappableHolder holder, int position) {
		cursor.moveToPosition(position);
		holder.bind(cursor, position);
	}
}
