/*
 * Lets the user pick GPX files from Dropbox and queues each picked file as an online track for
 * download. onCreate opens a file picker that starts in the saved Dropbox folder, and opens the
 * account screen on top of it when no token is stored. onActivityResult turns each returned path
 * into a track entry and then always closes this activity, whether or not anything was picked.
 */
package com.norrelia.mytrails.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.model.Analytics;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.FilePickerBuilder;
import com.norrelia.mytrails.util.Logger;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class DropboxDownload extends AppCompatActivity {

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Logger.debug("MyTrails", "DropboxDownload: onActivityResult " + requestCode + " - " + resultCode + " - " + AppUtil.describeIntent(data));
		if (resultCode == RESULT_OK && data != null) {
			// Nothing is logged or queued when the picker is cancelled or returns no intent.
			Analytics.logEvent("download_" + getClass().getSimpleName());
			final TrackManager trackDatabase = TrackManager.getOrCreate(this);
			final ArrayList<String> files = data.getStringArrayListExtra("extra_result_array_list");
			for (String selectedFileName : files) {
				try {
					File selectedFile = new File(selectedFileName);
					final Download.OnlineTrack onlineTrack = new Download.OnlineTrack();
                    onlineTrack.downloadLink = new URI("https", "content.dropboxapi.com", "/2/files/download", null).toASCIIString();
					onlineTrack.name = selectedFile.getName();
					// The check ignores case and the cut removes the last four characters, so
					// "Route.GPX" becomes the name "Route".
					if (onlineTrack.name.toLowerCase().endsWith(".gpx"))
						onlineTrack.name = onlineTrack.name.substring(0, onlineTrack.name.length() - 4);
					onlineTrack.dropboxPath = selectedFileName;
					trackDatabase.queueOnlineTrack(onlineTrack);
				} catch (URISyntaxException e) {
					Logger.errorWithThrowable("MyTrails", "DropboxDownload: onFilesSelected", e);
				}
			}
		}
		// Called on every result, including a cancel, so this activity only lasts for one pick.
		finish();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		Logger.debug("MyTrails", "DropboxDownload: onCreate");
		super.onCreate(savedInstanceState);
		final FilePickerBuilder builder = new FilePickerBuilder();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		builder.setMode(FilePickerBuilder.PickerMode.FILES);
		builder.setSaveId("dropbox");
		builder.setPickerSource(FilePickerBuilder.PickerSource.INTERNAL_DROPBOX);
		builder.setExtensions("GPX");
		builder.setDefaultDirectory(prefs.getString("dropbox_path", "/"));
		// Request code 0 is not checked in onActivityResult, so any result reaching this activity
		// is treated as the picker's.
		this.startActivityForResult(builder.build(this), 0);
		// The picker is started first, so the account screen opens above it and the user comes
		// back to the picker after signing in.
		if(prefs.getString("dropbox_token2", null) == null) {
			startActivity(new Intent(this, DropboxAccount.class));
		}
	}
}
