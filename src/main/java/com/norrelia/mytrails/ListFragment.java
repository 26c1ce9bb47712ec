/*
 * Shows cursor rows in a RecyclerView and manages loading, filtering, sorting and multi-selection
 * for subclasses that provide the query, the adapter, the layout and the action mode callback.
 * queryCursor runs on a background loader, and onLoadFinished swaps the cursor into the
 * CursorListAdapter and closes the one it replaces. The filter text, sort spinner and direction
 * toggle each store their value under the subclass's preference keys and restart the loader, so
 * queryCursor is expected to read those preferences. Row holders read the fragment's selector,
 * adapter and selection fields to decide each row's activated state and what a click does.
 */
package com.norrelia.mytrails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.norrelia.mytrails.util.Logger;

import java.util.List;

import butterknife.ButterKnife;

/**
 * A list of cursor rows in a RecyclerView. The cursor comes from queryCursor, run in the
 * background. A long click starts an action mode with multi-selection. With the "dialog_mode"
 * argument the list is shown as a dialog, and a tapped row is returned to the target fragment as
 * the "id" extra.
 */
public abstract class ListFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Holds checked rows by position and id. Its selectable flag is what marks multi-selection as
	 * active, and onLongClick switches it on.
	 */
	protected final MultiSelector selector = new MultiSelector();
	/**
	 * Main-thread handler, so showToast can be called from the loader's background thread.
	 */
	protected final Handler handler = new Handler(Looper.getMainLooper());
	protected SharedPreferences prefs;
	protected CursorListAdapter adapter;
	/**
	 * Set when a long click starts the action mode; every selection change or reload invalidates
	 * it so the callback can recount the checked rows.
	 */
	protected ActionMode actionMode;
	/**
	 * Two-pane mode, set by the subclass.
	 */
	protected boolean multiChoice = false;
	/**
	 * Highlighted row outside selection and dialog mode, as an adapter position; -1 highlights
	 * none.
	 */
	private int selectedPosition = -1;

	// Filter panel settings, set by the subclass in onCreate
	protected int sortEntriesRes;
	/**
	 * Preference keys under which the filter panel stores the sort choice, direction, filter text
	 * and panel visibility; a subclass must set them before onCreateView runs.
	 */
	protected String sortPrefKey;
	protected String directionPrefKey;
	protected String filterPrefKey;
	protected String filterVisiblePrefKey;

	RecyclerView listView;
	TextView empty;
	View filterPanel;
	EditText filterText;
	Spinner sortSpinner;
	CompoundButton sortDirection;
	View progress;

	protected abstract ActionMode.Callback createActionModeCallback();

	protected abstract CursorListAdapter createAdapter();

	protected abstract Cursor queryCursor();

	protected abstract boolean isFilterEnabled();

	protected abstract void updateEmptyView();

	protected abstract int getLayoutResId();

	protected boolean isDialogMode() {
		return getArguments() != null && getArguments().getBoolean("dialog_mode", false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before onCreateView, which needs it to restore the filter panel.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Only dialog mode shows a dialog; otherwise the list sits in its layout container.
		setShowsDialog(isDialogMode());
		// The dialog gets no options menu; the embedded list does.
		setHasOptionsMenu(!isDialogMode());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutResId(), container, false);
		// Fills listView, empty and the filter panel fields; every line below reads them, so this
		// must come first.
		ButterKnife.bind(this, view);
		listView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// A fresh adapter for each created view; its cursor arrives only when the loader finishes.
		adapter = createAdapter();
		listView.setAdapter(adapter);
		if (getShowsDialog() && getDialog() != null)
			getDialog().setTitle(getArguments().getString("title"));
		setupFilterPanel();
		return view;
	}

	private void setupFilterPanel() {
		filterPanel.setVisibility(!isFilterEnabled() && prefs.getBoolean(filterVisiblePrefKey, false) ? View.VISIBLE : View.GONE);

		// The stored text is set before the watcher is added, so restoring it does not restart the
		// loader.
		filterText.setText(prefs.getString(filterPrefKey, ""));
		filterText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Reloads only when the text differs from the stored value, so restoring the same
				// text on a new view costs no query.
				if (!s.toString().equals(prefs.getString(filterPrefKey, ""))) {
					prefs.edit().putString(filterPrefKey, s.toString()).apply();
					restartLoader();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(getActivity(), sortEntriesRes, android.R.layout.simple_spinner_item);
		sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortSpinner.setAdapter(sortAdapter);
		// The stored index is applied before the listener is set; if the spinner still reports
		// that position later, the check below ignores it.
		sortSpinner.setSelection(prefs.getInt(sortPrefKey, 0));
		sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position != prefs.getInt(sortPrefKey, 0)) {
					prefs.edit().putInt(sortPrefKey, position).apply();
					restartLoader();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Defaults to true when nothing is stored; set before the listener so restoring it does
		// not reload.
		sortDirection.setChecked(prefs.getBoolean(directionPrefKey, true));
		sortDirection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean(directionPrefKey, isChecked).apply();
				restartLoader();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Uses loader id 0, which restartLoader also uses; LoaderManager reconnects an existing
		// loader with that id instead of creating another.
		getLoaderManager().initLoader(0, null, this);
	}

	public void requery() {
		restartLoader();
	}

	protected void restartLoader() {
		// Listeners can fire while the fragment is not attached, and the LoaderManager is only
		// used while it is.
		if (isAdded())
			getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Reloads on every start, since onStartLoading always forces a load and no result is kept
		// in the loader.
		return new AsyncTaskLoader<Cursor>(getActivity()) {
			@Override
			public Cursor loadInBackground() {
				// Runs on the loader's worker thread, so queryCursor must not touch views.
				Cursor cursor = queryCursor();
				// Fills the cursor window here rather than on the UI thread
				if (cursor != null)
					cursor.getCount();
				return cursor;
			}

			@Override
			protected void onStartLoading() {
				forceLoad();
			}

			@Override
			public void onCanceled(Cursor data) {
				// A result that is never delivered is closed here, because no adapter will own it.
				if (data != null && !data.isClosed())
					data.close();
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Logger.debug("MyTrails", "ListFragment: onLoadFinished " + (data == null ? -1 : data.getCount()));
		// The adapter returns the previous cursor unclosed; it is closed here unless the loader
		// handed back the same object.
		Cursor old = adapter.swapCursor(data);
		if (old != null && old != data)
			old.close();
		// The subclass sets the empty text first, then the view is shown only when there are no
		// rows.
		updateEmptyView();
		empty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
		// Row count and ids may have changed, so the action mode refreshes its title and items.
		if (actionMode != null)
			actionMode.invalidate();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The loader's data is going away, so the adapter drops the cursor and it is closed here.
		Cursor old = adapter.swapCursor(null);
		if (old != null)
			old.close();
	}

	protected void showToast(final int resId) {
		// The application context is captured so the posted toast still shows if the fragment is
		// detached before the handler runs it.
		final Context context = getActivity().getApplicationContext();
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
			}
		});
	}

	protected void setLoadingVisible(boolean visible) {
		progress.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * -1 clears the highlighted row.
	 */
	protected void selectPosition(int position) {
		selectedPosition = position;
		// A full refresh, because the previously highlighted row's position is not kept.
		adapter.notifyDataSetChanged();
	}

	protected void setAllChecked(boolean checked) {
		// Each getItemId call moves the cursor to that row, so this walks the whole cursor.
		for (int i = 0; i < adapter.getItemCount(); i++)
			selector.setSelected(i, adapter.getItemId(i), checked);
		adapter.notifyDataSetChanged();
		if (actionMode != null)
			actionMode.invalidate();
	}

	protected int getCheckedCount() {
		return selector.getSelectedPositions().size();
	}

	/**
	 * The first checked id, or -1 when nothing is checked.
	 */
	protected int getCheckedId() {
		List<Integer> positions = selector.getSelectedPositions();
		// Row ids are narrowed to int here and in getCheckedIds.
		return positions.isEmpty() ? -1 : (int) adapter.getItemId(positions.get(0));
	}

	protected int[] getCheckedIds() {
		List<Integer> positions = selector.getSelectedPositions();
		int[] ids = new int[positions.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = (int) adapter.getItemId(positions.get(i));
		return ids;
	}

	/**
	 * Three modes in order: in selection mode a row is activated when checked; in dialog mode when
	 * its id equals the "selected_id" argument, which falls back to -5 when absent; otherwise when
	 * it is the highlighted position.
	 */
	boolean isItemActivated(int position) {
		if (selector.isSelectable())
			return selector.isSelected(position, adapter.getItemId(position));
		if (isDialogMode())
			return adapter.getItemId(position) == getArguments().getInt("selected_id", -5);
		return position == selectedPosition;
	}

	private void toggleChecked(int position) {
		// Flips one row and redraws only that row.
		selector.setSelected(position, adapter.getItemId(position), !selector.isSelected(position, adapter.getItemId(position)));
		adapter.notifyItemChanged(position);
		if (actionMode != null)
			actionMode.invalidate();
	}

	/**
	 * An inner class, so each holder reaches the fragment's selector, adapter and action mode
	 * directly.
	 */
	public abstract class SwappableHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		/**
		 * Set by the subclass in bindCursor.
		 */
		int position;

		public SwappableHolder(View itemView) {
			super(itemView);
			// Binds the subclass's row views; the holder itself receives both click kinds for its
			// whole row.
			ButterKnife.bind(this, itemView);
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		abstract void bindCursor(Cursor cursor);

		abstract void onRowClick(int position);

		void bind(Cursor cursor, int adapterPosition) {
			// The subclass fills the row first, then the activated state is set from the adapter
			// position passed in.
			bindCursor(cursor);
			setActivatedState(isItemActivated(adapterPosition));
		}

		public void setActivatedState(boolean activated) {
			itemView.setActivated(activated);
		}

		@Override
		public void onClick(View v) {
			int adapterPosition = getAdapterPosition();
			// A holder whose row is being removed has no adapter position; the click is ignored.
			if (adapterPosition == RecyclerView.NO_POSITION)
				return;
			if (isDialogMode()) {
				Fragment target = getTargetFragment();
				if (target != null)
					target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtra("id", (int) adapter.getItemId(adapterPosition)));
				dismiss();
			} else if (selector.isSelectable()) {
				toggleChecked(adapterPosition);
			} else {
				onRowClick(adapterPosition);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			int adapterPosition = getAdapterPosition();
			// Returning false leaves the long click unconsumed in dialog mode or for a detached
			// row.
			if (isDialogMode() || adapterPosition == RecyclerView.NO_POSITION)
				return false;
			if (actionMode == null) {
				// Starting the action mode: earlier checks are cleared and only the pressed row
				// starts checked.
				selector.clearSelections();
				selector.setSelectable(true);
				selector.setSelected(adapterPosition, adapter.getItemId(adapterPosition), true);
				// A full refresh, because every row's activated state now comes from the selector.
				adapter.notifyDataSetChanged();
				actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(createActionModeCallback());
			} else {
				toggleChecked(adapterPosition);
			}
			return true;
		}
	}
}
