/*
 * Lets the user view and edit one stored track's metadata and statistics. The track id comes from
 * the arguments, and an AsyncTaskLoader reads the track in the background, after which
 * onLoadFinished fills the views. Each text, rating, switch and colour edit calls setDirty(true).
 * That shows the inline action bar when hosted by TrackOrganizer, and otherwise enables the
 * options-menu save item. save() copies the view values onto the manager's track, stores it,
 * optionally rewrites the GPX file on a background task, and then either finishes the activity or
 * asks the host to requery. An optional "touchResult" argument, which handle() can replace, drives
 * the selected-point row and waypoint creation.
 */
package com.norrelia.mytrails;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.ViewCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.norrelia.mytrails.compat.DocumentFileUtil;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.model.TouchResult;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.model.Waypoint;
import com.norrelia.mytrails.uiutil.BundleCallback;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.UnitConversion;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.io.IOException;

public class TrackDetailsFragment extends Fragment implements View.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener, LoaderManager.LoaderCallbacks<TrackReadOnly>,
		RatingBar.OnRatingBarChangeListener, BundleCallback {

	TextView			nameView;
	TextView			descriptionView;
	SwitchCompat		displaySwitch;
	SwitchCompat		colorizedSwitch;
	SwitchCompat		blinkingSwitch;
	View 				colorView;
	RatingBar			ratingBar;
	TextView			tagsView;
	TrackManager		trackManager;
	
	View actionBarView;
	MenuItem saveItem = null;
	CheckBox updateGpxBox = null;
	
	/**
	 * True while the views hold unsaved edits. Only setDirty writes it, so the action bar, the
	 * menu save item and the host stay in step with it.
	 */
	boolean dirty = false;
	
	/**
	 * Implemented by the hosting activity. setDirty calls onDirtyChanged on each change. save()
	 * calls requery when the activity is a TrackOrganizer, and it casts to this interface without
	 * checking, so such an activity must implement it.
	 */
	public interface TrackDetailsHost {
		void onDirtyChanged(boolean dirty);
		void requery();
	}
	

	/**
	 * The id is stored under "trackId", the key getTrackId reads back; the "touchResult" key read
	 * elsewhere can be merged in later through handle().
	 */
	public static TrackDetailsFragment newInstance(int trackId) {
		TrackDetailsFragment f = new TrackDetailsFragment();

		Bundle args = new Bundle();
		args.putInt("trackId", trackId);
		f.setArguments(args);

		return f;
	}

	/**
	 * Set in onCreateView; supplies the stored "update_gpx" choice for the checkbox and the
	 * settings passed to reverse geocoding.
	 */
	SharedPreferences preferences = null;
	/**
	 * The last track delivered by the loader, or null while loading or after a reset. save,
	 * reverse geocoding and updateSelectedPoint do nothing while it is null.
	 */
	TrackReadOnly track = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.debug("MyTrails", "TrackDetailsFragment: onCreateView " + container);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		trackManager = com.norrelia.mytrails.manager.TrackManager.getInstance();
		View v = inflater.inflate(R.layout.track_details_with_actionbar, container, false);
		actionBarView = v.findViewById(R.id.action_bar);
		nameView = v.findViewById(R.id.name);
		// This fragment registers as the listener on every editable view, so any edit reaches
		// setDirty(true) through afterTextChanged, onRatingChanged, onCheckedChanged or the colour
		// picker.
		nameView.addTextChangedListener(this);
		descriptionView = v.findViewById(R.id.description);
		descriptionView.addTextChangedListener(this);
		ratingBar = v.findViewById(R.id.rating);
		ratingBar.setOnRatingBarChangeListener(this);
		tagsView = v.findViewById(R.id.tags);
		tagsView.addTextChangedListener(this);
		displaySwitch = v.findViewById(R.id.display);
		displaySwitch.setOnCheckedChangeListener(this);
		colorizedSwitch = v.findViewById(R.id.colorized);
		colorizedSwitch.setOnCheckedChangeListener(this);
		colorView = v.findViewById(R.id.color);
		colorView.setOnClickListener(this);
		blinkingSwitch = v.findViewById(R.id.blinking);
		blinkingSwitch.setOnCheckedChangeListener(this);
		v.findViewById(R.id.select_tags).setOnClickListener(this);
		v.findViewById(R.id.selected_point_create_wp).setOnClickListener(this);
		v.findViewById(R.id.save).setOnClickListener(this);
		v.findViewById(R.id.reset).setOnClickListener(this);
		// The checkbox may be absent from this layout. In menu mode, onCreateOptionsMenu replaces
		// it with the menu item's action view.
		updateGpxBox = v.findViewById(R.id.update_gpx);

		// Each reverse-geocode button, when the layout has one, carries the field it fills as its
		// plain tag. onActivityResult reads that tag to know where to write the returned address.
		View reverseGeocodeNameButton = v.findViewById(R.id.reverse_geocode_name);
		if (reverseGeocodeNameButton != null) {
			reverseGeocodeNameButton.setOnClickListener(this);
			reverseGeocodeNameButton.setTag(nameView);
		}

		View reverseGeocodeDescriptionButton = v.findViewById(R.id.reverse_geocode_description);
		if (reverseGeocodeDescriptionButton != null) {
			reverseGeocodeDescriptionButton.setOnClickListener(this);
			reverseGeocodeDescriptionButton.setTag(descriptionView);
		}

		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.debug("MyTrails", "TrackDetailsFragment: onActivityCreated " + getActivity()+ " - " + savedInstanceState);
		super.onActivityCreated(savedInstanceState);
		
		// The load only starts on first creation. When restoring from saved state, initLoader
		// reattaches the kept loader, which hands its track on again.
		Loader<TrackReadOnly> loader = getLoaderManager().initLoader(0, null, this);
		if (savedInstanceState == null)
			loader.forceLoad();
		
		// Outside TrackOrganizer, save and cancel live in the options menu, so the parent fragment
		// is also asked to show menu items.
		if (!(getActivity() instanceof TrackOrganizer)) {
			Fragment parent = getParentFragment();
			if (parent != null) {
				parent.setHasOptionsMenu(true);
			}
			setHasOptionsMenu(true);
		}
	}
	
	/**
	 * Returns -1 when there are no arguments or no "trackId" key.
	 */
	public int getTrackId() {
		if (getArguments() == null)
			return -1;
		return getArguments().getInt("trackId", -1);
	}


	@Override
	@SuppressLint("StaticFieldLeak")
	public Loader<TrackReadOnly> onCreateLoader(int id, Bundle args) {
		Logger.debug("MyTrails", "TrackDetailsFragment: onCreateLoader");
		track = null;
		return new AsyncTaskLoader<TrackReadOnly>(getActivity()) {
			@Override
			public TrackReadOnly loadInBackground() {
				Logger.debug("MyTrails", "TrackDetailsFragment: loadInBackground");
				// Reads by the id from the arguments, so a restart after a reset reloads the same
				// track from the database.
				return TrackManager.getInstance().readTrackFromDbOpt(TrackDetailsFragment.this.getTrackId(), true);
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<TrackReadOnly> loader, TrackReadOnly data) {
		Logger.debug("MyTrails", "TrackDetailsFragment: onLoadFinished " + data);
		track = data;
		// A null result leaves the views as they were and track stays null, so the fragment stays
		// inert.
		if (data == null)
			return;
		
		// The statistic rows below fill directly from the track. The recording duration is divided
		// by 1000 before formatting, so 90000 is passed as 90, in the unit the other two durations
		// already use.
		final View v = getView();
		nameView.setText(track.getName());
		descriptionView.setText(track.getDescription());

		ratingBar.setRating(track.getRating());
		tagsView.setText(track.getTags());

		displaySwitch.setChecked(track.isVisible());
		colorizedSwitch.setChecked(track.isColorized());
		blinkingSwitch.setChecked(track.isCollapsed());
		ViewCompat.setBackgroundTintList(colorView, ColorStateList.valueOf(track.getColor()));
		colorView.setTag(track.getColor());
		
		// Any failure while describing the GPX file is only logged, so the remaining rows still
		// fill.
		try {
			DocumentFile gpxFile = track.getGpxFile();
			((TextView)v.findViewById(R.id.gpx)).setText(DocumentFileUtil.describeName(gpxFile));
			((TextView)v.findViewById(R.id.gpx_dir)).setText(DocumentFileUtil.describeParent(gpxFile, true));
		} catch (Exception e) {
			Logger.errorWithThrowable("MyTrails", "TrackDetailsFragment: onLoadFinished", e);
		}
		
		((TextView)v.findViewById(R.id.distance)).setText(UnitConversion.formatDistance(track.getDistanceInt(), getActivity()));
		((TextView)v.findViewById(R.id.duration)).setText(UnitConversion.formatDuration(track.getDuration(), getActivity()));
		((TextView)v.findViewById(R.id.pause)).setText(UnitConversion.formatDuration(track.getPauseDuration(), getActivity()));		
		((TextView)v.findViewById(R.id.recording)).setText(UnitConversion.formatDuration((int) (track.getRecordingDuration() / 1000L), getActivity()));
		((TextView)v.findViewById(R.id.waypoints)).setText(getActivity().getString(R.string.track_points_waypoints, track.getNumPoints(), track.getNumWaypoints(), track.getNumPauses()));
		// Tracks without a link hide the whole row rather than showing an empty value.
		if (track.getLink() != null) {
			((TextView)v.findViewById(R.id.link)).setText(track.getLink());
		} else {
			v.findViewById(R.id.link_row).setVisibility(View.GONE);
		}
		// A getTempId value of -1 hides the climb row; any other value is formatted as a short
		// distance.
		if (track.getTempId() != -1) {
			((TextView)v.findViewById(R.id.cum_climb)).setText(UnitConversion.formatShortDistance(track.getTempId(), getActivity()));
		} else {
			v.findViewById(R.id.cum_climb_row).setVisibility(View.GONE);
		}
				
		// The checkbox is restored from the preference that save() last wrote.
		if (updateGpxBox != null)
			updateGpxBox.setChecked(preferences.getBoolean("update_gpx", false));
		
		// This must run after track is assigned, because updateSelectedPoint looks up the cached
		// copy by track id.
		updateSelectedPoint();

		// Setting the texts and rating above fires the listeners and marks the fragment dirty.
		// This reset makes a freshly loaded track count as unedited.
		setDirty(false);
	}

	@Override
	public void onLoaderReset(Loader<TrackReadOnly> loader) {
		Logger.debug("MyTrails", "TrackDetailsFragment: onLoaderReset");
		track = null;
	}
	
	/**
	 * Acts only when the value changes. Inside TrackOrganizer it toggles the inline action bar;
	 * otherwise it invalidates the menu so onPrepareOptionsMenu re-reads dirty and enables or
	 * disables the save item.
	 */
	public void setDirty(boolean b) {
		if (dirty != b) {
			dirty = b;
			if (getActivity() instanceof TrackOrganizer) {
				actionBarView.setVisibility(b ? View.VISIBLE : View.GONE);
			} else {
				getActivity().invalidateOptionsMenu();
			}
			if (getActivity() instanceof TrackDetailsHost) {
				((TrackDetailsHost)getActivity()).onDirtyChanged(b);
			}
		}
	}
	
	@SuppressLint("StaticFieldLeak")
	public void save() {
		// A null track means nothing has loaded. This early return also guarantees that
		// onLoadFinished has set the colour tag unboxed below.
		if (track == null)
			return;
		
		final boolean doSaveTrack = updateGpxBox != null && updateGpxBox.isChecked();
		// The checkbox choice is stored, so the next load and the next menu show the same setting.
		preferences.edit().putBoolean("update_gpx", doSaveTrack).apply();
		
		TrackManager	manager = TrackManager.getInstance();
		// This local shadows the field. It is the manager's instance for the id, so the edits land
		// on the object the manager holds.
		final TrackReadOnly track = manager.getOrReadTrack(getTrackId());
		track.setSourceName(nameView.getText().toString());
		track.setLabel(descriptionView.getText().toString());
		track.setVisible(displaySwitch.isChecked());
		track.setColorized(colorizedSwitch.isChecked());
		track.setCollapsed(blinkingSwitch.isChecked());
		track.setColor((Integer) colorView.getTag());
		track.setSampleRate((int) ratingBar.getRating());
		track.setTitle(tagsView.getText().toString());
		
		// The metadata is written before the optional GPX step, so a failed GPX write still keeps
		// these edits.
		manager.updateTrackFull(track);
		
		if (doSaveTrack) {
			new AsyncTask<Void, Void, String>() {
				ProgressDialog progressDialog = null;

				@Override
				protected String doInBackground(Void... params) {
					// The track's points are read from the cache before writing, because saveToGpx
					// writes them to the file returned by getGpxFile.
					manager.readTrackFromCache(track);
					try {
						track.saveToGpx(track.getGpxFile(), this);
					} catch (IOException e) {
						Logger.errorWithThrowable("TrackDetailsFragment: ", "doInBackground: ", e);
						// A non-null return is the error message that onPostExecute shows as a
						// toast; null means the write succeeded.
						return getActivity().getString(R.string.track_saving_failed);
					}
					return null;
				}
				
				@Override
				protected void onPreExecute() {
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setIndeterminate(true);
					progressDialog.setMessage(getString(R.string.saving_track));
					// The dialog cannot be cancelled, which blocks further edits until
					// onPostExecute dismisses it.
					progressDialog.setCancelable(false);
					progressDialog.show();
				}

				@Override
				protected void onPostExecute(String result) {
					// The outer try logs any exception from the toast, finish or host calls
					// instead of letting it escape the callback.
					try {
						try {
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} catch (Exception e) {
							Logger.errorWithThrowable("MyTrails", "TrackDetailsFragment: ", e);
						}
						
						if (result != null) {
							Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
						}
						// This ends the same way as the branch without a GPX update, only after
						// the background write.
						if (!(getActivity() instanceof TrackOrganizer)) {
							getActivity().finish();
						} else {
							((TrackDetailsHost)getActivity()).requery();
							TrackDetailsFragment.this.setDirty(false);
						}
					} catch (Exception e) {
						Logger.errorWithThrowable("MyTrails", "TrackDetailsFragment: onPostExecute", e);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// Without a GPX update, the fragment finishes or requeries at once. Inside
			// TrackOrganizer it also clears dirty, which hides the action bar.
			if (!(getActivity() instanceof TrackOrganizer)) {
				getActivity().finish();
			} else {
				((TrackDetailsHost)getActivity()).requery();
				this.setDirty(false);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the three switches mark the fragment dirty here; other compound buttons, such as
		// the update-GPX checkbox, are ignored.
		switch (buttonView.getId()) {
		case R.id.display:
		case R.id.colorized:
		case R.id.blinking:
			setDirty(true);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		Logger.debug("MyTrails", "TrackDetailsFragment: onClick " + getResources().getResourceName(v.getId()));
		switch (v.getId()) {
		case R.id.selected_point_create_wp:
			// The waypoint is built from the touched point in the arguments and opened unsaved in
			// the edit dialog, with a default name formatted from its location.
			TouchResult touchResult = getArguments().getParcelable("touchResult");
			Logger.debug("MyTrails", "TrackDetailsFragment: Create wp " + touchResult);
			Waypoint waypoint = new Waypoint(touchResult);
			waypoint.setName(getActivity().getString(R.string.waypoint_default_name1, UnitConversion.formatLatLng(getActivity(), waypoint.getLocation(), PreferenceNames.getDefaultCoordinates())));
			try {
				WaypointEditDialog.createForUnsavedWaypoint(waypoint).show(getParentFragmentManager(), "waypoint_edit_dialog");
			} catch (Exception e) {
				Logger.errorWithThrowable("MyTrails", "TrackDetailsFragment: onClick", e);
			}
			break;
		case R.id.select_tags:
			TagEditFragment newFragment = TagEditFragment.newInstance(tagsView.getText().toString());
			// Request code 1 is the one onActivityResult matches to put the returned "tags" extra
			// into the tags view.
			newFragment.setTargetFragment(this, 1);
			newFragment.show(getParentFragmentManager(), "tag_dialog");
			break;
		case R.id.save:
			save();
			break;			
		case R.id.reset:
			// Reloads the track from the database, which discards the edits. onLoadFinished then
			// refills the views and clears dirty.
			getLoaderManager().restartLoader(0, null, this).forceLoad();
			break;
		case R.id.color:
			// The colour tag is only set once a track has loaded, so before that the picker does
			// not open.
			if (colorView == null || colorView.getTag() == null)
				break;
			ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder(); 
			builder.setColor((Integer)colorView.getTag());
			ColorPickerDialog picker = builder.create();
			picker.setColorPickerDialogListener(new ColorPickerDialogListener() {

				@Override
				public void onColorSelected(int dialogId, int color) {
					ViewCompat.setBackgroundTintList(colorView, ColorStateList.valueOf(color));
					colorView.setTag(color);
					// The picked colour is kept in the tag, which save() reads back through
					// setColor.
					setDirty(true);
				}

				@Override
				public void onDialogDismissed(int dialogId) {
				}
			});
	
			picker.show(getActivity().getSupportFragmentManager(), "color-picker-dialog");
			
			break;
		case R.id.reverse_geocode_name:
		case R.id.reverse_geocode_description:
			if (track == null) {
				break;
			}
			// Each geocode button keeps its running dialog in its R.id.dialog tag. The first click
			// starts the geocoding with a spinning animation, and a second click cancels it and
			// clears the tag.
			ReverseGeocodeDialog dialog = (ReverseGeocodeDialog) v.getTag(R.id.dialog);
			if (dialog == null) {
				v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate));
				// The dialog tag and the request code both use the button id, so the result
				// returns to the matching button and field.
				dialog = ReverseGeocodeDialog.newExtentsInstance(track.getSamples(), "reverse_dialog" + v.getId());
				dialog.setTargetFragment(this, v.getId());
				dialog.startGeocoding(preferences, getParentFragmentManager());
				v.setTag(R.id.dialog, dialog);
			} else {
				dialog.cancelGeocoding();
				v.clearAnimation();
				v.setTag(R.id.dialog, null);
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A finished geocoding clears the button's spin and dialog tag whatever the result code,
		// so the next click starts a new lookup.
		if (requestCode == R.id.reverse_geocode_name || requestCode == R.id.reverse_geocode_description) {
			View reverseGeocodeButton = getView().findViewById(requestCode);
			reverseGeocodeButton.clearAnimation();
			reverseGeocodeButton.setTag(R.id.dialog, null);
		}
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				// The tag-dialog result returns here without reaching super.
				tagsView.setText(data.getStringExtra("tags"));
				return;
			} else if (requestCode == R.id.reverse_geocode_name || requestCode == R.id.reverse_geocode_description) {
				// The target field is the view stored as the button's plain tag in onCreateView.
				EditText target = (EditText) getView().findViewById(requestCode).getTag();
				target.setText(data.getStringExtra("address"));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// This fires for every change, including the setText calls in onLoadFinished.
		setDirty(true);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	/**
	 * The selected-point row is shown only when all of these hold: the "touchResult" argument is
	 * present, the track has loaded, the manager holds a cached copy with points, and
	 * updateFromTrack accepts it. In every other case the row is hidden.
	 */
	public void updateSelectedPoint() {
		final View v = getView();
		TouchResult touchResult = getArguments().getParcelable("touchResult");
		if (touchResult != null && track != null) {
			TrackManager.CachedTrack cachedTrack = trackManager.getCachedTrack(track.getId());
			if (cachedTrack != null && cachedTrack.track != null && touchResult.updateFromTrack(cachedTrack.track)) {
				v.findViewById(R.id.selected_point_row).setVisibility(View.VISIBLE);
				((TextView)v.findViewById(R.id.selected_point)).setText(touchResult.describe(getActivity(), true));
				return;
			}
			v.findViewById(R.id.selected_point_row).setVisibility(View.GONE);
			Logger.warning("MyTrails", "TrackDetailsFragment: onLoadFinished tapped track is not in tracks cached");
			return;
		}
		v.findViewById(R.id.selected_point_row).setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Menu participation is always requested, but onCreateOptionsMenu only adds items outside
		// TrackOrganizer.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Logger.debug("MyTrails", "TrackDetailsFragment: onCreateOptionsMenu " + getActivity());
		// In menu mode the save item and the update-GPX action view replace the inline controls.
		// updateGpxBox then points at the menu checkbox, which save() reads.
		if (!(getActivity() instanceof TrackOrganizer)) {
			inflater.inflate(R.menu.track_save_menu, menu);
			saveItem = menu.findItem(R.id.save);
			updateGpxBox = (CheckBox) menu.findItem(R.id.update_gpx).getActionView();
			if (updateGpxBox != null) {
				updateGpxBox.setChecked(preferences.getBoolean("update_gpx", false));
				updateGpxBox.setText(getText(R.string.update_gpx_short));
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		Logger.debug("MyTrails", "TrackDetailsFragment: onOptionsItemSelected "+ AppUtil.describeMenuItem(item));
		switch (item.getItemId()) {
		case R.id.cancel:
			getActivity().finish();
			return true;
		case R.id.save:
			save();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Logger.debug("MyTrails", "TrackDetailsFragment: onPrepareOptionsMenu");
		// saveItem is only set in menu mode, so inside TrackOrganizer this does nothing.
		if (saveItem != null) {
			saveItem.setEnabled(dirty);
		}
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		setDirty(true);
	}	

	@Override
	public void handle(Bundle result) {
		// The incoming bundle is merged into the arguments, so later reads of "touchResult" see
		// the new point. A null bundle only refreshes the row.
		if (result != null) {
			getArguments().putAll(result);
		}
        updateSelectedPoint();
	}
}
