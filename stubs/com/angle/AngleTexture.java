/*
 * Stand-in for the Angle 2D engine (com.angle): a texture. Linking makes its bitmap and takes
 * its size; no GL upload is done.
 */
package com.angle;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

public class AngleTexture {
    protected AngleTextureEngine mTextureEngine;
    public int mHWTextureID = -1;
    public int mWidth;
    public int mHeight;

    public AngleTexture(AngleTextureEngine textureEngine) {
        mTextureEngine = textureEngine;
    }

    public Bitmap create() {
        return null;
    }

    public void linkToGL(GL10 gl) {
        Bitmap bitmap = create();
        if (bitmap != null) {
            mWidth = bitmap.getWidth();
            mHeight = bitmap.getHeight();
        }
        mHWTextureID = mTextureEngine.nextTextureId();
    }
}
