/*
 * Saves the track being recorded in the background. onPreExecute applies the options and creates
 * the progress handle, then shows a non-cancelable progress dialog, or cancels and shows a dialog
 * if the handle is null. doInBackground pauses recording and wraps the current track read-only,
 * then registers it with the overlay and track manager and saves it. It then normalizes the track
 * right away or queues that for later, and the finally block unpauses recording. onPostExecute
 * dismisses the dialog, shows a toast on a null result and passes the result to the listener.
 */
package com.norrelia.mytrails;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.model.TrackRecordable;
import com.norrelia.mytrails.search.GoogleApi;
import com.norrelia.mytrails.util.Logger;

class SaveTrackTask extends AsyncTask<Void, Void, TrackReadOnly> {
    final Context context;
    final MyTrails.OnResultListener listener;
    final SaveTrackDialog.SaveOptions options;
    final MyTrails trails;

    /**
     * Set only when onPreExecute gets a handle; ShowNormalizingTitle and ShowSavingTitle change
     * its title from the UI thread.
     */
    ProgressDialog progressDialog = null;
    d.i.a.a progressHandle;

    SaveTrackTask(MyTrails trails, SaveTrackDialog.SaveOptions options, Context context, MyTrails.OnResultListener listener) {
        this.trails = trails;
        this.options = options;
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected TrackReadOnly doInBackground(Void... vs) {
        TrackRecordable track = null;
        try {
            track = trails.recorder.getCurrentTrack();
            // With no current track the result is null, which onPostExecute reports as a failed
            // save.
            if (track == null) {
                return null;
            }
            // Recording stays paused while the track is copied and saved; the finally block
            // resumes it on every exit path, including exceptions.
            track.setPaused(true);

            TrackReadOnly trackRO = new TrackReadOnly(track,
                    progressHandle.l().toString(),
                    options.name, options.description);

            trails.trackOverlay.setTrack(trackRO);

            trails.trackManager.addTrack(trackRO.getId());

            trails.trackManager.updateTrack(-1, trackRO.getId());

            // save track to disk
            trackRO.save(progressHandle, this);

            // Deferred normalization posts a NormalizeNotifier to the UI handler to queue a
            // pending entry; immediate normalization re-saves to the same file only when normalize
            // returns true.
            if (options.normalize) {
                if (options.normalizeLater) {
                    // queue the normalization as a pending item
                    trails.handler.post(new NormalizeNotifier(this, trackRO));
                } else {
                    // Title changes are posted to the handler because the dialog belongs to the UI
                    // thread.
                    trails.handler.post(new ShowNormalizingTitle(this));
                    if (GoogleApi.normalize(trackRO)) {
                        trails.handler.post(new ShowSavingTitle(this));
                        trackRO.save(trackRO.getFile(), this);
                    }
                }
            }

            trackRO.finishSave();

            return trackRO;
        } catch (Throwable t) {
            Logger.errorWithThrowable("MyTrails", "MyTrails: doInBackground", t);
        } finally {
            if (track != null) {
                track.setPaused(false);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackReadOnly track) {
        try {
            // The dialog is null when the handle could not be created, and dismiss errors are only
            // logged.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.errorWithThrowable("MyTrails", "MyTrails: ", e);
        }
        if (track == null) {
            Toast.makeText(trails, R.string.track_saving_failed, Toast.LENGTH_LONG).show();
        }
        // The listener receives null on a failed save as well.
        if (listener != null && !isCancelled()) {
            listener.onRectangleSelected(track);
        }
    }

    @Override
    protected void onPreExecute() {
        trails.applyRecordingSettings(options);

        progressHandle = MyTrails.createTrackFile(
                context, options.name, false, true, true);
        if (progressHandle == null) {
            cancel(false);
            trails.showDialog(35);
        } else {
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(
                    trails.getString(R.string.saving_track));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

}
