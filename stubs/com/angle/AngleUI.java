/*
 * Stand-in for the Angle 2D engine (com.angle): the root object of a screen, which gets the
 * surface's touches.
 */
package com.angle;

import android.view.MotionEvent;

public class AngleUI extends AngleObject {
    public AngleActivity mActivity;
    public AngleObject modal;

    public AngleUI(AngleActivity activity) {
        mActivity = activity;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
