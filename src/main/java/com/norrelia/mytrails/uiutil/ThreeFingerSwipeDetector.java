/*
 * Recognizes a three-finger swipe from the MotionEvents passed to onTouchEvent, using a state
 * machine: 0 is idle, 1 is tracking after the third finger lands, and 2 means evaluated and
 * waiting for the last finger to lift. When the first finger lifts, each finger's movement is
 * matched to its start by pointer id. If all three moved mainly along one axis by more than 50dp,
 * and their summed movement on that axis exceeds 150dp, the direction is set and the listener is
 * called. Direction is reset to 0 right afterwards, so getDirection is meaningful only inside
 * onSwipe.
 */
package com.norrelia.mytrails.uiutil;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

/**
 * Detects 3-finger swipes on devices that support at least 3-finger multi-touch
 */

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class ThreeFingerSwipeDetector {

    public interface OnSwipeListener {
        boolean onSwipe(ThreeFingerSwipeDetector threeFingerSwipe);
    }

    int state = 0;
    /**
     * From the code: 1 is up (summed y at most 0), 2 is down, 3 is right (summed x positive) and 4
     * is left.
     */
    int direction = 0;
    /**
     * startX, startY and pointerIds are filled by pointer index at the moment the third finger
     * lands; pointerIds maps each slot back to its finger.
     */
    int[] startX = new int[3];
    int[] startY = new int[3];
    int[] pointerIds = new int[3];
    OnSwipeListener listener = null;
    float density = 1;

    public int getDirection() {
        return direction;
    }

    public ThreeFingerSwipeDetector(Context context, OnSwipeListener listener) {
        this.listener = listener;
        density = context.getResources().getDisplayMetrics().density;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // Tracking starts only when a pointer goes down and the count becomes exactly 3 while
        // idle.
        if (state == 0 && action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 3) {
            state = 1;
            for (int i = 0; i < 3; i++) {
                startX[i] = (int) event.getX(i);
                startY[i] = (int) event.getY(i);
                pointerIds[i] = event.getPointerId(i);
            }
        } else if (state == 1 && action == MotionEvent.ACTION_POINTER_UP) {
            // Setting state 2 before evaluating means each gesture is evaluated once, on the first
            // finger lift only.
            state = 2;
            int[] xDeltas = new int[3];
            int[] yDeltas = new int[3];
            int xRight = 0;
            int xDist = 0;
            int yDist = 0;
            // Fingers are matched by pointer id because pointer indices can differ between events;
            // the lifting finger is still included in the ACTION_POINTER_UP event.
            for (int i = 0; i < 3; i++) {
                int n = event.getPointerId(i);
                for (int j = 0; j < 3; j++) {
                    if (pointerIds[j] != n)
                        continue;
                    xDeltas[i] = (int) event.getX(i) - startX[j];
                    yDeltas[i] = (int) event.getY(i) - startY[j];
                    xDist += xDeltas[i];
                    yDist += yDeltas[i];
                    // A finger that moved 50dp or less neither adds to nor subtracts from xRight,
                    // so ±3 needs all three fingers to pass the threshold. For example, at density
                    // 2 with each finger moving 120px right and 10px down, xRight is 3 and xDist
                    // is 360, which exceeds 300, giving direction 3.
                    if (Math.max(Math.abs(xDeltas[i]), Math.abs(yDeltas[i])) > density * 50f)
                        if (Math.abs(xDeltas[i]) > Math.abs(yDeltas[i]))
                            xRight++;
                        else
                            xRight--;
                    break;
                }
            }
            if (xRight == 3) {
                if (Math.abs(xDist) > density * 150) {
                    direction = xDist <= 0 ? 4 : 3;
                    if (listener != null)
                        listener.onSwipe(this);
                }
            } else if (xRight == -3) {
                if (Math.abs(yDist) > density * 150) {
                    direction = yDist <= 0 ? 1 : 2;
                    if (listener != null)
                        listener.onSwipe(this);
                }
            }
            // Cleared after the listener returns, so no stale direction leaks into later gestures.
            direction = 0;

        } else if (state == 2 && action == MotionEvent.ACTION_UP && event.getPointerCount() == 1) {
            state = 0;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            state = 0;
        }
        // Events are claimed while a gesture is tracked or evaluated, except ACTION_UP and
        // ACTION_POINTER_UP, which are never claimed.
        return state != 0 && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP;
    }

}
