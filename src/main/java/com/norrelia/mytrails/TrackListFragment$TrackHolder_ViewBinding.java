/*
 * Connects a full track row to its holder. After the parent binding it looks up the colour swatch,
 * metadata, description and name views by id. It then attaches listeners that pass swatch clicks
 * and changes on either visibility switch to the holder's handlers.
 */
package com.norrelia.mytrails;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

public class TrackListFragment$TrackHolder_ViewBinding extends ListFragment$SwappableHolder_ViewBinding {
  public TrackListFragment$TrackHolder_ViewBinding(final TrackListFragment.TrackHolder target,
      View view) {
    super(target, view);

    View view2;
    view2 = butterknife.internal.Utils.findRequiredView(view, R.id.color, "field 'colorV' and method 'onColorClick'");
    target.colorV = view2;
    // The debouncing listener drops further clicks until the current one has been handled, so a
    // quick double tap on the swatch opens only one colour picker.
    view2.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onColorClick();
      }
    });
    target.metadataTV = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.distance_duration, "field 'metadataTV'", TextView.class);
    target.descriptionTV = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.description, "field 'descriptionTV'", TextView.class);
    target.nameTV = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.name, "field 'nameTV'", TextView.class);
    // Both switches call the same handler. The holder's constructor decides which of the two is
    // visible, and findRequiredView throws if either id is missing from the inflated layout.
    view2 = butterknife.internal.Utils.findRequiredView(view, R.id.visible1, "method 'onCheckedChanged'");
    ((CompoundButton) view2).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.onCheckedChanged(isChecked);
      }
    });
    view2 = butterknife.internal.Utils.findRequiredView(view, R.id.visible, "method 'onCheckedChanged'");
    ((CompoundButton) view2).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.onCheckedChanged(isChecked);
      }
    });
  }

}
