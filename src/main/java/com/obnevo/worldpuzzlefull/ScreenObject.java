/*
 * Base class for positioned, sized screen elements that can be shown or hidden and that pass touch
 * events to their children. The child hit by ACTION_DOWN captures every later event of that
 * gesture until ACTION_UP.
 */
package com.obnevo.worldpuzzlefull;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleObject;

import javax.microedition.khronos.opengles.GL10;

public class ScreenObject extends AngleObject
{
    protected float width;
    protected float height;
    public float x;
    public float y;
    private boolean isVisible = true;
    ScreenObject eReceiver;

    /**
     * Also reports drawing work while a child holds the touch capture, but never while this object
     * is hidden.
     */
    @Override
    public boolean hasDraw() {
        return isVisible && (eReceiver != null || super.hasDraw());
    }

    @Override
    public void draw(GL10 gl) {
        super.draw(gl);
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        if (eReceiver != null)
        {
            // The captured child also receives the ACTION_UP. The capture is cleared afterwards,
            // so the next gesture hit-tests the children again.
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                boolean eResult = eReceiver.onTouchEvent(event);

                eReceiver = null;

                return eResult;
            }

            return eReceiver.onTouchEvent(event);
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Children are tested from last to first, and the first visible hit wins. For example,
            // two overlapping buttons give the touch to the later one.
            for (int i = this.mChilds.length-1; i >= 0; i--)
            {
                if (mChilds[i] instanceof ScreenObject)
                {
                    ScreenObject Child = (ScreenObject) mChilds[i];
                    if (Child.isVisible())
                    {
                        if (event.getX() >= Child.x && event.getX() <= Child.x + Child.getWidth() &&
                                event.getY() >= Child.y && event.getY() <= Child.y + Child.getHeight())
                        {
                            eReceiver = Child;
                            return eReceiver.onTouchEvent(event);
                        }
                    }
                }
            }

            // A DOWN that hits no visible child is not consumed, and neither is any other event
            // when nothing is captured.
            return false;
        }

        return false;
    }

    public boolean in(float x, float y)
    {
        // Edges are inclusive and use getWidth()/getHeight(), so subclasses that scale their size
        // are tested at the scaled size.
        return x >= this.x && x <= this.x + getWidth() &&
                y >= this.y && y <= this.y + getHeight();
    }

    public float getWidth( )
    {
        return width;
    }

    public float getHeight( )
    {
        return height;
    }

    public void setVisible(boolean visible) { isVisible = visible; doDraw = true;}

    public boolean isVisible() { return isVisible; }

    public void setBounds(float x, float y, float width, float height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        doDraw = true;
    }

    public void setPosition(float x, float y)
    {
        this.x = x;
        this.y = y;
        doDraw = true;
    }

    public boolean keyPressed(KeyEvent event) {
        return false;
    }
}
