/*
 * Runs a domino puzzle level: tiles loaded from level properties start at half size beside a mRows
 * by mCols board. The player drags them onto the board, taps one to swap its two pip values, or
 * drops one on another to trade places. Each drop starts checkTimer, and step counts it down while
 * touches are blocked. It then calls checkWin, which reads the pip on every cell, sums each row,
 * column and both diagonals, and loads the next level when all equal the magic number. draw shows
 * those sums around the board after the first check.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.view.MotionEvent;

import com.angle.AngleVector;
import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;

import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class DominoPuzzle extends BaseLevel {

	private Sprite tileVert;
	private Sprite tileVertShadow;
	private Sprite tileHorz;
	private Sprite tileHorzShadow;
	/**
	 * Tile held between ACTION_DOWN and ACTION_UP; null when nothing is being dragged.
	 */
	private DominoSprite mTileToMove;
	private int mRows;
	private int mCols;
	Sprite mDigits;
	DominoSprite	mDominos[];
	private long mClickTime;
	/**
	 * Finger offset from the tile's corner at press time, so the tile keeps the same grip point
	 * while it follows the finger.
	 */
	private AngleVector mSavedPos = new AngleVector();
	/**
	 * Press point, compared with the release point to tell a tap from a drag.
	 */
	private float mSavedX;
	private float mSavedY;
	Sprite mBackSprite;
	int mFinalPosition[][];
	private int mMagicNumber;
	
	public DominoPuzzle(int id, int seed, FieldLayout parent, Properties p) {
		super(id, seed, 10, parent, p);
	}
	
	/**
	 * Puts every tile back at its load-time spot (ix, iy) at half scale; the order of tiles is not
	 * changed.
	 */
	private void mixPuzzle() {
		for(DominoSprite s:mDominos) {
			s.setPosition(s.ix, s.iy);
			s.setScale(0.5f);
		}
		doDraw = true;
	}
	
	// draw on game
	@Override
	public void draw(GL10 gl) {
		G.bindTexture(mDataTexture, gl, GL10.GL_LINEAR);
		gl.glColor4f(1, 1, 1, 1);
		super.draw(gl);
		
		// The sums stay null until checkWin has run once, so no numbers appear before the first
		// drop.
		if(dig_hor != null) {
			float final_scale = 0.5f;
			// Column sums go above the board; a two-digit sum is split into tens and ones, e.g. 15
			// draws frame 1 at tx+0.3 and frame 5 at tx+0.5.
			for(int i = 0, tx = 0; i < dig_ver.length; i++, tx++) {
				if(dig_ver[i] < 10) {
					G.draw(
						gl,
						this,
						mDigits.frame_crops[dig_ver[i]], tx+0.4f, y - final_scale, mDigits.w, mDigits.h);
				} else {
					int l = dig_ver[i]/10, r = dig_ver[i] - l * 10;
					G.draw(
						gl,
						this,
						mDigits.frame_crops[l], tx+0.3f, y - final_scale, mDigits.w, mDigits.h);
					G.draw(
						gl,
						this,
						mDigits.frame_crops[r], tx+0.5f, y - final_scale, mDigits.w, mDigits.h);
				}
			}
			for(int j = 0, ty = 0; j < dig_hor.length; j++, ty++) {
				if(dig_hor[j] < 10) {
					G.draw(gl, this, mDigits.frame_crops[dig_hor[j]], x - final_scale, ty+0.3f, mDigits.w, mDigits.h);
				} else {
					int l = dig_hor[j]/10, r = dig_hor[j] - l * 10;
					G.draw(gl, this, mDigits.frame_crops[l], x-0.6f, ty+0.3f, mDigits.w, mDigits.h);
					G.draw(gl, this, mDigits.frame_crops[r], x-0.4f, ty+0.3f, mDigits.w, mDigits.h);
				}
			}
			for(int j = 0 ; j < dig_diag.length ; j ++) {
				// The first diagonal sum sits left of the top-left corner, the second right of the
				// last column.
				float tx = j == 0?x-0.4f:x+mCols+0.3f;
				if(dig_diag[j] < 10) {
					G.draw(gl, this, mDigits.frame_crops[dig_diag[j]], tx-0.1f, y - final_scale, mDigits.w, mDigits.h);
				} else {
					int l = dig_diag[j]/10, r = dig_diag[j] - l * 10;
					G.draw(gl, this, mDigits.frame_crops[l], tx-0.2f, y - final_scale, mDigits.w, mDigits.h);
					G.draw(gl, this, mDigits.frame_crops[r], tx, y - final_scale, mDigits.w, mDigits.h);
				}
			}
		}
	}
	
	/**
	 * Seconds left before checkWin runs; while it is positive, every touch is swallowed.
	 */
	private float checkTimer;
	// handle event
	@Override
	public boolean onTouchEvent(final int action, float _x, float _y, float x2, float y2, int pointerCount) {
		
		// Returning true here blocks new drags until the pending win check has run.
		if(checkTimer > 0) return true;
		switch(action) {
		case MotionEvent.ACTION_DOWN:
			mTileToMove	= (DominoSprite) getSpriteMidByPos(_x, _y, null);
			if(mTileToMove == null) return true;
			// Scale 1 restores full size, since tiles waiting off the board are drawn at half
			// scale.
			zOrderUP(mTileToMove);
			// Records whether the tile started fully on the board; on release this decides whether
			// landing on a board tile swaps the two.
			mTileToMove.hasPlace = inTable(mTileToMove);
			mTileToMove.sx = mTileToMove.x;
			mTileToMove.sy = mTileToMove.y;
			mTileToMove.setScale(1);
			mClickTime = System.currentTimeMillis();
			doDraw = true;
			mTileToMove.moveFromPos.set(mTileToMove.x, mTileToMove.y);
			mSavedX = _x;
			mSavedY = _y;
			mSavedPos.set(_x-mTileToMove.x, _y - mTileToMove.y);
			return true;
		case MotionEvent.ACTION_MOVE:
			if(mTileToMove != null) {
				mTileToMove.x = _x - mSavedPos.mX;
				mTileToMove.y = _y - mSavedPos.mY;
				doDraw = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if(mTileToMove != null) {
				// Snapping uses the finger, not the tile corner. A horizontal tile released at x
				// 3.7 gives tx 3, which is odd, so it lands at column 2; tiles align to even cells
				// along their long side.
				float tx = (int)Math.floor(_x);
				float ty = (int)Math.floor(_y);
				
				if(mTileToMove.isVertical() && (ty % 2 != 0)) {
					ty -= 1;
				} else if( !mTileToMove.isVertical() && (tx % 2 != 0) ) {
					tx -= 1;
				}
				// Looks up a tile under the drop point, passing the dragged tile as the third
				// argument.
				DominoSprite s = (DominoSprite) getSpriteMidByPos(_x, _y, mTileToMove);
				if(s != null) {
					// Both on the board: the other tile takes the dragged tile's start position,
					// giving a swap.
					if(mTileToMove.hasPlace && inTable(s)) {
						s.moveTo(mTileToMove.sx, mTileToMove.sy, 0.1f);
						mTileToMove.moveTo(tx, ty, 0.1f);
					} else if(inTable(s)) {
						mTileToMove.moveTo(tx, ty, 0.1f);
						s.setScale(0.5f);
						s.moveTo(s.ix, s.iy, 0.1f);
					} else {
						mTileToMove.setScale(0.5f);
						mTileToMove.moveTo(mTileToMove.ix, mTileToMove.iy, 0.1f);
					}
				} else if( (System.currentTimeMillis() - mClickTime < 500)
						&& (Math.abs(mSavedX - _x) < 0.05) && (Math.abs(mSavedY - _y) < 0.05)) {
					// is click
					mTileToMove.moveTo(mTileToMove.sx, mTileToMove.sy, 0.1f);
					// A tap under 500 ms with under 0.05 movement returns the tile to where it was
					// and swaps its pips; off the board it is shrunk back to half size.
					mTileToMove.rotate();
					if( (tx < 0) || (ty < 0) || (ty >= mRows) || (tx >= mCols) ) {
						mTileToMove.setScale(0.5f);
					}
				} else if( (tx < 0) || (ty < 0) || (ty >= mRows) || (tx >= mCols) ) {
					// A drop outside the board sends the tile home at half scale.
					mTileToMove.setScale(0.5f);
					mTileToMove.moveTo(mTileToMove.ix, mTileToMove.iy, 0.1f);
				} else {
					mTileToMove.moveTo(tx, ty, 0.1f);
				}
				// Waits 0.3 s, the length of the 0.1 moves plus a margin, before checkWin reads
				// positions.
				checkTimer = 0.3f;
				mTileToMove = null;
				doDraw = true;
			}
			break;
		}
		
		return false;
	}
	
	/**
	 * True only when the whole tile, at its current size, lies inside the board.
	 */
	private boolean inTable(DominoSprite s) {
		return (s.x >= 0) && (s.x + s.w <= mCols)
			&& (s.y >= 0) && (s.y + s.h <= mRows);
	}
	private int dig_hor[];
	private int dig_ver[];
	private int dig_diag[];
	/**
	 * Runs once checkTimer expires after a drop. Reads the board cell by cell, taking each cell's
	 * pips from the half of the tile whose middle covers that cell: dig_left is the top half of a
	 * vertical tile and the left half of a horizontal one. Any empty cell means no win, but the
	 * sums are still rebuilt for display.
	 */
	private void checkWin() {
		int dig[][] = new int[mCols][mRows], i, j;
		boolean win = true;
		DominoSprite s;
		for(j = 0 ; j < mRows ; j++) {
			for(i = 0 ; i < mCols ; i++) {
				s = (DominoSprite) getSpriteMidByPos(i+0.5f, j+0.5f, null);
				if(s == null) win = false; 
				if(s != null) {
					// Offset into the tile picks the half, e.g. a vertical tile at y 2 gives cell
					// row 2 dig_left (offset 0) and row 3 dig_right (offset 1).
					dig[i][j] = (s.isVertical() ? j - s.y : i - s.x) < 0.5f ? s.dig_left : s.dig_right;
				}
			}
		}
		
		// Sums are rebuilt from zero on every check; dig is indexed column first.
		dig_hor = new int[mRows];
		dig_ver = new int[mCols];
		dig_diag = new int[2];
		for(j = 0 ; j < mRows ; j++) {
			for(i = 0 ; i < mCols ; i++) {
				dig_ver[i] += dig[i][j];
				dig_hor[j] += dig[i][j];
				if(i == j) dig_diag[0] += dig[i][j];
				// Anti-diagonal: on a 4 by 4 board row 0 pairs with column 3, row 3 with column 0.
				if(i == (mRows-j-1)) dig_diag[1] += dig[i][j];
			}
		}
		// A win needs every column, row and diagonal sum to equal mMagicNumber, checked in turn
		// and stopping at the first mismatch.
		if(win) for(int t:dig_ver) {
			if(t != mMagicNumber) {
				win = false;
				break;
			}
		}
		if(win) for(int t:dig_hor) {
			if(t != mMagicNumber) {
				win = false;
				break;
			}
		}
		if(win) for(int t:dig_diag) {
			if(t != mMagicNumber) {
				win = false;
				break;
			}
		}

		if(win) {
			FieldLayout.play(FieldLayout.sndOuch);
			mParent.loadNextLevel();
		}
		doDraw = true;
	}

	// both cells lie on the board and are different cells
	private boolean canMove(int fromX, int fromY, int toX, int toY) {
		return (fromX >= 0) && (fromX <= mCols - 1) && (fromY >= 0) && (fromY <= mRows - 1)
			&& (toX >= 0) && (toX <= mCols - 1) && (toY >= 0) && (toY <= mRows - 1)
			&& (fromX != toX || fromY != toY);
	}
	
	/**
	 * Tile with two pip values, a home position and full size. Its drawn size follows setScale,
	 * and its orientation comes from its width and height.
	 */
	class DominoSprite extends Sprite {
		/**
		 * ix, iy is the home position beside the board; iw, ih is the size at scale 1.
		 */
		float ix, iy, iw, ih;
		int dig_left, dig_right;
		/**
		 * Position at the last press, used to return or swap the tile on release.
		 */
		float sx, sy;
		public DominoSprite(Sprite s, BaseLevel owner, int id, float x, float y, float w, float h, int dig_left, int dig_right) {
			super(s.crop, s.name, s.rows, s.cols, w, h, id, owner);
			this.x = x;
			this.y = y;
			this.ix = x;
			this.iy = y;
			this.iw = w;
			this.ih = h;
			this.dig_left = dig_left;
			this.dig_right = dig_right;
		}
		/**
		 * Crop passed to G.draw for each pip; dotw is the pip size at scale 1.
		 */
		int dot[] = {228, 92, 17, -17};
		float dotw = 0.23f;
		float dotwh = dotw;
		float mscale = 1.0f;
		@Override
		public void draw(GL10 g) {
			super.draw(g);
			drawDigits(g, dig_left, 0);
			// The second half is drawn 0.9 scaled units further along the tile.
			drawDigits(g, dig_right, mscale * 0.9f);
		}
		/**
		 * Draws pips for values 1 to 6; any other value draws none. shift moves to the second half
		 * of the tile: down on a vertical tile, right on a horizontal one.
		 */
		private void drawDigits(GL10 g, int dig, float shift) {
			// A horizontal tile shifts x and clears shift so y stays put; a vertical tile shifts
			// only y.
			float x = isVertical() ? this.x : this.x + shift;
			if(!isVertical()) shift = 0;
			switch (dig) {
			case 1:
	            G.draw(g, owner, dot, x+mscale*0.37f, y+mscale*0.41f+shift, dotwh, dotwh);
				break;
			case 2:
				G.draw(g, owner, dot, x+mscale*0.61f, y+mscale*0.17f+shift, dotwh, dotwh);
	            G.draw(g, owner, dot, x+mscale*0.13f, y+mscale*0.65f+shift, dotwh, dotwh);
				break;
			case 3:
	            G.draw(g, owner, dot, x+mscale*0.61f, y+mscale*0.17f+shift, dotwh, dotwh);
	            G.draw(g, owner, dot, x+mscale*0.37f, y+mscale*0.41f+shift, dotwh, dotwh);
	            G.draw(g, owner, dot, x+mscale*0.13f, y+mscale*0.65f+shift, dotwh, dotwh);
				break;
			case 4:
	            G.draw(g, owner, dot, x+mscale*0.61f, y+mscale*0.17f+shift, dotwh, dotwh);
	            G.draw(g, owner, dot, x+mscale*0.61f, y+mscale*0.65f+shift, dotwh, dotwh);
	            G.draw(g, owner, dot, x+mscale*0.13f, y+mscale*0.65f+shift, dotwh, dotwh);
	            G.draw(g, owner, dot, x+mscale*0.13f, y+mscale*0.17f+shift, dotwh, dotwh);
				break;
			case 5:
	            G.draw(g, owner, dot, x+mscale*0.61f, y+mscale*0.17f+shift, dotwh, dotwh);
	            G.draw(g, owner, dot, x+mscale*0.61f, y+mscale*0.65f+shift, dotwh, dotwh);
	            G.draw(g, owner, dot, x+mscale*0.13f, y+mscale*0.65f+shift, dotwh, dotwh);
	            G.draw(g, owner, dot, x+mscale*0.13f, y+mscale*0.17f+shift, dotwh, dotwh);
	            G.draw(g, owner, dot, x+mscale*0.37f, y+mscale*0.41f+shift, dotwh, dotwh);
				break;
			case 6:
	            G.draw(g, owner, dot, x+mscale*0.61f, y+mscale*0.17f+shift, dotwh, dotwh);
	            G.draw(g, owner, dot, x+mscale*0.61f, y+mscale*0.65f+shift, dotwh, dotwh);
	            G.draw(g, owner, dot, x+mscale*0.13f, y+mscale*0.65f+shift, dotwh, dotwh);
	            G.draw(g, owner, dot, x+mscale*0.13f, y+mscale*0.17f+shift, dotwh, dotwh);
	            G.draw(g, owner, dot, x+mscale*0.61f, y+mscale*0.41f+shift, dotwh, dotwh);
	            G.draw(g, owner, dot, x+mscale*0.13f, y+mscale*0.41f+shift, dotwh, dotwh);
				break;
			default:
				break;
			}
		}
		/**
		 * Size is always recomputed from iw and ih, so repeated calls don't compound.
		 */
		public void setScale(float scale) {
			mscale = scale;
			w=iw*mscale;
			h=ih*mscale;
			dotwh = dotw * mscale;
		}

		/**
		 * Scaling keeps the aspect, so orientation survives setScale.
		 */
		public boolean isVertical() {
			return (h > w);
		}
		/**
		 * Only the pip values swap; the tile's orientation and size stay the same.
		 */
		public void rotate() {
			int tmp = dig_right;
			dig_right = dig_left;
			dig_left = tmp;
		}
		public boolean hasPlace;
	}

	@Override
	public void reset() {
		mixPuzzle();
	}
	
	@Override
	public void step(float dt) {
		// The win check fires once, on the frame the countdown reaches zero.
		if(checkTimer > 0) {
			checkTimer -= dt;
			if(checkTimer <= 0) checkWin();
		}
		super.step(dt);
	}


	@Override
	public void reloadTextures() {
		// Recreates the same texture load uses and shares it as the background.
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_10);
		mBackgroundTexture = mDataTexture;
	}
	@Override
	public void release() {
		// Deletes the shared texture and drops the background reference to it.
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
		mBackgroundTexture = null;
	}

	@Override
	public boolean load() {
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_10);
		mBackgroundTexture = mDataTexture;
		int i, j;
		mBGCrop = new int[] {0, 256, 219, -169};
		// mBGCrop and the texture are set before super.load, which runs with them in place.
		if(!super.load()) return false;
		// Board defaults to 4 by 4; magic defaults to 0.
		mRows = Integer.parseInt(p.getProperty("rows", "4"));
		mCols = Integer.parseInt(p.getProperty("cols", "4"));
		mMagicNumber = Integer.parseInt(p.getProperty("magic", "0"));
		tileVert = getSpriteByName("dom_v");
		tileVertShadow = getSpriteByName("dom_vs");
		tileHorz = getSpriteByName("dom_h");
		tileHorzShadow = getSpriteByName("dom_hs");
		mDigits = getSpriteByName("dig");
		int num = Integer.parseInt(p.getProperty("num_dom", "0"));
		Integer.parseInt(p.getProperty("num_fields", "0"));
		
		// The extra j++ steps two rows per pass, so a shadow sprite is placed in every column of
		// rows 0, 2, 4 and so on.
		for(j = 0 ; j < mRows ; j++) {
			for(i = 0 ; i < mCols ; i++) {
				Sprite s = tileVertShadow.clone(0);
				s.setClickable(false);
				s.setPosition(i, j);
				addSprite(s);
			}
			j++;
		}
		
		// Integer division before the float store: 6 rows give 1, 5 rows give 0.
		float sshifty = (mRows - 4) / 2;
		
		mDominos = new DominoSprite[num];
		for(int vi = 0 ; vi < mDominos.length ; vi++) {
			// Each index below num_dom needs a dom_N entry of six comma-separated integers: sprite
			// id, left pips, right pips, x and y in half units, then 1 for vertical.
			String valuesD[]= p.getProperty("dom_"+vi).split(",");
			int type = Integer.parseInt(valuesD[0].trim());
			int dig_left = Integer.parseInt(valuesD[1].trim());
			int dig_right = Integer.parseInt(valuesD[2].trim());
			// Home x starts half a cell right of the board, e.g. 3 on a 4-column board gives 1.5 +
			// 4 + 0.5 = 6.0.
			float x = Integer.parseInt(valuesD[3].trim())/2.0f + mCols + 0.5f;
			float y = Integer.parseInt(valuesD[4].trim())/2.0f + sshifty;
			int ver = Integer.parseInt(valuesD[5].trim());
			if(ver == 1) {
				mDominos[vi] = new DominoSprite(tileVert,
					this,
					type,
					x, y,
					1, 2,
					dig_left, dig_right);
			} else {
				mDominos[vi] = new DominoSprite(tileHorz,
						this,
						type,
						x, y,
						2, 1,
						dig_left, dig_right);
			}
			// Tiles start at half size in their home area.
			mDominos[vi].setScale(0.5f);
			addSprite(mDominos[vi]);
		}
		mixPuzzle();

		// Leaves a four-unit margin on each side of the level for the home area and the sum
		// labels.
		viewLeft = -4;
		viewPreferLeft = -4;
		viewTop = -4;
		viewPreferTop = -4;
		viewRight = w + 4;
		viewBottom = h + 4;
		SCALE_MODE = 0;
		mFixedScale = 0.85f;
		bg_scale = 0.5f;
		
		mParent.SetScaleMode(ScaleMode.FixedScreen);

		return true;
	}
}
