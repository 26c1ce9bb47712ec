/*
 * Puts the basic track row's name TextView into the holder's nameTV after the parent binding, and
 * throws if the row layout has no such view.
 */
package com.norrelia.mytrails;

import android.view.View;
import android.widget.TextView;

public class TrackListFragment$BasicHolder_ViewBinding extends ListFragment$SwappableHolder_ViewBinding {
  public TrackListFragment$BasicHolder_ViewBinding(final TrackListFragment.BasicHolder target,
      View view) {
    super(target, view);

    target.nameTV = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.name, "field 'nameTV'", TextView.class);
  }

}
