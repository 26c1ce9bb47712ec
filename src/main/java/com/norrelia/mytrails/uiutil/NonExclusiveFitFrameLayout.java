package com.norrelia.mytrails.uiutil;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

// applies the system window insets without the bottom one and does not consume them
public class NonExclusiveFitFrameLayout extends FrameLayout {
    public NonExclusiveFitFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
    	Rect adjusted = new Rect(insets);
    	adjusted.bottom = 0;
    	super.fitSystemWindows(adjusted);
    	return false;
    }
    
}
