/*
 * Stand-in for the Angle 2D engine (com.angle): an activity that owns the engine's surface view.
 */
package com.angle;

import android.app.Activity;
import android.os.Bundle;

public class AngleActivity extends Activity {
    public AngleSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGLSurfaceView = new AngleSurfaceView(this);
    }
}
