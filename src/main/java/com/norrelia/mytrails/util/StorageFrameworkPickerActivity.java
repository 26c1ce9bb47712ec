/*
 * Relays a storage-framework picker request and normalizes its result. The caller wraps the picker
 * intent in EXTRA_INTENT; onCreate strips the custom extras and launches it. onActivityResult
 * takes persistable URI permissions, optionally saves a single choice to a preference, and returns
 * the URIs as strings in a fresh intent. requestIntent links the two callbacks.
 */
package com.norrelia.mytrails.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class StorageFrameworkPickerActivity extends Activity {

    private static final String logTag = StorageFrameworkPickerActivity.class.getSimpleName() + ": ";

    public Intent requestIntent;  // Makes this accessible to onActivityResult

    @Override
    protected void onActivityResult(int resultCode, int returnCode, Intent intent) {
        Logger.debug("MyTrails", logTag + "onActivityResult " + returnCode + " - " + AppUtil.describeIntent(intent));

        Intent copyIntent = new Intent();
        if (returnCode == RESULT_OK) {
            // The multi-select branch applies only when the caller asked for EXTRA_ALLOW_MULTIPLE
            // and the picker returned clip items. Items without a URI are skipped, and a failed
            // permission grab still keeps the path.
            if (requestIntent.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE) &&
                    intent.getClipData() != null && intent.getClipData().getItemCount() != 0) {
                ClipData clips = intent.getClipData();
                ArrayList<String> paths = new ArrayList<>(clips.getItemCount());
                for (int i=0 ; i<clips.getItemCount() ; i++) {
                    ClipData.Item clip = clips.getItemAt(i);
                    if (clip.getUri() == null) {
                        Logger.error("MyTrails", logTag + "ClipData item without uri " + clip);
                        continue;
                    }
                    try {
                        // Persists only the read and write grants the picker actually gave, so
                        // access can survive after this result.
                        getContentResolver().takePersistableUriPermission(clip.getUri(), intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                    } catch (Exception e) {
                        Log.e(logTag,"onActivityResult: Can't take persistable", e);
                    }
                    paths.add(clip.getUri().toString());
                }
                copyIntent.putExtra("extra_result_array_list", paths);
                intent = copyIntent;
            } else if (intent.getData() == null) {
                returnCode = RESULT_CANCELED;
                intent = copyIntent;
            } else {
                try {
                    getContentResolver().takePersistableUriPermission(intent.getData(), intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                } catch (Exception e) {
                    Log.e(logTag,"onActivityResult: Can't take persistable", e);
                }
                String path = intent.getData().toString();
                // When the caller named a preference key, the chosen URI is stored under it and
                // the key is echoed back, so the receiver knows which setting changed.
                if (requestIntent.hasExtra("extra_preference_key")) {
                    PreferenceManager.getDefaultSharedPreferences(this).edit().
                            putString(requestIntent.getStringExtra("extra_preference_key"), path).
                            apply();
                    copyIntent.putExtra("extra_preference_key", requestIntent.getStringExtra("extra_preference_key"));
                }
                copyIntent.putExtra("extra_result_string", path);
                // Callers that allowed multiple selection always get the list extra, here with one
                // element, so they can read one format.
                if (requestIntent.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE)) {
                    copyIntent.putExtra("extra_result_array_list", new ArrayList<>(Collections.singletonList(path)));
                }
                intent = copyIntent;
            }
        }

        setResult(returnCode, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a wrapped request there is nothing to launch, so the activity finishes with no
        // result set.
        requestIntent = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        if (requestIntent == null ) {
            Logger.error("MyTrails", logTag + "requestIntent not found");
            finish();
            return;
        }
        try {
            // Launches a copy so the stored requestIntent keeps the custom extras that
            // onActivityResult reads.
            Intent intent = new Intent(requestIntent);
            intent.removeExtra("extra_preference_key");
            intent.removeExtra("extra_prompt");
            intent.removeExtra("extra_save_id");
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            Logger.errorWithThrowable(logTag, "onCreate: can't start picker", e);
            // If the picker cannot start, storage-framework picking is switched off in
            // FilePickerBuilder before finishing.
            FilePickerBuilder.disableStorageFramework();
            finish();
        }
    }
}
