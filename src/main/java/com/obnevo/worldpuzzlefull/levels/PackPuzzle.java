/*
 * A packing-puzzle level in which pieces read from the level properties start at half scale at
 * their home positions and are dragged onto a grid of mRows by mCols cells. A touch-down lifts a
 * piece to full scale and records the grab offset, a move drags it, and a release snaps it to the
 * nearest cell or sends it back; a short still tap rotates it instead. updateMatrix rebuilds
 * mGameMatrix from the full-scale pieces so canPlace can test overlaps. After each drop, step
 * counts down checkWinTimer and then calls checkWin, which loads the next level once every piece
 * is full scale inside the grid.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.view.MotionEvent;

import com.angle.AngleVector;
import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;

import java.util.ArrayList;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class PackPuzzle extends BaseLevel {

	Sprite mBackSprite;
	private ArrayList<PackSprite> mFigures = new ArrayList<PackSprite>();
	private int mCols, mRows;
	/**
	 * Indexed [col][row]; 1 marks a cell covered by a placed piece, and updateMatrix rebuilds it
	 * from scratch each time.
	 */
	int[][] mGameMatrix;
	private PackSprite mTileToMove;
	private float mSavedX;
	private float mSavedY;
	private long mClickTime;
	/**
	 * Offset from the piece origin to the finger, so the piece keeps its grip point while dragged
	 * instead of jumping under the finger.
	 */
	private AngleVector mSavedPos = new AngleVector();

	public PackPuzzle(int id, int seed, FieldLayout par, Properties p) {
		super(id, seed, 16, par, p);
	}

	@Override
	public void draw(GL10 gl) {
		G.bindTexture(mDataTexture, gl, GL10.GL_LINEAR);
		gl.glColor4f(1, 1, 1, 1);
		super.draw(gl);
	}

	@Override
	public boolean onTouchEvent(int type, float x, float y, float x2, float y2, int pointerCount) {
		switch (type) {
		case MotionEvent.ACTION_UP:
			if (mTileToMove != null) {
				// Rounds to the nearest cell, e.g. x=2.6 gives floor(3.1)=3 and x=2.4 gives 2.
				float ix = (int) Math.floor(mTileToMove.x + 0.5f);
				float iy = (int) Math.floor(mTileToMove.y + 0.5f);
				// a short tap without movement rotates the piece in place
				if (System.currentTimeMillis() - mClickTime<500 && Math.abs(mSavedX - x) < 0.05 && Math.abs(mSavedY - y) < 0.05) {
					mTileToMove.x=mTileToMove.moveFromPos.mX;
					mTileToMove.y=mTileToMove.moveFromPos.mY;
					mTileToMove.rotate();
				}
				// Out of bounds: the piece stays where it was dropped but shrinks back to half
				// scale, so it no longer counts as placed.
				if (!inTable(mTileToMove, ix, iy)) {
					mTileToMove.setScale(0.5f);
				} else if (!canPlace(mTileToMove, (int) ix, (int) iy)) {
					mTileToMove.setScale(0.5f);
					mTileToMove.moveTo(mTileToMove.ix, mTileToMove.iy, 0.2f);
				} else {
					mTileToMove.moveTo(ix, iy, 0.2f);
				}
				// mTileToMove is still set here, so this rebuild leaves the dropped piece out; the
				// next rebuild on touch-down or reset includes it.
				updateMatrix();
				// The win check runs 0.3 s later from step, not immediately.
				checkWinTimer = 0.3f;
				mTileToMove.shadow = false;
				mTileToMove = null;
				doDraw = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTileToMove != null) {
				mTileToMove.x = x - mSavedPos.mX;
				mTileToMove.y = y - mSavedPos.mY;
				doDraw = true;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			mTileToMove = (PackSprite) this.getSpriteMidByPos(x, y, null);
			if (mTileToMove == null)
				return false;

			mTileToMove.setScale(1f);
			mTileToMove.shadow = true;
			zOrderUP(mTileToMove);
			// Rebuilt after picking the piece so its own cells never block its new placement.
			updateMatrix();
			mClickTime = System.currentTimeMillis();
			doDraw = true;
			mTileToMove.moveFromPos.set(mTileToMove.x, mTileToMove.y);
			mSavedX = x;
			mSavedY = y;
			mSavedPos.set(x - mTileToMove.x, y - mTileToMove.y);
			return true;
		}
		return false;
	}

	/**
	 * Expects the bounding box to be inside the grid (inTable is checked first), or the indexing
	 * goes out of range. A conflict needs both the board cell and the piece cell to be 1, so empty
	 * corners of a piece may lie over occupied cells.
	 */
	private boolean canPlace(CompositeSprite piece, int x2, int y2) {
		boolean canPlace = true;

		for (int i = y2; i < (int) (y2 + piece.h); i++) {
			for (int j = x2; j < (int) (x2 + piece.w); j++) {
				if (canPlace && (mGameMatrix[j][i] == 1 && piece.matrix[j - x2][i - y2] == 1))
					canPlace = false;
			}
		}

		return canPlace;
	}

	private void updateMatrix() {
		for (int row = 0; row < mRows; row++)
			for (int col = 0; col < mCols; col++) {
				mGameMatrix[col][row] = 0;
			}
		for (PackSprite cs : mFigures) {
			// Half-scale pieces are off the board, and the dragged piece is excluded. Positions
			// are truncated to whole cells.
			if (cs.scale == 1.0f && cs != mTileToMove) {
				for (int i = (int) cs.y; i < (int) ((int) cs.y + cs.h); i++) {
					for (int j = (int) cs.x; j < (int) ((int) cs.x + cs.w); j++) {
						mGameMatrix[j][i] = cs.matrix[(j - (int) cs.x)][(i - (int) cs.y)] != 0 ? 1 : mGameMatrix[j][i];
					}
				}

			}
		}
	}

	/**
	 * With mCols=4 and w=2, x=2 fits (2+2=4) but x=3 does not (5>4).
	 */
	private boolean inTable(Sprite cs, float x, float y) {
		if (x < 0 || (int) (x + cs.w) > mCols || y < 0 || (int) (y + cs.h) > mRows)
			return false;
		return true;
	}

	@Override
	public void reset() {
		for (PackSprite s : mFigures) {
			s.setScale(0.5f);
			s.moveTo(s.ix, s.iy, 0.2f);
		}
		updateMatrix();
	}

	float checkWinTimer = 0.0f;

	/**
	 * With no pieces the loop never clears win, so the level counts as solved at the first check.
	 */
	private void checkWin() {
		boolean win = true;
		for (PackSprite s : mFigures) {
			if (!(s.scale == 1.0f && inTable(s, s.x, s.y))) {
				win = false;
				break;
			}
		}
		if (win) {
			FieldLayout.play(FieldLayout.sndOuch);
			mParent.loadNextLevel();
		}
	}

	/**
	 * True only when both cells lie inside the grid and are different cells.
	 */
	private boolean canMove(int x1, int y1, int x2, int y2) {
		if (x1 < 0 || x1 > mCols - 1 || y1 < 0 || y1 > mRows - 1 || x2 < 0 || x2 > mCols - 1 || y2 < 0 || y2 > mRows - 1 || (x1 == x2 && y1 == y2))
			return false;
		return true;
	}

	@Override
	public void step(float dt) {
		if (checkWinTimer > 0) {
			checkWinTimer -= dt;
			if (checkWinTimer <= 0) {
				checkWin();
			}
		}
		super.step(dt);
	}

	@Override
	public void reloadTextures() {
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_16);
		mBackgroundTexture = mDataTexture;
	}

	@Override
	public void release() {
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
		mBackgroundTexture = null;

	}

	@Override
	public boolean load() {
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_16);
		mBackgroundTexture = mDataTexture;
		// Passed to the base level's load, which runs next.
		mBGCrop = new int[] { 640, 407, 300, -279 };
		if (!super.load())
			return false;

		Sprite bg = getSpriteByName("bg");
		bg.setClickable(false);
		addSprite(bg);

		bg.setPosition(-.5f, -.5f);

		// The grid defaults to 4 by 4 when the properties leave it out.
		mRows = Integer.parseInt(p.getProperty("rows", "4"));
		mCols = Integer.parseInt(p.getProperty("cols", "4"));
		getSpriteByName("t_" + 0);

		int cnt = Integer.parseInt(p.getProperty("num_pieces", "0"));
		for (int i = 0; i < cnt; i++) {
			// piece format: x, y, initial rotation, sprite names for each rotation
			String[] pieceStr = p.getProperty("piece_" + i).split(",");
			float x = Float.parseFloat(pieceStr[0].trim());
			float y = Float.parseFloat(pieceStr[1].trim());
			int angle = Integer.parseInt(pieceStr[2].trim());
			// Every field after the first three names one rotation state, so "1,2,0,a,b" gives two
			// states.
			CompositeSprite css[] = new CompositeSprite[pieceStr.length - 3];
			for (int j = 3; j < pieceStr.length; j++) {
				String name = pieceStr[j];
				// Cloned so every piece owns its sprites rather than sharing the named template.
				css[j - 3] = (CompositeSprite) getSpriteByName(name).clone(0);
			}
			PackSprite cs = new PackSprite(css, "#" + i, this);
			cs.setInitialPos(x, y);
			// The angle field is an index into the states, not degrees, and must be below the
			// state count.
			cs.rotate(angle);
			cs.setScale(0.5f);
			addSprite(cs);
			mFigures.add(cs);
		}
		// Sized only after rows and cols are read, since updateMatrix and canPlace index it.
		mGameMatrix = new int[mCols][mRows];
		mixPuzzle();
		viewLeft = -4;
		viewPreferLeft = viewLeft;
		viewTop = -4;
		viewPreferTop = viewTop;
		viewRight = w + 14;
		viewBottom = h + 14;
		mFixedShiftY = 0.4f;
		mFixedShiftX = -2.0f;
		mFixedScale = 0.9f;
		bg_scale = 1.0f;
		SCALE_MODE = 0;
		mParent.SetScaleMode(ScaleMode.FixedScreen);
		return true;
	}

	private void mixPuzzle() {

	}

	private boolean doRotate;
	private int numColors;
	private Sprite digits;

	/**
	 * Holds one composite per rotation state and shows one at a time; ix and iy are the home cell
	 * used by reset and rejected drops.
	 */
	class PackSprite extends CompositeSprite {
		CompositeSprite m_set[];
		float ix, iy;
		private int currentPos;

		public PackSprite(CompositeSprite[] cs, String name, BaseLevel level) {
			super(name, 0, level, cs[0].spriteSet());
			m_set = cs;
		}

		public void setInitialPos(float x, float y) {
			this.ix = x;
			this.iy = y;
			this.x = x;
			this.y = y;
		}

		public void rotate(int pos) {
			currentPos = pos;
			setSprites(m_set[pos].spriteSet());
		}

		public void rotate() {
			// Wraps around, e.g. with four states, 3 goes to 0.
			currentPos++;
			if (currentPos == m_set.length)
				currentPos = 0;
			setSprites(m_set[currentPos].spriteSet());
		}

		@Override
		public void setScale(float scale) {
			this.scale = scale;
			// Scales every state, so a later rotation keeps the current scale.
			for (CompositeSprite cs : m_set) {
				cs.setScale(scale);
			}
		}
	}
}
