package com.norrelia.mytrails.uiutil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.m;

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
	
	private void setup(Context context, AttributeSet attrs) {
	    B0(R.layout.follow);
	}
	
	@Override
	public void R(m holder) {
		super.R(holder);
		
		try {
			DialogHelper.addSocialLinkListeners(k(), holder.a);
		} catch (Exception ex) {
			Logger.error("MyTrails", "FollowPreference: onBindView", ex);
		}
		
		TextView title = (TextView) holder.N(android.R.id.title);
		title.setMaxLines(3);
		title.setSingleLine(false);
	}
}
