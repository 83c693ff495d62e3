/*
 * Stand-in for the Angle 2D engine (com.angle): not the real engine, only the members the game
 * calls. An object tree that steps, draws and hands on surface changes to its children.
 */
package com.angle;

import javax.microedition.khronos.opengles.GL10;

/**
 * In this stub, children sit in an array that is copied on each add or remove, step drops children
 * flagged mDie, and hasDraw is true if any descendant sets doDraw.
 */
public class AngleObject {
    public AngleObject[] mChilds = new AngleObject[0];
    public AngleObject mParent;
    public boolean doDraw;
    public boolean mDie;

    public AngleObject getParent() {
        return mParent;
    }

    public AngleObject addObject(AngleObject obj) {
        removeObject(obj);
        AngleObject[] childs = java.util.Arrays.copyOf(mChilds, mChilds.length + 1);
        childs[mChilds.length] = obj;
        mChilds = childs;
        obj.mParent = this;
        obj.added();
        return obj;
    }

    public void removeObject(AngleObject obj) {
        int i = java.util.Arrays.asList(mChilds).indexOf(obj);
        if (i < 0) {
            return;
        }
        AngleObject[] childs = new AngleObject[mChilds.length - 1];
        System.arraycopy(mChilds, 0, childs, 0, i);
        System.arraycopy(mChilds, i + 1, childs, i, childs.length - i);
        mChilds = childs;
        obj.mParent = null;
    }

    public void added() {
    }

    public void step(float secondsElapsed) {
        for (AngleObject child : mChilds) {
            if (child.mDie) {
                removeObject(child);
            } else {
                child.step(secondsElapsed);
            }
        }
    }

    public void draw(GL10 gl) {
        for (AngleObject child : mChilds) {
            child.draw(gl);
        }
    }

    public boolean hasDraw() {
        for (AngleObject child : mChilds) {
            if (child.hasDraw()) {
                return true;
            }
        }
        return doDraw;
    }

    public void surfaceChanged() {
        for (AngleObject child : mChilds) {
            child.surfaceChanged();
        }
    }
}
