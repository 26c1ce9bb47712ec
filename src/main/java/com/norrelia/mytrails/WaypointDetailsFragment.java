/*
 * Shows one waypoint's details in editable views, tracks whether the user has changed anything,
 * and writes the changes back. A loader reads the waypoint off the main thread, using the id in
 * the fragment arguments, and onLoadFinished fills the views and clears the edited flag. Text
 * watchers, the rating bar, the switch and the picker dialogs raise that flag through setEdited,
 * which shows the inline action bar inside WaypointOrganizer and otherwise refreshes the options
 * menu. save copies the view values into a freshly read waypoint and stores it, can rewrite the
 * owning track's GPX file in a background task, and then either finishes the host activity or
 * requeries the organizer.
 */
package com.norrelia.mytrails;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.manager.WaypointManager;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.model.Waypoint;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.UnitConversion;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.io.IOException;

/**
 * The fragment is itself the listener for every view it wires up in onCreateView, so the click and
 * change callbacks below dispatch on view ids.
 */
public class WaypointDetailsFragment extends Fragment implements View.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener, LoaderManager.LoaderCallbacks<Waypoint>, RatingBar.OnRatingBarChangeListener {

    @BindView(R.id.name)
    TextView nameEt;

    @BindView(R.id.description)
    TextView descriptionEt;
    @BindView(R.id.colorized)
    SwitchCompat colorized;
    @BindView(R.id.color)
    View color;
    @BindView(R.id.rating)
    RatingBar rating;

    /**
     * Marked optional because the layout may lack it; outside WaypointOrganizer,
     * onCreateOptionsMenu replaces it with the menu's action view. save treats a null value as
     * unchecked.
     */
    @Nullable
    @BindView(R.id.update_gpx)
    CheckBox updateGpxCB = null;

    @BindView(R.id.tags)
    TextView tagsEt;

    @BindView(R.id.track_name)
    TextView trackNameEt;

    @BindView(R.id.action_bar)
    View actionBar;

    /**
     * Set only when the save menu is inflated, so it stays null inside WaypointOrganizer;
     * onPrepareOptionsMenu enables it from the edited flag.
     */
    MenuItem saveMenuItem = null;

    boolean edited = false;

    SharedPreferences preferences = null;

    TrackManager trackManager;
    WaypointManager waypointManager;

    /**
     * The last waypoint delivered by the loader, or null before a load finishes or after a reset.
     * save and reverse geocoding check it to see whether data is loaded.
     */
    Waypoint waypoint = null;

    /**
     * A host activity that implements this is told each time the edited flag actually flips.
     */
    public interface EditStateListener {
        void onEditStateChanged(boolean edited);
    }

    /**
     * The id travels in the arguments bundle, so it survives fragment recreation and is read again
     * by getWaypointId when the loader runs.
     */
    public static WaypointDetailsFragment newInstance(int waypointId) {
        WaypointDetailsFragment f = new WaypointDetailsFragment();
        Bundle b = new Bundle();
        b.putInt("waypointId", waypointId);
        f.setArguments(b);
        return f;
    }

    /**
     * Returns -1 both when there are no arguments and when the key is absent.
     */
    public int getWaypointId() {
        if (getArguments() == null)
            return -1;
        return getArguments().getInt("waypointId", -1);
    }

