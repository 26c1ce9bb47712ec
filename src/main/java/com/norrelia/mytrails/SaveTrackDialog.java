/*
 * Builds a track-save dialog from a layout chosen by the caller, optionally pre-fills it from the
 * recorder's current track, and reports the user's choice by posting a SaveTrackEvent on the
 * default EventBus with the caller's listenerId, a status and a snapshot of the dialog's fields.
 * Tag selection opens TagEditFragment with request code 1, and reverse geocoding opens
 * ReverseGeocodeDialog with the clicked button's view id as request code. Both return through
 * onActivityResult, which writes into tagsEdit or into the EditText stored as the button's tag.
 * Each reverse-geocode button keeps its running lookup under the R.id.dialog tag, so a click
 * toggles between starting and cancelling.
 */
package com.norrelia.mytrails;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norrelia.mytrails.compat.DismissableAlertBuilder;
import com.norrelia.mytrails.iap.PurchaseActivity;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;

/**
 * Serves as the listener for the dialog's buttons (onClick with a status) and for the tag and
 * reverse-geocode views inside the layout (onClick with a View).
 */
public class SaveTrackDialog extends DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener {
    /**
     * Set in onCreateDialog and handed to ReverseGeocodeDialog.startGeocoding when a lookup
     * starts.
     */
    SharedPreferences preferences;
    /**
     * Stays null when the chosen layout has no save_tags field, so every use other than the
     * request-code-1 result is null-guarded.
     */
    private EditText tagsEdit;

    /**
     * Every option is kept in the fragment arguments so a recreated dialog rebuilds the same way;
     * a messageId of 0 means no message, and listenerId is copied into every posted event so
     * receivers can tell which caller the result belongs to.
     */
    public static SaveTrackDialog newInstance(int layoutId, int titleId, int messageId, int listenerId, boolean dontSaveButton, boolean forCurrentRecording) {
        Bundle arguments = new Bundle();
        arguments.putInt("layoutId", layoutId);
        arguments.putInt("titleId", titleId);
        arguments.putInt("messageId", messageId);
        arguments.putInt("listenerId", listenerId);
        arguments.putBoolean("dontSaveButton", dontSaveButton);
        arguments.putBoolean("forCurrentRecording", forCurrentRecording);
        SaveTrackDialog fragment = new SaveTrackDialog();
        fragment.setArguments(arguments);

        return fragment;
    }

    private EditText nameEdit;
    /**
     * Taken from the recorder in onCreateDialog; reverse geocoding reads its samples.
     */
    private Track recording;

    static AtomicInteger requestCounter = new AtomicInteger();

