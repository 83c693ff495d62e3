/*
 * Runs the title screen. It draws a full-screen background and a flash strip, and lays out four
 * buttons against the current screen size on every step. It routes button presses by id to level
 * loading, settings, exit or the about dialog, and it swaps the buttons for that dialog and back.
 * Adding the screen starts a background thread that sleeps in ten-minute intervals until step sees
 * the screen marked to die.
 */
package com.obnevo.worldpuzzlefull;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class SplashScreen extends ScreenObject implements IPressButton, Runnable
{
	private AngleSurfaceView mGLSurfaceView;
	private Context mContext;
	private int mMargin = 20;
	SButton btnSettings;
	SButton btnExit;
	SButton btnBrowse;
	SButton btnAbout;

	public SplashScreen(AngleSurfaceView aSurface, Context c)
	{
		mGLSurfaceView = aSurface;
		mContext = c;
	}

	/**
	 * Reverses showAbout by detaching the dialog and re-attaching all four buttons.
	 */
	public void hideAbout()
	{
        removeObject(mAboutDialog);
		addObject(btnBrowse);
		addObject(btnAbout);
		addObject(btnExit);
		addObject(btnSettings);
    }

	public void showAbout()
	{

		// While the dialog is attached, the four buttons are detached from this screen, and
		// hideAbout restores them.
		addObject(mAboutDialog);

		removeObject(btnBrowse);
		removeObject(btnAbout);
		removeObject(btnExit);
		removeObject(btnSettings);

	}

	/**
	 * Crop rectangle for the flash texture; draw uses its negated fourth value as the drawn height
	 * (100), and flashY starts at -100, so the strip begins just above the top edge with alpha 0.
	 */
	int[] bFlash = {601, 100, 1, -100};
	float flashAlpha = 0;
	private float flashY = -100;
	Thread mMesageThread = null;
	About mAboutDialog;

	AngleString aRankPlace;

	@Override
	public void added()
	{
		// A new thread starts only if none exists or the previous one has ended, so adding the
		// screen again does not start a second loop.
		if(mMesageThread == null || !mMesageThread.isAlive()) {
			mMesageThread = new Thread(this);
			mMesageThread.start();
		}
	}

	/**
	 * Volatile because step writes it on the rendering side while run reads it on the background
	 * thread.
	 */
	private volatile boolean interrupted;

	@Override
	public void step(float frameTime)
	{
		// Ends the background loop, though run only checks the flag after its current sleep, which
		// can last up to ten minutes.
		if (mDie)
		{
			interrupted = true;
		}
		// Positions are recomputed every frame. Settings sits bottom-left and exit bottom-right,
		// each mMargin (20) from the edges, while browse and about are centred horizontally at 540
		// and 630 scaled by rScaleY.
		btnSettings.x = mMargin;
		btnSettings.y = AngleSurfaceView.roHeight - mMargin - btnSettings.getHeight();

		btnExit.x = AngleSurfaceView.roWidth - mMargin - btnExit.getWidth();
		btnExit.y = AngleSurfaceView.roHeight - mMargin - btnExit.getHeight();

		btnBrowse.x = AngleSurfaceView.roWidth/2 - btnBrowse.getWidth()/2.0f;
		btnBrowse.y = AngleSurfaceView.rScaleY * 540;

		btnAbout.x = AngleSurfaceView.roWidth/2 - btnAbout.getWidth()/2.0f;
		btnAbout.y = AngleSurfaceView.rScaleY * 630;

		super.step(frameTime);
	}

	@Override
	public void draw(GL10 gl)
	{
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		G.draw(gl,new int[]{0, 1024, 600, -1024}, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight); //background

		//flash
		gl.glColor4f(1.0f, 1.0f, 1.0f, flashAlpha);
		// The flash uses premultiplied-alpha blending, and the normal alpha blend is restored
		// before super.draw so that child objects blend as usual.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		G.draw(gl, bFlash, 0, flashY, AngleSurfaceView.roWidth, -bFlash[3]);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        super.draw(gl);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}

	@Override
	public void itemPressed(int id, SButton button)
	{
		// Id 0 starts a level load only when no other game action is pending, so repeated taps
		// don't queue a second load. Id 1 opens settings, id 2 finishes the activity, id 4 shows
		// the dialog, and other ids are ignored.
		switch (id) {
			case 0: {
				if (Game.mScanUI.getAction() == PuzzleUI.GameAction.None) {
					Game.mScanUI.showWait = true;
					Game.mScanUI.setAction(PuzzleUI.GameAction.LoadLevel);
				}
				break;
			}
			case 1:
			{
				Game.mSettingsRun = true;
				Intent intent = new Intent(mContext, SettingsActivity.class);
				mContext.startActivity(intent);
			}
			break;
			case 2:
			{
				Game.Instance.finish();
			}
			break;
			case 4: {
				showAbout();
			}
			break;
		}
	}

	@Override
	public void run()
	{
		while (!interrupted)
		{
			try
			{
				// An exception from sleep is only printed and the loop continues, so the
				// interrupted flag is the only thing that ends it.
				Thread.sleep(10 * 60 * 1000);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
