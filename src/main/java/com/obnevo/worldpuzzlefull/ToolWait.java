/*
 * Provides a single shared full-screen wait overlay with an animated gear, a centred message, a
 * header and an optional random tip with its attribution. init must run first, because show, hide
 * and isHidden all work on the instance it creates. show fills the texts and attaches the overlay
 * to the parent, and step animates the gear and counts down an optional auto-hide time. The
 * listener passed to show is told once, with id 0 on a touch release or id 1 when the countdown
 * expires, and is then cleared.
 */
package com.obnevo.worldpuzzlefull;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleObject;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class ToolWait extends ScreenObject
{
	AngleSurfaceView mGLSurfaceView;
	Context mContext;
	/**
	 * The single instance used by every static method, set only by init.
	 */
	static ToolWait mInstance;
	AngleObject m_parent;
	IPressButton mPressListener;

	/**
	 * Crop rectangle for the current gear frame; draw rewrites its first two values each time.
	 */
	int [] crop = new int[]{0,0,64,-64};
	int[] bg = {32,32+318,16,-16};
	int frame = 0;

	AngleString aInfo;
	AngleString aName;
	AngleString aMidText;
	AngleString aHeader;

	public ToolWait(AngleSurfaceView aSurface, Context c, AngleObject parent)
	{
        mContext = c;
        mGLSurfaceView = aSurface;
        m_parent = parent;

		aInfo = new AngleString(Game.mainFont,"", 0, 0 , 0);
		aInfo.color(1,1,1,1);

		aName = new AngleString(Game.mainFont,"", 0, 0, 0);
		aName.color(0.6f, 0.6f, 0.6f, 1);

		aMidText = new AngleString(Game.mainFont,"", 0, 0, 0);
		aMidText.color(0.8f, 0.8f, 0.9f, 1);

		aHeader = new AngleString(Game.mainFont,"", 0, 0, 0);
		aHeader.color(0.9f, 0.9f, 1.0f, 1);

		setVisible(false);
	}

	@Override
	public boolean hasDraw()
	{
		return isVisible();
	}

	@Override
	public void draw(GL10 gl)
	{
		if(!isVisible()) return;
		G.bindTexture(Game.mQuGearsTexture, gl, GL10.GL_LINEAR);
		gl.glColor4f(1,1,1,1);
		G.draw(gl, bg, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
		// Frames sit in a grid eight cells wide with 64-pixel cells; for example, frame 10 gives
		// column 2 (x = 128) and row 1, so crop[1] = 128.
		crop[0] = (frame-(frame/8)*8)*64;
		crop[1] = ((frame/8)+1)*64;
		// Both sides are scaled by rScaleX so the gear stays square.
		G.draw(gl, crop, 0, 0, 128 * AngleSurfaceView.rScaleX, 128 * AngleSurfaceView.rScaleX);

		// The tip and attribution are drawn only when non-empty, and show clears them on screens
		// narrower than 800.
		if(aInfo.mString != null && aInfo.mString.length() > 0) {
			aInfo.mPosition.mY = AngleSurfaceView.roHeight - aInfo.getHeight() - aInfo.getLineHeight();
			aInfo.mPosition.mX = AngleSurfaceView.roWidth - aInfo.getWidth() - AngleSurfaceView.rScaleX * 40.0f;
			aInfo.draw(gl);
		}

		if(aName.mString != null && aName.mString.length() > 0) {
			aName.mPosition.mX = AngleSurfaceView.roWidth - aName.getWidth() - AngleSurfaceView.rScaleX * 10.0f;
			aName.mPosition.mY = AngleSurfaceView.roHeight - aName.getHeight() * 1.2f;
			aName.draw(gl);
		}

		if(aHeader != null)
		{
			aHeader.mPosition.set(AngleSurfaceView.roWidth / 2.0f - aHeader.getWidth() / 2.0f, aHeader.getHeight());
			aHeader.draw(gl);
		}

		aMidText.mPosition.mX = AngleSurfaceView.roWidth/2.0f - aMidText.getWidth()/2.0f;
		// Screens 800 wide or narrower place the message at a fixed scaled height near the top;
		// wider screens centre it vertically.
		if(AngleSurfaceView.roWidth <= 800)
		{
			aMidText.mPosition.mY = AngleSurfaceView.rScaleX * 130.0f;
		}
		else
		{
			aMidText.mPosition.mY = AngleSurfaceView.roHeight/2.0f - aMidText.getHeight()/2.0f;
		}
		aMidText.draw(gl);


		doDraw = false;
		super.draw(gl);
	}

	@Override
	public void added()
	{
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches are consumed only while visible. The listener fires once on release and is then
		// dropped, but the overlay itself stays shown.
		boolean res = isVisible();
		if(mPressListener != null && event.getAction() == MotionEvent.ACTION_UP)
		{
			mPressListener.itemPressed(0, null);
			mPressListener = null;
		}
		return res;
	}

	public static void init(AngleSurfaceView s, Context c, AngleObject parent)
	{
		mInstance = new ToolWait(s,c,parent);
	}

	public static void show(String midText, String header, float doHide,IPressButton pl)
	{
		try {
			mInstance.doHide = doHide;
			// The waitings array holds alternating tip and attribution entries, so rand selects a
			// pair; with 10 entries rand is 0 to 4, and entries rand*2 and rand*2+1 are used.
			int rand = (int) ((Math.random() * Game.r.getStringArray(R.array.waitings).length) / 2);

			int width = AngleSurfaceView.roWidth;
			float rScaleX = AngleSurfaceView.rScaleX;
			// Before the surface has a size, the width falls back to the display width and then to
			// 800, and the scale is taken against a 1024 reference; width 800 gives 0.78125.
			if (width == 0) {
				width = Game.Instance.getWindowManager().getDefaultDisplay().getWidth();
				if (width == 0) {
					width = 800;
				}
				rScaleX = width / 1024.0f;
			}

			if (width >= 800) {
				mInstance.aInfo.set(Game.r.getStringArray(R.array.waitings)[rand * 2]);
				// The wrap width leaves 80 scaled units of horizontal margin in total.
				mInstance.aInfo.mDisplayWidth = (int)(width - (rScaleX * 80.0f));
				mInstance.aName.set(Game.r.getStringArray(R.array.waitings)[rand * 2 + 1]);
			} else {
				mInstance.aInfo.set((String) null);
				mInstance.aName.set((String) null);
			}
			mInstance.aMidText.mDisplayWidth = (int)(width - (rScaleX * 80.0f));
			mInstance.aMidText.set(midText == null ? "" : midText.trim());
			mInstance.mPressListener = pl;
			mInstance.aHeader.set(header == null ? "" : header);
			mInstance.setVisible(true);
			mInstance.m_parent.addObject(mInstance);
		}
		catch (Exception e){
			DBUtil.postError(e, midText + "," + header);
		}
	}

	public static void show()
	{
		show(null, null, 0, null);
	}

	public static void hide()
	{
		mInstance.setVisible(false);
		mInstance.m_parent.removeObject(mInstance);
	}

	public static boolean isHidden()
	{
		// "Hidden" means detached from any parent, which hide does, not merely invisible.
		return mInstance.getParent() == null;
	}

	private float frameTime;
	float fps = 0.05f;
	float doHide = 0;
	@Override
	public void step(float frameInterval)
	{
		if(isVisible())
		{
			// The frame advances every fps seconds (0.05 gives 20 per second) and wraps at 31, so
			// it cycles through 0 to 30.
			frameTime -= frameInterval;
			if(frameTime <= 0)
			{
				frame++;
				if(frame ==31) frame = 0;
				frameTime = fps;
			}
			// A positive doHide is a countdown in step time units, and 0 keeps the overlay until
			// hide is called. On expiry the listener gets id 1 before the overlay detaches.
			if(doHide > 0)
			{
				doHide -= frameInterval;
				if(doHide <= 0) {
					if(mPressListener != null)
					{
						mPressListener.itemPressed(1, null);
						mPressListener = null;
					}
					hide();
				}
			}
		}
		super.step(frameInterval);
	}
}
