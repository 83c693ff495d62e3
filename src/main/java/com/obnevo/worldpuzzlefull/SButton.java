/*
 * Draws a tappable button from an image region of a UI texture, a text label, or both, and
 * animates its scale and opacity. A press inside grows it, and a release inside calls
 * pressListener.itemPressed(id, this). Each frame, step() runs the scale animation, fade-in,
 * fade-out removal, timed removal and blinking, and draw() renders the scale and alpha that step()
 * leaves. The size comes from the btn region when one is given, and otherwise from the measured
 * label.
 */
package com.obnevo.worldpuzzlefull;

import android.view.MotionEvent;

import com.angle.AngleFont;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class SButton extends ScreenObject
{
    /**
     * Image regions for btn: init() takes the absolute values of entries 2 and 3 as width and
     * height, and draw() hands the whole array to G.draw.
     */
    public static int[] RESET = new int[]{0,128,127,-128};
    public static int[] EXIT = new int[]{128,128,128,-128};
    public static int[] HELP = new int[]{256,128,128,-128};

    public static int[] MENU = new int[]{384,128,127,-127};
    public static int[] NEXT = new int[]{0,687,335,-95};
    public static int[] NEXT_RU = new int[]{0,799,335,-95};
    int[] btn;
    int[] bbb = new int[]{1,1,1,-1};
    float mBaseScale = 1f;
    float mTextScale = 1f;
	float scale = 0.8f;
	float scaleStep = 0.2f;
    private boolean mBlinking;
    /**
     * Seconds left before a timed removal. mSlowRemoveSpeed is the opacity change per step: a
     * positive value fades in, and a negative one fades out and then removes the button.
     */
    float mSlowRemoveTime = 0;
    float mSlowRemoveSpeed;
    /**
     * Animated opacity from 0 to 1, shared by fades and blinking; alphaMod multiplies it when
     * drawing.
     */
    float alphaBlink = 1f;
    float alphaBlinkStep = 0.05f;
    float alphaMod = 1;
    AngleString aText;
    public boolean noTextScale = false;
    public boolean drawLight;
    public int vAlign = 1;
    int texture = 0;

	boolean hookEvent = false;
	IPressButton pressListener;
	int id;

	private long mPressDelay;

    public SButton(int[] btn, int id, IPressButton pressListener, int texture)
    {
        this.texture = texture;
        this.pressListener = pressListener;
        this.drawLight = true;
        this.id = id;
        this.btn = btn;
        init();
    }

    public SButton(int[] btn, int id, IPressButton pressListener)
    {
        this.pressListener = pressListener;
        this.drawLight = true;
        this.id = id;
        this.btn = btn;
        init();
    }

    /**
     * A label-only button, sized from its text. A non-zero slowRemove starts it transparent and
     * fades it in by 1/slowRemove per step. For example, 20 gives +0.05 per step and full opacity
     * after 20 steps.
     */
    public SButton(int type, int id, String text, IPressButton pressListener, boolean drawLight, int slowRemove, float textScale, AngleFont font, boolean noTextScale)
    {

        this.pressListener = pressListener;
        this.drawLight = drawLight;
        this.id = id;
        this.noTextScale = noTextScale;
        this.mTextScale = textScale;
        if (text != null)
        {
            aText = new AngleString(font, text, 0,0, 1);
        }

        if (slowRemove != 0)
        {
            this.alphaBlink = 0;
            this.mSlowRemoveSpeed = 1f/slowRemove;
        }

        init();
    }

    public SButton(int[] btn, int id, String text, int vAlign, IPressButton pressListener)
    {
        this.pressListener = pressListener;
        this.drawLight = true;
        this.id = id;
        this.btn = btn;
        this.vAlign = vAlign;

        if (text != null)
        {
            aText = new AngleString(Game.mainFont, text, 0,0, 1);
            aText.color(0,0,0, 0.8f);
            aText.setScale(0.8f);
        }
        init();
    }
	
	@Override
    public void draw(GL10 gl)
    {
        if (!isVisible())
        {
            super.draw(gl);
            return;
        }

        // 0 picks Game.mUITexture and 1 picks Game.mUITexture2_1; any other value binds nothing
        // here.
        switch (texture)
        {
            case 0: G.bindTexture(Game.mUITexture, gl, GL10.GL_LINEAR); break;
            case 1: G.bindTexture(Game.mUITexture2_1, gl, GL10.GL_LINEAR); break;
        }

        // The scaled image is centred on the unscaled box. Width 100 at scale 1.1 gives sc1 110
        // and dx -5, so the image grows by 5 on each side.
        float sc1 = getWidth()*scale;
        float sc2 = getHeight()*scale;

        float dx = - sc1/2 + getWidth()/2;
        float dy = - sc2/2 + getHeight()/2;

        gl.glColor4f(1,1, 1, alphaBlink * alphaMod);

        // Lit, fully opaque buttons draw with GL_ONE source blending. The same test below restores
        // the usual alpha blend, and nothing in between changes alphaBlink, so both tests agree.
        if (drawLight & alphaBlink == 1f)
        {
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        }

        if (btn != null)
        {
            G.draw(gl, btn, x+dx, y+dy, sc1, sc2);
        }




        if (aText != null)
        {
            aText.mAlpha = alphaBlink * alphaMod;
            aText.mPosition.mX = x+getWidth()/2;

            switch (vAlign)
            {
                case 0: //top
                {
                    aText.mPosition.mY = y;
                }break;

                case 1: //center
                {
                    aText.mPosition.mY = y + (getHeight()/2 - aText.getHeight()/2);
                }break;

                case 2: // bottom
                {
                    aText.mPosition.mY = y + (getHeight());
                }break;
            }

            aText.draw(gl);
        }

        if (drawLight & (alphaBlink == 1f))
        {
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        }

        doDraw = false;
        super.draw(gl);
    }

    @Override
    public void added()
    {
        // Puts the button at rest: scale 1, fully opaque, with no fade or timed removal pending.
        scale = 1;
        scaleStep = 0f;
        alphaBlink = 1;
        mSlowRemoveSpeed = 0f;
        mSlowRemoveTime = 0;
        super.added();
    }

    @Override
	public boolean onTouchEvent(MotionEvent event)
    {
        // Invisible or fully transparent buttons, such as one at the start of a fade-in, ignore
        // touches.
        if (!isVisible() || alphaBlink == 0) return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
        	// Only a press inside the bounds is captured. It starts the grow animation and claims
        	// the later MOVE and UP events.
        	if (pressListener != null && event.getX() >= x && event.getX() <= x + getWidth() &&
    			event.getY() >= y && event.getY() <= y + getHeight())
        	{
                scaleStep = 0.02f;
        		hookEvent = true;
        	}
        	else
        	{
        		return false;
        	}
        }
        else if (hookEvent && event.getAction() == MotionEvent.ACTION_UP)
    	{
            // A release always starts shrinking the button and consumes the event, even when the
            // touch ends outside.
            scaleStep = -0.02f;
    		hookEvent = false;
    		if (pressListener != null && in(event.getX(), event.getY()))
    		{
                // The listener fires only if 100 ms have passed since the last inside release, no
                // fade or timed removal is pending, and the button still has a parent. mPressDelay
                // is updated on every inside release, whether the listener fired or not.
                if ((System.currentTimeMillis() - mPressDelay) > 100)
                {
                    if (mSlowRemoveSpeed == 0f && mSlowRemoveTime == 0 && getParent() != null)
                    {
                        DBUtil.mLastErrInfo = "SButton Press: " + (aText != null ? aText.mString : id);
                        pressListener.itemPressed(id, this);
                    }
                }

                mPressDelay = System.currentTimeMillis();
    		}
    		
    		return true;
    	}
        else if (hookEvent && event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // Sliding back in at rest size regrows the button, and sliding out at full size
            // shrinks it. scaleStep must be 0, so a running animation is never reversed.
            if (in(event.getX(), event.getY()) && scale <= 1 && scaleStep == 0f)
            {
                scaleStep = 0.02f;
            } else if (!in(event.getX(), event.getY()) && scale >= 1.1f && scaleStep == 0f)
            {
                scaleStep = -0.02f;
            }
        }
        return hookEvent;
	}

    @Override
	public float getWidth( )
    {
        return width * mBaseScale * AngleSurfaceView.rScaleX;
    }

    @Override
	public float getHeight( )
    {
        return height * mBaseScale * AngleSurfaceView.rScaleY;

    }

    @Override
    public void step(float sec)
    {
        if (!isVisible())
        {
            super.step(sec);
            return;
        }

        // A button measured at zero width is measured again each step until it has a size.
        if (this.width == 0)
        {
            init();
        }

        // These branches are exclusive, in priority order: fade, then timed removal, then
        // blinking. Fades change opacity by a fixed amount per step, not per second.
        if (mSlowRemoveSpeed != 0)
        {
            alphaBlink += mSlowRemoveSpeed;

            if (alphaBlink <= 0 && mSlowRemoveSpeed < 0 && getParent() != null)
            {
                getParent().removeObject(this);
            }

            else if (alphaBlink >= 1f && alphaBlink > 0)
            {
                mSlowRemoveSpeed = 0;
            }

            doDraw = true;
        }
        else if (mSlowRemoveTime > 0)
        {
            mSlowRemoveTime -= sec;
            if (mSlowRemoveTime <= 0) {
                mSlowRemoveTime = 0;
                getParent().removeObject(this);
            }

        }
        else if (mBlinking)
        {
            // Blinking bounces opacity between 0 and 1 by 0.05 per step, so a full cycle down and
            // back up takes 40 steps.
            alphaBlink += alphaBlinkStep;
            if (alphaBlink > 1f)
            {
                alphaBlink = 1f;
                alphaBlinkStep = -alphaBlinkStep;
            }
            else if (alphaBlink < 0f)
            {
                alphaBlink = 0;
                alphaBlinkStep = -alphaBlinkStep;
            }


            doDraw = true;
        }

        if (scaleStep == 0f)
        {
            super.step(sec);
            return;
        }

        scale += scaleStep;
		
		// Scale stays within [1, 1.1], and the animation stops at either end. Starting from 1,
		// steps of 0.02 reach the cap in about five steps.
		if (scale > 1.1)
		{
            scaleStep = 0;
            scale = 1.1f;
		}

		if (scale < 1)
		{
            scaleStep = 0;
            scale = 1;
		}

        doDraw = true;
        super.step(sec);
    }

    public void init()
    {
        // Image size wins over text. With noTextScale, the text size is divided by the screen
        // scale so that getWidth()/getHeight() multiply it back. For example, text width 200 with
        // rScaleX 2 stores 100 and reports 200.
        if (btn != null)
        {
            width = Math.abs(btn[2]);
            height = Math.abs(btn[3]);
        }
        else if (aText != null)
        {
            width = aText.getWidth() / (noTextScale ? AngleSurfaceView.rScaleX : 1);
            height = aText.getHeight() / (noTextScale ? AngleSurfaceView.rScaleY : 1);
        }
    }

    public void setText(String text)
    {
        if (aText != null) {
            aText.set(text);
            init();
            doDraw = true;
        }

    }

    public void remove(int slowRemoveLenght)
    {
        if (getParent() == null) {
            return;
        }

        // Fades out from full opacity over slowRemoveLenght steps, after which step() removes the
        // button; does nothing when the button is detached.
        mSlowRemoveSpeed = -1f/slowRemoveLenght;
        alphaBlink = 1f;
    }

    public void removeAfter(float seconds)
    {
        if (getParent() == null) {
            return;
        }

        // Removes the button after the given number of seconds of step() time; does nothing when
        // the button is detached.
        mSlowRemoveTime = seconds;
        alphaBlink = 1f;
    }

    public void setBlink(boolean blink)
    {
        mBlinking = blink;
    }
}
