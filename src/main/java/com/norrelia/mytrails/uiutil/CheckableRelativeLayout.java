/*
 * Shows its checked flag by drawing itself in the pressed state, so pressed-state drawables double
 * as the checked highlight.
 */
package com.norrelia.mytrails.uiutil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
	
	private static final int[] PRESSED_STATE = new int[] { android.R.attr.state_pressed };
	
	boolean checked = false;
	
	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	@Override
	public boolean isChecked() {
		return checked;
	}
	

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Requests one extra state slot so the pressed state can be merged in when checked.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
		    mergeDrawableStates(drawableState, PRESSED_STATE);
		}
		return drawableState;
	}
	
	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// Rebuilds the drawable state so onCreateDrawableState applies the new flag.
		refreshDrawableState();
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

}
