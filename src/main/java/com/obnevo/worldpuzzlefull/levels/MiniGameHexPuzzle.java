/*
 * Runs a hex-grid capture game in which the player drags red balls and a computer side moves
 * yellow ones, on byte matrices indexed [column][row] with odd rows shifted half a cell right. A
 * move goes to a free playable tile within two steps. A step to a neighbour leaves a copy behind,
 * a longer jump empties the origin, and each opposite-colour ball next to the landing tile changes
 * colour. Touch events handle red's drag and drop, then turnBalls, nextTurn and checkWin run in
 * that order. step waits out the colour-swap fade before doCPUTurn picks yellow's move with one
 * level of look-ahead over cloned matrices. checkWin decides the game when no free tile remains or
 * a side cannot move: red advances to the next level only with more balls, and otherwise the board
 * resets after a delay.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.view.MotionEvent;

import com.angle.AngleString;
import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class MiniGameHexPuzzle extends BaseLevel {
	/**
	 * Cell values in mGameMatrix: 0 is an empty cell, YELLOW_BALL is the computer side and
	 * RED_BALL is the player.
	 */
	public static final int YELLOW_BALL = 1;
	public static final int RED_BALL = 2;
	/**
	 * All boards are sized w by h and indexed [column][row]. mInitMatrix keeps the loaded start so
	 * reset can restore mGameMatrix. In mTileMatrix a non-zero value marks a playable tile, though
	 * the free-tile count and the move scoring test for exactly 1.
	 */
	byte[][] mInitMatrix;
	byte[][] mGameMatrix;
	byte[][] mTileMatrix;
	/**
	 * Scratch board reused by every getAfterMoveMatrix call, so each call overwrites the board the
	 * previous call returned.
	 */
	byte[][] mAfterMoveMatrix;
	/**
	 * aScoreCPU shows the yellow count and aScorePlayer the red count.
	 */
	AngleString aScoreCPU, aScorePlayer;
	private float mDifficulty;
	/**
	 * Counts down in step after a loss. While it is above zero the board is frozen, and reaching
	 * zero calls reset.
	 */
	private float mResetTimer;
	/**
	 * Template sprites looked up by name in load: hole for playable tiles, flat for border tiles,
	 * and one ball for each colour.
	 */
	private Sprite hole;
	private Sprite flat;
	private Sprite mYellow;
	private Sprite mRed;
	/**
	 * Grid cell under the finger at the previous move event, -1 when no hole is under it. The
	 * legality tint is recomputed only when this cell changes.
	 */
	private int prevX;
	private int prevY;
	/**
	 * Side to move. Touch input accepts only red, and step runs the computer while this is
	 * YELLOW_BALL.
	 */
	public int mTurn = RED_BALL;
	/**
	 * Set once the level is won. It blocks later checkWin and computer turns, and reset does not
	 * clear it.
	 */
	private boolean hasWin;
	/**
	 * Time left in the colour-swap fade. turnBalls sets it to 1 and step runs it down, and the
	 * computer does not move until it reaches zero.
	 */
	private float ballSwapAnim;
	public MiniGameHexPuzzle(int id, int seed, FieldLayout aParent, Properties properties) {
		super(id, seed, 6, aParent, properties);
	}

	@Override
	public void draw(GL10 gl) {
		
		// The level texture is bound before BaseLevel draws the sprites, and the two score labels
		// are then drawn on top.
		G.bindTexture(mDataTexture, gl, GL10.GL_LINEAR);
		gl.glColor4f(1, 1, 1, 1);		
		super.draw(gl);		
		// Width of one board column on screen, e.g. AbsoluteWidth() of 400 with w = 8 and scale
		// 1.5 gives 75.
		float cellsize = AbsoluteWidth() / w * mParent.scale;
		// The yellow count sits 1.5 columns in from the right edge and the red count at the left
		// edge, both half a column below the top.
		aScoreCPU.mPosition.set(x + mParent.x + (w-1.5f) * cellsize, y + mParent.y + cellsize/2);
		// Dividing the row height by the font height makes each label one row tall.
		aScoreCPU.mScale = PixelsPerRow() / aScoreCPU.mFont.mHeight;
		aScoreCPU.draw(gl);
		aScorePlayer.mPosition.set(x + mParent.x, y + mParent.y + cellsize/2);
		aScorePlayer.mScale = PixelsPerRow() / aScorePlayer.mFont.mHeight;
		aScorePlayer.draw(gl);
		

		
	}

	/**
	 * Drives red's drag and drop. DOWN picks up a red ball and leaves a copy at its cell, MOVE
	 * drags the ball and tints it by legality, and UP commits or rejects the move.
	 */
	@Override
	public boolean onTouchEvent(int action, float sx, float sy, float x2, float y2, int pointerCount) {	
		float nx = sx;
		float ny = sy;
		Sprite mSprite;
		
		BallSprite mClickSpriteB;
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        	{        		
	
			// Only a ball that is not busy can be picked up, only on red's turn and only a ball of
			// the side to move. A ball touched at any other time gives a short vibration, and the
			// event is not consumed.
			mSprite = getSpriteMidByPos(sx, sy, null);
			if (mSprite != null && !mSprite.isBuzzy() && (mSprite instanceof BallSprite)) {
				if (((BallSprite)mSprite).id == mTurn && mTurn != YELLOW_BALL) {
					mClickSpriteB = ((BallSprite)mSprite);
					// The linked copy marks the origin while the ball is dragged, and its alpha
					// later shows whether the drop would clone or jump.
					if (mClickSpriteB.id == YELLOW_BALL) {				
						((BallSprite)mSprite).linked = new BallSprite( mYellow.clone(0), this, YELLOW_BALL, mClickSpriteB.x, mClickSpriteB.y, mClickSpriteB.ix, mClickSpriteB.iy);
					}else{
						((BallSprite)mSprite).linked = new BallSprite( mRed.clone(0), this, RED_BALL, mClickSpriteB.x, mClickSpriteB.y, mClickSpriteB.ix, mClickSpriteB.iy);
					}
					addSprite(((BallSprite)mSprite).linked);
					
					// The dragged ball is raised so it draws above the copy, and its start
					// position is saved for the snap-back after a rejected drop.
					zOrderUP(mClickSpriteB);
					((BallSprite)mSprite).savePosition(mSprite.x, mSprite.y);
					mClickSprite = mSprite;
				    // Offset from the ball's origin to the finger, so the ball keeps its grip
				    // point instead of jumping under the finger.
				    mClickPosition.set(nx-mClickSprite.x, ny-mClickSprite.y);
					doDraw = true;
					return true;
				}
				Game.vibrate(50);
			}
			return false;
        	}
		
        case MotionEvent.ACTION_MOVE:			
				if (mClickSprite != null) {
					
					mClickSprite.x = nx-mClickPosition.mX;
					mClickSprite.y = ny-mClickPosition.mY;
					BallSprite mClickSpriteBMove = (BallSprite)mClickSprite;
					
					// i and j stay -1 when no hole is under the finger, and canDoMove rejects that
					// through its bounds check.
					Sprite destCell = getBackgroundSpriteMidByPos(nx, ny);
					int i = -1;
					int j = -1;
					
					if (destCell instanceof BGSprite) {
						BGSprite bctmp = (BGSprite)destCell;
						i = bctmp.ix;
						j = bctmp.iy;
					}
					
					if (i != prevX || j != prevY) {
						// Green and blue go to 0 over an illegal cell and back to 1 over a legal
						// one, so the ball is tinted by legality.
						boolean canMove = canDoMove(mClickSpriteBMove.ix, mClickSpriteBMove.iy, i, j);
						if (!canMove) {
							mClickSpriteBMove.g = 0;
							mClickSpriteBMove.b = 0;
							
						} else {
							mClickSpriteBMove.g = 1;
							mClickSpriteBMove.b = 1;
						}
						
					}
					// The origin copy is opaque when the cell under the finger is a neighbour,
					// where a drop would leave a copy behind. It is half transparent for a jump,
					// which would empty the origin.
					if (mClickSpriteBMove.linked != null) {
						if (inOneRadius(mClickSpriteBMove.linked.ix, mClickSpriteBMove.linked.iy, i, j)) {
							mClickSpriteBMove.linked.a = 1;
						} else {
							mClickSpriteBMove.linked.a = (float) 0.5;
						}
					}
					prevX = i;
					prevY = j;
					
					doDraw = true;
				}

			break;
        case MotionEvent.ACTION_UP:
				if (mClickSprite != null) {
                    mClickSpriteB = ((BallSprite)mClickSprite);
                    // The legality tint is cleared before the drop is judged.
                    mClickSpriteB.g = 1;
                    mClickSpriteB.b = 1;
                    
					Sprite destCell = getBackgroundSpriteMidByPos(nx, ny);
					
					int fromX = mClickSpriteB.ix;
					int fromY = mClickSpriteB.iy;
					
					int toX = -1;
					int toY = -1;
					// Without a hole under the finger, toX and toY stay -1 and canDoMove fails.
					float newX = mClickSpriteB.x;
					float newY = mClickSpriteB.y;
					
					if (destCell instanceof BGSprite) {
						BGSprite bctmp = (BGSprite)destCell;
						newX = bctmp.x;
						newY = bctmp.y;
						toX = bctmp.ix;
						toY = bctmp.iy;
					}
					
					if (!canDoMove(fromX, fromY, toX, toY)) {
						Game.vibrate(200);
						// A rejected drop vibrates longer than a refused pickup and slides the
						// ball back to its saved start over 0.2.
						mClickSpriteB.moveTo(mClickSpriteB.sx, mClickSpriteB.sy, 0.2f);
					} else {
						mClickSpriteB.x = newX;
						mClickSpriteB.y = newY;
						
						// The copy's indices still hold the origin cell, because the dragged
						// ball's indices are only updated below.
						if (inOneRadius(mClickSpriteB.linked.ix, mClickSpriteB.linked.iy, toX, toY)) {
							// a move to a neighbouring cell leaves a copy of the ball in its old place
							addSprite(mClickSpriteB.linked.clone(mClickSpriteB.linked.id, mClickSpriteB.linked.x, mClickSpriteB.linked.y, mClickSpriteB.linked.ix, mClickSpriteB.linked.iy));
						} else {
							// A jump empties the origin cell. In the clone case the origin keeps
							// its value for the copy added above.
							if (inTable(mClickSpriteB.ix, mClickSpriteB.iy))		
								mGameMatrix[mClickSpriteB.ix][mClickSpriteB.iy] = 0;														
						}
						
						if (inTable(toX,toY)) {
							mGameMatrix[toX][toY] = (byte) mClickSpriteB.id;
							mClickSpriteB.ix = toX;
							mClickSpriteB.iy = toY;							
						}	
						
						//Сделать свап краски
						turnBalls(toX, toY, mClickSpriteB.id);
						// Colours are converted before the turn passes, so checkWin counts the
						// converted board.
						nextTurn();
						checkWin(false);
					}
					
					// The origin copy is always removed. After a clone move a separate copy was
					// added in its place.
					if (mClickSpriteB.linked != null) {						
						removeSprite(mClickSpriteB.linked);
						mClickSpriteB.linked = null;
					}
					// Clearing mClickSprite ends the drag, so later MOVE events are ignored.
					mClickSprite = null;
					doDraw = true;
				}
			break;
		}
		
		return false;
	}

	// neighbouring cell on the hex grid with shifted odd rows
	private boolean inOneRadius(int ix, int iy, int toX, int toY) {
		boolean exept1 = false;
		boolean exept2 = false;
		// Odd rows sit half a cell right, so in an even row the cell at column + 1 in the rows
		// above and below is two steps away. For (3,2), (4,1) is excluded while (2,1) and (3,1)
		// are neighbours. The cell itself also passes.
		if (iy % 2 == 0) {
			if (toX == ix + 1 && iy != toY)
				exept1 = true;
				
		}
		else {
			if (toX == ix - 1 && iy != toY)
				exept1 = true;
		}
		
		if (Math.abs( ix - toX ) <= 1 && Math.abs(iy - toY) <= 1) {
			exept2 = true;
		}
		
		return !exept1 && exept2;
	}

	// cell at most two steps away on the hex grid with shifted odd rows
	private boolean inTwoRadius(int ix, int iy, int toX, int toY) {
		boolean exept1 = false;
		boolean exept2 = false;
		// Trims the 5x5 box to the 19 cells within two steps. In an even row, rows at distance 1
		// reach columns -2 to +1 and rows at distance 2 reach -1 to +1, and odd rows mirror this.
		if (iy % 2 == 0) {
			if (toX == ix + 2 && iy != toY)
				exept1 = true;				
			if (toX == ix - 2 && (toY == iy - 2 || toY == iy + 2))
				exept1 = true;
		}
		else {

			if (toX == ix - 2 && iy != toY)
				exept1 = true;		
			if (toX == ix + 2 && (toY == iy - 2 || toY == iy + 2))
				exept1 = true;				
		}
		
		if (Math.abs( ix - toX ) <= 2 && Math.abs(iy - toY) <= 2) {
			exept2 = true;
		}
		
		return !exept1 && exept2;
	}
	
	/**
	 * Reports whether a ball of the other colour sits on a playable tile within two steps of (ix,
	 * iy). i runs over rows and j over columns, matching the [column][row] indexing.
	 */
	private boolean hasEnemyAround(int ix, int iy, int id) {	
		int enemy = id == RED_BALL ? YELLOW_BALL : RED_BALL;
		for (int i = iy - 2;i<=iy + 2;i++) {
			for (int j = ix - 2;j<=ix + 2;j++) {
				if (j < 0 || j >= w || i < 0 || i >= h)
					continue;
				if (!inTwoRadius(ix, iy, j, i))
					continue;
				if (mTileMatrix[j][i] != 0)
					if (mGameMatrix[j][i] == enemy) {
						return true;
					}
			}
		}
		return false;
	}
	
	/**
	 * Converts each opposite-colour ball next to (ix, iy) on the live board and starts a fade. A
	 * new ball of the mover's colour is added at alpha 0 above the old sprite, which is made
	 * unclickable and kept in overball until step removes it.
	 */
	private void turnBalls(int ix, int iy, int id) {
		for (int i = iy - 1;i<=iy + 1;i++) {
			for (int j = ix - 1;j<=ix + 1;j++) {
				if (i < 0 || i >= h || j < 0 || j >= w)
					continue;
				if (inOneRadius(ix, iy, j, i)) {
					if (mGameMatrix[j][i] == YELLOW_BALL || mGameMatrix[j][i] == RED_BALL) {
						// The centre cell holds the mover's own ball, so it is skipped here like
						// any friendly neighbour.
						if (mGameMatrix[j][i] == id)
							continue;
						mGameMatrix[j][i] = (byte) id;
						//анимировать смену шариков
						BallSprite findSpriteByIndex = getSpriteByIndex(j, i);	
						if (findSpriteByIndex != null) {		
							BallSprite newBall;
							if (id == RED_BALL) {
								newBall = new BallSprite(mRed.clone(0), this, RED_BALL, findSpriteByIndex.x, findSpriteByIndex.y, j, i);
							} else {
								newBall = new BallSprite(mYellow.clone(0), this, YELLOW_BALL, findSpriteByIndex.x, findSpriteByIndex.y, j, i);
							}
							findSpriteByIndex.setClickable(false);
							newBall.overball = findSpriteByIndex;
							newBall.a = 0;
							// Each conversion restarts the shared fade at 1, so all balls
							// converted by one move fade in together.
							ballSwapAnim = 1;
							addSprite(newBall);
							zOrderUP(newBall);
						}
					}
				}
			}
		}		
	}
	
	/**
	 * Linear scan of the sprite cache for the first ball sprite on the given cell, or null when
	 * there is none.
	 */
	private BallSprite getSpriteByIndex(int ix, int iy) {
		for (Sprite spr : mSpriteCache) {
			if (spr == null || !(spr instanceof BallSprite)) {
				continue;
			}
			
			BallSprite bs = (BallSprite)spr;
			
			if (bs.ix == ix && bs.iy == iy) {
				return bs;
			}
		}
		return null;
	}

	/**
	 * Same scan for the background hole at a cell. Only playable tiles get a BGSprite, so null
	 * means the cell is not playable or is off the board.
	 */
	private BGSprite getBGSpriteByIndex(int ix, int iy) {
		for (Sprite spr : mSpriteCache) {
			if (spr == null || !(spr instanceof BGSprite)) {
				continue;
			}
			
			BGSprite bs = (BGSprite)spr;
			
			if (bs.ix == ix && bs.iy == iy) {
				return bs;
			}
		}
		return null;
	}
	/**
	 * Background hole for a playable tile. It carries its grid indices so a drop position can be
	 * mapped back to a cell.
	 */
	class BGSprite extends Sprite {
		int ix;
		int iy;
		BallSprite overball;
		BallSprite linked;
		
		public BGSprite(Sprite mSprite, BaseLevel lvl, int id, float aX, float aY, int ix, int iy) {
			super(mSprite.crop, mSprite.name, mSprite.rows, mSprite.cols, mSprite.w, mSprite.h, id, lvl);	
			x = aX;
			y = aY;
			this.ix = ix;
			this.iy = iy;
		}
	}
	/**
	 * Ball on the board with its grid cell. sx and sy hold the drag start for the snap-back,
	 * linked is the origin copy shown while dragging, and overball is the sprite this ball fades
	 * in over.
	 */
	class BallSprite extends Sprite {
		int ix;
		int iy;
		float sx;
		float sy;
		BallSprite linked;
		BallSprite overball;
		
		public BallSprite(Sprite mSprite, BaseLevel lvl, int id, float aX, float aY, int ix, int iy) {
			super(mSprite.crop, mSprite.name, mSprite.rows, mSprite.cols, mSprite.w, mSprite.h, id, lvl);	
			x = aX;
			y = aY;
			sx = aX;
			sy = aY;
			this.ix = ix;
			this.iy = iy;
		}
		
		@Override
		public void draw(GL10 glC) {
			super.draw(glC);
		}
		
		/**
		 * Copies this ball's graphics into a new ball at the given place and cell, and the copy
		 * saves that place as its start position.
		 */
		public BallSprite clone(int id, float aX, float aY, int ix, int iy) {
			return new BallSprite(this, owner, id, aX, aY, ix, iy);
		}

		public void savePosition(float x, float y) {
			sx = x;
			sy = y;
		}
	}
	/**
	 * Passing to red first checks that red can still move at all. Passing to yellow leaves that
	 * check to doCPUTurn, which sees a stuck yellow as a score of -100.
	 */
	private void nextTurn() {
		mTurn = mTurn == RED_BALL ? YELLOW_BALL : RED_BALL;
		if (mTurn == RED_BALL) {
			ArrayList<int[]> optima = getOptimalTurn(RED_BALL, null);
			// Red has no free tile within two cells, so the game is scored as over.
			if (optima.size() == 0) {
				checkWin(true);
			}
		}
	}

	/**
	 * True only for an in-bounds cell whose tile is playable. The bounds test comes first so the
	 * tile lookup never indexes outside the matrix.
	 */
	private boolean inTable(int sX, int sY) {		
		if (sX < 0 || sX > w-1 || sY < 0 || sY > h-1)
			return false;
		else if(mTileMatrix[sX][sY] == 0)
			return false;
		return true;
	}

	/**
	 * Refreshes both score labels and decides the game when forced or when no free playable tile
	 * is left. Red wins only with strictly more balls, so a tie such as 10 to 10 counts as a loss.
	 */
	private void checkWin(boolean force) {
		if (hasWin) return;
		boolean win = false;
		
		int availableMoves = 0;
			
		for (int i = 0;i<h;i++) {
			for (int j = 0;j<w;j++) {
				if (mGameMatrix[j][i] == 0 && mTileMatrix[j][i] == 1) {
					availableMoves++;
				}
			}
		}
		
		if (availableMoves == 0) {
			force = true;
		}
		
		int redCount = 0;
		int yellowCount = 0;
		for (int i = 0;i<h;i++) {
			for (int j = 0;j<w;j++) {
				if (mGameMatrix[j][i] == RED_BALL)
					redCount++;
				if (mGameMatrix[j][i] == YELLOW_BALL)
					yellowCount++;
			}
		}
		
		aScoreCPU.set(yellowCount + "");
		aScorePlayer.set(redCount + "");
		
		if (force) {
			if (yellowCount < redCount) {
				win = true;
			} 
			
			// A loss plays a laugh and arms the reset countdown, and step then freezes the board
			// for 3 units of its time step before calling reset.
			if (!win) {
				FieldLayout.play(FieldLayout.sndEvilLaff);
				mResetTimer = 3;
			}
		}
		
		if (win) {
			// hasWin is set before the next level loads, so repeated calls cannot trigger the win
			// twice.
			hasWin = true;
			FieldLayout.play(FieldLayout.sndOuch);
			mParent.loadNextLevel();
		}
		
	}

	/**
	 * A legal move goes to a different cell within two steps, in bounds, playable and empty.
	 * inTwoRadius only compares numbers, so it is harmless before the bounds check, but the bounds
	 * check must come before the matrix lookups.
	 */
	private boolean canDoMove(int beginX, int beginY, int toX, int toY) {
		boolean res = true;
		
		if (beginX == toX && beginY == toY)
			return false;
		
		if (!inTwoRadius(beginX,beginY, toX, toY)) {
			res = false;
		}
		if (toX >= w || toX < 0 || toY < 0 || toY >= h)
			return false;
		if (mTileMatrix[toX][toY] == 0 || mGameMatrix[toX][toY] != 0)
			res = false;
		return res;
	}

	@Override
	public void step(float sp) {
		// Each frame runs at most one phase: the loss countdown, else the colour-swap fade, else
		// the computer's move on yellow's turn. BaseLevel's step always runs afterwards.
		if (mResetTimer > 0) {
			mResetTimer -= sp;
			if (mResetTimer <= 0) {
				reset();
			}
		} else 
		{
			if (ballSwapAnim > 0) {
				ballSwapAnim -= sp;
				for (int i = 0;i<= mSpriteMaxIndex;i++) {
					Sprite spr = mSpriteCache[i];
					if (spr != null && spr instanceof BallSprite) {
						BallSprite bs = (BallSprite)spr;
						if (bs.a < 1 && bs.overball != null) {
							// Alpha rises as the timer falls, e.g. with ballSwapAnim at 0.3 the
							// new balls show at 0.7.
							bs.a = 1 - ballSwapAnim;
						}
					}
				}
				// Once the fade ends, each new ball becomes opaque and the old sprite beneath it
				// is removed.
				if (ballSwapAnim <= 0) {
					for (int i = 0;i<= mSpriteMaxIndex;i++) {
						Sprite spr = mSpriteCache[i];
						if (spr != null && spr instanceof BallSprite) {
							BallSprite bs = (BallSprite)spr;
							if (bs.overball != null) {
								bs.a = 1;
								removeSprite(bs.overball);
								bs.overball = null;
							}							
						}
					}
				}
				doDraw = true;
			} else if (mTurn == YELLOW_BALL) {
				doCPUTurn(YELLOW_BALL);
			}
		}
		super.step(sp);
	}

	private void doCPUTurn(int id) {
		if (hasWin) return;
		int[] minMax = new int[4];
		
		// The search runs on a copy of the board, so mGameMatrix is changed only when the chosen
		// move is played below.
		int maxScore = getBestTurn(id, minMax, cloneMatrix(mGameMatrix), true);

		
		// Only the -100 "no move" marker gets this low. A real yellow move scores from -2 to 7 and
		// red's reply at most 7, so the lowest real total is -9. A stuck yellow totals -100.
		if (maxScore <= -50) {
			checkWin(true);
			return;
		}
		
		// minMax holds the chosen origin cell followed by the target cell.
		int flyX1 = minMax[0];           
		int flyY1 = minMax[1];
		int flyX2 = minMax[2]; 
		int flyY2 = minMax[3];
		
		if (flyX1 != -1 && flyY1 != -1 && flyX2 != -1 && flyY2 != -1) {
			BallSprite flyBall = getSpriteByIndex(flyX1, flyY1);
			if (flyBall != null) {
				// A neighbour move leaves the original ball in place and flies a copy created at
				// the origin's layout position, using the formula from load and reset. A jump
				// clears the origin and flies the ball itself.
				if (inOneRadius(flyX1, flyY1, flyX2, flyY2)) {
					float ssX = flyX1 * flat.w;
					if (flyY1 % 2 != 0)
						ssX += flat.w / 2;
					float ssY = flyY1 * 0.75f;
					BallSprite clone = flyBall.clone(flyBall.id, ssX, ssY, flyX1, flyY1);
					addSprite(clone);
					flyBall = clone;
				} else {
					mGameMatrix[flyX1][flyY1] = 0;
				}

				
				BGSprite flyTo = getBGSpriteByIndex(flyX2, flyY2);
				// With no hole sprite at the target the method returns before the board is
				// updated, so mTurn stays yellow and step tries again on the next frame.
				if (flyTo == null)
					return;
				// The sprite animates over 1 while the board is updated at once, so the conversion
				// fades start during the flight.
				flyBall.moveTo(flyTo.x, flyTo.y, 1);
				flyBall.ix = flyX2;
				flyBall.iy = flyY2;		
				mGameMatrix[flyX2][flyY2] = (byte) id;		
				turnBalls(flyX2, flyY2, flyBall.id);
			}
		}
		nextTurn();
		checkWin(false);
	}

	/**
	 * Entries are {fromX, fromY, toX, toY, score}, best first. Every ball with a free tile in reach
	 * is listed, a jump converting nothing with score 0. With a null matrix the live board is
	 * scanned, and each score is lowered by the top score of a pass over getAfterMoveMatrix's
	 * board.
	 */
	private ArrayList<int[]> getOptimalTurn(int id, byte[][] matrixForMulti) {
		boolean primary = false;
		// A null matrix means the live board, and only that primary pass subtracts red's best
		// reply, so the recursion stops after one level.
		if (matrixForMulti == null) {
			matrixForMulti = mGameMatrix;
			primary = true;
		}	
		ArrayList<int[]> result = new ArrayList<int[]>();
		
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				if (matrixForMulti[j][i] == id) {
					int[] bestCell = calcMaxScoreFor(j, i, id, null);
					// bestCell[0] is -1 only when the ball has no free playable tile in range.
					if (bestCell[0] >= 0) {
						if (primary) {
							byte[][] nextmatrix = getAfterMoveMatrix(j, i, bestCell[1], bestCell[2]);
							ArrayList<int[]> nextMove = getOptimalTurn(RED_BALL, nextmatrix);
							if (nextMove != null && nextMove.size() > 0) {
								int bestNext = nextMove.get(0)[4];
								// E.g. a move worth 3 against a best reply worth 2 is listed with
								// a score of 1.
								bestCell[0] -= bestNext;
								System.out.println();
							}
						}
						result.add(new int[]{j,i,bestCell[1],bestCell[2],bestCell[0]});
					}
				}
			}
		}
		
		Collections.sort(result, mMovesComparator);
		
		return result;
	}
	
	/**
	 * Builds the board after a jump to (toX, toY). The origin is emptied, YELLOW_BALL goes on the
	 * target, and RED_BALL neighbours of the target turn yellow.
	 */
	private byte[][] getAfterMoveMatrix(int fromX, int fromY, int toX, int toY) {
		if (mAfterMoveMatrix == null) {
			mAfterMoveMatrix = new byte[w][h];
		}
		
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				mAfterMoveMatrix[j][i] = mGameMatrix[j][i];
			}
		}
		
		mAfterMoveMatrix[toX][toY] = YELLOW_BALL;
		mAfterMoveMatrix[fromX][fromY] = 0;
		
		for (int i = toY - 1;i<=toY + 1;i++) {
			for (int j = toX - 1;j<=toX + 1;j++) {
				if (i < 0 || i >= h || j < 0 || j >= w)
					continue;
				if (inOneRadius(toX, toY, j, i)) {
					if (mAfterMoveMatrix[j][i] == RED_BALL) {
						mAfterMoveMatrix[j][i] = YELLOW_BALL;
					}
				}
			}
		}
		
		return mAfterMoveMatrix;
	}
	
	/**
	 * Scores each free playable tile within two steps of a ball: 1 if the tile lies in the 3x3 box
	 * around the origin, plus the opposite-colour balls next to it. The first highest tile in
	 * row-major order wins, e.g. a box-adjacent tile touching two enemies scores 3. Returns
	 * {score, x, y}, or {-1, -1, -1} with no free tile.
	 */
	private int[] calcMaxScoreFor(int fromX, int fromY, int fromId, byte[][] multiMatrix) {
		int[] res = new int[]{-1, -1, -1};
		if (multiMatrix == null) {
			multiMatrix = mGameMatrix;
		}
		for (int yi = fromY - 2; yi <= fromY + 2; yi++) {
			for (int xi = fromX - 2; xi <= fromX + 2; xi++) {
				if (yi < 0 || yi >= h || xi < 0 || xi >= w)
					continue;
				
				// Same exclusions as inTwoRadius, written inline.
				boolean exept1 = false;
				if (fromY % 2 == 0) {
					if (yi != fromY && xi == fromX + 2)
						exept1 = true;				
					if ((yi == fromY-2 || yi == fromY+2) && xi == fromX-2)
						exept1 = true;
				}
				else {
					if (yi != fromY && xi == fromX - 2)
						exept1 = true;		
					if ((yi == fromY-2 || yi == fromY+2) && xi == fromX+2)
						exept1 = true;				
				}
				
				if (exept1) continue;
				
				if (multiMatrix[xi][yi] != 0)
					continue;
				
				if (mTileMatrix[xi][yi] == 1) {
					int scores = 0;
					if (Math.abs( fromX - xi ) <= 1 && Math.abs(fromY - yi) <= 1) {
						scores++;
					}
					scores += calcTurnedCells(xi, yi, fromId, multiMatrix);
					if (scores > res[0]) {
						res[0] = scores;
						res[1] = xi;
						res[2] = yi;
					}
				}
			}
		}
		
		return res;
	}	

	/**
	 * Returns the best score for side id on multiMatrix, or -100 when no ball of that side has a
	 * free tile in reach. Each ball's move is played on its own copy by calcMaxScoreMod.
	 */
	private int getBestTurn(int id, int[] minMax, byte[][] multiMatrix, boolean allFree) {
		int maxScore = -100;
		
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				if (multiMatrix[j][i] != id)
					continue;
				byte[][] copyMatrix = cloneMatrix(multiMatrix);
				int[] maxScoreForTmp = calcMaxScoreMod(j, i, id, copyMatrix);
				int maxScoreForTmpV = maxScoreForTmp[0];
				// One level of look-ahead: the move's score minus the opponent's best single reply
				// on the resulting board. The reply itself looks no further. A ball with no move
				// keeps -100.
				if (allFree && maxScoreForTmpV > -100)
					maxScoreForTmpV = maxScoreForTmpV - getBestTurn(id == RED_BALL ? YELLOW_BALL : RED_BALL, null, cloneMatrix(copyMatrix), false);
				// Only a strictly higher score replaces the best, so among equal scores the first
				// ball in row-major order is kept. A stuck opponent's -100 adds 100, e.g. a move
				// worth 3 then totals 103, so moves that block the opponent rank first.
				if (maxScore < maxScoreForTmpV) {
					maxScore = maxScoreForTmpV;
					if (minMax != null) {
						minMax[0] = j;
						minMax[1] = i;
						minMax[2] = maxScoreForTmp[1];
						minMax[3] = maxScoreForTmp[2];
					}
				}													
			}
		}	
		return maxScore;
	}

	/**
	 * Copies a w by h board into a new array so moves played during the search never touch the
	 * source.
	 */
	private byte[][] cloneMatrix(byte[][] multiMatrix) {
		byte[][] rett = new byte[multiMatrix.length][multiMatrix[0].length];
		for (int i = 0;i<h;i++) {
			for (int j = 0;j<w;j++) {
				rett[j][i] = multiMatrix[j][i];
			}
		}
		return rett;
	}

	/**
	 * Like calcMaxScoreFor, but scored for the search and then applied. A move inside the box
	 * starts at 1 and any other at -2 before conversions are added, and ties go to the clone move.
	 * E.g. a jump converting three balls scores -2 + 3 = 1, equal to a clone converting none, and
	 * the clone is kept.
	 */
	private int[] calcMaxScoreMod(int fromX, int fromY, int fromId, byte[][] multiMatrix) {
		int maxScore = -100;
		if (multiMatrix == null) return null;
		int resToX = 0;
		int resToY = 0;
		boolean bestHasClone = false;
		for (int yi = fromY - 2; yi <= fromY + 2; yi++) {
			for (int xi = fromX - 2; xi <= fromX + 2; xi++) {
				if (yi < 0 || yi >= h || xi < 0 || xi >= w)
					continue;
				
				boolean exept1 = false;
				if (fromY % 2 == 0) {
					if (yi != fromY && xi == fromX + 2)
						exept1 = true;				
					if ((yi == fromY-2 || yi == fromY+2) && xi == fromX-2)
						exept1 = true;
				}
				else {
					if (yi != fromY && xi == fromX - 2)
						exept1 = true;		
					if ((yi == fromY-2 || yi == fromY+2) && xi == fromX+2)
						exept1 = true;				
				}
				
				if (exept1) continue;
				
				if (multiMatrix[xi][yi] != 0)
					continue;
				
				if (mTileMatrix[xi][yi] == 1) {
					int scores = -2;
					boolean hasClone = false;
					if (Math.abs( fromX - xi ) <= 1 && Math.abs(fromY - yi) <= 1) {
						scores = 1;
						hasClone = true;
					}
					scores += calcTurnedCells(xi, yi, fromId, multiMatrix);
					if (scores > maxScore || (scores == maxScore && hasClone)) {
						maxScore = scores;
						resToX = xi;
						resToY = yi;
						bestHasClone = hasClone;
					}
				}
			}
		}
		
		// With no move found, multiMatrix is left unchanged and the result is {-100, 0, 0}.
		if (maxScore > -100) {		
			turnCells(resToX, resToY, fromId, multiMatrix);
			multiMatrix[resToX][resToY] = (byte) fromId;
			// The origin is emptied only for a jump, matching how the live board treats the two
			// kinds of move.
			if (!bestHasClone)
				multiMatrix[fromX][fromY] = 0;
		}
		return new int[]{maxScore, resToX, resToY};
	}
	
	/**
	 * Counts balls of the other colour on the neighbours of (xi, yi), using the odd-row exclusion
	 * from inOneRadius. The centre is scanned too, but callers pass an empty cell, so it adds
	 * nothing.
	 */
	private int calcTurnedCells(int xi, int yi, int fromId, byte[][] multiMatrix) {
		if (multiMatrix == null) {
			multiMatrix = mGameMatrix;
		}
		int result = 0;
		for (int i = yi - 1;i<=yi + 1;i++) {
			for (int j = xi - 1;j<=xi + 1;j++) {
				if (j < 0 || j >= w || i < 0 || i >= h)
					continue;
				boolean exept1 = false;
				if (yi % 2 == 0) {
					if (j == xi + 1 && i != yi) {
						exept1 = true;
					}
				}
				else {
					if (j == xi - 1 && i != yi) {
						exept1 = true;
					}
				}
					
				if (multiMatrix[j][i] != 0 && multiMatrix[j][i] != fromId && !exept1) {
					result++;
				}
			}
		}
		return result;
	}

	/**
	 * Turns the same cells calcTurnedCells counts to the mover's colour, in place, so the count
	 * equals the number of balls converted.
	 */
	private void turnCells(int xi, int yi, int id, byte[][] multiMatrix) {
		for (int i = yi - 1;i<=yi + 1;i++) {
			for (int j = xi - 1;j<=xi + 1;j++) {
				if (j < 0 || j >= w || i < 0 || i >= h)
					continue;
				boolean exept1 = false;
				if (yi % 2 == 0) {
					if (j == xi + 1 && i != yi) {
						exept1 = true;
					}
				}
				else {
					if (j == xi - 1 && i != yi) {
						exept1 = true;
					}
				}
					
				if (multiMatrix[j][i] != 0 && multiMatrix[j][i] != id && !exept1) {
					multiMatrix[j][i] = (byte) id;
				}
			}
		}
	}

	/**
	 * Needs the property difficulty plus init_<row> and line_<row> for each row, each a comma list
	 * of at least w byte values, or it throws. The texture is created before BaseLevel loads, and
	 * reset runs last to place the balls.
	 */
	@Override
	public boolean load() {
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_6);
		if (super.load()) {
			mDifficulty = Float.parseFloat(p.getProperty("difficulty"));
			
			hole = getSpriteByName("hole");
			flat = getSpriteByName("flat");
			mYellow = getSpriteByName("yell");
			mRed = getSpriteByName("reds");
			
			int cellsX = w;
			int cellsY = h;
			
			mInitMatrix = new byte[cellsX][cellsY];
			
			mGameMatrix = new byte[cellsX][cellsY];
			mTileMatrix = new byte[cellsX][cellsY];
			for (int i = 0; i < cellsY; i++) {
				String[] split = p.getProperty("init_" + i).split(",");
				String[] split1 = p.getProperty("line_" + i).split(",");
				// The j-th entry of row i is stored at [j][i].
				for (int j = 0; j < cellsX; j++) {
					int id = Byte.parseByte(split[j].trim());
					mInitMatrix[j][i] = (byte) id;
					mGameMatrix[j][i] = (byte) id;
					int vis = Byte.parseByte(split1[j].trim());
					mTileMatrix[j][i] = (byte) vis;
				}
			}
			
			// The board is surrounded by a border of decorative flat tiles 4 cells wide. Only
			// in-bounds playable tiles get holes, which the touch code and the computer use to
			// locate cells.
			int pad = 4;
			Sprite mSprite;
			for (int i = -pad;i<cellsY+pad;i++) {
				for (int j = -pad;j<cellsX+pad;j++) {
					boolean createHole = (i >= 0 && i < cellsY && j >= 0 && j < cellsX && mTileMatrix[j][i] != 0);
					// Odd rows shift right by half a tile and rows are 0.75 apart. reset and
					// doCPUTurn repeat this formula and must match it.
					float ssX = j * flat.w;
					if (i % 2 != 0)
						ssX += flat.w / 2;
					float ssY = i * 0.75f;
					if (createHole) {
						mSprite = new BGSprite(hole, this, 0, ssX, ssY, j, i);
					} else {
						mSprite = flat.clone(0, ssX, ssY);
					}
					if (!createHole) {
						flat.a = (float) (0.5 + Math.random() / 2.0);
					}
					mSprite.setClickable(false);
					addSprite(mSprite);
				}
			}
			
		}
		// Both labels start at 3, the same text reset writes.
		aScoreCPU = new AngleString(Game.mainBigFont, "3", 0, 0, 1, 1.0f, 0.85f, 0.0f, 1.0f);
		aScorePlayer = new AngleString(Game.mainBigFont, "3", 0, 0, 1, 1.0f, 0.1f, 0.0f, 1.0f);
		viewLeft = -10;
		viewPreferLeft = -10;
		viewTop = -10;
		viewPreferTop = -10;
		viewRight = w+5;
		viewBottom = h+5;
		SCALE_MODE = 0;
		mFixedScale= 1.2f;
		mFixedShiftX=1;
		mFixedShiftY=1;
		mParent.SetScaleMode(ScaleMode.FixedScreen);
		reset();
		
		return true;
	}
	
	@Override
	public void relayout() {
	}
	
	@Override
	public void reloadTextures() {
		// Recreates the texture from the same resource that load uses.
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_6);
	}
	
	@Override
	public void release() {
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
	}
	@Override
	public void reset() {
		// Does nothing before load has built the matrices. Otherwise it restores the start board,
		// gives red the turn and rebuilds every ball sprite.
		if (mGameMatrix == null) return;
		mTurn = RED_BALL;
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				mGameMatrix[j][i] = mInitMatrix[j][i];
			}
		}
		
		// Ball sprites are dropped straight from the cache from index 1 up, while background
		// sprites stay.
		for (int i = 1;i<mSpriteCache.length;i++) {
			if ((mSpriteCache[i] instanceof BallSprite)) {
				mSpriteCache[i].cacheIdx = 0;
				mSpriteCache[i] = null;				
			}
		}
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				float ssX = j * flat.w;
				if (i % 2 != 0)
					ssX += flat.w / 2;
				float ssY = i * 0.75f;
				if (mGameMatrix[j][i] == YELLOW_BALL) {
					addSprite(new BallSprite(mYellow.clone(0), this, YELLOW_BALL, ssX, ssY, j, i));
				} else if (mGameMatrix[j][i] == RED_BALL) {
					addSprite(new BallSprite(mRed.clone(0), this, RED_BALL, ssX, ssY, j, i));
				}		
			}
		}
		if (aScoreCPU != null) {
			aScoreCPU.set("3");
			aScorePlayer.set("3");
		}
	}	

	/**
	 * Sorts moves by descending score at index 4. The scores are small, so the subtraction cannot
	 * overflow.
	 */
	private Comparator<? super int[]> mMovesComparator = new Comparator<int[]>() {
		
		
		@Override
		public int compare(int[] a1, int[] a2) {
			return a2[4] - a1[4];
		}
	};
	
}
