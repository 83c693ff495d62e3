/*
 * Stand-in for the Angle 2D engine (com.angle): a 2D point.
 */
package com.angle;

public class AngleVector {
    public float mX;
    public float mY;

    public AngleVector() {
    }

    public void set(float x, float y) {
        mX = x;
        mY = y;
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    public float distance(float x, float y) {
        return distance(mX, mY, x, y);
    }
}
