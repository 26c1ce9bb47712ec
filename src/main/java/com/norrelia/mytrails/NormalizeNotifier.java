/*
 * Queues a later normalization of a saved track: when run, it adds a pending entry keyed by the
 * GoogleApi class and the track id, labelled with a string built from the save name.
 */
package com.norrelia.mytrails;

import com.norrelia.mytrails.manager.PendingManager;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.search.GoogleApi;

class NormalizeNotifier implements Runnable {

    final SaveTrackTask task;
    final TrackReadOnly track;

    NormalizeNotifier(SaveTrackTask task, TrackReadOnly track) {
        this.task = task;
        this.track = track;
    }

    @Override
    public void run() {
        PendingManager.getInstance(task.trails.getApplicationContext()).add(
                GoogleApi.class, track.getId(),
                task.trails.getString(R.string.upload_normalize,
                        task.options.name));
    }
}
