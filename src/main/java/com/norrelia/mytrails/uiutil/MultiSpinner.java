/*
 * Opens a multi-choice dialog instead of a drop-down and shows the checked entries as one
 * comma-separated summary row. setItems must be called first: it stores the entries, the caller's
 * checkedStates array and the callback, and binds an adapter over the one-element summary array.
 * The callback fires when the dialog is cancelled, which the OK button also does.
 */
package com.norrelia.mytrails.uiutil;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import com.norrelia.mytrails.R;

public class MultiSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {
	
	/**
	 * The same array the caller passed to setItems; dialog clicks write into it, so the caller's
	 * array changes too.
	 */
	private boolean[] checkedStates;
	private String[] entries;
	/**
	 * One-element array backing the adapter; updateSummary rewrites element 0 and notifies the
	 * adapter.
	 */
	String[] summary;
	private SelectionCallback callback;
	
	public interface SelectionCallback {
		public void onSelected(boolean[] checked);
	}
	
	public MultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setItems(String[] entries, boolean[] checkedStates, SelectionCallback callback) {
		this.entries = entries;
		this.checkedStates = checkedStates;
		this.callback = callback;
		summary = new String[] { "" };
		setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, summary));
		updateSummary();
	}
	
	protected void updateSummary() {
		StringBuilder summaryString = new StringBuilder();
		// Expects checkedStates to be at least as long as entries. Example: entries A, B, C with
		// states true, false, true give "A, C" once the trailing ", " is cut.
		for (int i = 0; i < entries.length; i++) {
			if (checkedStates[i]) {
				summaryString.append(entries[i]).append(", ");
			}
		}
		if (summaryString.length() != 0) {
			summary[0] = summaryString.substring(0, summaryString.length() - 2);
		} else {
			// With nothing checked, the row shows the nothing_selected string.
			summary[0] = getContext().getString(R.string.nothing_selected);
		}
		((ArrayAdapter<String>) getAdapter()).notifyDataSetChanged();
	}

	public boolean[] getChecked() {
		return checkedStates;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (callback != null) {
			callback.onSelected(checkedStates);
		}		
	}


	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		checkedStates[which] = isChecked;
		updateSummary();
	}


	@Override
	public boolean performClick() {
		// Passing checkedStates as the dialog's initial state shows the current selection; each
		// click comes back through onClick.
		new AlertDialog.Builder(getContext())
		.setMultiChoiceItems(entries, checkedStates, this)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			/** 
			 * The OK button cancels the dialog, which reports the selection.
			 */
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
		.setOnCancelListener(this)
		.show();
		
		// The spinner's own drop-down never opens because super.performClick is not called.
		return true;
	}
}
