/*
 * Shows a dialog for creating or editing a waypoint's name, description, tags, owning track and
 * colour. onCreateDialog inflates the layout and fills the fields, either from stored defaults for
 * a new waypoint or from the existing one. It wires the track spinner and the override radio so
 * that updateControls keeps the colour controls in step with the chosen track. The OK button reads
 * the widgets back through saveWaypoint and passes the result to WaypointManager. Reverse-geocode
 * and tag buttons open child dialogs that target this fragment, and their results return through
 * onActivityResult, keyed by request code.
 */
package com.norrelia.mytrails;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norrelia.mytrails.compat.DismissableAlertBuilder;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.manager.WaypointManager;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.model.Waypoint;
import com.norrelia.mytrails.search.SearchResult;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.UnitConversion;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.util.ArrayList;

public class WaypointEditDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Set in onCreateDialog, so they are null until the dialog has been created.
     */
    SharedPreferences preferences;
    WaypointManager waypointManager;
    TrackManager trackManager;

    /**
     * View references captured in onCreateDialog; updateControls and the click handlers depend on
     * them being assigned.
     */
    RadioButton overrideTrackRadio;
    RadioButton useTrackColorRadio;
    Button overrideColorButton;
    Spinner trackSpinner;
    Button trackColorView;
    private EditText tagsInput;

    /**
     * Builds the spinner entries from the visible tracks and puts two pseudo entries at the front.
     * Each add at index 0 pushes the earlier one down, so "no track" (id -2) ends at position 0
     * and "current recording" (id -1) at position 1. updateControls and the saved preferences
     * depend on these negative ids.
     */
    private ArrayAdapter<TrackManager.TrackInfo> createTrackAdapter() {
        ArrayList<TrackManager.TrackInfo> tracks = trackManager.getVisibleTracks();
        tracks.add(0, new TrackManager.TrackInfo(getActivity().getString(R.string.waypoint_current_recording), -1));
        tracks.add(0, new TrackManager.TrackInfo(getActivity().getString(R.string.waypoint_no_track), -2));

        ArrayAdapter<TrackManager.TrackInfo> trackAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, tracks);
        trackAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return trackAdapter;
    }

    /**
     * The waypointId is resolved through the waypoint cache in getWaypoint, and the location seeds
     * new waypoints and reverse geocoding. Passing -1 as rowId matches the default that getInt
     * returns, so the dialog then behaves as a create dialog.
     */
    public static WaypointEditDialog createForWaypoint(int rowId, final Location location) {
        final Bundle args = new Bundle();
        args.putInt("waypointId", rowId);
        args.putParcelable("location", location);

        WaypointEditDialog d = new WaypointEditDialog();
        d.setArguments(args);

        return d;
    }

    /**
     * The waypoint travels as a parcelable argument, and getWaypoint returns it in preference to
     * any waypointId.
     */
    public static WaypointEditDialog createForUnsavedWaypoint(final Waypoint waypoint) {
        final Bundle args = new Bundle();
        args.putParcelable("unsavedWaypoint", waypoint);

        WaypointEditDialog d = new WaypointEditDialog();
        d.setArguments(args);

        return d;
    }

    /**
     * Copies the trimmed text fields into the waypoint. Track and colour are written only when the
     * spinner has a selected item.
     */
    private void saveWaypoint(AlertDialog d, Waypoint waypoint, boolean isNew) {
        waypoint.setName(((EditText) d.findViewById(R.id.name)).getText().toString().trim());
        waypoint.setDescription(((EditText) d.findViewById(R.id.description)).getText().toString().trim());
        waypoint.setTags(((EditText) d.findViewById(R.id.tags)).getText().toString().trim());

        final Spinner trackSpinner = d.findViewById(R.id.track);
        final TrackManager.TrackInfo selectedTrack = (TrackManager.TrackInfo) trackSpinner.getSelectedItem();
        if (selectedTrack != null) {
            final int trackId = selectedTrack.id;
            waypoint.setTrackId(trackId);

            final View overrideColorButton = d.findViewById(R.id.override_color);
            // The override colour is kept in the button's tag rather than read from its
            // background; the colour picker and the saved state also store it there.
            final Integer overrideColor = (Integer) overrideColorButton.getTag();
            waypoint.setColor(overrideColor);
            waypoint.setUseTrackColor(((RadioButton) d.findViewById(R.id.use_track_color)).isChecked());

            // Only a new waypoint records its choices as defaults, so editing an existing waypoint
            // never changes what the next new one starts with.
            if (isNew) {
                preferences.edit()
                        .putInt("new_waypoint_default_track", trackId)
                        .putInt("new_waypoint_default_color", overrideColor)
                        .putBoolean("new_waypoint_default_use_color1", waypoint.usesTrackColor())
                        .apply();
            }
        }
    }

    /**
     * Linear search of the adapter by track id; when no entry matches, the spinner selection is
     * left as it was.
     */
    private void selectTrack(int trackId) {
        final ArrayAdapter<TrackManager.TrackInfo> adapter = (ArrayAdapter<TrackManager.TrackInfo>) trackSpinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).id == trackId) {
                trackSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Brings the colour controls into line with the chosen track. The override button is enabled
     * from the radio state before the track is examined.
     */
    private void updateControls() {
        overrideColorButton.setEnabled(overrideTrackRadio.isChecked());
        TrackManager.TrackInfo selectedTrack = (TrackManager.TrackInfo) trackSpinner.getSelectedItem();
        if (selectedTrack != null) {
            switch (selectedTrack.id) {
                // "No track" has no colour to follow, so override is forced and "use track colour"
                // is disabled. The setChecked call fires the radio's listener, which runs this
                // method again and enables the override button.
                case -2:
                    overrideTrackRadio.setChecked(true);
                    trackColorView.setVisibility(View.INVISIBLE);
                    useTrackColorRadio.setEnabled(false);
                    break;
                default:
                    trackColorView.setVisibility(View.VISIBLE);
                    switch (selectedTrack.id) {
                        case -1:
                            // The recording track takes its colour from the track_color
                            // preference, which defaults to yellow.
                            trackColorView.setBackgroundColor(preferences.getInt("track_color", Color.YELLOW));
                            break;
                        default:
                            Track track = trackManager.getLoadedTrack(selectedTrack.id);
                            // A track that is not loaded leaves the colour swatch at its previous
                            // colour.
                            if (track != null) {
                                trackColorView.setBackgroundColor(track.getColor());
                            }
                            break;
                    }
                    useTrackColorRadio.setEnabled(true);
                    break;
            }
        }
    }

    /**
     * Resolution order: the unsavedWaypoint argument wins; otherwise the cached waypoint for
     * waypointId; otherwise null, which callers treat as creating a new waypoint. A waypointId of
     * -1 skips the cache lookup.
     */
    Waypoint getWaypoint() {
        final int waypointId = getArguments().getInt("waypointId", -1);
        Waypoint waypoint = waypointId != -1 ? waypointManager.getCached(waypointId) : null;
        return getArguments().containsKey("unsavedWaypoint") ? getArguments().getParcelable("unsavedWaypoint") : waypoint;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For either geocode request, the spinning animation and the stored dialog reference are
        // cleared whatever the result, so the next click starts a new lookup instead of
        // cancelling.
        if (requestCode == R.id.reverse_geocode_name || requestCode == R.id.reverse_geocode_description) {
            View geocodeButton = getDialog().findViewById(requestCode);
            geocodeButton.clearAnimation();
            geocodeButton.setTag(R.id.dialog, null);
        }

        // This unbraced if governs the whole if/else chain below. A tag result returns early and
        // never reaches super.
        if (resultCode == Activity.RESULT_OK)
            if (requestCode == 1) {
                tagsInput.setText(data.getStringExtra("tags"));
                return;
            } else if (requestCode == R.id.reverse_geocode_name || requestCode == R.id.reverse_geocode_description) {
                // The geocode button's plain tag is the EditText bound to it in onCreateDialog, so
                // the address goes into the name or the description field.
                EditText fieldToSet = (EditText) getDialog().findViewById(requestCode).getTag();
                fieldToSet.setText(data.getStringExtra("address"));
            }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        Logger.debug("MyTrails", "WaypointEditDialog: onClick " + v);

        switch (v.getId()) {
            case R.id.override_color:
                // The picker opens only when a colour tag is present. The picked colour goes into
                // the tag and the background, and saveWaypoint and onSaveInstanceState read it
                // from the tag.
                if (v.getTag() != null) {
                    final ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
                    builder.setColor((Integer) v.getTag());
                    final ColorPickerDialog dialog = builder.create();
                    dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
                        @Override
                        public void onColorSelected(int dialogId, int color) {
                            overrideColorButton.setTag(color);
                            overrideColorButton.setBackgroundColor(color);
                        }

                        @Override
                        public void onDialogDismissed(int dialogId) {
                        }
                    });
                    dialog.show(getActivity().getSupportFragmentManager(), "color-picker-dialog");
                }
                break;
            case R.id.reverse_geocode_name:
            case R.id.reverse_geocode_description:
                // A dialog stored under the R.id.dialog tag marks a lookup in progress, so each
                // click toggles the lookup. The first click starts one; the next click cancels it
                // and resets the button.
                ReverseGeocodeDialog geocodeDialog = (ReverseGeocodeDialog) v.getTag(R.id.dialog);
                Waypoint waypoint = getWaypoint();
                // Uses the waypoint's own location when one exists and otherwise the location
                // argument. When neither exists, nothing starts and the else branch only clears
                // the button.
                Location location = waypoint == null ? getArguments().<Location>getParcelable("location") : waypoint.getLocation().toLocation();
                if (geocodeDialog == null && location != null) {
                    v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate));
                    // Two fallback entries are offered alongside geocoder results: the formatted
                    // coordinates and the current date and time.
                    ArrayList<SearchResult> reverseGeocodeDefaults = new ArrayList<>();
                    reverseGeocodeDefaults.add(new SearchResult(getActivity().getString(R.string.waypoint_default_name1, UnitConversion.formatLocation(getActivity(), location, PreferenceNames.getDefaultCoordinates()))));
                    reverseGeocodeDefaults.add(new SearchResult(getActivity().getString(R.string.waypoint_default_description, DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE))));
                    geocodeDialog = ReverseGeocodeDialog.newInstanceWithDefaults(location, reverseGeocodeDefaults, "reverse_dialog" + v.getId());
                    // The button id serves as the request code, which lets onActivityResult find
                    // the button and its target field.
                    geocodeDialog.setTargetFragment(this, v.getId());
                    geocodeDialog.show(getParentFragmentManager(), "reverse_geocode");
                    v.setTag(R.id.dialog, geocodeDialog);
                } else {
                    if (geocodeDialog != null)
                        geocodeDialog.cancelGeocoding();
                    v.clearAnimation();
                    v.setTag(R.id.dialog, null);
                }
                break;
            case R.id.select_tags:
                TagEditFragment tagEditDialog = TagEditFragment.newInstance(tagsInput.getText().toString());
                // Request code 1 is what onActivityResult matches to copy the edited tags back.
                tagEditDialog.setTargetFragment(this, 1);
                tagEditDialog.show(getParentFragmentManager(), "tag_dialog");
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.debug("MyTrails", "WaypointEditDialog: onCreateDialog");

        waypointManager = WaypointManager.getInstance();
        trackManager = TrackManager.getInstance();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        AlertDialog.Builder adb = DismissableAlertBuilder.create(getActivity());

        View v = getActivity().getLayoutInflater().inflate(R.layout.waypoint_edit, null);

        // Only the waypointId argument picks the title, so an unsaved waypoint passed without an
        // id gets the create title.
        adb.setTitle(getArguments().getInt("waypointId", -1) != -1 ? R.string.waypoint_edit_title : R.string.waypoint_create_title)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(v)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface idialog, int whichButton) {
                        // With no existing waypoint, a new one is built with id -2, the current
                        // time and the location argument, then saved. Failures are logged instead
                        // of propagating out of the click.
                        final Waypoint waypoint = getWaypoint();
                        if (waypoint == null) {
                            try {
                                final Waypoint newWaypoint = new Waypoint(-2);
                                newWaypoint.setTime(System.currentTimeMillis());
                                newWaypoint.setLocation(getArguments().<Location>getParcelable("location"));
                                saveWaypoint((AlertDialog) idialog, newWaypoint, true);
                                waypointManager.save(newWaypoint);
                            } catch (Throwable e) {
                                Logger.error("MyTrails", "WaypointEditDialog: onClick", e);
                            }
                        } else {
                            saveWaypoint((AlertDialog) idialog, waypoint, false);

                            // A row id of -1 means the waypoint was never stored, as with an
                            // unsaved one, so it is inserted rather than updated.
                            if (waypoint.getRowId() != -1)
                                waypointManager.update(waypoint);
                            else
                                waypointManager.save(waypoint);
                        }
                    }
                });

        trackColorView = v.findViewById(R.id.track_color);
        useTrackColorRadio = v.findViewById(R.id.use_track_color);

        overrideColorButton = v.findViewById(R.id.override_color);
        overrideColorButton.setOnClickListener(this);

        overrideTrackRadio = v.findViewById(R.id.override_track_color);
        //noinspection ConstantConditions
        overrideTrackRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.debug("MyTrails", "WaypointEditDialog: onCheckedChanged isChecked " + isChecked);
                updateControls();
            }
        });

        trackSpinner = v.findViewById(R.id.track);
        trackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Logger.debug("MyTrails", "WaypointEditDialog: onItemSelected position " + position);
                updateControls();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The adapter is set after the listener is attached, so selection changes, including the
        // initial one, go through updateControls.
        trackSpinner.setAdapter(createTrackAdapter());

        tagsInput = v.findViewById(R.id.tags);
        EditText name = v.findViewById(R.id.name);
        EditText description = v.findViewById(R.id.description);

        // Fields are filled only on first creation. On recreation they keep the state the
        // framework restores, and the override colour comes back from the saved state.
        if (savedInstanceState == null) {
            final Waypoint waypoint = getWaypoint();
            if (waypoint == null) {
                selectTrack(preferences.getInt("new_waypoint_default_track", -1));

                Location location = getArguments().getParcelable("location");
                if (location != null)
                    description.setText(getActivity().getString(R.string.waypoint_default_name1, UnitConversion.formatLocation(getActivity(), location, PreferenceNames.getDefaultCoordinates())));
                name.setText(getActivity().getString(R.string.waypoint_default_description, DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE)));

                // The default colour is red when nothing has been saved yet, and it is kept in the
                // tag for saveWaypoint.
                final int defaultColor = preferences.getInt("new_waypoint_default_color", Color.RED);
                overrideColorButton.setBackgroundColor(defaultColor);
                overrideColorButton.setTag(defaultColor);

                // updateControls runs before the radio group is checked from the preference. That
                // preference defaults to true, which means following the track colour.
                updateControls();

                final boolean useTrackColor = preferences.getBoolean("new_waypoint_default_use_color1", true);
                ((RadioGroup) v.findViewById(R.id.use_or_override)).check(useTrackColor ? R.id.use_track_color : R.id.override_track_color);
            } else {
                // Edit
                selectTrack(waypoint.getTrackId());

                name.setText(waypoint.getName());
                description.setText(waypoint.getDescription());
                tagsInput.setText(waypoint.getTags());

                // The same colour goes to both background and tag so that the picker opens at the
                // waypoint's current colour.
                overrideColorButton.setBackgroundColor(waypoint.getColor());
                overrideColorButton.setTag(waypoint.getColor());
                ((RadioGroup) v.findViewById(R.id.use_or_override)).check(waypoint.usesTrackColor() ? R.id.use_track_color : R.id.override_track_color);

                updateControls();
            }
        } else if (savedInstanceState.containsKey("overrideColor")) {
            // Restores only the override colour; the framework restores the other widgets itself.
            final int overrideColor = savedInstanceState.getInt("overrideColor");
            overrideColorButton.setBackgroundColor(overrideColor);
            overrideColorButton.setTag(overrideColor);
        }

        // The geocode buttons may be missing from the layout, hence the null checks. Each button's
        // plain tag names the EditText that onActivityResult fills.
        View reverseGeocode = v.findViewById(R.id.reverse_geocode_name);
        if (reverseGeocode != null) {
            reverseGeocode.setOnClickListener(this);
            reverseGeocode.setTag(name);
        }
        reverseGeocode = v.findViewById(R.id.reverse_geocode_description);
        if (reverseGeocode != null) {
            reverseGeocode.setOnClickListener(this);
            reverseGeocode.setTag(description);
        }

        View selectTagsButton = v.findViewById(R.id.select_tags);
        selectTagsButton.setOnClickListener(this);

        return adb.create();
    }

    /**
     * The colour is saved only when the button exists and carries a tag, which matches the
     * containsKey check in onCreateDialog.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (overrideColorButton != null && overrideColorButton.getTag() != null)
            outState.putInt("overrideColor", (Integer) overrideColorButton.getTag());
    }

    /**
     * Forwards the dismissal to the hosting activity when it listens, so the activity can react
     * after the dialog closes.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof DialogInterface.OnDismissListener)
            ((DialogInterface.OnDismissListener) getActivity()).onDismiss(dialog);
    }
}
