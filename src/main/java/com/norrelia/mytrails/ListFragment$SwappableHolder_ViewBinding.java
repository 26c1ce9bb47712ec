package com.norrelia.mytrails;

import android.view.View;

import butterknife.Unbinder;

/**
 * The holder base binds no views itself; the subclass bindings extend this one.
 */
public class ListFragment$SwappableHolder_ViewBinding implements Unbinder {
  public ListFragment$SwappableHolder_ViewBinding(ListFragment.SwappableHolder target, View source) {
  }

  @Override
  public void unbind() {
  }
}
