/*
 * Stand-in for the Angle 2D engine (com.angle): a font, which measures text with a Paint.
 */
package com.angle;

import android.graphics.Paint;
import android.graphics.Typeface;

public class AngleFont {
    public AngleTexture mTexture;
    public int mHeight;
    Paint mPaint = new Paint();

    public AngleFont(AngleTextureEngine textureEngine, Typeface typeface, int size) {
        mTexture = new AngleTexture(textureEngine);
        mHeight = size;
        mPaint.setTypeface(typeface);
        mPaint.setTextSize(size);
    }
}
