/*
 * Looks up the views that ListFragment's layout must contain and stores them in the fragment's
 * package-private fields; ButterKnife.bind in onCreateView creates it. A missing id or a view of
 * the wrong type makes the lookup throw an exception naming the field.
 */
package com.norrelia.mytrails;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ListFragment_ViewBinding implements Unbinder {
  public ListFragment_ViewBinding(ListFragment target, View source) {
    // The list and empty views use platform ids, so every subclass layout must give them
    // android.R.id.list and android.R.id.empty.
    target.listView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'listView'", RecyclerView.class);
    target.empty = Utils.findRequiredViewAsType(source, android.R.id.empty, "field 'empty'", TextView.class);
    target.filterPanel = Utils.findRequiredView(source, R.id.filter_panel, "field 'filterPanel'");
    target.filterText = Utils.findRequiredViewAsType(source, R.id.filter_text, "field 'filterText'", EditText.class);
    target.sortSpinner = Utils.findRequiredViewAsType(source, R.id.sort, "field 'sortSpinner'", Spinner.class);
    target.sortDirection = Utils.findRequiredViewAsType(source, R.id.sort_direction, "field 'sortDirection'", CompoundButton.class);
    target.progress = Utils.findRequiredView(source, R.id.progress, "field 'progress'");
  }

  /**
   * Does nothing, so the fields keep their view references after unbinding.
   */
  @Override
  public void unbind() {
  }
}
