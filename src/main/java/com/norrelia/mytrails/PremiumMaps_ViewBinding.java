/*
 * Binds PremiumMaps.list to the android.R.id.list view, failing if the view is absent or not an
 * ExpandableListView, and unbinding does nothing.
 */
package com.norrelia.mytrails;

import android.view.View;
import android.widget.ExpandableListView;

import butterknife.Unbinder;

public class PremiumMaps_ViewBinding implements Unbinder {
  public PremiumMaps_ViewBinding(PremiumMaps premiumMaps, View view) {
    premiumMaps.list = butterknife.internal.Utils.findRequiredViewAsType(view, android.R.id.list, "field 'list'", ExpandableListView.class);
  }

  @Override
  public void unbind() {
  }
}
