/*
 * Lets the user tag one track with activity, terrain and other classifications, then upload it to
 * the track service now or queue it for later. onCreate splits a multi-track intent into one
 * screen per track, then fills the controls from the track's stored JSON column or, when there is
 * none, from shared preferences. onClick writes the selections to both preferences and the track's
 * gpsies_data column before it uploads or adds a pending entry, because performUpload reads its
 * parameters back from that column and throws when it is absent. The static keyword arrays map
 * spinner positions to request values and are also used by the download screen. The handler from
 * createUploadHandler sends the multipart request and interprets its text response.
 */
package com.norrelia.mytrails.account;

import android.annotation.SuppressLint;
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
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.PendingOrganizer;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.manager.PendingManager;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.uiutil.MultiSpinner;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.HttpMultipartUpload;
import com.norrelia.mytrails.util.Logger;

import androidx.documentfile.provider.DocumentFile;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.simple.JSONObject;

public class GPSiesUpload extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Index i of each array must match item i of its string-array resource; restoreSpinner checks
	 * only that the lengths agree.
	 */
	public static final String activityValues[] = {"trekking", "walking", "jogging", "skating", "crossskating",
		"handcycle", "biking", "racingbike", "mountainbiking", "motorbiking", "motocross", "cabriolet",
		"car", "skiingNordic", "skiingAlpine", "skiingRandonnee", "snowshoe", "wintersports",
		"riding", "packAnimalTrekking", "swimming", "canoeing", "sailing", "boating", "motorboat",
		"climbing", "flying", "train", "sightseeing", "geocaching", "miscellaneous"};
	public static final String officialValues[] = {"withoutClassification", "eventClassification",
		"pilgrimageRoute", "triathlon", "muleTrack", "trekkingClassification", "walkingClassification",
		"joggingClassification", "rtfClassification", "ctfClassification", "bikingClassification",
		"racingbikeClassification", "mountainbikingClassification", "skatingClassification", "bridleway",
		"viaferrata", "loipeClassification"};
	public static final String characteristicValues[] = {
		"flat", "hilly", "mountainous"};
	public static final String attributeValues[] = {
		"signposted", "suitableForFamilies", "illuminated", "barrierFree", "lonely", "crowded",
		"suitableForWinter", "planned", "gpsRecorded", "historical"};
	public static final String roadbedValues[] = {
		"solid", "soft", "harsh", "slippery", "rocky", "ruttedwashboard"};
	public static final String terrainValues[] = {"offroad", "path", "singletrail", "track", "bikePath", "onroad",
	"graveldirt"};

	/**
	 * onCreate finishes the screen when the intent carries no track id, so the rest of the screen
	 * always has a real id.
	 */
	int trackId;
	SharedPreferences preferences;
	/**
	 * Records that the account screen was already opened, so onResume finishes instead of
	 * reopening it when credentials are still missing.
	 */
	boolean accountOpened = false;

	MultiSpinner characteristicSpinner;
	MultiSpinner activitySpinner;
	MultiSpinner attributeSpinner;
	MultiSpinner roadbedSpinner;
	MultiSpinner terrainSpinner;

	Spinner officialSpinner;
	Spinner shareSpinner;
	CheckBox noPausesBox;
	CheckBox tweetBox;

	/**
	 * Splits a comma-separated list into its tokens; null or empty input gives null rather than an
	 * empty list. StringTokenizer skips empty tokens, so "flat,,hilly" gives [flat, hilly].
	 */
	public static ArrayList<String> splitList(String csl) {
		if (csl == null || csl.length() == 0) return null;
		ArrayList<String> result = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(csl, ",");
		while (st.hasMoreTokens()) {
			result.add(st.nextToken());
		}
		return result;
	}

	@SuppressLint("StaticFieldLeak")
	private void upload() {
		new UploadTask(this) {

			@Override
			public UploadHandler createHandler() {
				return GPSiesUpload.createUploadHandler();
			}

			@Override
			protected void onPostExecute(UploadData response) {
				Logger.debug("MyTrails", "UploadTask: Track upload response \"" + response + "\"");
				super.onPostExecute(response);
				// handleUploadResponse must run before the status check, since it sets status from
				// the response text. On success the tweet is sent only if a web link was parsed
				// and the box is both checked and enabled. The track's community link and id are
				// then stored and the screen closes; on failure it stays open.
				handler.handleUploadResponse(GPSiesUpload.this, response, true);
				if (response.status == UploadData.Status.SUCCESS) {
					if (response.webLink.length() != 0 && tweetBox.isChecked() && tweetBox.isEnabled()) {
						MyTrailsApp.getInstance().tweetTrack(response.webLink, trackId);
					}
					TrackManager.getOrCreate(context.getApplicationContext()).updateCommunity(trackId, response.webLink, response.communityId);
					close();
				}
			}

			@Override
			protected UploadData doInBackground(Void... params) {
				// Runs off the UI thread; the result is passed to PendingOrganizer.finishUpload on
				// this background thread before onPostExecute sees it.
				UploadData response = handler.performUpload(GPSiesUpload.this, this, trackId);
				PendingOrganizer.finishUpload(GPSiesUpload.this, handler, response, trackId, this);
				return response;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Joins the keywords of the checked items with commas and drops the trailing comma. With
	 * characteristicValues and checks {true, false, true} it returns "flat,mountainous"; with
	 * nothing checked it returns "". When selectedStrings is non-null, each chosen keyword is also
	 * appended to it. The checks array must be at least as long as values.
	 */
	public static String selectedValues(MultiSpinner request, String[] values, ArrayList<String> selectedStrings) {
		boolean[] checks = request.getChecked();
		StringBuilder selected = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (checks[i]) {
				selected.append(values[i]).append(",");
				if (selectedStrings != null) {
					selectedStrings.add(values[i]);
				}
			}
		}
		if (selected.length() != 0) {
			return selected.substring(0, selected.length() - 1);
		}
		return "";
	}

	public static UploadHandler createUploadHandler() {
		return new UploadHandler() {
			@Override
			public void handleUploadResponse(Context ctx, UploadData response, boolean quiet) {
				Logger.debug("MyTrails", "GPSiesUpload: Track upload response \"" + response + "\"");
				if (response == null || response.response == null) {
					// no response received
					if (quiet) {
						Toast.makeText(ctx, R.string.could_not_connect, Toast.LENGTH_LONG).show();
					}
					return;
				}
				if (response.response.startsWith("ERROR")) {
					// could not upload
					response.status = UploadData.Status.FAILED;
					// Takes the text between the first '[' and the final character. Without '[',
					// indexOf gives -1 and the text starts at index 0. Toasts here and below
					// appear only when quiet is true.
					String ret = response.response.substring(response.response.indexOf("[") + 1, response.response.length() - 1);
					if (quiet) {
						Toast.makeText(ctx, ret, Toast.LENGTH_LONG).show();
					}
					return;
				}
				// successful upload
				response.status = UploadData.Status.SUCCESS;
				response.webLink = response.response.substring(response.response.indexOf("[") + 1, response.response.length() - 1);
				// The community id is whatever follows the last '=' in the web link; a bracketed
				// value "map?fileId=abc" gives webLink "map?fileId=abc" and communityId "abc".
				response.communityId = response.webLink.substring(response.webLink.lastIndexOf('=') + 1);
				if (quiet) {
					Toast.makeText(ctx, R.string.track_uploaded, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public UploadData performUpload(Context context, UploadTask task, int trackId) {
				TrackManager tm = TrackManager.getOrCreate(context.getApplicationContext());
				TrackReadOnly dbTrack = tm.getOrReadTrack(trackId);
				String password = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("gpsies_password", null);
				// onClick writes this column, so an upload throws IllegalStateException for a
				// track whose settings were never saved.
				JSONObject uploadData = tm.readJsonColumn("gpsies_data", trackId);
				if (uploadData == null) {
					throw new IllegalStateException("Database missing uploadData");
				}
				// A missing no_pauses counts as true, matching the checkbox default in onCreate.
				boolean no_pauses = (uploadData.get("no_pauses") == null ? true : (Boolean)uploadData.get("no_pauses"));
				// construct request parameters
				final HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("device", "MyTrails");
				params.put("authenticateHash", password);
				params.put("uploadButton", "speichern");
				params.put("filename", dbTrack.getName());
				if (dbTrack.getDescription() != null && dbTrack.getDescription().length() != 0) {
					params.put("fileDescription", dbTrack.getDescription());
				}
				// List fields are sent as ArrayLists from splitList, or as null when the saved
				// string was empty.
				params.put("trackCharacters", splitList((String)uploadData.get("gpsies_default_characteristics")));
				params.put("trackTypes", splitList((String)uploadData.get("gpsies_default_activities")));
				params.put("trackAttributes", splitList((String)uploadData.get("gpsies_default_attributes")));
				params.put("trackRoadbeds", splitList((String)uploadData.get("gpsies_default_roadbeds")));
				params.put("trackRoads", splitList((String)uploadData.get("gpsies_default_terrains")));
				params.put("trackClassifications", uploadData.get("gpsies_default_official"));
				// Share position 1 is sent as status "1"; every other position, including 0, is
				// sent as "3". The cast expects gpsies_default_share to be present, as onClick
				// always stores it.
				params.put("status", ((Number)uploadData.get("gpsies_default_share")).intValue() == 1 ? "1" : "3");
				// hide the credentials in the log
				HashMap<String, Object> anonymousParams = (HashMap<String, Object>)params.clone();
				anonymousParams.put("authenticateHash", "***");
				Logger.debug("MyTrails", "GPSiesUpload: request parameters " + anonymousParams);

				try {
					// The GPX file is produced according to no_pauses. Any failure, from creating
					// the file through the HTTP request, becomes COULD_NOT_CONNECT.
					DocumentFile gpxFile = getUploadFile(no_pauses, dbTrack, task);
					Logger.debug("MyTrails", "GPSiesUpload: uploadTrack file " + AppUtil.describeFile(gpxFile));
					return new UploadData(HttpMultipartUpload.upload(new URL("https://www.gpsies.com/upload.do"), gpxFile, "formFile", params, task), uploadData);
				} catch (Throwable e) {
					Logger.errorWithThrowable("MyTrails", "GPSiesUpload: doInBackground", e);
					return new UploadData(UploadData.Status.COULD_NOT_CONNECT);
				}
			}
		};
	}

	/**
	 * Linear search for the first index whose entry equals value; returns defaultValue when none
	 * does, including when value is null.
	 */
	public static int indexOfValue(String[] values, String value, int defaultValue) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				return i;
			}
		}
		return defaultValue;
	}

	/**
	 * Restores the checked items of one MultiSpinner from a comma-separated keyword list, taken
	 * from obj when the track has stored data and from preferences otherwise. If obj exists but
	 * lacks key, nothing is checked. Tokens not found in arrayValues are ignored. A length
	 * mismatch between the resource and arrayValues throws, since positions would otherwise select
	 * the wrong keyword.
	 */
	private void restoreSpinner(Resources resources, int originalResId, String arrayValues[], MultiSpinner spinner, String key, JSONObject obj) {
		String[] items = resources.getStringArray(originalResId);
		if (items.length != arrayValues.length) {
			throw new RuntimeException("Inconsistent array sizes " + originalResId);
		}
		boolean[] selection = new boolean[items.length];
		String csl = (obj == null ? preferences.getString(key, null) : (String)obj.get(key));
		if (csl != null) {
			HashMap<String, Integer> indices = new HashMap<String, Integer>(arrayValues.length);
			for (int i = 0; i < arrayValues.length; i++) {
				indices.put(arrayValues[i], i);
			}
			StringTokenizer st = new StringTokenizer(csl, ",", false);
			while (st.hasMoreTokens()) {
				Integer i = indices.get(st.nextToken());
				if (i != null) {
					selection[i] = true;
				}
			}
		}
		spinner.setItems(items, selection, null);
	}

	public void close() {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.upload:
		case R.id.upload_later:
			// Both upload buttons save the same selections twice: to preferences as defaults for
			// the next track, and to this track's gpsies_data column, which performUpload reads
			// later. The stored tweet flag is true only when the checkbox is also enabled, while
			// the preference keeps the raw checkbox state.
			String csActivities = selectedValues(activitySpinner, activityValues, null);
			String csCharacteristics = selectedValues(characteristicSpinner, characteristicValues, null);
			String csAttributes = selectedValues(attributeSpinner, attributeValues, null);
			String csRoadbeds = selectedValues(roadbedSpinner, roadbedValues, null);
			String csTerrains = selectedValues(terrainSpinner, terrainValues, null);
			// persist preference selections
			preferences
			.edit()
			.putString("gpsies_default_characteristics", csCharacteristics)
			.putString("gpsies_default_activities", csActivities)
			.putString("gpsies_default_attributes", csAttributes)
			.putString("gpsies_default_roadbeds", csRoadbeds)
			.putString("gpsies_default_terrains", csTerrains)
			.putString("gpsies_default_official", officialValues[officialSpinner.getSelectedItemPosition()])
			.putInt("gpsies_default_share", shareSpinner.getSelectedItemPosition())
			.putBoolean("no_pauses", noPausesBox.isChecked())
			.putBoolean("tweet", tweetBox.isChecked())
			.apply();
			// save settings to database
			JSONObject values = new JSONObject();
			values.put("gpsies_default_characteristics", csCharacteristics);
			values.put("gpsies_default_activities", csActivities);
			values.put("gpsies_default_attributes", csAttributes);
			values.put("gpsies_default_roadbeds", csRoadbeds);
			values.put("gpsies_default_terrains", csTerrains);
			values.put("gpsies_default_official", officialValues[officialSpinner.getSelectedItemPosition()]);
			values.put("gpsies_default_share", shareSpinner.getSelectedItemPosition());
			values.put("no_pauses", noPausesBox.isChecked());
			values.put("tweet", tweetBox.isChecked() && tweetBox.isEnabled());
			TrackManager tm = TrackManager.getInstance();
			tm.updateJsonColumn("gpsies_data", trackId, values);

			if (v.getId() == R.id.upload) {
				upload();
			} else {
				// Queues the track under this activity's class for a later upload; the screen then
				// closes without uploading.
				PendingManager.getInstance(getApplicationContext()).add(this.getClass(), trackId,
						getString(R.string.upload_gpsies, tm.getTrackName(trackId)));
				close();
			}
			break;
		case R.id.cancel:
			close();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyTrailsApp.getInstance().finishCreating();

		// A trackIds array starts one instance of this screen per track, each with a single
		// trackId extra. This instance then finishes without showing a layout.
		int[] trackIds = getIntent().getIntArrayExtra("trackIds");
		if (trackIds != null) {
			for (int id: trackIds) {
				startActivity(new Intent(this, this.getClass()).
						putExtra("trackId", id));
			}
			finish();
			return;
		}

		setContentView(R.layout.gpsies_upload);

		// -1 marks a missing extra.
		trackId = getIntent().getIntExtra("trackId", -1);
		if (trackId == -1) {
			Logger.debug("MyTrails", "GPSiesUpload: onCreate missing trackId");
			finish();
			return;
		}

		preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		characteristicSpinner = (MultiSpinner)findViewById(R.id.characteristic);
		activitySpinner = (MultiSpinner)findViewById(R.id.activity);
		attributeSpinner = (MultiSpinner)findViewById(R.id.more_attributes);
		roadbedSpinner = (MultiSpinner)findViewById(R.id.roadbed);
		terrainSpinner = (MultiSpinner)findViewById(R.id.terrain);
		officialSpinner = (Spinner)findViewById(R.id.official_track);
		shareSpinner = (Spinner)findViewById(R.id.share);
		noPausesBox = (CheckBox)findViewById(R.id.no_pauses);
		tweetBox = (CheckBox)findViewById(R.id.tweet);

		// Registered before the share selection is restored, so the selection callback also sets
		// the tweet box's enabled state for the restored position.
		shareSpinner.setOnItemSelectedListener(this);

		TrackManager tm = TrackManager.getOrCreate(getApplicationContext());
		if (getIntent().getBooleanExtra("show_name", false)) {
			findViewById(R.id.name_row).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.name)).setText(tm.getTrackName(trackId));
		}

		JSONObject uploadData = tm.readJsonColumn("gpsies_data", trackId);
		Resources resources = getResources();
		restoreSpinner(resources, R.array.gpsies_characteristic, characteristicValues, characteristicSpinner, "gpsies_default_characteristics", uploadData);
		restoreSpinner(resources, R.array.gpsies_activity, activityValues, activitySpinner, "gpsies_default_activities", uploadData);
		restoreSpinner(resources, R.array.gpsies_more_attributes, attributeValues, attributeSpinner, "gpsies_default_attributes", uploadData);
		restoreSpinner(resources, R.array.gpsies_roadbed, roadbedValues, roadbedSpinner, "gpsies_default_roadbeds", uploadData);
		restoreSpinner(resources, R.array.gpsies_terrain, terrainValues, terrainSpinner, "gpsies_default_terrains", uploadData);
		
		// Without stored per-track data the controls take the last-used preferences: share
		// defaults to position 1, official to withoutClassification and both checkboxes to
		// checked. Stored track data otherwise wins.
		if (uploadData == null) {
			shareSpinner.setSelection(preferences.getInt("gpsies_default_share", 1));
			officialSpinner.setSelection(indexOfValue(officialValues, preferences.getString("gpsies_default_official", "withoutClassification"), 0));
			noPausesBox.setChecked(preferences.getBoolean("no_pauses", true));
			tweetBox.setChecked(preferences.getBoolean("tweet", true));
		} else {
			shareSpinner.setSelection(((Number)uploadData.get("gpsies_default_share")).intValue());
			officialSpinner.setSelection(indexOfValue(officialValues, (String)uploadData.get("gpsies_default_official"), 0));
			noPausesBox.setChecked(uploadData.get("no_pauses") == null ? true : (Boolean)uploadData.get("no_pauses"));
			tweetBox.setChecked(uploadData.get("tweet") == null ? true : (Boolean)uploadData.get("tweet"));
		}

		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.upload).setOnClickListener(this);
		findViewById(R.id.upload_later).setOnClickListener(this);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// tweeting is disabled while the first share option is selected
		tweetBox.setEnabled(shareSpinner.getSelectedItemPosition() != 0);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume. A missing username or password opens the account screen the first
		// time; if either is still missing when the user comes back, the upload screen closes.
		if (preferences.getString("gpsies_username", null) == null || preferences.getString("gpsies_password", null) == null) {
			if (!accountOpened) {
				accountOpened = true;
				startActivity(new Intent(this, GPSiesAccount.class));
			} else {
				finish();
			}
		}
	}

}
