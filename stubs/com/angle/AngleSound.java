/*
 * Stand-in for the Angle 2D engine (com.angle): a sound. There is no audio device here, so it
 * only keeps whether it plays and at what volume.
 */
package com.angle;

import android.content.Context;

public class AngleSound extends AngleObject {
    public int mResourceId;
    public float mVolume = 1;
    private boolean mPlaying;

    public AngleSound(Context context, int resourceId) {
        mResourceId = resourceId;
    }

    public void play() {
        play(1);
    }

    public void play(float volume) {
        mVolume = volume;
        mPlaying = true;
    }

    public void stop() {
        mPlaying = false;
    }

    public boolean isPlaying() {
        return mPlaying;
    }
}
