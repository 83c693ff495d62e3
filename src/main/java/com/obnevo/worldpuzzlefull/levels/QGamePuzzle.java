/*
 * Runs a sliding-ball puzzle on a grid: each puzzle is parsed from two digit strings into a wall
 * grid and a piece grid, and a ball is dragged along a row or column until it hits an obstacle or
 * drops into its matching hole. readQGameFile builds sprites and matrices, and reset restores the
 * starting layout. onTouchEvent turns a drag into a target cell via getPosition and starts an
 * animated move, which BallSprite.moveDone completes. When no balls remain, checkWin starts a
 * countdown that step uses to load the next puzzle.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.MotionEvent;

import com.angle.AngleVector;
import com.obnevo.worldpuzzlefull.DBUtil;
import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;

import java.util.ArrayList;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class QGamePuzzle extends BaseLevel
{

	public QGamePuzzle(int id, int seed, FieldLayout parent, Properties p)
	{
		super(id, seed, 17, parent, p);
		
	}

	public void loadGameExt()
	{
		SharedPreferences pref = Game.pref;
		mQGameIdx = pref.getInt("last_qgame", 0);

		String[] q = DBUtil.readQgame(mQGameIdx);
		// If a positive stored index yields no puzzle, the index wraps to 0 and is saved, so play
		// restarts from the first puzzle.
		if (mQGameIdx > 0 && q == null) {
			mQGameIdx = 0;
			SharedPreferences.Editor ed = pref.edit();
			ed.putInt("last_qgame", mQGameIdx);
			ed.apply();
			q = DBUtil.readQgame(mQGameIdx);
		}
		// Standalone mode makes step advance the stored index instead of asking the parent for its
		// next level.
		mStandaloneGame = true;

		readQGameFile(q);

		// reset must follow parsing: it copies mInitGameMatrix into mGameMatrix and counts the
		// balls just built.
		reset();

		doDraw = true;
	}
	
	private void loadGameNextLevelExt()
	{
		// The index is saved before reloading so loadGameExt reads the new value; passing the last
		// puzzle lands on 0 through its wrap check.
		mQGameIdx++;
		SharedPreferences.Editor ed = Game.pref.edit();
		ed.putInt("last_qgame", mQGameIdx);
		ed.apply();
		loadGameExt();
	}
	
	@Override
    public void draw(GL10 gl)
	{
		G.bindTexture(mDataTexture, gl, GL10.GL_LINEAR);
		gl.glColor4f(1f, 1f, 1f, 1f);
		super.draw(gl);
	}

	/**
	 * isMoving blocks input while a ball animates; isMovingTime lets that block lapse after 1000
	 * ms even if moveDone has not cleared it.
	 */
	private boolean isMoving;
	private long isMovingTime;
	private BallSprite mMoveBall;
	private BallSprite mDeleteBall;
	private BallSprite mGhost1;
	private float mSavedX, mSavedY;

	@Override
	public boolean onTouchEvent(int action, final float fx, final float fy, final float x2, final float y2, final int pointerCount)
	{
		long ct = System.currentTimeMillis();
		if (ct - isMovingTime > 1000)
		{
			isMoving = false;
		}

		if (isMoving)
		{
			return false;
		}

		switch (action)
		{
			case MotionEvent.ACTION_MOVE:
				if (mMoveBall != null)
				{
					// Drags shorter than 0.1 do nothing; past that, the larger offset picks the
					// axis, so only straight moves are previewed.
					if (AngleVector.distance(mSavedX, mSavedY, fx, fy) > 0.1f)
					{
						if (Math.abs(mSavedX - fx) > Math.abs(mSavedY - fy))
						{
							// The ghost is snapped exactly one ball width ahead in the drag
							// direction, showing direction only; e.g. a ball at x 3 with w 1
							// dragged right puts the ghost at 4.
							mMoveBall.setPosition(mMoveBall.moveFromPos.mX, mMoveBall.moveFromPos.mY);
							mGhost1.setPosition(mMoveBall.x, mMoveBall.y);

							mGhost1.x = fx - mSavedPos.mX;
							if (mGhost1.x < mMoveBall.x)
							{
								mGhost1.x = mMoveBall.x - mMoveBall.w;
							}
							if (mGhost1.x > mMoveBall.x)
							{
								mGhost1.x = mMoveBall.x + mMoveBall.w;
							}
							mGhost1.a = 0.4f;
						}
						else
						{
							mMoveBall.setPosition(mMoveBall.moveFromPos.mX, mMoveBall.moveFromPos.mY);
							mGhost1.setPosition(mMoveBall.x, mMoveBall.y);

							mGhost1.y = fy - mSavedPos.mY;
							if (mGhost1.y < mMoveBall.y)
							{
								mGhost1.y = mMoveBall.y - mMoveBall.h;
							}
							if (mGhost1.y > mMoveBall.y)
							{
								mGhost1.y = mMoveBall.y + mMoveBall.h;
							}

							mGhost1.a = 0.4f;
						}
					}

					doDraw = true;
				}
				break;
			case MotionEvent.ACTION_DOWN:
				mMoveBall = null;
				Sprite sprite = getSpriteMidByPos(fx, fy, null);
				if (sprite != null && sprite == mMarketGames)
				{
					removeSprite(mMarketGames);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.obnevo.qgame"));
					Game.Instance.startActivity(intent);
					return true;
				}
				// Only a BallSprite can be dragged; otherwise mMoveBall stays null and ACTION_UP
				// does nothing.
				sprite = getNearestSprite(fx, fy, 2);
				if (sprite == null || !(sprite instanceof BallSprite))
				{
					return true;
				}
				mMoveBall = (BallSprite)sprite;
				// The ghost is added fully transparent and becomes visible only once a drag passes
				// the threshold.
				mGhost1 = mMoveBall.clone(0);
				mGhost1.color(1f, 1f, 1f, 0f);
				addSprite(mGhost1);
				zOrderUP(mMoveBall);
				doDraw = true;

				mMoveBall.moveFromPos.set(mMoveBall.x, mMoveBall.y);

				mSavedX = fx;
				mSavedY = fy;
				// The finger's offset from the ball's origin is subtracted in ACTION_MOVE so the
				// ghost tracks the ball, not the finger.
				mSavedPos.set(fx - mMoveBall.x, fy - mMoveBall.y);
				return true;
			case MotionEvent.ACTION_UP:
				doDraw = true;
				// The ghost is removed even when the release is ignored below, so no preview stays
				// on screen.
				if (mGhost1 != null)
				{
					removeSprite(mGhost1);
				}
				if (win_timer > 0)
				{
					return true;
				}
				float x = (float)Math.floor(fx);
				float y = (float)Math.floor(fy);

				if (mMoveBall == null)
				{
					return true;
				}
				// The ghost position, rounded to a cell, gives the requested direction;
				// getPosition finds where the ball stops. Ending on its own cell means the move is
				// blocked.
				avReturn = getPosition(mMoveBall.gx, mMoveBall.gy, (int)(mGhost1.x + 0.5f), (int)(mGhost1.y + 0.5f), mMoveBall.id);
				if (avReturn.mX == mMoveBall.gx && avReturn.mY == mMoveBall.gy)
				{
					return false;
				}
				// A target holding id + 1 is this ball's hole, so the ball is marked for removal
				// when its animation ends.
				int n = mGameMatrix[(int)avReturn.mX][(int)avReturn.mY];
				mDeleteBall = null;
				if (n != 0 && n == (mMoveBall.id + 1))
				{
					mDeleteBall = mMoveBall;
				}
				// The new cell is written only if empty, so a hole keeps its code.
				mGameMatrix[mMoveBall.gx][mMoveBall.gy] = 0;
				float m = avReturn.distance(mMoveBall.gx, mMoveBall.gy);
				mMoveBall.gx = (int)avReturn.mX;
				mMoveBall.gy = (int)avReturn.mY;
				if (mGameMatrix[mMoveBall.gx][mMoveBall.gy] == 0)
				{
					mGameMatrix[mMoveBall.gx][mMoveBall.gy] = mMoveBall.id;
				}

				isMoving = true;
				isMovingTime = ct;
				// Duration is 0.04 per cell, e.g. 3 cells take 0.12; the -0.05 x offset matches
				// placement in readQGameFile and reset.
				mMoveBall.moveTo(avReturn.mX - 0.05f, avReturn.mY, m * .04f);

				checkWin();
				break;
		}
		return false;
	}

	/**
	 * getPosition writes into and returns this same object, so each call overwrites the previous
	 * result.
	 */
	AngleVector avReturn = new AngleVector();

	/**
	 * Slides along the axis with the larger offset (vertical on a tie), passing cells that are
	 * empty and have wall code 5, stopping at the first other cell or the edge, and entering it if
	 * it holds id + 1. E.g. from (2,3) toward (6,3) with id 4: cells 3 and 4 pass, cell 5 holds 5,
	 * result (5,3).
	 */
	private AngleVector getPosition(int from_x, int from_y, int x, int y, int id)
	{
		avReturn.mX = from_x;
		avReturn.mY = from_y;
		if (from_x == x && from_y == y)
		{
			return avReturn;
		}
		if (Math.abs(x - from_x) > Math.abs(y - from_y))
		{
			if (x > from_x)
			{
				for (int i = from_x + 1; i < w; i++)
				{
					if (mGameMatrix[i][from_y] == 0 && mWallMatrix[i][from_y] == 5)
					{
						avReturn.mX += 1;
					}
					else
					{
						if (mGameMatrix[i][from_y] == id + 1)
						{
							avReturn.mX += 1;
						}
						break;
					}
				}
			}
			else if (x < from_x)
			{
				for (int i = from_x - 1; i >= 0; i--)
				{
					if (mGameMatrix[i][from_y] == 0 && mWallMatrix[i][from_y] == 5)
					{
						avReturn.mX -= 1;
					}
					else
					{
						if (mGameMatrix[i][from_y] == id + 1)
						{
							avReturn.mX -= 1;
						}
						break;
					}
				}
			}
		}
		else
		{
			if (y > from_y)
			{
				for (int i = from_y + 1; i < h; i++)
				{
					if (mGameMatrix[from_x][i] == 0 && mWallMatrix[from_x][i] == 5)
					{
						avReturn.mY += 1;
					}
					else
					{
						if (mGameMatrix[from_x][i] == id + 1)
						{
							avReturn.mY += 1;
						}
						break;
					}
				}
			}
			else if (y < from_y)
			{
				for (int i = from_y - 1; i >= 0; i--)
				{
					if (mGameMatrix[from_x][i] == 0 && mWallMatrix[from_x][i] == 5)
					{
						avReturn.mY -= 1;
					}
					else
					{
						if (mGameMatrix[from_x][i] == id + 1)
						{
							avReturn.mY -= 1;
						}
						break;
					}
				}
			}
		}
		return avReturn;
	}

	private int mMoves;
	private int mQGameIdx;
	private boolean mStandaloneGame;
	private Sprite mParts, mHoles, mBalls, mShadow, mMarketGames;

	/**
	 * All grids are indexed [x][y]; mGameMatrix changes with moves while mInitGameMatrix keeps the
	 * parsed layout for reset.
	 */
	int[][] mWallMatrix, mGameMatrix;
	int[][] mInitGameMatrix;

	/**
	 * Holds every sprite of the current puzzle, including balls already removed from the scene, so
	 * reset can count and re-add them.
	 */
	ArrayList<Sprite> mSprites = new ArrayList<>();
	int mBallsCount;


	private void checkWin()
	{
		if (mBallsCount == 0)
		{
			FieldLayout.play(FieldLayout.sndOuch);
			win_timer = 2;
		}
	}

	private AngleVector mSavedPos = new AngleVector();
	private int[][] mMoveHistory;

	@Override
	public void back()
	{
		// Only lowers the move counter, never below zero; the board is left unchanged.
		if (mMoves > 0)
		{
			mMoves--;
		}
	}

	@Override
	public void reset()
	{
		mBallsCount = 0;
		for (Sprite s : mSprites)
		{
			if (s instanceof BallSprite)
			{
				BallSprite b = (BallSprite) s;
				mBallsCount++;
				// Balls with cacheIdx 0 are added back to the scene.
				if (b.cacheIdx == 0)
				{
					addSprite(b);
				}
				b.gx = b.ix;
				b.gy = b.iy;
				b.x = b.ix - 0.05f;
				b.y = b.iy;
			}
		}
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				mGameMatrix[x][y] = mInitGameMatrix[x][y];
			}
		}

		doDraw = true;
	}

	private float win_timer;

	@Override
	public void step(float t)
	{
		// the level complete sequence
		if (win_timer > 0)
		{
			// Loading happens once, on the step where the timer crosses zero.
			win_timer -= t;
			if (win_timer <= 0)
			{
				if (mStandaloneGame)
				{
					loadGameNextLevelExt();
				}
				else
				{
					mParent.loadNextLevel();
				}
			}
		}
		super.step(t);
	}

	@Override
	public void reloadTextures()
	{
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_17);
		mBackgroundTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.bg_17);
	}
	
	@Override
	public void release()
	{
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mBackgroundTexture);
		mBackgroundTexture = null;
	}

	@Override
	public boolean load()
	{
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_17);
		mBackgroundTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.bg_17);

		mBGCrop = new int[]{0, 256, 256, -256};
		if (!super.load())
		{
			return false;
		}

		// These named sprites are templates that readQGameFile clones or copies, so they must be
		// fetched before it runs.
		mParts = getSpriteByName("parts");
		mHoles = getSpriteByName("holes");
		mBalls = getSpriteByName("balls");
		mShadow = getSpriteByName("shadow");
		mMarketGames = getSpriteByName("market");

		try
		{
			Game.Instance.getPackageManager().getApplicationInfo("com.obnevo.qgame", 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		qgame = new String[] {p.getProperty("qwall", ""), p.getProperty("qaction", "")};
		readQGameFile(qgame);

		mMarketGames.setPosition(-2.5f, (float)h/2 - 1);

		// override level params
		viewLeft = -4;
		viewPreferLeft = -4;
		viewTop = -4;
		viewPreferTop = -4;
		viewRight = w + 4;
		viewBottom = h + 4;
		crop_border = 1;
		mFixedScale = 0.9f;
		mFixedShiftY = -0.25f;

		bg_scale = 1;

		SCALE_MODE = 0;
		mParent.SetScaleMode(ScaleMode.FixedScreen);
		return true;
	}

	private String[] qgame;

	/**
	 * Each string starts with a two-digit width and height (only q[0]'s are read), then one
	 * two-digit code per cell in row order, x fastest. E.g. prefix 0806 gives w 8, h 6 and 48
	 * codes from character 4.
	 */
	private void readQGameFile(String[] q)
	{
		// Sprites of the previous puzzle are removed first so reloading does not stack boards.
		mBallsCount = 0;
		for (Sprite s : mSprites)
		{
			removeSprite(s);
		}
		mSprites.clear();

		w = Integer.parseInt(q[0].substring(0,2));
		h = Integer.parseInt(q[0].substring(2,4));

		mWallMatrix = new int[w][h];
		mGameMatrix = new int[w][h];
		mInitGameMatrix = new int[w][h];

		int n = 0;
		for (int i = w * h, ix = 0, iy = 0; i > 0; i--, n++)
		{
			int walls = Integer.parseInt(q[0].substring(n*2+ 4, n*2 + 6));

			Sprite sh;
			if (walls != 0)
			{
				sh = mShadow.clone(0, ix + .3f, iy + 0.3f, false);
				addSprite(sh);
				mSprites.add(sh);
			}
			ix++;
			if (ix == w)
			{
				iy++;
				ix = 0;
			}
		}

		n = 0;
		for (int i = w * h, ix = 0, iy = 0; i > 0; i--, n++)
		{
			int walls = Integer.parseInt(q[0].substring(n*2+ 4, n*2 + 6));
			int code = Integer.parseInt(q[1].substring(n*2+ 4, n*2 + 6));

			Sprite sp;
			if (walls != 0)
			{
				sp = mParts.clone(0, ix, iy, false);
				// Wall code n shows frame n - 1.
				sp.setFrame(walls - 1);
				addSprite(sp);
				mSprites.add(sp);
			}
			mWallMatrix[ix][iy] = walls;
			mGameMatrix[ix][iy] = code;
			mInitGameMatrix[ix][iy] = code;
			ix++;
			if (ix == w)
			{
				iy++;
				ix = 0;
			}
		}

		n = 0;
		for (int i = w * h, ix = 0, iy = 0; i > 0; i--, n++)
		{
			int code = Integer.parseInt(q[1].substring(n*2+ 4, n*2 + 6));
			Sprite b;
			// Even codes 2 to 12 are balls and odd codes 3 to 13 holes; ball c matches hole c + 1
			// with the same frame, e.g. ball 4 and hole 5 both show frame 1.
			switch (code)
			{
				case 2:
				case 4:
				case 6:
				case 8:
				case 10:
				case 12:
					b = new BallSprite(mBalls, this, code, ix - 0.05f, iy, ix, iy);
					mSprites.add(b);
					b.setFrame(code / 2 - 1);
					addSprite(b);
					mBallsCount++;
					break;
				case 3:
				case 5:
				case 7:
				case 9:
				case 11:
				case 13:
					b = mHoles.clone(code, ix, iy, false);
					mSprites.add(b);
					b.setFrame((code - 1) / 2 - 1);
					addSprite(b);
					break;
			}
			ix++;
			if (ix == w)
			{
				iy++;
				ix = 0;
			}
		}
	}

	/**
	 * ix, iy hold the starting cell used by reset; gx, gy the current cell used by moves.
	 */
	class BallSprite extends Sprite
	{
		int ix, iy;
		int gx, gy;

		public BallSprite(Sprite s, BaseLevel l, int id, float px, float py, int ix, int iy)
		{
			super(s.crop, s.name, s.rows, s.cols, s.w, s.h, id, l);
			x = px;
			y = py;
			this.ix = ix;
			this.iy = iy;
			gx = ix;
			gy = iy;
		}

		@Override
		public void moveDone()
		{
			// A ball marked in ACTION_UP is removed only now, after it has visibly reached the
			// hole, and the lower count may finish the puzzle.
			isMoving = false;
			if (mDeleteBall != null)
			{
				owner.removeSprite(mDeleteBall);
				FieldLayout.play(FieldLayout.sndPoolDone);
				mDeleteBall = null;
				mBallsCount--;
				checkWin();
			}
			else
			{
				FieldLayout.play(FieldLayout.sndPool);
			}
		}

		@Override
		public BallSprite clone(int id)
		{
			// The clone takes the current cell as its starting cell and keeps the frame, so the
			// ghost looks like the ball.
			BallSprite s = new BallSprite(this, owner, id, x, y, gx, gy);
			s.setFrame(frame);
			return s;
		}
	}
}
