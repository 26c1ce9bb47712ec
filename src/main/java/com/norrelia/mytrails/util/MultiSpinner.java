/*
 * A Spinner that replaces its drop-down with a multi-choice dialog and shows the checked labels,
 * joined by commas, as its single displayed entry. setItems must be called before the first click
 * or summary update: it stores the labels and the caller's checked array, and installs a
 * one-element adapter whose string updateSummary rewrites. Dialog clicks write directly into that
 * checked array, which getCheckedItems returns.
 */
package com.norrelia.mytrails.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.norrelia.mytrails.R;

public class MultiSpinner extends Spinner implements DialogInterface.OnCancelListener, DialogInterface.OnMultiChoiceClickListener {
    private String[] items;
    private boolean[] checked;
    private SelectionListener listener;
    /**
     * A one-element array backing the adapter; updateSummary replaces element 0 and notifies the
     * adapter.
     */
    String[] summary;

    public MultiSpinner(Context context) {
        super(context);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Writes into the caller's array in place, so each tick is visible through getCheckedItems
        // at once.
        checked[which] = isChecked;
        updateSummary();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            SelectionListener selectionListener = listener;
            boolean[] selection = checked;
        }
    }

    @Override
    public boolean performClick() {
        // Builds a new dialog on every click, pre-checked from the current array. Returning true
        // without calling super keeps the normal drop-down from opening.
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, checked, this)
                .setPositiveButton(android.R.string.ok, new OkClickListener(this))
                .setOnCancelListener(this)
                .show();
        return true;
    }

    public final void setItems(final String[] items, final boolean[] checked) {
        this.items = items;
        this.checked = checked;
        listener = null;
        summary = new String[] {""};
        setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, summary));
        updateSummary();
    }
    
    public final boolean[] getCheckedItems() {
        return checked;
    }
    
    private void updateSummary() {
        StringBuilder s = new StringBuilder();
        // Loops over items, so checked needs at least as many entries. For items {A, B, C} with
        // {true, false, true}, this yields "A, C" once the trailing ", " is cut; with nothing
        // checked, the nothing_selected string is shown.
        for (int i=0; i<items.length; i++) {
            if (checked[i]) {
                s.append(items[i]);
                s.append(", ");
            }
        }
        if (s.length() != 0)
            summary[0] = s.substring(0, s.length() - 2);
        else
            summary[0] = getContext().getString(R.string.nothing_selected);
        ((ArrayAdapter<String>)getAdapter()).notifyDataSetChanged();
    }
}
