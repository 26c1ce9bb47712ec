/*
 * Imports a track opened from another app. handleGpxIntent picks a path by URI scheme, and each
 * successful path ends in openGpx, which loads the file through TrackManager and starts MyTrails
 * with the new track id. A content URI with a readable name is opened in place when a persistable
 * read/write grant succeeds, and copied otherwise; a file URI opens directly. Any other URI is
 * downloaded, under its last path segment when that ends in ".gpx" or under a name asked for
 * through SaveTrackDialog. saveAttachment does the copying on a background thread, and onCreate
 * must set trackManager before handleGpxIntent runs because openGpx uses it.
 */
package com.norrelia.mytrails;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.norrelia.mytrails.compat.DocumentFileUtil;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

import de.greenrobot.event.EventBus;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

/**
 * Receives View actions from external applications and redirects them to
 * the actual MyTrails Activity
 */
public class TrackImport extends AppCompatActivity implements DialogInterface.OnDismissListener {

    /**
     * Set in onCreate before any intent is handled; read from openGpx's background thread.
     */
    TrackManager trackManager;

    /**
     * The chosen name arrives later as a SaveTrackEvent rather than as a return value, so the
     * intent is captured for the listener to use once the user answers.
     */
    private void askFileName(final Intent intent) {
        try {
            SaveTrackDialog.newInstance(R.layout.save_dialog_no_desc, R.string.save_title, R.string.save_message_import, SaveTrackDialog.nextRequestCode(), false, false).show(getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
            Logger.errorWithThrowable("MyTrails", "TrackImport: askFileName", e);
        }
        // Sticky registration also delivers an event that was posted before this point. The
        // listener unregisters itself on its first event, so it acts on exactly one answer.
        EventBus.getDefault().registerSticky(new Object() {
            public void onEvent(SaveTrackDialog.SaveTrackEvent event) {
                EventBus.getDefault().unregister(this);

                Logger.debug("MyTrails", "TrackImport: onEvent " + event);
                if (event.status == Activity.RESULT_OK) {
                    // Start import
                    EditText t = (EditText) event.dialog.findViewById(R.id.save_name);
                    saveAttachment(intent, t.getText().toString());
                } else {
                    // We got an Intent to display a GPX file - close after the user chose not to save it.
                    finish();
                }
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    private void saveAttachment(final Intent intent, final String fileName) {
        // A null file means no writable target could be created; dialog id 1 is built by
        // onCreateDialog, which offers the settings screen.
        final DocumentFile file = MyTrails.createTrackFile(this, fileName, true, false, true);

        if (file == null) {
            showDialog(1);
        } else {
            // Start async task
            new AsyncTask<Void, Void, DocumentFile>() {
                ProgressDialog progressDialog = null;

                @Override
                protected DocumentFile doInBackground(Void... params) {
                    OutputStream out = null;
                    InputStream inputStream = null;
                    // Any failure below, including an HTTP error, falls to the catch, which
                    // removes the partly written file and returns null so onPostExecute shows a
                    // toast and finishes.
                    try {
                        // Get file
                        out = DocumentFileUtil.outputStream(file);
                        String scheme = intent.getScheme();
                        Uri uri = intent.getData();

                        // Content URIs are read through the resolver; everything else is treated
                        // as a URL and fetched.
                        if (ContentResolver.SCHEME_CONTENT.equals(scheme) && uri != null) {
                            inputStream = getContentResolver().openInputStream(uri);
                        } else {
                            String url = uri.toString();
                            // Known page links are rewritten to their direct download URL before
                            // fetching; other URLs pass through unchanged.
                            String replacedUrl = replaceUrlHost(url, "www.visugpx.com/?i=", "www.visugpx.com/files/download?id=");
                            replacedUrl = replaceUrlHost(replacedUrl, "www.openrunner.com/?id=", "www.openrunner.com/kml/exportImportGPX.php?rttype=0&id=");
                            URL realUrl = new URL(replacedUrl);
                            // Matches both http and https; the shared app client is given a two
                            // second connect timeout.
                            if (realUrl.getProtocol().startsWith("http")) {
                                final OkHttpClient client = MyTrailsApp.getInstance().newHttpClientBuilder().connectTimeout(2L, TimeUnit.SECONDS).build();
                                Request request = new Request.Builder()
                                        .url(realUrl)
                                        .build();

                                Response response = client.newCall(request).execute();
                                // The response is closed here because its body is never handed to
                                // the copy below.
                                if (!response.isSuccessful()) {
                                    response.close();
                                    throw new IOException("HTTP " + response.code());
                                }
                                inputStream = response.body().byteStream();
                            } else {
                                // Other protocols go through a plain URLConnection with the same
                                // two second connect timeout.
                                URLConnection connection = realUrl.openConnection();
                                connection.setConnectTimeout(2000);
                                inputStream = new BufferedInputStream(connection.getInputStream());
                            }
                        }

                        // Okio copies the whole input to the output, and flush pushes the buffered
                        // bytes out before the streams are closed in finally.
                        BufferedSink sink = Okio.buffer(Okio.sink(out));
                        sink.writeAll(Okio.source(inputStream));
                        sink.flush();

                        Logger.debug("MyTrails", "TrackImport: Saved attachment as " + AppUtil.describeFile(file));
                        return file;
                    } catch (Exception e) {
                        Logger.errorWithThrowable("MyTrails", "TrackImport: handleGpxIntent", e);
                        // The output is closed before the file is deleted, then cleared so that
                        // finally does not close it a second time.
                        AppUtil.closeQuietly(out);
                        out = null;
                        DocumentFileUtil.delete(file);
                        return null;
                    } finally {
                        AppUtil.closeQuietly(out);
                        AppUtil.closeQuietly(inputStream);
                    }
                }

                @Override
                protected void onPreExecute() {
                    progressDialog = new ProgressDialog(TrackImport.this);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage(getString(R.string.downloading_track));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

                @Override
                protected void onPostExecute(DocumentFile result) {
                    try {
                        // Dismissal can throw once the activity window is gone, so it is guarded
                        // and logged instead of aborting the import.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        Logger.errorWithThrowable("MyTrails", "TrackImport: ", e);
                    }

                    // On success control passes to openGpx, which finishes the activity itself.
                    if (result != null) {
                        openGpx(result);
                    } else {
                        Toast.makeText(TrackImport.this, R.string.could_not_get_attachment, Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void openGpx(final DocumentFile result) {
        // Load the GPX file in the background.
        new AsyncTask<DocumentFile, Void, Integer>() {
            ProgressDialog progressDialog = null;

            @Override
            protected Integer doInBackground(DocumentFile... params) {
                // -1 marks a failed load: it stays when loadFromGpxNew throws an IOException, and
                // onPostExecute checks for it.
                Integer trackId = -1;
                try {
                    trackId = trackManager.loadFromGpxNew(params[0], true);
                } catch (IOException e) {
                    Logger.errorWithThrowable("MyTrails", "TrackImport: openLoadedGpx", e);
                }
                return trackId;
            }

            @Override
            protected void onPreExecute() {
                try {
                    progressDialog = new ProgressDialog(TrackImport.this);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage(getString(R.string.track_loading_sync));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } catch (Exception e) {
                    Logger.errorWithThrowable("MyTrails", "TrackImport: ", e);
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                try {
                    // Reuses onCancelled only to dismiss the progress dialog.
                    onCancelled();
                    if (result != -1) {
                        Intent intent = new Intent(TrackImport.this, MyTrails.class);
                        intent.putExtra("trackId", result);
                        startActivity(intent);
                    } else {
                        Toast.makeText(TrackImport.this, R.string.could_not_load_track, Toast.LENGTH_LONG).show();
                    }
                    // The activity finishes on both success and failure, so it never stays on
                    // screen after a load.
                    finish();
                } catch (Exception e) {
                    Logger.errorWithThrowable("MyTrails", "TrackImport: ", e);
                }
            }

            @Override
            protected void onCancelled() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Throwable t) {
                        Logger.errorWithThrowable("MyTrails", "TrackImport: onCancelled", t);
                    }
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
    }

    /**
     * Returns the same String instance when str is not a prefix of url; replaceUrlHost relies on
     * that identity to detect a miss.
     */
    private String replacePrefix(String url, String str, String replace) {
        if (url.startsWith(str)) {
            url = replace + url.substring(str.length());
            Logger.debug("MyTrails", "TrackImport: handleGpxIntent replaced URL: " + url);
        }
        return url;
    }

    private String replaceUrlHost(String url, String original, String replacement) {
        String result = replacePrefix(url, "http://" + original, "http://" + replacement);
        // Same instance means the http:// prefix did not match
        if (result == url) {
            result = replacePrefix(url, "https://" + original, "https://" + replacement);
        }
        return result;
    }

    void handleGpxIntent(final Intent intent) {
        Logger.debug("MyTrails", "TrackImport: handleGpxIntent " + intent);
        Uri uri = intent.getData();
        if (uri != null) {
            String scheme = uri.getScheme();
            if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                // Check if we have permission to write to the original file directly
                final DocumentFile file = DocumentFile.fromSingleUri(this, uri);
                // A name is needed both to judge access and to name a copy, so a missing file or
                // name falls back to asking the user.
                if (file == null || DocumentFileUtil.describeName(file) == null) {
                    // Couldn't access the name of the opened file or the file itself. Ask for a filename under which to store it
                    askFileName(intent);
                } else {
                    boolean haveWritePermission = false;
                    // Persistable URI grants exist only from KitKat on; older devices and refused
                    // grants both take the copy path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        try {
                            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            haveWritePermission = true;
                        } catch (Exception e) {
                            Logger.error("MyTrails", "TrackImport: Can't get persistable permissions for " + AppUtil.describeFile(file));
                        }
                    }
                    if (haveWritePermission) {
                        // Yes, we can. So open it "in place"
                        openGpx(file);
                    } else {
                        // No, we can't. So import it first (copy to application directory), then work on the copy.
                        saveAttachment(intent, DocumentFileUtil.describeName(file));
                    }
                }
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                // We got an Intent to view a file - just open it
                Logger.info("MyTrails", "TrackImport: Opening (presumably GPX) file " + intent);

                // The path is wrapped as a DocumentFile and loaded where it is, with no copy.
                openGpx(DocumentFileUtil.file(uri.getPath()));
            } else {
                String filename = uri.getLastPathSegment();
                Logger.debug("MyTrails", "TrackImport: http(s) filename: " + filename);
                // Only a last segment ending in ".gpx" is used as the file name; anything else,
                // including a null segment, makes the app ask the user.
                if (filename != null && filename.endsWith(".gpx")) {
                    saveAttachment(intent, filename);
                } else {
                    // No filename? We have to ask the user what name the file has.
                    askFileName(intent);
                }
            }
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug("MyTrails", "TrackImport: onCreate ");

        MyTrailsApp.getInstance().finishCreating();

        trackManager = TrackManager.getOrCreate(getApplicationContext());

        Intent intent = getIntent();
        // Only VIEW intents start an import; when the activity is launched any other way, onCreate
        // does nothing further.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            handleGpxIntent(intent);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // The id is ignored: every dialog id yields the invalid save location alert, whose OK
        // button opens the OTHER preference screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.save_location_invalid_title)
                .setMessage(R.string.save_location_invalid_message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startActivity(new Intent(TrackImport.this, Preferences.class)
                                .putExtra("preference_screen", PreferenceNames.OTHER));
                    }
                });

        return builder.create();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug("MyTrails", "TrackImport: onNewIntent " + intent);
        // A new intent delivered to a running instance is handled without the VIEW action check
        // made in onCreate.
        handleGpxIntent(intent);
    }
}
