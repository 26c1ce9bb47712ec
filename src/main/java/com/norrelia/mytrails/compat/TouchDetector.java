/*
 * Routes a view's touch events to a MapRenderer. A finished gesture is reported on ACTION_UP, and
 * then each event goes through a three-finger swipe detector, a scale detector and a general
 * gesture detector, whose callbacks all forward to the renderer.
 */
package com.norrelia.mytrails.compat;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.norrelia.mytrails.MapRenderer;
import com.norrelia.mytrails.uiutil.ThreeFingerSwipeDetector;
import com.norrelia.mytrails.util.Logger;

import androidx.core.view.GestureDetectorCompat;

/**
 * Handle touch events and map gestures.
 *
 */
public class TouchDetector implements View.OnTouchListener {
	public static final String TAG = "TouchDetector: ";
	GestureDetectorCompat gestureDetectorMap;
	MapRenderer mr;
	ScaleGestureDetector gestureDetectorScale;
	ThreeFingerSwipeDetector threeFingerSwipeDetector;

	public TouchDetector(Context context, MapRenderer mr) {
		gestureDetectorMap = new GestureDetectorCompat(context, mr.gestureListener);
		this.mr = mr;

		// The scale callbacks pass only the focus point and scale factor on to mr.scaleListener,
		// so the renderer never sees the detector itself.
		gestureDetectorScale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return mr.scaleListener.onScaleBegin(detector.getFocusX(), detector.getFocusY());
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				return mr.scaleListener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				mr.scaleListener.onScaleEnd();
			}
		});

		threeFingerSwipeDetector = new ThreeFingerSwipeDetector(context, new ThreeFingerSwipeDetector.OnSwipeListener() {
			@Override
			public boolean onSwipe(ThreeFingerSwipeDetector threeFingerSwipeDetector) {
				return mr.onThreeFingerSwipe(threeFingerSwipeDetector);
			}

		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Masking removes the pointer index bits, so ACTION_UP matches only when the last finger
		// leaves.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				mr.onTouchUp();
				break;
			default:
				break;
		}

		try {
			// A handled three finger swipe skips the scale and map detectors
			boolean retval = this.threeFingerSwipeDetector.onTouchEvent(event);
			// The non-short-circuit | makes both detectors see every event, so each keeps its own
			// gesture state even when the other reports the event handled.
			retval = retval || (this.gestureDetectorScale.onTouchEvent(event) | this.gestureDetectorMap.onTouchEvent(event));
			return retval;
		} catch (Exception e) {
			Logger.errorWithThrowable("MyTrails", TAG, e);
			// After a detector throws, the event is still reported as consumed.
			return true;
		}
	}
}
