/*
 * Runs a coin-flipping puzzle on a grid read from level properties, where the player taps unturned
 * coins one by one. mGameMatrix (indexed [column][row]) holds the cell states 0 = empty, 1 =
 * unturned coin and 2 = turned coin, and mSpriteMatrix holds the matching CoinSprite for each cell
 * that starts with a coin. onTouchEvent checks each tap with canMove against the last two turned
 * coins, marks the coin and numbers it, then either loads the next level or, when no legal move
 * remains, runs a background thread that flips the coins back and calls reset.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.view.MotionEvent;

import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;

import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class CoinsPuzzle extends BaseLevel
{
	private int mRows, mCols;
	/**
	 * Last coin turned; together with mOldSprite it gives canMove the direction of the previous
	 * step.
	 */
	Sprite mPrevSprite;
	Sprite mOldSprite;
	Sprite mBackSprite;
	byte[][] mGameMatrix;
	CoinSprite[][] mSpriteMatrix;

	public CoinsPuzzle(int id, int seed, FieldLayout parent, Properties p)
	{
		super(id, seed, 2, parent, p);
	}

	@Override
	public void draw(GL10 gl)
	{
		if (mDataTexture != null)
		{
			G.bindTexture(mDataTexture, gl, gl.GL_LINEAR);
			gl.glColor4f(1, 1, 1, 1);
		}
		super.draw(gl);
	}

	/**
	 * Counter used to number turned coins; it is pre-incremented, so the first coin shows 1, and
	 * reset sets it back to 0.
	 */
	int mTurnedPos = 0;

	@Override
	public synchronized boolean onTouchEvent(int action, float x, float y, float x2, float y2, int pointerCount)
	{
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			// The first tap after a reset has no previous coin, so any coin is accepted.
			Sprite th = getSpriteByPos(x, y);
			if (th != null && th instanceof CoinSprite)
			{
				CoinSprite s = (CoinSprite) th;
				// sprite id encodes row * 100 + column
				int row = s.id / 100;
				int col = s.id - row * 100;
				boolean move = true;
				if (mPrevSprite != null)
				{
					int p_row = mPrevSprite.id / 100;
					int p_col = mPrevSprite.id - p_row * 100;
					int o_row = mOldSprite != null ? (mOldSprite.id / 100) : -1;
					int o_col = mOldSprite != null ? (mOldSprite.id - o_row * 100) : -1;
					move = canMove(o_col, o_row, p_col, p_row, col, row);
				}

				// A rejected tap tints the coin red with a one-second cooldown that step() fades
				// back to white, and it restores any coin that was still tinted.
				if (move == false)
				{
					if (mErrSprite != null)
					{
						mErrSprite.color(1, 1, 1, 1);
					}
					mErrSprite = s;
					mErrSprite.color(1, 0, 0, 1);
					errSpriteCooldown = 1f;
				} else
				{
					// Marks the cell turned before the win and dead-end scans, so those scans no
					// longer count it.
					mGameMatrix[col][row] = 2;
					s.animate(0, 10, 0.03f);
					s.turn(++mTurnedPos);
					mOldSprite = mPrevSprite;
					mPrevSprite = s;
					
					// These checks run only from the second turned coin on, because mOldSprite is
					// set only then.
					if (mOldSprite != null && mPrevSprite != null)
					{
						boolean win = true;
						for (int i = 0; i < mRows; i++)
							for (int j = 0; j < mCols; j++)
								if(mGameMatrix[j][i] == 1)
								{
									win = false;
									break;
								}
						if(win)
						{
							FieldLayout.play(FieldLayout.sndOuch);
							mParent.loadNextLevel();
							return false;
						}
						
						int p_row = mPrevSprite.id / 100;
						int p_col = mPrevSprite.id - p_row * 100;
						int o_row = mOldSprite != null ? (mOldSprite.id / 100) : -1;
						int o_col = mOldSprite != null ? (mOldSprite.id - o_row * 100) : -1;
						// Looks for any unturned coin that is still reachable from the last step,
						// using the same direction rules.
						boolean We_have_ready_cell = false;
						for (int i = 0; i < mRows; i++)
							for (int j = 0; j < mCols; j++)
								if (mGameMatrix[j][i] == 1)
								{
									if (canMove(o_col, o_row, p_col, p_row, j, i))
									{
										We_have_ready_cell = true;
										break;
									}
								}

						// no move left: flip the turned coins back and start over
						if (We_have_ready_cell == false)
						{
							// Runs off the touch thread so the sleeps do not block input: sound,
							// then a 3 s pause, then the turned coins animate back 100 ms apart,
							// then a 1 s pause before reset().
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										FieldLayout.play(FieldLayout.sndEvilLaff);
										Thread.sleep(3000);
										for (int i = 0; i < mRows; i++)
											for (int j = 0; j < mCols; j++)
												if (mGameMatrix[j][i] == 2)
												{
													mSpriteMatrix[j][i].animate(10, 0, 0.03f);
													Thread.sleep(100);
												}
										Thread.sleep(1000);
										reset();
									} catch (InterruptedException e)
									{
										e.printStackTrace();
									}
								}
							}).start();
						}
					}
				}
				doDraw = true;
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * A move is legal only along the row or column of p, onto an unturned coin, not back against
	 * the o-to-p direction, and with exactly one unturned coin in the span from p to n inclusive,
	 * so the move may cross empty or turned cells but not jump over an unturned coin. Example:
	 * with o=(0,0) and p=(2,0), moving to (1,0) is rejected, while moving to (4,0) over a turned
	 * (3,0) counts 1 and passes. An o value of -1 means there is no direction yet.
	 */
	public boolean canMove(int o_col, int o_row, int p_col, int p_row, int n_col, int n_row)
	{
		if (n_col != p_col && n_row != p_row)
			return false;

		if (mGameMatrix[n_col][n_row] == 0 || mGameMatrix[n_col][n_row] == 2)
			return false;

		int count = 0;
		// The direction checks apply only along the axis being moved on, so after a horizontal
		// step a vertical move is never blocked by direction.
		if (n_row == p_row)
		{
			// moving back against the previous direction is not allowed
			if (o_col >= 0 && p_col - o_col > 0)
				if (n_col < p_col)
					return false;
			if (o_col >= 0 && p_col - o_col < 0)
				if (n_col > p_col)
					return false;
			for (int col = Math.min(n_col, p_col); col <= Math.max(n_col, p_col); col++)
			{
				if (mGameMatrix[col][n_row] == 1)
					count++;
			}
		} else if (n_col == p_col)
		{
			if (o_row >= 0 && p_row - o_row > 0)
				if (n_row < p_row)
					return false;
			if (o_row >= 0 && p_row - o_row < 0)
				if (n_row > p_row)
					return false;
			for (int row = Math.min(n_row, p_row); row <= Math.max(n_row, p_row); row++)
			{
				if (mGameMatrix[n_col][row] == 1)
					count++;
			}
		}

		if (count == 1)
			return true;

		return false;
	}

	float errSpriteCooldown;
	Sprite mErrSprite;

	@Override
	public void step(float frameTime)
	{
		// errSpriteCooldown starts at 1 and falls with frame time, so at 0.75 the color is (1,
		// 0.25, 0.25, 1), fading from red toward white.
		if (errSpriteCooldown > 0)
		{
			errSpriteCooldown -= frameTime;
			if (errSpriteCooldown <= 1)
			{
				mErrSprite.color(1, 1 - errSpriteCooldown, 1 - errSpriteCooldown, 1);
			}
			if (errSpriteCooldown <= 0)
			{
				mErrSprite.color(1, 1, 1, 1);
			}
		}
		super.step(frameTime);
	}

	@Override
	public void reloadTextures()
	{
		if (Game.hasLowres)
		{
			mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_2low);
		} else
		{
			mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_2);
		}
		mBackgroundTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.coin_bg);
	}

	@Override
	public void release()
	{
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mBackgroundTexture);
	}

	@Override
	public boolean load()
	{
		// Same texture choice as reloadTextures, but on low-res devices it also sets renderLow.
		if (Game.hasLowres)
		{
			renderLow = true;
			mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_2low);
		} else
		{
			mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_2);
		}
		mBackgroundTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.coin_bg);
		mBGCrop = new int[] { 0, 256, 256, -256 };

		if (super.load())
		{
			Sprite lt = getSpriteByName("ltcorn");
			Sprite lb = getSpriteByName("lbcorn");
			Sprite rb = getSpriteByName("rbcorn");
			Sprite rt = getSpriteByName("rtcorn");
			lt.lightRender = true;
			lt.setClickable(false);
			lb.lightRender = true;
			lb.setClickable(false);
			rb.lightRender = true;
			rb.setClickable(false);
			rt.lightRender = true;
			rt.setClickable(false);
			lt.setPosition(-1, 0);
			lb.setPosition(-1, 8.5f);
			rb.setPosition(11, 8.5f);
			rt.setPosition(11, 0);
			addSprite(lt);
			addSprite(lb);
			addSprite(rb);
			addSprite(rt);
			mBackSprite = getSpriteByName("bg");
			this.addSprite(mBackSprite);
			mBackSprite.setClickable(false);
			mBackSprite.setBounds(0, 0, w, h);

			// Each line_i property holds mCols comma-separated byte values for row i, and rows and
			// cols default to 4.
			mRows = Integer.parseInt(p.getProperty("rows", "4"));
			mCols = Integer.parseInt(p.getProperty("cols", "4"));

			Sprite coins = getSpriteByName("coins");
			Sprite digits = getSpriteByName("digits");

			mGameMatrix = new byte[mCols][mRows];
			mSpriteMatrix = new CoinSprite[mCols][mRows];
			for (int i = 0; i < mRows; i++)
			{
				String line = p.getProperty("line_" + i);
				String[] chars = line.split(",");
				for (int j = 0; j < mCols; j++)
				{
					mGameMatrix[j][i] = Byte.parseByte(chars[j]);
					if (mGameMatrix[j][i] == 1)
					{
						// The id is column + row * 100, which onTouchEvent decodes. The coin is
						// drawn at (column + 1, row + 2).
						mSpriteMatrix[j][i] = new CoinSprite(coins, digits, this, j + i * 100, j + 1, i + 2);
						addSprite(mSpriteMatrix[j][i]);
					}
				}
			}
		}

		// These view and scale settings apply even when super.load() fails, and the method still
		// returns true.
		viewLeft = -5;
		viewPreferLeft = -5;
		SCALE_MODE = 0;
		mParent.SetScaleMode(ScaleMode.FixedScreen);

		return true;
	}
	
	@Override
	public void relayout()
	{
		if (mSpriteMatrix == null)
			return;
		
		if(mPrevSprite == null)
			return;
	}

	private void reposition()
	{
	}

	@Override
	public synchronized void reset()
	{
		// Cells that started with a coin go back to 1, including turned ones at 2. Cells without a
		// coin stay 0.
		for (int i = 0; i < mRows; i++)
			for (int j = 0; j < mCols; j++)
			{
				if (mSpriteMatrix[j][i] != null)
				{
					mSpriteMatrix[j][i].turn(0);
					// Frame 0 hides the digit, because CoinSprite.draw shows the number only once
					// the flip animation reaches frame 10.
					mSpriteMatrix[j][i].setFrame(0);
					mGameMatrix[j][i] = 1;
				} else
				{
					mGameMatrix[j][i] = 0;
				}

			}
		mTurnedPos = 0;
		mPrevSprite = null;
		mOldSprite = null;
	}

	@Override
	public String description()
	{
		return Game.r.getString(R.string.coins_text);
	}

	/**
	 * A coin that also draws its turn number from the digits sprite, whose frames 0-9 are used as
	 * the glyphs.
	 */
	class CoinSprite extends Sprite
	{
		Sprite digits;

		public CoinSprite(Sprite s, Sprite digits, BaseLevel owner, int id, float x, float y)
		{
			super(s.crop, s.name, s.rows, s.cols, s.w, s.h, id, owner);
			super.x = x;
			super.y = y;
			this.digits = digits;
		}

		@Override
		public void draw(GL10 gl)
		{
			super.draw(gl);
			if (numTurned >= 0)
			{
				if (frame < 10)
					return;
				digits.x = x;
				digits.y = y + 0.5f - digits.h / 2 - 0.03f;
				// One digit is centered in the cell. Two digits are split across it, so 12 draws
				// frame 1 left of center and frame 2 at x + 0.46.
				if (numTurned < 10)
				{
					digits.x = x + 0.5f - digits.w / 2;
					G.draw(gl, owner, digits.frame_crops[numTurned], digits.x, digits.y, digits.w, digits.h);
				} else
				{
					int num = numTurned / 10;
					digits.x = x + 0.5f - digits.w + 0.04f;
					G.draw(gl, owner, digits.frame_crops[num], digits.x, digits.y, digits.w, digits.h);
					num = numTurned - num * 10;
					digits.x = x + 0.46f;
					G.draw(gl, owner, digits.frame_crops[num], digits.x, digits.y, digits.w, digits.h);
				}
			}
		}

		/**
		 * -1 means the coin has never been numbered since it was created.
		 */
		int numTurned = -1;

		public void turn(int turnedPos)
		{
			numTurned = turnedPos;
		}
	}
}