    /**
     * Each call returns the current counter value and then increments it atomically, so successive
     * calls give 0, 1, 2 and so on, with no repeats across threads.
     */
    public static int nextRequestCode() {
        return requestCounter.getAndIncrement();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handled only while the fragment is attached and the dialog exists, because
        // the handling looks up views through getDialog().
        if (!isDetached() && getDialog() != null) {
            Logger.debug("MyTrails", "SaveTrackDialog: onActivityResult " + requestCode + " - " + resultCode + " - " + AppUtil.describeIntent(data));
                // For reverse geocoding the request code equals the button's view id, so
                // findViewById(requestCode) finds that button; stopping its animation and clearing
                // R.id.dialog returns it to idle whatever the result code, so the next click
                // starts a new lookup instead of cancelling.
                if (requestCode == R.id.reverse_geocode_name || requestCode == R.id.reverse_geocode_description) {
                    View reverse = getDialog().findViewById(requestCode);
                    reverse.clearAnimation();
                    reverse.setTag(R.id.dialog, null);
                }
                if (resultCode == Activity.RESULT_OK) {
                    // request code 1 is the tag selection dialog
                    if (requestCode == 1) {
                        // TagEditFragment delivers the chosen tags as one comma-joined string
                        // under the "tags" extra.
                        tagsEdit.setText(data.getStringExtra("tags"));
                        return;
                    } else if (requestCode == R.id.reverse_geocode_name || requestCode == R.id.reverse_geocode_description) {
                        // The button's plain tag holds the target field set in onCreateDialog:
                        // nameEdit for the name button, the description field for the other.
                        EditText edit = (EditText) getDialog().findViewById(requestCode).getTag();
                        edit.setText(data.getStringExtra("address"));
                    }
                }
            // Reached for every result except a successful tag selection, which returns early.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Immutable in its identity fields and filled at construction time, so receivers see the field
     * values as they were when the button was pressed or the dialog was cancelled.
     */
    public static class SaveTrackEvent {
        public final int listenerId, status;
        public final AlertDialog dialog;
        public String name = null, description = null;
        public boolean normalize = false;
        public boolean normalizeLater = false;
        public float rating = 0;
        public String tags = null;

        /**
         * save_name is read without a null check, so every layout used here must contain it; the
         * other widgets are optional, and when one is absent its field keeps its default of null,
         * false or 0.
         */
        public SaveTrackEvent(int listenerId, int status, AlertDialog dialog) {
            this.listenerId = listenerId;
            this.status = status;
            this.dialog = dialog;
            EditText desc = (EditText) dialog.findViewById(R.id.save_description);
            CheckBox norm = (CheckBox) dialog.findViewById(R.id.normalize);
            CheckBox lat = (CheckBox) dialog.findViewById(R.id.normalize_later);
            RatingBar rating = (RatingBar) dialog.findViewById(R.id.rating);
            EditText tags = (EditText) dialog.findViewById(R.id.save_tags);

            name = ((EditText) dialog.findViewById(R.id.save_name)).getText().toString();
            if (desc != null)
                description = desc.getText().toString();
            if (norm != null)
                normalize = norm.isChecked();
            if (lat != null)
                normalizeLater = lat.isChecked();
            if (rating != null)
                this.rating = rating.getRating();
            if (tags != null)
                this.tags = tags.getText().toString();
        }

        @Override
        public String toString() {
            return "Event{" +
                    "listenerId=" + listenerId +
                    ", status=" + status +
                    ", dialog=" + dialog +
                    ", name='" + name + '\'' +
                    ", description='" + description + '\'' +
                    ", normalize=" + normalize +
                    ", normalizeLater=" + normalizeLater +
                    ", rating=" + rating +
                    ", tags=" + tags +
                    '}';
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // status 3 reports a cancelled dialog
        EventBus.getDefault().post( new SaveTrackEvent(getArguments().getInt("listenerId"), 3, (AlertDialog) dialog) );
    }

    /**
     * status is the DialogInterface button constant of the pressed button, passed through
     * unchanged to the event.
     */
    @Override
    public void onClick(DialogInterface dialog, int status) {
        EventBus.getDefault().post( new SaveTrackEvent(getArguments().getInt("listenerId"), status, (AlertDialog) dialog) );
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.debug("MyTrails", "SaveTrackDialog: onCreateDialog");
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout is chosen by the caller, so each findViewById below except save_name and
        // normalize_later may return null.
        View view = inflater.inflate(getArguments().getInt("layoutId"), null);

        nameEdit = (EditText) view.findViewById(R.id.save_name);

        // The name is revalidated after every edit, including the programmatic setText during
        // pre-filling.
        nameEdit.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
                MyTrails.validateSaveLocation(getActivity(), nameEdit);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        CheckBox normalize = (CheckBox) view.findViewById(R.id.normalize);
        final CheckBox normalizeLater = (CheckBox) view.findViewById(R.id.normalize_later);
        if (normalize != null) {
            // normalize_later is enabled only while normalize is checked, and unchecking normalize
            // also clears it; the layout must contain normalize_later whenever it contains
            // normalize.
            normalize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    normalizeLater.setEnabled(b);
                    if (!b)
                        normalizeLater.setChecked(false);
                }
            });
            // Without pro, the pro view is shown and launches the purchase flow, and normalize is
            // forced off; because the listener is already attached, this change also disables and
            // clears normalize_later.
            if (!MyTrailsApp.isPro()) {
                View pro = view.findViewById(R.id.pro);
                pro.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PurchaseActivity.launchPurchase(getActivity(), "pro.pe");
                    }
                });
                pro.setVisibility(View.VISIBLE);
                normalize.setEnabled(false);
                normalize.setChecked(false);
            }
            // Sets the initial state directly, because the listener does not fire when normalize
            // is already unchecked.
            normalizeLater.setEnabled(normalize.isChecked());
        }

        // Both buttons use this fragment as listener, so they arrive in onClick(DialogInterface,
        // int) and post an event.
        AlertDialog.Builder builder = DismissableAlertBuilder.create(getActivity())
            .setView(view)
            .setTitle(getArguments().getInt("titleId"))
            .setIcon(android.R.drawable.ic_dialog_info)
            .setCancelable(true)
            .setPositiveButton(R.string.save_save, this)
            .setNegativeButton(android.R.string.cancel, this);

        int messageId = getArguments().getInt("messageId");
        if (messageId != 0)
            builder.setMessage(messageId);

        // "Don't save" asks for confirmation first; yes reports BUTTON_NEUTRAL and no reports
        // BUTTON_NEGATIVE against the outer save dialog, so receivers treat "no" like the Cancel
        // button.
        if (getArguments().getBoolean("dontSaveButton"))
            builder.setNeutralButton(R.string.dont_save, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {

                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.clear_title)
                            .setMessage(R.string.clear_message)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(true)
                            .setPositiveButton(R.string.clear_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface idialog, int id) {
                                    SaveTrackDialog.this.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                                }
                            })
                            .setNegativeButton(R.string.clear_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface idialog, int id) {
                                    SaveTrackDialog.this.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                                }
                            })
                            .create().show();
                }
            });

        // Created before the focus and editor listeners below because they all reach the dialog's
        // window or buttons.
        final AlertDialog dialog = builder.create();

        // Once the name field gains focus, the soft keyboard is forced to stay visible.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Logger.debug("MyTrails", "SaveTrackDialog: onFocusChange " + hasFocus);
                if (hasFocus)
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        final EditText description = (EditText) view.findViewById(R.id.save_description);
        if (description != null)
            description.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    Logger.debug("MyTrails", "SaveTrackDialog: onFocusChange " + hasFocus);
                    if (hasFocus)
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });

        tagsEdit = (EditText) view.findViewById(R.id.save_tags);
        if (tagsEdit != null)
            tagsEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    Logger.debug("MyTrails", "SaveTrackDialog: onEditorAction "+event);
                    // Done on the keyboard presses Save, producing the same positive event as
                    // tapping the button.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                        return true;
                    }
                    return false;
                }
            });

        View selectTags = view.findViewById(R.id.select_tags);
        if (selectTags != null)
            selectTags.setOnClickListener(this);

        View reverseGeocode = view.findViewById(R.id.reverse_geocode_name);
        if (reverseGeocode != null) {
            reverseGeocode.setOnClickListener(this);
            // The plain tag links the button to the field its result fills; the separate
            // R.id.dialog tag holds the running lookup.
            reverseGeocode.setTag(nameEdit);
        }

        View reverseGeocodeDescription = view.findViewById(R.id.reverse_geocode_description);
        if (reverseGeocodeDescription != null) {
            reverseGeocodeDescription.setOnClickListener(this);
            reverseGeocodeDescription.setTag(description);
        }

        recording = MyTrailsApp.getRecorder() != null ? MyTrailsApp.getRecorder().getTrack() : null;

        // Pre-fills only on first creation; after a restore, savedInstanceState is non-null and
        // the views keep the user's edits.
        if (recording != null && getArguments().getBoolean("forCurrentRecording") && savedInstanceState == null) {
            String recordingName = recording.getName();
            if (recordingName != null)
                nameEdit.setText(recordingName);

            MyTrails.validateSaveLocation(getActivity(), nameEdit);

            String rDescription = recording.getDescription();
            if (rDescription != null)
                if (description != null)
                    description.setText(rDescription);

            String rTags = recording.getTags();
            if (rTags != null && tagsEdit != null)
                tagsEdit.setText(rTags);

            RatingBar rating = (RatingBar) view.findViewById(R.id.rating);
            // The rating bar is used without a null check, so layouts opened for the current
            // recording must include it.
            rating.setRating(recording.getRating());
        }

        // Resizes the dialog instead of letting the keyboard cover it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        ReverseGeocodeDialog rgd;
        switch (v.getId()) {
            case R.id.select_tags:
                // The current text is passed so existing tags start checked; target request code 1
                // is what onActivityResult matches.
                TagEditFragment fragment = TagEditFragment.newInstance(tagsEdit.getText().toString());
                fragment.setTargetFragment(SaveTrackDialog.this, 1);
                fragment.show(getParentFragmentManager(), "tag_dialog");
                break;
            case R.id.reverse_geocode_name:
            case R.id.reverse_geocode_description:
                // A null R.id.dialog tag means the button is idle, so the click starts a lookup;
                // otherwise the click cancels the running one.
                rgd = (ReverseGeocodeDialog) v.getTag(R.id.dialog);
                if (rgd == null) {
                    v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate));
                    // The view id is part of the fragment tag, so name and description lookups get
                    // distinct tags.
                    rgd = ReverseGeocodeDialog.newExtentsInstance(recording.getSamples(), "reverse_dialog" + v.getId());
                    // Using the view id as request code lets onActivityResult find the button
                    // again.
                    rgd.setTargetFragment(this, v.getId());
                    rgd.startGeocoding(preferences, getParentFragmentManager());
                    v.setTag(R.id.dialog, rgd);
                } else {
                    rgd.cancelGeocoding();
                    v.clearAnimation();
                    v.setTag(R.id.dialog, null);
                }
                break;
        }
    }
}
