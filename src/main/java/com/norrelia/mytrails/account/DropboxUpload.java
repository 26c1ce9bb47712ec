/*
 * Lets the user pick a Dropbox folder and file name for one or more tracks and saves that choice
 * in each track's "dropbox_data" JSON column. It then either uploads a single track at once or
 * adds the tracks to PendingManager. onCreate reads the track ids and shows the target path, and
 * onResume opens DropboxAccount once if no "dropbox_token2" preference exists. onActivityResult
 * refreshes the path when the account screen returns, or applies the path the file picker
 * returned. createUploadHandler reads the saved JSON back, passes the GPX file to DropboxApi, and
 * turns the HTTP code into a status.
 */
package com.norrelia.mytrails.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.PendingOrganizer;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.compat.DocumentFileUtil;
import com.norrelia.mytrails.manager.PendingManager;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.model.Analytics;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.DropboxApi;
import com.norrelia.mytrails.util.FilePickerBuilder;
import com.norrelia.mytrails.util.Logger;

import java.io.File;

import org.json.simple.JSONObject;

public class DropboxUpload extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds at least one id once onCreate completes; length 1 means single-file mode (folder plus
     * name), anything longer means folder-only mode.
     */
    int[] trackIds;
    public TrackManager trackManager;
    public TextView filenameView;
    SharedPreferences prefs;
    /**
     * Ensures the account screen is opened at most once; if onResume still finds no token after
     * that, the activity finishes instead of looping.
     */
    boolean accountRequested = false;
    String remotePath = null;
    /**
     * Only set from a picker result in single mode; while null, defaultFileName derives the name
     * from the track's GPX file.
     */
    String remoteName = null;

    /**
     * Needs no activity instance, since every method works from the Context it is given.
     */
    public static UploadHandler createUploadHandler() {
        return new UploadHandler() {
            @Override
            public void handleUploadResponse(Context context, UploadData response, boolean toast) {
                Logger.debug("MyTrails", "DropboxUpload: Track upload response \"" + response + "\"");
                // A null response and COULD_NOT_CONNECT both show the same toast; codes other than
                // 200, 403 and 404 leave the status unchanged and show nothing.
                if (response == null || response.status == UploadData.Status.COULD_NOT_CONNECT) {
                    if (toast) {
                        Toast.makeText(context, R.string.could_not_connect, Toast.LENGTH_LONG).show();
                    }
                } else if (response.responseCode == 200) {
                    if (toast) {
                        Toast.makeText(context, R.string.track_uploaded, Toast.LENGTH_LONG).show();
                    }
                    // The status is set here rather than by the caller, so the caller must read it
                    // after this call, as onPostExecute does.
                    response.status = UploadData.Status.SUCCESS;
                } else if (response.responseCode == 403) {
                    if (toast) {
                        Toast.makeText(context, "Authentication failed", Toast.LENGTH_LONG).show();
                    }
                    response.status = UploadData.Status.FAILED;
                } else if (response.responseCode == 404) {
                    if (toast) {
                        Toast.makeText(context, "Upload directory missing", Toast.LENGTH_LONG).show();
                    }
                    response.status = UploadData.Status.FAILED;
                }
            }

            @Override
            public UploadData performUpload(Context context, UploadTask task, int trackId) {
                try {
                    Analytics.logEvent("upload_" + getClass().getSimpleName());

                    TrackManager trackManager = TrackManager.getOrCreate(context.getApplicationContext());
                    TrackReadOnly track = trackManager.getOrReadTrack(trackId);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // This is the JSON onClick saved; if it is null, the track was never set up on
                    // this screen, and the exception below becomes COULD_NOT_CONNECT.
                    JSONObject uploadData = trackManager.readJsonColumn("dropbox_data", trackId);

                    if (uploadData == null) {
                        throw new IllegalStateException("Database missing uploadData");
                    }

                    DocumentFile file = track.getPreferredFile();
                    // An empty preferred file is first written out as GPX so that there is content
                    // to send.
                    if (DocumentFileUtil.isEmpty(file)) {
                        track.saveToGpx(file, null);
                    }
                    // This object is passed to uploadFile and then returned, so whatever
                    // uploadFile records on it reaches handleUploadResponse.
                    UploadData data = new UploadData(uploadData);
                    DropboxApi.uploadFile(
                            prefs.getString("dropbox_token2", ""),
                            (String) uploadData.get("dropbox_path"),
                            (String) uploadData.get("dropbox_name"),
                            file, task, data);
                    return data;
                } catch (Throwable e) {
                    Logger.error("MyTrails", "DropboxUpload: doInBackground", e);
                    return new UploadData(UploadData.Status.COULD_NOT_CONNECT);
                }
            }
        };
    }

    private void refreshPath() {
        // For a single track, the path saved for that track wins, then the global "dropbox_path"
        // preference, then "/". For several tracks only the preference is used.
        if (trackIds.length == 1) {
            int trackId = trackIds[0];
            JSONObject uploadData = trackManager.readJsonColumn("dropbox_data", trackId);
            if (uploadData == null) {
                remotePath = prefs.getString("dropbox_path", "/");
            } else {
                remotePath = (String) uploadData.get("dropbox_path");
                if (remotePath == null) {
                    remotePath = "/";
                }
            }

            showPath(remotePath, defaultFileName());
        } else {
            remotePath = prefs.getString("dropbox_path", "/");

            showPath(remotePath, null);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void startUpload(int trackId) {
        UploadTask uploadTask = new UploadTask(this) {
            @Override
            public UploadHandler createHandler() {
                return DropboxUpload.createUploadHandler();
            }

            @Override
            protected void onPostExecute(UploadData response) {
                Logger.debug("MyTrails", "UploadTask: Track upload response \"" + response + "\"");
                super.onPostExecute(response);

                handler.handleUploadResponse(DropboxUpload.this, response, true);
                // Checked after handleUploadResponse because that call is what sets SUCCESS.
                if (response.status == UploadData.Status.SUCCESS) {
                    closeActivity();
                }
            }

            @Override
            protected UploadData doInBackground(Void... params) {
                return handler.performUpload(DropboxUpload.this, this, trackId);
            }
        };
        // The thread-pool executor lets this upload run alongside other AsyncTasks instead of
        // waiting on the default serial executor.
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A name chosen in the picker wins. Otherwise a single track uses its sanitized GPX file name,
     * and several tracks with no picked name give null.
     */
    private String defaultFileName() {
        String filename = remoteName;
        if (filename == null && trackIds.length == 1) {
            TrackReadOnly track = trackManager.getOrReadTrack(trackIds[0]);
            if (track == null) {
                Toast.makeText(this, R.string.could_not_load_track, Toast.LENGTH_LONG).show();
                finish();
                // Returns an empty string so callers still get a string while the activity
                // finishes.
                return "";
            }
            filename = DocumentFileUtil.describeName(track.getGpxFile());
            // Replace characters that are not allowed in remote file names
            filename = filename.replaceAll("[\\[\\]\\\\\\/=+<>:;\",*&]", "_");
        }
        return filename;
    }

    public void closeActivity() {
        finish();
    }

    @SuppressLint("SetTextI18n")
    public void showPath(String remotePath, String remoteName) {
        // With no name, the localized multiple-files label is shown after the folder, with a
        // leading space. For example, path "/Tracks" with name "a*b.gpx" shows "/Tracks/a_b.gpx".
        String filename = " " + getString(R.string.multiple_files);
        if (remoteName != null) {
            filename = remoteName.replaceAll("[\\[\\]\\\\\\/=+<>:;\",*&]", "_");
        }
        if (remotePath == null) {
            remotePath = "/";
        }
        if (!remotePath.endsWith("/")) {
            remotePath = remotePath + "/";
        }
        filenameView.setText(remotePath + filename);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String intentString = AppUtil.describeIntent(intent);

        Logger.debug("MyTrails", "DropboxUpload: onActivityResult " + requestCode + " - " + resultCode + " - " + intentString);
        // Request 1 is the account screen, so the path is re-read whatever the result. Request 2
        // is the picker, which is used only on RESULT_OK with data.
        if (requestCode == 1) {
            refreshPath();
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK && intent != null) {
            if (trackIds.length == 1) {
                // In save mode the picker returns a full path, which is split into folder and
                // name. A bare "x.gpx" has a null parent, and showPath displays that as "/".
                File file = new File(intent.getStringExtra("extra_result_string"));
                remotePath = file.getParent();
                remoteName = file.getName();
                showPath(remotePath, remoteName);
            } else {
                remotePath = intent.getStringExtra("extra_result_string");
                showPath(remotePath, null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upload:
            case R.id.upload_later:
                // The same object is reused for every track, with dropbox_name overwritten before
                // each write.
                JSONObject uploadData = new JSONObject();

                uploadData.put("dropbox_path", remotePath);
                if (trackIds.length == 1) {
                    int trackId = trackIds[0];
                    // Uses defaultFileName, so a picked name or the sanitized track file name is
                    // stored.
                    uploadData.put("dropbox_name", defaultFileName());
                    trackManager.updateJsonColumn("dropbox_data", trackId, uploadData);
                    if (v.getId() == R.id.upload) {
                        startUpload(trackId);
                    } else {
                        // "Upload later" queues the track with a label naming it and closes
                        // without uploading.
                        PendingManager.getInstance(getApplicationContext()).add(getClass(), trackId, getString(R.string.upload_dropbox, trackManager.getTrackName(trackId)));
                        closeActivity();
                    }
                } else {
                    // Several tracks are always queued first; the upload button then asks
                    // PendingOrganizer to run everything in the queue.
                    for (int trackId : trackIds) {
                        String filename = DocumentFileUtil.describeName(trackManager.getOrReadTrack(trackId).getGpxFile());
                        filename = filename.replaceAll("[\\[\\]\\\\\\/=+<>:;\",*&]", "_");
                        uploadData.put("dropbox_name", filename);
                        trackManager.updateJsonColumn("dropbox_data", trackId, uploadData);

                        PendingManager.getInstance(getApplicationContext()).add(getClass(), trackId, getString(R.string.upload_dropbox, trackManager.getTrackName(trackId)));
                    }
                    if (v.getId() == R.id.upload) {
                        startActivity(new Intent(this, PendingOrganizer.class).setAction("com.norrelia.mytrails.run_all"));
                    }
                    closeActivity();
                }
                break;
            case R.id.cancel:
                closeActivity();
                break;
            case R.id.select_path:
                FilePickerBuilder builder = new FilePickerBuilder();
                builder.setSaveId("dropbox");
                builder.setPickerSource(FilePickerBuilder.PickerSource.INTERNAL_DROPBOX);

                // The picker opens at the current path. It runs in save mode with a suggested name
                // for one track and in directory mode for several.
                builder.setDefaultDirectory(remotePath);
                if (trackIds.length == 1) {
                    builder.setMode(FilePickerBuilder.PickerMode.SAVE);
                    builder.setDefaultFilename(defaultFileName());
                } else {
                    builder.setMode(FilePickerBuilder.PickerMode.DIRECTORY);
                }
                // Request code 2 is what onActivityResult matches for picker results.
                startActivityForResult(builder.build(this), 2);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTrailsApp.getInstance().finishCreating();
        setContentView(R.layout.dropbox_upload);

        // Accepts either an int array "trackIds" or a single "trackId"; -1 means no id was given,
        // so the activity finishes.
        trackIds = getIntent().getIntArrayExtra("trackIds");
        if (trackIds == null) {
            int trackId = getIntent().getIntExtra("trackId", -1);
            if (trackId == -1) {
                Logger.debug("MyTrails", "DropboxUpload: onCreate missing trackId");
                finish();
                return;
            }
            trackIds = new int[]{trackId};
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        trackManager = TrackManager.getOrCreate(this);

        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.upload).setOnClickListener(this);
        findViewById(R.id.upload_later).setOnClickListener(this);
        findViewById(R.id.select_path).setOnClickListener(this);
        filenameView = (TextView) findViewById(R.id.filename);

        // Must run after prefs and trackManager are set, since refreshPath reads both.
        refreshPath();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again on returning from DropboxAccount. If the token is still
        // missing the second time, the activity closes.
        String token = prefs.getString("dropbox_token2", null);
        if (token == null) {
            if (!accountRequested) {
                accountRequested = true;
                startActivityForResult(new Intent(this, DropboxAccount.class), 1);
            } else {
                finish();
            }
        }
    }
}
