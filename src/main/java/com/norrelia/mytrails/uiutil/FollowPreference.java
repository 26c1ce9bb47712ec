/*
 * Shows the follow layout as the preference's widget, wires its social-link views through
 * DialogHelper when the row is bound, and lets the title wrap to three lines.
 */
package com.norrelia.mytrails.uiutil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.norrelia.mytrails.R;
import com.norrelia.mytrails.util.Logger;

public class FollowPreference extends Preference {

	public FollowPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context, attrs);
	}

	public FollowPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context, attrs);
	}

	public FollowPreference(Context context) {
		super(context);
		setup(context, null);
	}
	
	/**
	 * Every constructor calls this to set the widget layout.
	 */
	private void setup(Context context, AttributeSet attrs) {
	    setWidgetLayoutResource(R.layout.follow);
	}
	
	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		
		// Failures are logged so the title setup below still runs.
		try {
			DialogHelper.addSocialLinkListeners(getContext(), holder.itemView);
		} catch (Exception ex) {
			Logger.error("MyTrails", "FollowPreference: onBindView", ex);
		}
		
		TextView title = (TextView) holder.findViewById(android.R.id.title);
		// Lets the title use up to three lines instead of one.
		title.setMaxLines(3);
		title.setSingleLine(false);
	}
}
