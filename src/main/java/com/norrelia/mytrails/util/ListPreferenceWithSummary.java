/*
 * A list preference whose summary shows the selected entry, either alone or formatted into the
 * summary text, and is redrawn whenever the value is set.
 */
package com.norrelia.mytrails.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class ListPreferenceWithSummary extends ListPreference {
    public ListPreferenceWithSummary(Context context) {
        this(context, null);
    }

    public ListPreferenceWithSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        try {
            CharSequence entry = getEntry();
            CharSequence summary = super.getSummary();
            // A summary like "Units: %s" with entry "Metric" gives "Units: Metric"; with no
            // summary the entry alone is shown.
            if (summary == null)
                return entry;
            else
                return String.format(summary.toString(), entry);
        } catch (Exception e) {
            Logger.errorWithThrowable("MyTrails", "ListPreferenceWithSummary: " + getKey(), e);
            Logger.setStringKey("cause", getKey());
            Logger.logException(e);
            return null;
        }
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // Redraws right away so the summary shows the new entry.
        notifyChanged();
    }
}
