/*
 * Binds TrackListFragment's views after the base class binding. It stores the loading status view
 * and text, then wires the stop button to stopLoading and the empty list view to loadTracks, so
 * tapping an empty list retries loading. findRequiredView fails when an id is missing, naming the
 * field or method it was given.
 */
package com.norrelia.mytrails;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class TrackListFragment_ViewBinding extends ListFragment_ViewBinding {
    public TrackListFragment_ViewBinding(final TrackListFragment target, View view) {
        super(target, view);

        target.loadingStatus = Utils.findRequiredView(view, R.id.loading_status, "field 'loadingStatus'");
        target.loadingText = Utils.findRequiredViewAsType(view, R.id.loading_text, "field 'loadingText'", TextView.class);


        View stopLoadingView = Utils.findRequiredView(view, R.id.stop_loading, "method 'stopLoading'");
        // The debouncing listener drops clicks that arrive in quick succession, so one tap starts
        // one call.
        stopLoadingView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.stopLoading();
            }
        });

        View emptyView = Utils.findRequiredView(view, android.R.id.empty, "method 'loadTracks'");
        emptyView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.loadTracks();
            }
        });
    }
}
