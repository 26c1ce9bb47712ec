package com.norrelia.mytrails.uiutil;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

// applies the system window insets but does not consume them
public class NonExclusiveFitLinearLayout extends LinearLayout {
    public NonExclusiveFitLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
    	super.fitSystemWindows(insets);
    	return false;
    }
    
}
