/*
 * Lets the user choose how one recorded track is shared on the online trail service, then uploads
 * it now or queues it for later. onCreate either fans a list of track ids out to one screen each
 * or fills the form from the track's saved settings, falling back to the stored defaults. A click
 * writes the choices both to preferences and to the track's JSON column, then starts an UploadTask
 * or adds a pending entry. The static handler from createUploadHandler reads those saved settings
 * back, posts the GPX file with the chosen mode and terrain names, and turns the server's text
 * reply into a status, a community id and a web link. The mode and terrain arrays are shared with
 * the download screen, which maps names back to the same indexes.
 */
package com.norrelia.mytrails.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.PendingOrganizer;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.manager.PendingManager;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.HttpMultipartUpload;
import com.norrelia.mytrails.util.Logger;

import androidx.documentfile.provider.DocumentFile;

import java.net.URL;
import java.util.HashMap;

import org.json.simple.JSONObject;

/**
 * Each screen handles exactly one trackId; onResume sends the user to the account screen once when
 * credentials are missing.
 */
public class My_TrailsUpload extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    Spinner modeSpinner, terrainSpinner, shareSpinner;
    CheckBox uploadWaypointsBox, noPausesBox, tweetBox;
    /**
     * Set on the first redirect to the account screen, so a second resume without credentials
     * closes this screen rather than looping.
     */
    boolean accountPrompted = false;
    SharedPreferences prefs;
    /**
     * The track being uploaded; -1 from the intent means none was given and the screen closes.
     */
    int trackId;
    /**
     * Names sent to the service as the mode; the spinner position saved for a track is the index
     * into this array, so order matters.
     */
    static String[] modes = {
            "Road Bike",
            "Hybrid Bike",
            "Mountain Bike",
            "Walking",
            "Hiking",
            "Running",
            "Watercraft",
            "Horse",
            "Skis",
            "Snowboard",
            "Motorbike",
            "4WD",
    };

    /**
     * Names sent as the terrain, indexed by the saved terrain spinner position like modes.
     */
    static String[] terrains = {
            "Road",
            "Off Road",
            "Varied Terrain",
            "Water",
            "Snow",
    };

    /**
     * Runs the upload on the thread pool executor, so it is not serialized behind other
     * AsyncTasks.
     */
    private void uploadTrack() {
        new UploadTask(this) {
            @Override
            public UploadHandler createHandler() {
                return createUploadHandler();
            }

            @Override
            protected void onPostExecute(UploadData uploadData) {
                // The response is parsed with notify set, which sets the status tested below and
                // shows a toast.
                super.onPostExecute(uploadData);
                handler.handleUploadResponse(My_TrailsUpload.this, uploadData, true);

                // Tweeting needs a non-empty web link and a tweet box that is both checked and
                // enabled, which it is only when sharing is not position 0.
                if (uploadData.status == UploadData.Status.SUCCESS) {
                    if (uploadData.webLink.length() != 0 && tweetBox.isChecked() && tweetBox.isEnabled())
                        MyTrailsApp.getInstance().tweetTrack(uploadData.webLink, trackId);

                    // The web link and community id are stored on the track, and the screen then
                    // closes; on failure it stays open so the user can retry.
                    TrackManager.getOrCreate(context.getApplicationContext())
                            .updateCommunity(trackId, uploadData.webLink, uploadData.communityId);

                    finishActivity();
                }
            }

            @Override
            protected UploadData doInBackground(Void... dontCare) {
                // The upload and the pending bookkeeping both run on the background thread, before
                // the result reaches onPostExecute.
                UploadData data = handler.performUpload(My_TrailsUpload.this, this, trackId);
                PendingOrganizer.finishUpload(My_TrailsUpload.this, handler, data, trackId, this);
                return data;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void populateSpinner(Resources res, int id, Spinner spinner) {
        String[] labels = res.getStringArray(id);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
        spinner.setAdapter(adapter);
        // The dropdown layout is set on the adapter after it is attached; the adapter reads it
        // when the list opens.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Static, so it needs no activity instance: each method takes its Context as a parameter and
     * reads settings from storage.
     */
    public static UploadHandler createUploadHandler() {
        return new UploadHandler() {
            @Override
            public void handleUploadResponse(Context ctx, UploadData data, boolean notify) {
                Logger.debug("MyTrails", "My_TrailsUpload: Track upload response \"" + data + "\"");
                // A missing result or reply leaves the status unchanged and, if notify is set,
                // shows a could-not-connect message.
                if (data == null || data.response == null) {
                    if (notify)
                        Toast.makeText(ctx, R.string.could_not_connect, Toast.LENGTH_LONG).show();
                    return;
                }
                // Any reply beginning with "success" counts as success; everything else is a
                // failure whose text is shown to the user.
                if (data.response.startsWith("success")) {
                    data.status = UploadData.Status.SUCCESS;

                    try {
                        // The id is the trimmed text after the first ':', so "success: 123" gives
                        // "123"; with no ':' the index is -1 and the whole reply is used.
                        data.communityId = data.response.substring(data.response.indexOf(":") + 1).trim();
                        data.webLink = "https://mytrails.com.au/trails.php?tid=" + data.communityId;
                    } catch (Throwable t) {
                        Logger.errorWithThrowable("MyTrails", "My_TrailsUpload: handleUploadResponse", t);
                    }

                    if (notify)
                        Toast.makeText(ctx, R.string.track_uploaded, Toast.LENGTH_LONG).show();
                } else {
                    // The server's reply text itself is the error message shown in the toast.
                    data.status = UploadData.Status.FAILED;

                    if (notify)
                        Toast.makeText(ctx, data.response, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public UploadData performUpload(final Context ctx, final UploadTask task, final int trackId) {
                // Credentials and settings come from storage rather than the screen, so this also
                // works when no upload screen is open.
                TrackManager trackManager = TrackManager.getOrCreate(ctx.getApplicationContext());
                TrackReadOnly track = trackManager.getOrReadTrack(trackId);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
                String username = prefs.getString("my_trails_username", null);
                String password = My_TrailsAccount.readPassword(prefs);
                JSONObject uploadValues = trackManager.readJsonColumn("my_trails_data", trackId);

                // The track's settings are written by onClick, so a track that never went through
                // that screen cannot be uploaded.
                if (uploadValues == null)
                    throw new IllegalStateException("Database missing uploadData");

                // No-pauses defaults to true when the saved settings lack the key.
                boolean noPauses = uploadValues.get("no_pauses") == null || (Boolean) uploadValues.get("no_pauses");

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("apikey", "YOUR_MY_TRAILS_API_KEY");
                params.put("username", username);
                params.put("password", password);
                params.put("name", track.getName());
                params.put("type", "trail");
                params.put("returnId", "true");
                // Share and waypoint values are sent as their text form, e.g. share index 1
                // becomes "1".
                params.put("share", "" + uploadValues.get("my_trails_default_share"));
                params.put("includeWaypoints", "" + uploadValues.get("my_trails_upload_waypoints"));
                // Saved spinner indexes are turned back into service names, so mode 2 sends
                // "Mountain Bike" and terrain 0 sends "Road".
                params.put("mode", modes[((Number) uploadValues.get("my_trails_default_mode")).intValue()]);
                params.put("terrain", terrains[((Number) uploadValues.get("my_trails_default_terrain")).intValue()]);

                // A null or empty description is left out of the request.
                if (track.getDescription() != null && track.getDescription().length() != 0)
                    params.put("description", track.getDescription());

                // The log copy hides the password and key while the real map keeps them for the
                // request.
                HashMap<String, String> maskedParams = (HashMap<String, String>) params.clone();
                maskedParams.put("password", "***");
                maskedParams.put("apikey", "***");
                Logger.debug("MyTrails", "My_TrailsUpload: request parameters " + maskedParams);

                try {
                    // Gets the no-pauses or normal GPX file, writing it first if it is empty.
                    DocumentFile file = getUploadFile(noPauses, track, task);
                    Logger.debug("MyTrails", "My_TrailsUpload: uploadTrack file " + AppUtil.describeFile(file));
                    // The file is posted in the "gpxfile" field; the reply text and saved settings
                    // go into the result for handleUploadResponse.
                    return new UploadData(HttpMultipartUpload.upload(new URL("https://mytrails.com.au/service/upload.php"),
                            file, "gpxfile", params, task), uploadValues);
                } catch (Throwable t) {
                    // Any failure here, including file or network errors, is logged and reported
                    // as could not connect.
                    Logger.errorWithThrowable("MyTrails", "My_TrailsUpload: doInBackground", t);
                    return new UploadData(UploadData.Status.COULD_NOT_CONNECT);
                }
            }
        };
    }

    /**
     * Wrapped so the upload task's anonymous class can close this screen.
     */
    public void finishActivity() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upload:
            case R.id.upload_later:
                // Preferences keep these choices as defaults for the next track; no-pauses is
                // stored true only when waypoints are also uploaded.
                prefs.edit()
                        .putInt("my_trails_default_mode", modeSpinner.getSelectedItemPosition())
                        .putInt("my_trails_default_terrain", terrainSpinner.getSelectedItemPosition())
                        .putInt("my_trails_default_share", shareSpinner.getSelectedItemPosition())
                        .putBoolean("my_trails_upload_waypoints", uploadWaypointsBox.isChecked())
                        .putBoolean("no_pauses", noPausesBox.isChecked() && uploadWaypointsBox.isChecked())
                        .putBoolean("tweet", tweetBox.isChecked())
                        .apply();
                // The same choices are saved on the track itself so a later upload, including a
                // queued one, uses them.
                JSONObject values = new JSONObject();
                values.put("my_trails_default_mode", modeSpinner.getSelectedItemPosition());
                values.put("my_trails_default_terrain", terrainSpinner.getSelectedItemPosition());
                values.put("my_trails_default_share", shareSpinner.getSelectedItemPosition());
                values.put("my_trails_upload_waypoints", uploadWaypointsBox.isChecked());
                values.put("no_pauses", noPausesBox.isChecked() && uploadWaypointsBox.isChecked());
                // Unlike the preference, the per-track tweet flag also requires the box to be
                // enabled.
                values.put("tweet", tweetBox.isChecked() && tweetBox.isEnabled());
                TrackManager trackManager = TrackManager.getInstance();
                // Settings must be saved before either branch below, since performUpload throws
                // when they are missing.
                trackManager.updateJsonColumn("my_trails_data", trackId, values);

                if (v.getId() == R.id.upload)
                    uploadTrack();
                else {
                    // Queues a pending entry naming this class and track, then closes without
                    // uploading.
                    PendingManager.getInstance(getApplicationContext()).add(getClass(), trackId,
                            getString(R.string.upload_my_trails, trackManager.getTrackDisplayName(trackId)));
                    finishActivity();
                }
                break;
            case R.id.cancel:
                finishActivity();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyTrailsApp.getInstance().finishCreating();

        // With a list of ids, one screen per track is started with its name shown, and this screen
        // closes.
        int[] trackIds = getIntent().getIntArrayExtra("trackIds");
        if (trackIds != null) {
            for (int trackId : trackIds)
                startActivity(new Intent(this, getClass()).putExtra("trackId", trackId).putExtra("show_name", true));
            finish();
            return;
        }

        setContentView(R.layout.my_trails_upload);
        // A missing id gives -1 and the screen closes before any view is looked up.
        trackId = getIntent().getIntExtra("trackId", -1);
        if (trackId == -1) {
            Logger.debug("MyTrails", "My_TrailsUpload: onCreate missing trackId");
            finish();
            return;
        }

        // Loaded only after trackId checks pass; onClick and onResume rely on it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        modeSpinner = (Spinner) findViewById(R.id.mode);
        terrainSpinner = (Spinner) findViewById(R.id.terrain);
        shareSpinner = (Spinner) findViewById(R.id.share);
        uploadWaypointsBox = (CheckBox) findViewById(R.id.upload_waypoints);
        noPausesBox = (CheckBox) findViewById(R.id.no_pauses);
        tweetBox = (CheckBox) findViewById(R.id.tweet);

        shareSpinner.setOnItemSelectedListener(this);
        // No-pauses is only offered when waypoints are uploaded, matching how onClick stores it.
        uploadWaypointsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                noPausesBox.setEnabled(isChecked);
            }
        });

        Resources res = getResources();
        populateSpinner(res, R.array.my_trails_mode, modeSpinner);
        populateSpinner(res, R.array.my_trails_terrain, terrainSpinner);

        TrackManager trackManager = TrackManager.getOrCreate(getApplicationContext());
        // The track name row is shown only for screens started from a list of ids.
        if (getIntent().getBooleanExtra("show_name", false)) {
            findViewById(R.id.name_row).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.name)).setText(trackManager.getTrackDisplayName(trackId));
        }

        // Saved per-track settings take priority; without them, stored defaults fill the form,
        // with share defaulting to position 1 and every box checked.
        HashMap uploadValues = trackManager.readJsonColumn("my_trails_data", trackId);
        if (uploadValues == null) {
            try {
                modeSpinner.setSelection(prefs.getInt("my_trails_default_mode", 0));
                terrainSpinner.setSelection(prefs.getInt("my_trails_default_terrain", 0));
            } catch (Exception e) {
                Logger.errorWithThrowable("MyTrails", "My_TrailsUpload: onCreate", e);
            }
            shareSpinner.setSelection(prefs.getInt("my_trails_default_share", 1));
            noPausesBox.setChecked(prefs.getBoolean("no_pauses", true));
            uploadWaypointsBox.setChecked(prefs.getBoolean("my_trails_upload_waypoints", true));
            tweetBox.setChecked(prefs.getBoolean("tweet", true));
        } else {
            // Mode and terrain errors are caught so a bad saved value leaves those spinners at
            // their first item instead of stopping the screen.
            try {
                modeSpinner.setSelection(((Number) uploadValues.get("my_trails_default_mode")).intValue());
                terrainSpinner.setSelection(((Number) uploadValues.get("my_trails_default_terrain")).intValue());
            } catch (Exception e) {
                Logger.errorWithThrowable("MyTrails", "My_TrailsUpload: onCreate", e);
            }
            // A missing checkbox value counts as checked, the same default as the preference
            // branch.
            shareSpinner.setSelection(((Number) uploadValues.get("my_trails_default_share")).intValue());
            noPausesBox.setChecked(uploadValues.get("no_pauses") == null || (Boolean) uploadValues.get("no_pauses"));
            uploadWaypointsBox.setChecked(uploadValues.get("my_trails_upload_waypoints") == null || (Boolean) uploadValues.get("my_trails_upload_waypoints"));
            tweetBox.setChecked(uploadValues.get("tweet") == null || (Boolean) uploadValues.get("tweet"));
        }

        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.upload).setOnClickListener(this);
        findViewById(R.id.upload_later).setOnClickListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Sharing at position 0 disables tweeting; enabled state also gates the saved tweet flag
        // and the tweet after upload.
        tweetBox.setEnabled(shareSpinner.getSelectedItemPosition() != 0);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Blank or whitespace-only values count as missing credentials.
        String password = My_TrailsAccount.readPassword(prefs);
        String username = prefs.getString("my_trails_username", null);

        if (username == null || username.trim().length() == 0 ||
                password == null || password.trim().length() == 0) {
            // The first time, the account screen opens; on the next resume without credentials,
            // this screen closes.
            if (!accountPrompted) {
                accountPrompted = true;
                startActivity(new Intent(this, My_TrailsAccount.class));
            } else
                finish();
        }
    }
}
