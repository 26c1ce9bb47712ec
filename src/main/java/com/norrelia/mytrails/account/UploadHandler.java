/*
 * Defines what a service-specific uploader must supply: a way to upload a track and a way to turn
 * the reply into a status and user message. getUploadFile gives subclasses the GPX file to send,
 * writing it first when it is empty.
 */
package com.norrelia.mytrails.account;

import android.content.Context;
import android.os.AsyncTask;

import com.norrelia.mytrails.compat.DocumentFileUtil;
import com.norrelia.mytrails.model.TrackReadOnly;

import androidx.documentfile.provider.DocumentFile;

import java.io.FileNotFoundException;

public abstract class UploadHandler {
    public abstract void handleUploadResponse(Context context, UploadData data, boolean notify);

    public abstract UploadData performUpload(Context context, UploadTask task, int trackId);

    /**
     * Chooses the no-pauses or the preferred file; an empty file is first written as GPX with
     * waypoints, passing the no-pauses choice on.
     */
    DocumentFile getUploadFile(boolean noPauses, TrackReadOnly track, AsyncTask task) throws FileNotFoundException {
        DocumentFile file;
        if (noPauses) {
            file = track.getNoPausesFile();
            if (DocumentFileUtil.isEmpty(file))
                track.saveToGpxWithWaypoints(file, task, null, true);
        } else {
            file = track.getPreferredFile();
            if (DocumentFileUtil.isEmpty(file))
                track.saveToGpxWithWaypoints(file, task, null, false);
        }
        return file;
    }
}
