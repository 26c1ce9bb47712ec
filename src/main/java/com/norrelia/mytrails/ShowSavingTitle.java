/*
 * Runnable posted after a successful normalization to set the progress dialog title back to
 * saving.
 */
package com.norrelia.mytrails;

class ShowSavingTitle implements Runnable {
    final SaveTrackTask task;

    ShowSavingTitle(SaveTrackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.progressDialog.setTitle(R.string.saving_track);
    }
}
