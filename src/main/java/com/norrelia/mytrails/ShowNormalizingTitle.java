/*
 * Runnable posted by the save task to switch its progress dialog title to the normalizing message.
 */
package com.norrelia.mytrails;

class ShowNormalizingTitle implements Runnable {
    final SaveTrackTask task;

    ShowNormalizingTitle(SaveTrackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.progressDialog.setTitle(R.string.normalizing_track);
    }
}
