/*
 * Tints the button with the primary_dark color while it is pressed and removes the tint otherwise.
 */
package com.norrelia.mytrails.uiutil;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.norrelia.mytrails.R;

public class HiliteImageButton extends AppCompatImageButton {

	public HiliteImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		
		if (pressed) {
			// The color-int form of setColorFilter uses SRC_ATOP, so the whole image takes the
			// color.
			setColorFilter(ContextCompat.getColor(getContext(), R.color.primary_dark));
		} else {
			setColorFilter(null);
		}
	}
}
