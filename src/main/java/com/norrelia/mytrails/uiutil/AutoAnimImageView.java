/*
 * Runs any AnimationDrawable set as the image or the background only while the view is visible and
 * its window has focus, and stops it otherwise. Visibility and focus changes both lead to
 * updateAnimation, which recomputes that condition and applies it to both drawables.
 */
package com.norrelia.mytrails.uiutil;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.norrelia.mytrails.util.Logger;


public class AutoAnimImageView extends AppCompatImageView {

	public AutoAnimImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	private void setAnimationRunning(Drawable drawable, boolean running) {
		// Drawables of other types are left untouched.
		if (drawable instanceof AnimationDrawable) {
			@SuppressWarnings("all")
			AnimationDrawable anim = (AnimationDrawable) drawable;
			if (running) {
				anim.start();
			} else {
				anim.stop();
			}
		}
	}
	
	private void updateAnimation() {
		boolean animate = getVisibility() == View.VISIBLE && hasWindowFocus();
		setAnimationRunning(getDrawable(), animate);
		setAnimationRunning(getBackground(), animate);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// calls the parent's onVisibilityChanged
		try {
			// An exception from the parent's handler is logged so updateAnimation still runs.
			super.onVisibilityChanged(changedView, visibility);
		} catch (Throwable t) {
			Logger.error("MyTrails", "AutoAnimImageView: ", t);
		}
		
		updateAnimation();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		updateAnimation();
	}
}
