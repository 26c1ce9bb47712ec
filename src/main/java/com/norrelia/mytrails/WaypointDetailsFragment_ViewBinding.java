/*
 * Copies the layout views into the fragment's annotated fields by resource id, in the form Butter
 * Knife uses when ButterKnife.bind is called on the fragment. Every field except the update_gpx
 * checkbox must be present in the layout.
 */
package com.norrelia.mytrails;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class WaypointDetailsFragment_ViewBinding implements Unbinder {
  /**
   * The required lookups throw when an id is missing from the inflated view. The optional lookup
   * leaves updateGpxCB null instead, which the fragment's null checks allow for.
   */
  public WaypointDetailsFragment_ViewBinding(WaypointDetailsFragment target, View source) {
    target.nameEt = Utils.findRequiredViewAsType(source, R.id.name, "field 'nameEt'", TextView.class);
    target.descriptionEt = Utils.findRequiredViewAsType(source, R.id.description, "field 'descriptionEt'", TextView.class);
    target.colorized = Utils.findRequiredViewAsType(source, R.id.colorized, "field 'colorized'", SwitchCompat.class);
    target.color = Utils.findRequiredView(source, R.id.color, "field 'color'");
    target.rating = Utils.findRequiredViewAsType(source, R.id.rating, "field 'rating'", RatingBar.class);
    target.updateGpxCB = Utils.findOptionalViewAsType(source, R.id.update_gpx, "field 'updateGpxCB'", CheckBox.class);
    target.tagsEt = Utils.findRequiredViewAsType(source, R.id.tags, "field 'tagsEt'", TextView.class);
    target.trackNameEt = Utils.findRequiredViewAsType(source, R.id.track_name, "field 'trackNameEt'", TextView.class);
    target.actionBar = Utils.findRequiredView(source, R.id.action_bar, "field 'actionBar'");
  }

  @Override
  public void unbind() {
  }
}
