package com.norrelia.mytrails;

import android.view.View;
import android.widget.TextView;

import butterknife.b.b;
import butterknife.b.c_2;

public class TrackListFragment_ViewBinding extends ListFragment_ViewBinding {
    /**
     * Parent bindings run first. Clicking stop_loading calls stopLoading, and clicking the list's
     * empty view calls loadTracks.
     */
    public TrackListFragment_ViewBinding(final TrackListFragment target, View view) {
        super(target, view);

        target.loadingStatus = c_2.c(view, R.id.loading_status, "field 'loadingStatus'");
        target.loadingText = c_2.d(view, R.id.loading_text, "field 'loadingText'", TextView.class);


        View stopLoadingView = c_2.c(view, R.id.stop_loading, "method 'stopLoading'");
        stopLoadingView.setOnClickListener(new b() {
            @Override
            public void a(View v) {
                target.stopLoading();
            }
        });

        View emptyView = c_2.c(view, android.R.id.empty, "method 'loadTracks'");
        emptyView.setOnClickListener(new b() {
            @Override
            public void a(View v) {
                target.loadTracks();
            }
        });
    }
}