    /**
     * Does nothing when the value is unchanged, so repeated keystrokes do not refresh the menu
     * again. Inside WaypointOrganizer, edits show or hide the embedded save and reset bar.
     * Otherwise the options menu is invalidated, which reruns onPrepareOptionsMenu to enable or
     * disable the save item.
     */
    public void setEdited(boolean edited) {
        if (this.edited != edited) {
            this.edited = edited;
            if (getActivity() instanceof WaypointOrganizer) {
                actionBar.setVisibility(edited ? View.VISIBLE : View.GONE);
            } else {
                getActivity().invalidateOptionsMenu();
            }
            if (getActivity() instanceof EditStateListener) {
                ((EditStateListener) getActivity()).onEditStateChanged(edited);
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Waypoint> loader, Waypoint data) {
        Logger.debug("MyTrails", "WaypointDetailsFragment: onLoadFinished " + data);
        waypoint = data;
        // A null result leaves the views showing whatever they held before, and waypoint stays
        // null, so save does nothing.
        if (data != null) {
            View root = getView();

            nameEt.setText(data.getName());
            descriptionEt.setText(data.getDescription());
            rating.setRating(data.getRating());
            tagsEt.setText(data.getTags());

            // The color is also kept in the view tag, because save and the color picker read it
            // from there rather than from the background drawable.
            color.setBackgroundColor(data.getColor());
            color.setTag(data.getColor());

            ((TextView) root.findViewById(R.id.pause)).setText(UnitConversion.formatDuration(data.getPhotoCount(), getActivity()));
            trackNameEt.setText(trackManager.getTrackDisplayName(data.getTrackId()));
            // The track id lives in the tag so that the track picker result and save can change or
            // read it without parsing the display name.
            trackNameEt.setTag(data.getTrackId());

            // Restores the user's last choice, which save writes back under the same preference
            // key.
            updateGpxCB.setChecked(preferences.getBoolean("update_gpx", false));

            // Must come last, because setting the texts and the rating above fires the watchers
            // and the rating listener, which set the flag to true.
            setEdited(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Waypoint> loader) {
        Logger.debug("MyTrails", "WaypointDetailsFragment: onLoaderReset");
        waypoint = null;
    }

    /**
     * Clearing waypoint here means a reset blocks save and geocoding until the fresh load
     * completes.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public Loader<Waypoint> onCreateLoader(int id, Bundle args) {
        Logger.debug("MyTrails", "WaypointDetailsFragment: onCreateLoader");
        waypoint = null;
        // This loader does not start loading by itself, which is why callers follow initLoader or
        // restartLoader with forceLoad.
        return new AsyncTaskLoader<Waypoint>(getActivity()) {
            @Override
            public Waypoint loadInBackground() {
                Logger.debug("MyTrails", "WaypointDetailsFragment: loadInBackground");
                return WaypointManager.getInstance().getWaypoint(getWaypointId());
            }
        };
    }

    /**
     * Does nothing until a load has finished. The waypoint is read again from the manager instead
     * of using the loaded field, and every editable value is copied from the views, so unchanged
     * fields are written back as they are shown.
     */
    @SuppressLint("StaticFieldLeak")
    public void save() {
        if (waypoint == null)
            return;
        final boolean updateGpx = updateGpxCB != null ? updateGpxCB.isChecked() : false;
        preferences.edit().putBoolean("update_gpx", updateGpx).apply();
        final Waypoint waypoint = waypointManager.getWaypoint(getWaypointId());
        waypoint.setName(nameEt.getText().toString());
        waypoint.setDescription(descriptionEt.getText().toString());
        // The tag is set in onLoadFinished and by the color picker, so the cast relies on a
        // completed load.
        waypoint.setColor((Integer) color.getTag());
        waypoint.setRating((int) rating.getRating());
        waypoint.setTags(tagsEt.getText().toString());
        waypoint.setTrackId((Integer) trackNameEt.getTag());
        waypointManager.update(waypoint);
        if (updateGpx) {
            new AsyncTask<Void, Void, String>() {
                ProgressDialog progressDialog = null;

                @Override
                protected String doInBackground(Void... params) {
                    // Track ids -1 and -2 skip the GPX rewrite; the waypoint update above is still
                    // stored.
                    if (waypoint.getTrackId() != -2 && waypoint.getTrackId() != -1) {
                        TrackReadOnly track = trackManager.getOrReadTrackFull(waypoint.getTrackId());
                        try {
                            // The task itself is passed along with the file; on an IOException the
                            // error text is returned and shown as a toast in onPostExecute.
                            track.saveToGpx(track.getGpxFile(), this);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return getActivity().getString(R.string.track_saving_failed);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String errorMessage) {
                    // Dismissal has its own try block, so a failure there still lets the toast and
                    // the navigation below run.
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception ex) {
                        Logger.errorWithThrowable("MyTrails", "WaypointDetailsFragment: ", ex);
                    }
                    try {
                        if (errorMessage != null) {
                            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                        // Standalone screens close after saving, while the organizer stays open,
                        // refreshes its list and hides the action bar.
                        if (!(getActivity() instanceof WaypointOrganizer)) {
                            getActivity().finish();
                        } else {
                            ((WaypointOrganizer) getActivity()).requery();
                            setEdited(false);
                        }
                    } catch (Exception ex) {
                        Logger.errorWithThrowable("MyTrails", "WaypointDetailsFragment: onPostExecute", ex);
                    }
                }

                @Override
                protected void onPreExecute() {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage(getString(R.string.saving_track));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // The same finish-or-requery step as the background path, but run at once because no
            // file needs writing.
            if (!(getActivity() instanceof WaypointOrganizer)) {
                getActivity().finish();
            } else {
                ((WaypointOrganizer) getActivity()).requery();
                setEdited(false);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any change to the name, description or tags counts as an edit; the other two watcher
        // callbacks are left empty.
        setEdited(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.debug("MyTrails", "WaypointDetailsFragment: onActivityCreated " + getActivity() + " - " + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the only loader here. forceLoad runs only on a fresh start, so a
        // recreated fragment does not reload and drop its unsaved state.
        Loader<Waypoint> loader = getLoaderManager().initLoader(0, null, this);
        if (savedInstanceState == null) {
            loader.forceLoad();
        }
        // Only standalone screens use the options menu for saving; the organizer uses the inline
        // action bar.
        if (!(getActivity() instanceof WaypointOrganizer)) {
            if (getParentFragment() != null)
                getParentFragment().setHasOptionsMenu(true);
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // Reverse-geocode dialogs use the button's view id as their request code, so the spinning
        // animation and the stored dialog are cleared whatever the result.
        if (requestCode == R.id.reverse_geocode_name || requestCode == R.id.reverse_geocode_description) {
            View view = getView().findViewById(requestCode);
            view.clearAnimation();
            view.setTag(R.id.dialog, null);
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case R.id.reverse_geocode_name:
                case R.id.reverse_geocode_description:
                    // The button's tag is the text field set in onCreateView, so the address goes
                    // into the name or the description field, depending on which button was used.
                    EditText editText = (EditText) getView().findViewById(requestCode).getTag();
                    editText.setText(data.getStringExtra("address"));
                    break;
                // Request code 1 comes from the tag dialog opened under select_tags.
                case 1:
                    tagsEt.setText(data.getStringExtra("tags"));
                    break;
                // Request code 2 comes from the track picker. The default of -5 means no id came
                // back, and in that case the current track is kept.
                case 2:
                    int id = data.getIntExtra("id", -5);
                    if (id != -5) {
                        trackNameEt.setText(trackManager.getTrackDisplayName(id));
                        trackNameEt.setTag(id);
                        setEdited(true);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggling any of these switches only marks the form as edited; the colorized state itself
        // is never written by save.
        switch (buttonView.getId()) {
            case R.id.display:
            case R.id.colorized:
            case R.id.blinking:
                setEdited(true);
                break;
        }
    }

    @Override
    public void onClick(final View v) {
        Logger.debug("MyTrails", "WaypointDetailsFragment: onClick " + getResources().getResourceName(v.getId()));
        switch (v.getId()) {
            case R.id.color:
                // The picker opens only after a load has put a color into the tag, because the
                // builder needs a starting color.
                if (color != null && color.getTag() != null) {
                    final ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
                    builder.setColor((Integer) color.getTag());
                    final ColorPickerDialog dialog = builder.create();
                    dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
                        @Override
                        public void onColorSelected(int dialogId, int color) {
                            WaypointDetailsFragment.this.color.setBackgroundColor(color);
                            WaypointDetailsFragment.this.color.setTag(color);
                            setEdited(true);
                        }

                        @Override
                        public void onDialogDismissed(int dialogId) {
                        }
                    });
                    dialog.show(getActivity().getSupportFragmentManager(), "color-picker-dialog");
                }
                break;
            case R.id.save:
                save();
                break;
            case R.id.reset:
                // Restarting throws away the current loader, and onCreateLoader clears waypoint.
                // The forced reload then refills the views and clears the edited flag, which
                // discards unsaved edits.
                getLoaderManager().restartLoader(0, null, this).forceLoad();
                break;
            case R.id.track_name:
                if (trackNameEt.getTag() != null)
                    startActivity(new Intent(getContext(), TrackDetails.class).putExtra("trackId", (Integer) trackNameEt.getTag()));
                break;
            case R.id.reverse_geocode_name:
            case R.id.reverse_geocode_description:
                // Works only once a waypoint is loaded, because the geocoder needs its location.
                if(waypoint != null) {
                    ReverseGeocodeDialog dialog = (ReverseGeocodeDialog) v.getTag(R.id.dialog);
                    // Each button acts as a toggle: the first click starts geocoding, keeps the
                    // dialog in the view tag and spins the button, and a second click cancels it.
                    if (dialog == null) {
                        v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate));
                        dialog = ReverseGeocodeDialog.newInstance(waypoint.getLocation().toLocation(), "reverse_dialog" + v.getId());
                        dialog.setTargetFragment(this, v.getId());
                        dialog.startGeocoding(this.preferences, getParentFragmentManager());
                        v.setTag(R.id.dialog, dialog);
                    } else {
                        dialog.cancelGeocoding();
                        v.clearAnimation();
                        v.setTag(R.id.dialog, null);
                    }
                }
                break;
            case R.id.select_tags:
                // The current tag text seeds the dialog, and the result comes back as request code
                // 1 in onActivityResult.
                TagEditFragment dialog = TagEditFragment.newInstance(tagsEt.getText().toString());
                dialog.setTargetFragment(this, 1);
                dialog.show(getParentFragmentManager(), "tag_dialog");
                break;
            case R.id.waypoint_pick_track:
                // The picker needs the current track id to start from, so it stays closed until a
                // load has set the tag.
                if (trackNameEt.getTag() == null)
                    break;
                DialogFragment tlf = TrackListFragment.newInstance((Integer) trackNameEt.getTag(), getString(R.string.offliner_status_pick_track), true);
                tlf.setTargetFragment(this, 2);
                tlf.show(getParentFragmentManager(), "searchingDialog");
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.debug("MyTrails", "WaypointDetailsFragment: onCreateOptionsMenu " + getActivity());
        if (!(getActivity() instanceof WaypointOrganizer)) {
            inflater.inflate(R.menu.track_save_menu, menu);
            saveMenuItem = menu.findItem(R.id.save);
            // This replaces any layout checkbox, so save reads the menu's checkbox on standalone
            // screens.
            updateGpxCB = (CheckBox) menu.findItem(R.id.update_gpx).getActionView();
            if (updateGpxCB != null) {
                updateGpxCB.setChecked(preferences.getBoolean("update_gpx", false));
                updateGpxCB.setText(getText(R.string.update_gpx_short));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("MyTrails", "WaypointDetailsFragment: onCreateView " + container);
        // The preferences and both managers are obtained here, before any loader callback or click
        // can use them.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        trackManager = TrackManager.getInstance();
        waypointManager = WaypointManager.getInstance();
        View root = inflater.inflate(R.layout.waypoint_details_with_actionbar, container, false);
        ButterKnife.bind(this, root);
        nameEt.addTextChangedListener(this);
        descriptionEt.addTextChangedListener(this);
        rating.setOnRatingBarChangeListener(this);

        tagsEt.addTextChangedListener(this);
        colorized.setOnCheckedChangeListener(this);
        color.setOnClickListener(this);
        trackNameEt.setOnClickListener(this);
        root.findViewById(R.id.select_tags).setOnClickListener(this);
        root.findViewById(R.id.save).setOnClickListener(this);
        root.findViewById(R.id.reset).setOnClickListener(this);
        root.findViewById(R.id.waypoint_pick_track).setOnClickListener(this);
        // Each reverse-geocode button keeps its target text field in its default tag;
        // onActivityResult later uses that tag to place the returned address.
        View geoV = root.findViewById(R.id.reverse_geocode_name);
        if (geoV != null) {
            geoV.setOnClickListener(this);
            geoV.setTag(nameEt);
        }
        geoV = root.findViewById(R.id.reverse_geocode_description);
        if (geoV != null) {
            geoV.setOnClickListener(this);
            geoV.setTag(descriptionEt);
        }
        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.debug("MyTrails", "WaypointDetailsFragment: onOptionsItemSelected " + AppUtil.describeMenuItem(item));
        switch (item.getItemId()) {
            case R.id.save:
                save();
                return true;
            case R.id.cancel:
                getActivity().finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Logger.debug("MyTrails", "WaypointDetailsFragment: onPrepareOptionsMenu");
        // Stays null inside the organizer, so there is nothing to toggle there.
        if (saveMenuItem != null) {
            saveMenuItem.setEnabled(edited);
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Any rating change counts as an edit, including the one made by onLoadFinished, which
        // then clears the flag again.
        setEdited(true);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
