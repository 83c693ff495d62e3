/*
 * Stand-in for the Angle 2D engine (com.angle): a text drawn with a font; sizes come from
 * measuring the text.
 */
package com.angle;

import javax.microedition.khronos.opengles.GL10;

public class AngleString {
    public AngleFont mFont;
    public String mString;
    public AngleVector mPosition = new AngleVector();
    public int mAlignment;
    public int mDisplayWidth;
    public float mScale = 1;
    public float mRed = 1, mGreen = 1, mBlue = 1, mAlpha = 1;

    public AngleString(AngleFont font, String string, int x, int y, int align) {
        mFont = font;
        mString = string;
        mPosition.set(x, y);
        mAlignment = align;
    }

    public AngleString(AngleFont font, String string, int x, int y, int align, float r, float g, float b, float a) {
        this(font, string, x, y, align);
        color(r, g, b, a);
    }

    public void set(String string) {
        mString = string;
    }

    public void color(float r, float g, float b, float a) {
        mRed = r;
        mGreen = g;
        mBlue = b;
        mAlpha = a;
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    public int getLineHeight() {
        return (int) (mFont.mHeight * mScale);
    }

    public int getWidth() {
        float width = 0;
        for (String line : lines()) {
            width = Math.max(width, mFont.mPaint.measureText(line));
        }
        return (int) (width * mScale);
    }

    public int getHeight() {
        return lines().length * getLineHeight();
    }

    private String[] lines() {
        return mString == null || mString.length() == 0 ? new String[0] : mString.split("\n");
    }

    /**
     * Draws nothing in this stub, unlike the Angle engine, which renders the string's text.
     */
    public void draw(GL10 gl) {
    }
}
