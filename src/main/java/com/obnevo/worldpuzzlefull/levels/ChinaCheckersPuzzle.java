/*
 * Runs a peg-solitaire style level on a grid read from level properties: a ball dragged two cells
 * along a row or column over another ball lands in the empty cell beyond, and the jumped ball
 * fades out and is removed. Touch handling checks each drag with canDoMove and records each jump
 * in a move history that back() replays in reverse. step() fades the jumped ball over half a
 * second, then clears its cell and calls checkWin. The init, game, tile and final matrices are
 * indexed [x][y]; load() allocates them, so it must run before any touch or step.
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

public class ChinaCheckersPuzzle extends BaseLevel {
	
	/**
	 * Starting ball layout; 1 marks a ball. reset() copies it into mGameMatrix.
	 */
	byte mInitMatrix[][];
	byte mGameMatrix[][];
	/**
	 * Board shape: nonzero cells get a hole sprite, and canDoMove accepts only landing cells that
	 * are not 0.
	 */
	byte mTileMatrix[][];
	/**
	 * Required end layout, present only when the properties contain final_0; otherwise a single
	 * remaining ball is enough to win.
	 */
	byte mFinalMatrix[][];
	
	private int mMoves;

	public ChinaCheckersPuzzle(int gameID, int levelID, FieldLayout controller, Properties properties) {
		super(gameID, levelID, 8, controller, properties); 
	}
	
	/* (non-Javadoc)
	 * @see com.obnevo.worldpuzzlefull.levels.BaseLevel#draw(javax.microedition.khronos.opengles.GL10)
	 */
	@Override
	public void draw(GL10 gl) {
		G.bindTexture(mDataTexture, gl, GL10.GL_LINEAR);
		gl.glColor4f(1,1,1,1);
		super.draw(gl);
	}

	@Override
	public boolean onTouchEvent(int action, float x, float y, float x2,
			float y2, int pointerCount) {
		// A touch while a jumped ball is still fading finishes the removal at once, so the board
		// is settled before the new gesture is handled.
		doDraw = true;
		if (mDeleteCounter > 0 && bsDelete != null) {
			removeSprite(bsDelete);
			mGameMatrix[(int) bsDelete.x][(int) bsDelete.y] = 0;
			checkWin();
			bsDelete = null;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mClickSprite = null;
			if (bsDelete != null)
				return true;
			Sprite click_sprite = getSpriteByPos(x, y);
			if (click_sprite == mBackButton) {
				mBackButton.a = 0.5f;
				back();
				return true;
			} else
			if (click_sprite != null && !click_sprite.isBuzzy() && click_sprite instanceof BallSprite) {
				BallSprite bs = (BallSprite)click_sprite;
				zOrderUP(bs);
				bs.savePosition(click_sprite.x, click_sprite.y);
				mClickSprite = click_sprite;
				// Keeps the offset between finger and sprite origin so the ball does not jump
				// under the finger during ACTION_MOVE.
				mClickPosition.set(x - mClickSprite.x, y - mClickSprite.y);
				return true;
			}
		break;
		case MotionEvent.ACTION_UP:
			if (mMoves != 0)
				mBackButton.a = 1;
			if (mClickSprite != null) {
				BallSprite bs = (BallSprite)mClickSprite;
				bs.g = 1;
				bs.b = 1;
				int nx = (int) bs.sx;
				int ny = (int) bs.sy;
				// snap the drop to a two-cell jump along the dominant drag axis
				if (Math.abs(mClickSprite.x - bs.sx) > 0.5f || Math.abs(mClickSprite.y - bs.sy) > 0.5f) {
					if (Math.abs(mClickSprite.x - bs.sx) > Math.abs(mClickSprite.y - bs.sy)) {
						if (mClickSprite.x > bs.sx)
							nx += 2;
						else
							nx -= 2;
					} else {
						if (mClickSprite.y > bs.sy)
							ny += 2;
						else
							ny -= 2;
					}
				}
				if (!canDoMove((int)bs.sx, (int)bs.sy, nx, ny)) {
					Game.vibrate(200);
					// Invalid drop: the ball animates back to its saved cell and the matrices stay
					// unchanged.
					bs.moveTo(bs.sx, bs.sy, 0.2f);
					break;
				}
				bs.x = nx;
				bs.y = ny;
				mGameMatrix[(int) bs.sx][(int) bs.sy] = 0;
				mGameMatrix[nx][ny] = 1;
				bsDelete = null;
				// The jumped ball is searched at the centre of the cell between start and target,
				// excluding the moving ball itself.
				if (bs.sx == nx)
					bsDelete = (BallSprite) getSpriteMidByPos(nx + 0.5f, Math.min(bs.sy, bs.y) + 1 + 0.5f, bs);
				else
				if (bs.sy == ny)
					bsDelete = (BallSprite) getSpriteMidByPos(Math.min(bs.sx, bs.x) + 1 + 0.5f, ny + 0.5f, bs);
				if (bsDelete == null)
					return true;
				// Each history row holds from x,y, to x,y and jumped x,y, which back() reads in
				// that order.
				mMoveHistory[mMoves][0] = (int) bs.sx;
				mMoveHistory[mMoves][1] = (int) bs.sy;
				mMoveHistory[mMoves][2] = nx;
				mMoveHistory[mMoves][3] = ny;
				mMoveHistory[mMoves][4] = (int) bsDelete.x;
				mMoveHistory[mMoves][5] = (int) bsDelete.y;
				if (mMoves == 0) {
					mBackButton.a = 1;
				}
				mMoves++;
				// Starts the half-second fade that step() counts down; the jumped ball's matrix
				// cell is cleared only when the fade ends.
				mDeleteCounter = 0.5f;
			}
		break;
		case MotionEvent.ACTION_MOVE:
			if (mClickSprite != null) {
				mClickSprite.x = x - mClickPosition.mX;
				mClickSprite.y = y - mClickPosition.mY;
				BallSprite bs = (BallSprite)mClickSprite;
				// Cell under the finger; the tint is recomputed only when this cell changes.
				// Zeroing green and blue leaves a red tint for an invalid target.
				int nx = (int) Math.floor(x);
				int ny = (int) Math.floor(y);
				if (nx != prevX || ny != prevY) {
					if (!canDoMove((int)bs.sx, (int)bs.sy, nx, ny)) {
						bs.g = 0;
						bs.b = 0;
					} else {
						bs.g = 1;
						bs.b = 1;
					}
				}
				prevX = nx;
				prevY = ny;
			}
		break;
		}
		return false;
	}

	private int prevX, prevY;
	/**
	 * Sized w*h+1 rows in load(); each jump removes one ball, so the count of moves stays below
	 * the number of cells.
	 */
	private int mMoveHistory[][];
	
	/* (non-Javadoc)
	 * @see com.obnevo.worldpuzzlefull.levels.BaseLevel#back()
	 */
	@Override
	public void back() {
		// Undo is blocked while a failed board waits for its automatic reset.
		if (mMoves == 0 || mResetTimer > 0) return;
		mMoves--;
		int lastMove[] = mMoveHistory[mMoves];
		// The +0.1 offset picks a point inside the landing cell so the lookup finds the ball that
		// moved there.
		BallSprite ball = (BallSprite) getSpriteByPos(
				lastMove[2] + 0.1f, 
				lastMove[3] + 0.1f);
		ball.x = lastMove[0];
		ball.y = lastMove[1];
		// The jumped ball was removed as a sprite, so undo creates a new one from the gold
		// template at its old cell.
		addSprite(new BallSprite(mGold.clone(0), this, 1, lastMove[4], lastMove[5]));
		mGameMatrix[lastMove[0]][lastMove[1]] = 1;
		mGameMatrix[lastMove[2]][lastMove[3]] = 0;
		mGameMatrix[lastMove[4]][lastMove[5]] = 1;
		if (mMoves == 0)
			mBackButton.a = 0.3f;
		doDraw = true;
	}

	private void checkWin() {
		boolean win = true;
		int foundCount = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < this.w; x++) {
				// Counts balls still standing on board tiles; more than one means the puzzle is
				// not solved.
				if (mGameMatrix[x][y] != 0 && mTileMatrix[x][y] == 1)
					foundCount++;
			}
		}
		if (foundCount > 1)
			win = false;
		// Not solved and no jump left anywhere: the player has lost, and step() resets the board
		// after 3 seconds.
		if (!win && !haveMoves()) {
			FieldLayout.play(FieldLayout.sndEvilLaff);
			mResetTimer = 3;
		}
		// With a final layout, one ball is not enough; every cell must match it, and any mismatch
		// counts as a loss with the same delayed reset.
		if (win && mFinalMatrix != null) {
			for (int y = 0; y < h && win; y++) {
				for (int x = 0; x < this.w; x++) {
					if (mGameMatrix[x][y] != mFinalMatrix[x][y]) {
						win = false;
						FieldLayout.play(FieldLayout.sndEvilLaff);
						mResetTimer = 3;
						break;
					}
				}
			}
		}					
		if (win) {
			FieldLayout.play(FieldLayout.sndOuch);
			mParent.loadNextLevel();
		}
	}

	private boolean haveMoves() {
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < this.w; x++) {
				if (canDoMove(x, y, x + 2, y)) return true;
				if (canDoMove(x, y, x - 2, y)) return true;
				if (canDoMove(x, y, x, y + 2)) return true;
				if (canDoMove(x, y, x, y - 2)) return true;
			}
		}
		return false;
	}

	/**
	 * Valid only for a ball on a tile jumping exactly two cells along one axis, over an occupied
	 * middle cell, onto an empty tile inside the grid. Example: (1,1) to (1,3) needs
	 * mGameMatrix[1][2] == 1 and mGameMatrix[1][3] == 0.
	 */
	private boolean canDoMove(int x, int y, int nx, int ny) {
		if (x == nx && y == ny)
			return false;
		if (x < 0 || x >= w || y < 0 || y >= h)
			return false;
		if (nx < 0 || nx >= w || ny < 0 || ny >= h)
			return false;
		if (mTileMatrix[nx][ny] == 0)
			return false;
		if (mGameMatrix[x][y] == 1 && mTileMatrix[x][y] == 1) {
			boolean mid = false;
			if (x == nx && Math.abs(y - ny) == 2 && mGameMatrix[nx][Math.min(y, ny) + 1] == 1)
				mid = true;
			else
			if (y == ny && Math.abs(x - nx) == 2 && mGameMatrix[Math.min(x, nx) + 1][ny] == 1)
				mid = true;
			if (mGameMatrix[nx][ny] == 0 && mid) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void step(float dt) {
		// The reset countdown takes priority, so a pending fade is not advanced while a lost board
		// waits to reset.
		if (mResetTimer > 0) {
			
			mResetTimer -= dt;
			if (mResetTimer <= 0)
				reset();
		} else if (mDeleteCounter > 0 && bsDelete != null) {
			mDeleteCounter -= dt;
			// Alpha follows the remaining time, fading from 0.5 down to 0.
			bsDelete.a = mDeleteCounter;
			doDraw = true;
			if (mDeleteCounter <= 0) {
				removeSprite(bsDelete);
				mGameMatrix[(int) bsDelete.x][(int) bsDelete.y] = 0;
				checkWin();
				bsDelete = null;
			}
		}
		super.step(dt);
		
	}
	
	@SuppressWarnings("unused")
	private int calcTurnedCells(int i, int j, int turn) {
		int c = 0;
		for (int y = j - 1; y <= j + 1; y++) {
			for (int x = i - 1; x <= i + 1; x++) {
				if ((x >= 0 && x < w) && (y >= 0 && y < h))
					if (mGameMatrix[x][y] != 0 && mGameMatrix[x][y] != turn)
						c++;
			}
		}
		return c;
	}

	/* (non-Javadoc)
	 * @see com.obnevo.worldpuzzlefull.levels.BaseLevel#load()
	 */
	@Override
	public boolean load() {
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_8);
		mBackgroundTexture = mDataTexture; 
		// Crop rectangle of the background inside the shared data_8 texture.
		mBGCrop = new int[]{576, 228, 100, -100};
		
		if (super.load()) {
			Sprite background = getSpriteByName("bg");
			background.setClickable(false);
			addSprite(background);
			background.setPosition(-1, -1);
			mBackButton = getSpriteByName("back");
			mBackButton.a = 0.3f;
			mBackButton.x = w + 0.25f;
			mBackButton.y = -0.6f;
			addSprite(mBackButton);
			Sprite hole = getSpriteByName("hole");
			mGold = getSpriteByName("gold");
			mInitMatrix = new byte[w][h];
			mGameMatrix = new byte[w][h];
			mTileMatrix = new byte[w][h];
			// Six columns per history row, matching the layout written in onTouchEvent.
			mMoveHistory = new int [w*h + 1][6];
			if (p.containsKey("final_0"))
			{
				mFinalMatrix = new byte[w][h];
			}
			
			for (int y = 0; y < h; y++) {
				// Each row y comes from comma-separated properties init_y, line_y and optionally
				// final_y, with one value per column x.
				String init_matrix[] = p.getProperty("init_" + y).split(",");
				String line_matrix[] = p.getProperty("line_" + y).split(",");
				String final_matrix[] = null;
				if (mFinalMatrix != null)
					final_matrix = p.getProperty("final_" + y).split(",");
				for (int x = 0; x < w; x++) {
					mInitMatrix[x][y] = Byte.parseByte(init_matrix[x].trim());
					mGameMatrix[x][y] = mInitMatrix[x][y];
					mTileMatrix[x][y] = Byte.parseByte(line_matrix[x].trim());
					if (mFinalMatrix != null) {
						if (final_matrix != null)
							mFinalMatrix[x][y] = Byte.parseByte(final_matrix[x].trim());
					}
				}
			}

			for (int j = 0; j < h; j++) {
				for (int i = 0; i < w; i++) {
					if (mTileMatrix[i][j] != 0) {
						Sprite sprite = hole.clone(0, i, j);
						sprite.setClickable(false);
						addSprite(sprite);
					}
				}
			}
		}
		// View bounds reach five cells past the grid on each side so the board and back button fit
		// on screen.
		viewLeft = -5;
		viewPreferLeft = -5;
		viewTop = -5;
		viewPreferTop = -5;
		viewRight = w + 5;
		viewBottom = h + 5; 
		bg_scale = 0.5f;
		SCALE_MODE = 0; 
		mFixedScale = 0.8f; 
		mFixedShiftX = -1;
		mParent.SetScaleMode(ScaleMode.FixedScreen);
		reset();
		return true;
	}

	@Override
	public void reloadTextures() {
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_8);
		mBackgroundTexture = mDataTexture; 
	}
	
	@Override
	public void release() {
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
		mBackgroundTexture = null;
	}

	/* (non-Javadoc)
	 * @see com.obnevo.worldpuzzlefull.levels.BaseLevel#reset()
	 */
	@Override
	public void reset() {
		mResetTimer = 0;
		mBackButton.a = 0.3f;
		mMoves = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				mGameMatrix[x][y] = mInitMatrix[x][y];
			}
		}
		// Index 0 is skipped; every ball sprite is dropped from the cache before fresh balls are
		// built from the initial matrix.
		for (int i = 1; i < mSpriteCache.length; i++) {
			if (mSpriteCache[i] instanceof BallSprite) {
				mSpriteCache[i].cacheIdx = 0;
				mSpriteCache[i] = null;
			}
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (mGameMatrix[x][y] != 0)
					addSprite(new BallSprite(mGold.clone(0), this, 1, x, y));
			}
		}
	}

	@Override
	public void relayout() {
	}

	private float mDeleteCounter;
	private float mResetTimer;
	private Sprite mGold;
	private Sprite mBackButton;
	private BallSprite bsDelete;

	class BallSprite extends Sprite {
		/**
		 * Cell where the current drag started; a rejected drop returns the ball here, and the move
		 * logic reads it as the jump origin.
		 */
		float sx, sy;

		public BallSprite(Sprite clone, BaseLevel bl, int idx, float x, float y) {
			super(clone.crop, clone.name, clone.rows, clone.cols, clone.w, clone.h, idx, bl);
			this.x = x;
			this.y = y;
			sx = x;
			sy = y;
		}
		
		@Override
		public void draw(GL10 gl) {
			super.draw(gl);
		}

		@Override
		public BallSprite clone(int idx, float x, float y) {
			return new BallSprite(this, owner, idx, x, y);
		}

		public void savePosition(float x, float y) {
			sx = x;
			sy = y;
		}
	};
}
