/*
 * A settings entry that opens the picker in DIRECTORY mode, with the intent built once at
 * construction from the XML attributes defaultValue, saveId, summaryWithPath, prompt and local.
 * The picker writes the chosen path straight to this preference's key. The shared-preferences
 * listener registered in onAttached sees that write and calls notifyChanged, so the summary, which
 * formats the stored path into a string resource, is refreshed.
 */
package com.norrelia.mytrails.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.norrelia.mytrails.R;
import com.norrelia.mytrails.compat.DocumentFileUtil;

public class FilePickerPreference extends Preference implements SharedPreferences.OnSharedPreferenceChangeListener {
    private String defaultValue = null;

    private String saveId = null;

    /**
     * -1 means no summaryWithPath attribute, and getSummary then uses the ordinary summary.
     */
    private int summaryResId = -1;

    private String prompt = null;

    private boolean localOnly = false;

    private void readAttributes(Context context, AttributeSet attrs) {
        Logger.debug("MyTrails","FilePickerPreference: init");
        if (attrs != null) {
            defaultValue = attrs.getAttributeValue(null, "defaultValue");
            saveId = attrs.getAttributeValue(null, "saveId");
            summaryResId = attrs.getAttributeResourceValue(null, "summaryWithPath", -1);
            int promptResId = attrs.getAttributeResourceValue(null, "prompt", -1);
            // The prompt attribute may be a string resource or a literal; the resource wins when
            // present.
            prompt = (promptResId == -1 ? attrs.getAttributeValue(null, "prompt") : context.getString(promptResId));
            try {
                localOnly = Boolean.parseBoolean(attrs.getAttributeValue(null, "local"));
            } catch (Exception x) {}

            Logger.debug("MyTrails","FilePickerPreference: defaultValue " + defaultValue + " - saveId " + saveId + " - summary " + summaryResId);
        }

        FilePickerBuilder builder = new FilePickerBuilder();
        builder.setMode(FilePickerBuilder.PickerMode.DIRECTORY);
        builder.setPrompt(prompt != null ? prompt : getContext().getString(R.string.pick_folder_prompt));
        builder.setButtonLabel(getContext().getString(R.string.pick_folder_button));
        builder.setExtensions("GPX");
        builder.setPreferenceKey(getKey());
        // The local attribute limits the picker to the internal browser; otherwise the builder may
        // also use the system document picker.
        builder.setPickerSource(localOnly ? FilePickerBuilder.PickerSource.INTERNAL_LOCAL : FilePickerBuilder.PickerSource.INTERNAL_OR_SAF);
        if (saveId != null)
            builder.setSaveId(saveId);
        if (defaultValue != null)
            builder.setDefaultDirectory(getPersistedString(defaultValue));

        setIntent(builder.build(getContext()));
    }

    public FilePickerPreference(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public FilePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public FilePickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        Logger.debug("MyTrails","FilePickerPreference: getSummary " + summaryResId);
        if (summaryResId != -1) {
            // Fills the summary resource with a readable form of the stored directory, or of
            // defaultValue if nothing is stored.
            return getContext().getString(summaryResId,
                    DocumentFileUtil.describePath(DocumentFileUtil.directory(getPersistedString(defaultValue))));
        }
        else
            return super.getSummary();
    }

    @Override
    public void onAttached() {
        super.onAttached();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDetached() {
        super.onDetached();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only changes to this preference's own key trigger a redraw.
        if (key.equals(getKey()))
            notifyChanged();
    }
}
