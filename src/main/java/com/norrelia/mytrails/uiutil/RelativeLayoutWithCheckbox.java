/*
 * Forwards Checkable calls to the child with id checkBox, found once inflation finishes; without
 * that child, isChecked returns false and setChecked and toggle do nothing.
 */
package com.norrelia.mytrails.uiutil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.norrelia.mytrails.R;

public class RelativeLayoutWithCheckbox extends RelativeLayout implements Checkable {

	Checkable checkBox;
	
	public RelativeLayoutWithCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	@Override
	public boolean isChecked() {
		return checkBox != null && checkBox.isChecked();
	}
	

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The child must implement Checkable, or this cast throws.
		checkBox = (Checkable) findViewById(R.id.checkBox);
	}


	@Override
	public void setChecked(boolean checked) {
		if (checkBox != null) {
			checkBox.setChecked(checked);
		}
	}

	@Override
	public void toggle() {
		if (checkBox != null) {
			checkBox.toggle();
		}
	}

}
