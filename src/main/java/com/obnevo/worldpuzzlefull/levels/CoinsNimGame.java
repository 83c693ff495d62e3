/*
 * Runs a Nim game against the computer on a grid of coin sprites. load reads the grid from level
 * properties and keeps each row's coin count in a BitArray. On the player's turn, onTouchEvent
 * toggles coins in one row to the selected state, and the hand button commits them through
 * nextTurn. nextTurn removes the selected coins, recounts the rows and, on the computer's turn,
 * picks a move by the nim-sum rule. step runs the timers that animate that move, hand the turn
 * back through nextTurn, or reset the board after a computer win.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.view.MotionEvent;

import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;
import com.obnevo.worldpuzzlefull.util.BitArray;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class CoinsNimGame extends BaseLevel {
	
	/**
	 * Set when the computer's move takes the last coins, so step laughs and schedules reset
	 * instead of returning the turn.
	 */
	private boolean cpuWin;

	public CoinsNimGame(int id, int seed,
			FieldLayout parent, Properties initData) {
		super(id, seed, 18, parent, initData);
	}
	
	@Override
	public void draw(GL10 gl) {
		if(mDataTexture != null){
			G.bindTexture(mDataTexture, gl, GL10.GL_LINEAR);
			gl.glColor4f(1, 1, 1, 1);
		}
		super.draw(gl);
	}
	
	/**
	 * Commit button: alpha 1 while a coin is selected and 0.2 otherwise; frame 1 shows it pressed.
	 */
	private Sprite mGotButton;

	@Override
	public boolean onTouchEvent(int action, float x, float y, float x2,
			float y2, int pointerCount) {
		// While the computer's move runs, touches only reach the base level and never edit the
		// board here.
		if (!mPlayerTurn) {
			return super.onTouchEvent(action, x, y, x2, y2, pointerCount);
		}
		
		// Ends as the last row holding a selected coin, or -1 if none; selections stay in one row,
		// so this is the row being played.
		int rowStart = -1;
		
		for (int r=0; r<mRows; r++) for (int c=0; c<mCols; c++) if (mGameMatrix[c][r] == 2) {
			rowStart = r;
			break;
		}
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			Sprite onTouch = getSpriteByPos(x,y);
			// Alpha reflects the selection before this touch toggles anything.
			mGotButton.a = rowStart != -1? 1f: 0.2f;
			if (onTouch == mGotButton) {
				mGotButton.setFrame(1);
				return true;
			} else if (onTouch != null) {
				if (onTouch instanceof CoinSprite) {
					CoinSprite toturn = (CoinSprite) onTouch;
					// Ids are c + r*100, so id 203 decodes to row 2, column 3; this holds only
					// while there are fewer than 100 columns.
					int r = toturn.id/100;
					int c = toturn.id - r*100;
					boolean row_ok = r == rowStart || rowStart == -1;
					// A coin outside the row in play turns red and fades back over one second in
					// step; any earlier error sprite is first reset to white.
					if (!row_ok) {
						if (mErrSprite != null) {
							mErrSprite.color(1, 1, 1, 1);
						}
						mErrSprite = toturn;
						mErrSprite.color(1,0,0,1);
						errSpriteCooldown = 1;
					} else if (mGameMatrix[c][r] == 1) {
						mGameMatrix[c][r] = 2;
						toturn.animate(0, 10, 0.03f);
						toturn.turn(2);
						mPrevSprite = toturn; 
					} else {
						mGameMatrix[c][r] = 1;
						toturn.animate(10, 0, 0.03f);
						toturn.turn(1);
						
						mPrevSprite = toturn;
					}
					doDraw = true;
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			mGotButton.a = rowStart != -1? 1f: 0.2f;
			mGotButton.setFrame(0);
			// Committing needs at least one selected coin and a release over the button.
			if(rowStart != -1 && getSpriteByPos(x,y) == mGotButton) {
				nextTurn();
				return true;
			}
			break;
		}
		return false;
	}
	
	/**
	 * Flips the turn, removes every coin in state 2, and rewrites each row's count into mGameBits
	 * before the computer chooses from those counts.
	 */
	private void nextTurn() {
		mPlayerTurn = !mPlayerTurn;
		for (int r=0; r<mRows; r++) for (int c=0; c<mCols; c++) if (mGameMatrix[c][r] == 2) {
			mSpriteMatrix[c][r].setFrame(0);
			removeSprite(mSpriteMatrix[c][r]);
			mGameMatrix[c][r] = 0;
		}
		for (int r=0; r<mRows; r++) {
			int val = 0;
			for (int c=0; c<mCols; c++) {
				val += mGameMatrix[c][r] != 0? 1: 0;
			}
			mGameBits[r].setBulk(0, val);
		}
		mGotButton.a = 0.2f;
		doDraw = true;
		// cpus turn
		if (!mPlayerTurn) {
			int r = -1, last_n = -1, nonzero_rows = 0;
			for (int row=0; row<mRows; row++) if (this.numInRow(row) > 0) {
				nonzero_rows++;
				last_n = row;
			} 
			
			// No coins left means the player took the last one, so the level moves on.
			if (nonzero_rows == 0) {
				FieldLayout.play(FieldLayout.sndOuch);
				mParent.loadNextLevel();
				return;
			} else if (nonzero_rows == 1) {
				r = last_n;
				int num = numInRow(r);
				mRotateCoins = new CoinSprite[num];
				// Marks coins from the right end leftward and fills mRotateCoins from its end.
				for (int c=mCols-1; c>=0 && num>0; c--)  {
					if (mGameMatrix[c][r] != 0) {
						mRotateCoins[--num] = mSpriteMatrix[c][r];
						mGameMatrix[c][r] = 2;
					}
				}
				cpuWin = true;
				doCPURotateWait = 1;
				
				return;
			} else {
				// Nim-sum: the XOR of all row counts.
				BitArray xor = mGameBits[0].copy();
				for (int i=1; i<mRows; i++) {
					xor.xor(mGameBits[i]);
				} 
				// A zero nim-sum has no winning move, so a random row with more than one coin
				// loses 1 to count-1 coins. Sorting puts those n rows first: counts 1,3,1,2 sort
				// to 3,2,1,1 with n=2. If every row holds one coin, n is 0 and the first row loses
				// its only coin.
				if (xor.bits[0] == 0) {
					int rows[][] = new int[mRows][2];
					int n = 0;
					for (int i=0; i<mRows; i++) {
						rows[i][0] = i;
						rows[i][1] = numInRow(i);
						n += rows[i][1] > 1? 1: 0;
					}
					Arrays.sort(rows, mRowsComparator);
					int z = (int) (Math.random() * n);
					r = rows[z][0];
					int num = (int)(Math.random() * (rows[z][1]-1)) + 1; 
					mRotateCoins = new CoinSprite[num];
					for (int c=mCols-1; c>=0 && num>0; c--)  {
						if (mGameMatrix[c][r] != 0) {
							mRotateCoins[--num] = mSpriteMatrix[c][r];
							mGameMatrix[c][r] = 2;
						}
					}
					doCPURotateWait = 1;
					return;
				} 
				// Otherwise the first row with the nim-sum's highest set bit drops to count XOR
				// nim-sum. Example: counts 3,4,5 give nim-sum 2; row 0 (count 3) has bit 1 and
				// becomes 1, so 2 coins go and 1,4,5 XOR to 0.
				int first_like_bit = -1, bit_top = 8;
				for (int zi=bit_top; zi>=0; zi--) if (xor.get(zi)) {
					first_like_bit = zi;
					break;
				}
				for (int i=0; i<mRows; i++) if (mGameBits[i].get(first_like_bit)) {
					r = i;
					break;
				}
				int num0 = mGameBits[r].bits[0];
				if (r >= 0) {
					for (int z = bit_top; z>=0; z--) {
						if (xor.get(z)) mGameBits[r].flip(z);
					}
				}
				// The drop in the row's count is the number of coins to take.
				int num = num0 - mGameBits[r].bits[0];
				mRotateCoins = new CoinSprite[num];
				for (int c=mCols-1; c>=0 && num>0; c--)  {
					if (mGameMatrix[c][r] != 0) {
						mRotateCoins[--num] = mSpriteMatrix[c][r];
						mGameMatrix[c][r] = 2;
					}
				}
				// step animates these coins and, one second later, calls nextTurn to remove them
				// and give the turn back.
				doCPURotateWait = 1;
				System.out.println();
			}
		}
	}
	
	
	private Comparator<? super int[]> mRowsComparator = new RowsComparator();
	
	/**
	 * Orders {row index, count} pairs by count, largest first.
	 */
	private class RowsComparator implements Comparator<int[]> {
		@Override
		public int compare(int[] lhs, int[] rhs) {
			return  rhs[1] - lhs[1];
		}
	}
	
	/**
	 * Reads the count stored by setBulk, so it matches the board only after mGameBits has been
	 * rebuilt.
	 */
	int numInRow(int row) {
		return mGameBits[row].bits[0];
	}
	
	/**
	 * Seconds left in the computer's move and before a reset; zero or below means idle.
	 */
	private float doCPURotateWait, doResetWait;
	
	private CoinSprite[] mRotateCoins;

	@Override
	public void step(float frameTime) {
		if (errSpriteCooldown > 0) {
			errSpriteCooldown -= frameTime;
			// The tint fades from red to white: with 0.5 seconds left, green and blue are 0.5.
			if (errSpriteCooldown <= 1)	mErrSprite.color(1, 1-errSpriteCooldown, 1-errSpriteCooldown, 1); 
			if (errSpriteCooldown <= 0)	mErrSprite.color(1, 1, 1, 1);
			doDraw = true;
		}
		
		if (doCPURotateWait > 0) {
			doCPURotateWait -= frameTime;
			// Starts the flip animation once, then clears the list so later frames don't restart
			// it.
			if (mRotateCoins != null) {
				for (CoinSprite s: mRotateCoins) {
					s.animate(0, 10, 0.05f);
				}
				mRotateCoins = null;
			}
			if (doCPURotateWait <= 0) {
				if (!cpuWin) {
					nextTurn();
				} else {
					FieldLayout.play(FieldLayout.sndEvilLaff);
					// After a computer win, the board resets two seconds later.
					doResetWait = 2;
				}
			}
		}
		if (doResetWait > 0) {
			doResetWait -= frameTime;
			if (doResetWait <= 0) {
				reset();
			}
		}
		super.step(frameTime);
	}

	

	@Override
	public boolean load() {
		if (Game.hasLowres) {
			renderLow = true;
			mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_2low);
		} else {
			mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_2);
		}
		mBackgroundTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.coin_bg);
		mBGCrop = new int[] {0, 256, 256, -256};
		
		if (super.load()) {
			Sprite 	tl = getSpriteByName("ltcorn"),
			bl = getSpriteByName("lbcorn"),
			br = getSpriteByName("rbcorn"),
			tr = getSpriteByName("rtcorn");
			tl.lightRender = true; tl.setClickable(false);
		    bl.lightRender = true; bl.setClickable(false);
			br.lightRender = true; br.setClickable(false);
			tr.lightRender = true; tr.setClickable(false);
			tl.setPosition(-1,0);
			bl.setPosition(-1,8.5f);
			br.setPosition(11,8.5f);
			tr.setPosition(11, 0);
			this.addSprite(tl);
			this.addSprite(bl);
			this.addSprite(br);
			this.addSprite(tr);
			
			mBackSprite = getSpriteByName("bg");
			addSprite(mBackSprite);
			mBackSprite.setClickable(false);
			mBackSprite.setBounds(0, 0, w, h);
			
			mGotButton = getSpriteByName("handicon");
			
			mGotButton.a = 0.2f;
			mGotButton.x = 6.5f; mGotButton.y = 4.0f;
			addSprite(mGotButton);
			
			// Rows and columns default to 4 when the properties omit them.
			mRows = Integer.parseInt(p.getProperty("rows", "4"));
			mCols = Integer.parseInt(p.getProperty("cols", "4"));
			mShiftX = Float.parseFloat(p.getProperty("shiftx", "0"));
			mShiftY = Float.parseFloat(p.getProperty("shifty", "0"));
			
			Sprite temp = getSpriteByName("coins");
			mGameMatrix = new byte[mCols][mRows];
			mSpriteMatrix = new CoinSprite[mCols][mRows]; 
			for (int r=0; r<mRows; r++) {
				// Each line_r holds at least mCols comma-separated cell values; a missing key,
				// short line or non-numeric value throws.
				String[] line = p.getProperty("line_"+r).split(",");
				for (int c=0; c<mCols; c++) {
					mGameMatrix[c][r] = Byte.parseByte(line[c]);
					if (mGameMatrix[c][r] == 1) {
						mSpriteMatrix[c][r] = new CoinSprite(
								temp, this, 							// sprite, level
								c+r*100,			  					// id
								c*temp.w + mShiftX,
								r*temp.h + mShiftY);
						addSprite(mSpriteMatrix[c][r]);
					}
				}
			}
		}
		// Row counts start from the loaded grid; nextTurn recomputes them the same way.
		mGameBits = new BitArray[mRows];
		for (int r=0; r<mRows; r++) {
			mGameBits[r] = new BitArray(8);
			int val = 0;
			for (int c=0; c<mCols; c++) {
				val += mGameMatrix[c][r] != 0? 1: 0;
			}
			mGameBits[r].setBulk(0, val);
		}
		
		viewLeft = -5;
		viewPreferLeft = -5;
		
		SCALE_MODE = 0;
		mParent.SetScaleMode(ScaleMode.FixedScreen);
		
		return true;
	}

	private void reposition() {
	}
	
	/**
	 * Null wherever the level had no coin.
	 */
	CoinSprite[][] mSpriteMatrix;
	/**
	 * Indexed [column][row]: 0 removed, 1 coin, 2 selected this turn.
	 */
	byte[][] mGameMatrix;
	BitArray[] mGameBits;
	Sprite mBackSprite;
	
	float errSpriteCooldown;
	Sprite mErrSprite, mPrevSprite;
	
	int mTurnedPos = 0;
	private boolean mPlayerTurn = true;
	private int mRows;
	private int mCols;
	private float mShiftX;
	private float mShiftY;
	
	@Override
	public void release() {
		// Frees both textures that load and reloadTextures create.
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mBackgroundTexture);

	}
	
	@Override
	public void relayout() {
		if (mSpriteMatrix != null && mPrevSprite != null) {
			return;
		}
	}
	
	@Override
	public void reset() {
		for (int r=0; r<mRows; r++) for (int c=0; c<mCols; c++) {
			if (mSpriteMatrix[c][r] != null) {
				mSpriteMatrix[c][r].turn(0);
				mSpriteMatrix[c][r].setFrame(0);
				mGameMatrix[c][r] = 1;
				if (mSpriteMatrix[c][r].cacheIdx == 0) addSprite(mSpriteMatrix[c][r]);
			} else {			
				mGameMatrix[c][r] = 0;
			}
		}
		mPlayerTurn = true;
		mTurnedPos = 0;
		mPrevSprite = null;
		cpuWin = false;
		doResetWait = 0;
		doCPURotateWait = 0;
		doDraw = true;
	}
	
	@Override
	public void reloadTextures() {
		if (Game.hasLowres) {
			mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_2low);
		} else {
			mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_2);
		}
		mBackgroundTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.coin_bg);
	}

	/**
	 * Coin sprite copying the "coins" template's crop, frame grid and size at its own position;
	 * turn only records the target frame in numTurned.
	 */
	class CoinSprite extends Sprite {
		int numTurned = -1;
		public CoinSprite(Sprite temp, BaseLevel level, int id, float aX, float aY) {
			super(temp.crop, temp.name, temp.rows, temp.cols, temp.w, temp.h, id, level);
			x = aX;
			y = aY;
		}
		@Override
		public void draw(GL10 gl) {
			super.draw(gl);
		}
		public void turn(int endFrame) {					
			numTurned = endFrame;
		}
	}
}
