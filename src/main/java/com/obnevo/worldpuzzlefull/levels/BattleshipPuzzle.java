package com.obnevo.worldpuzzlefull.levels;

import android.view.MotionEvent;

import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;
import com.obnevo.worldpuzzlefull.util.ISpriteTouch;

import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

/**
 * Battleship solitaire: the hidden fleet must be found from the ship counts shown beside each row
 * and column. A tap on a cell that was not given cycles unknown, ship, water. The level is won
 * when exactly the ship cells of the solution are marked ship.
 */
public class BattleshipPuzzle extends BaseLevel implements ISpriteTouch {
	// Cell states, which are also the frames of sp:cell.
	static final int UNKNOWN = 0, SHIP = 1, WATER = 2;
	int rows;
	int cols;
	byte[][] mSolution;
	byte[][] mInitMatrix;
	int[] mRowCounts;
	int[] mColCounts;
	CellSprite[][] mSprite;
	Sprite mDigits;
	public BattleshipPuzzle(int id, int seed, FieldLayout layout, Properties p) {
		super(id, seed, 11, layout, p);
	}

	@Override
	public void draw(GL10 gl) {
		if(mSprite == null || ! load) return ;
		G.bindTexture(mDataTexture,  gl,  GL10.GL_LINEAR);
		gl.glColor4f(1, 1, 1, 1);
		super.draw(gl);
		// Row counts stand right of the grid and column counts below it, each centred on its line.
		float d = (1f - mDigits.w) / 2;
		for(int j = 0;j < rows;j++) {
			G.draw(gl, this, mDigits.frame_crops[mRowCounts[j]], cols + d, j + d, mDigits.w, mDigits.h);
		}
		for(int i = 0;i < cols;i++) {
			G.draw(gl, this, mDigits.frame_crops[mColCounts[i]], i + d, rows + d, mDigits.w, mDigits.h);
		}
	}

	@Override
	public boolean load() {
		if(super.load()) {
			mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_11);
			mBackgroundTexture = mDataTexture;
			mBGCrop = new int[]{192,64,64,-64};
			cols = Integer.parseInt(p.getProperty("cols"));
			rows = Integer.parseInt(p.getProperty("rows"));
			mSolution = new byte[cols][rows];
			mInitMatrix = new byte[cols][rows];
			mRowCounts = new int[rows];
			mColCounts = new int[cols];
			mSprite = new CellSprite[cols][rows];
			mDigits = getSpriteByName("digits");
			Sprite cell = getSpriteByName("cell");
			// field_<row> holds cols comma-separated values (0 water, 1 ship); the optional
			// init_<row> holds the given cells (0 unknown, 1 ship, 2 water).
			for(int j = 0;j < rows;j++) {
				String[] s = p.getProperty("field_" + j).split(",");
				String[] g = p.containsKey("init_" + j) ? p.getProperty("init_" + j).split(",") : null;
				for(int i = 0;i < cols;i++) {
					mSolution[i][j] = Byte.parseByte(s[i].trim());
					if(g != null)
						mInitMatrix[i][j] = Byte.parseByte(g[i].trim());
					mRowCounts[j] += mSolution[i][j];
					mColCounts[i] += mSolution[i][j];
					mSprite[i][j] = new CellSprite(cell, this);
					mSprite[i][j].x = i * cell.w;
					mSprite[i][j].y = j * cell.h;
					mSprite[i][j].col = i;
					mSprite[i][j].row = j;
					mSprite[i][j].setTouchListener(this);
					addSprite(mSprite[i][j]);
				}
			}
			resetPuzzle();
		}
		// The view extends 4 units past the field and its counts on every side, so the board
		// stays centred clear of the corner buttons.
		viewLeft = -4;
		viewPreferLeft = -4;
		viewTop = -4;
		viewPreferTop = -4;
		viewRight = w + 4;
		viewBottom = h + 4;
		mFixedScale = 0.95f;
		bg_scale = 0.5f;
		SCALE_MODE = 0;
		mParent.SetScaleMode(ScaleMode.FixedScreen);
		return true;
	}
	@Override
	public void reset() {
		resetPuzzle();
	}
	@Override
	public void reloadTextures() {
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_11);
		mBackgroundTexture = mDataTexture;
	}
	@Override
	public void release() {
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
	}
	private void resetPuzzle() {
		for(int j = 0;j < rows;j++) {
			for(int i = 0;i < cols;i++) {
				mSprite[i][j].setFrame(mInitMatrix[i][j]);
			}
		}
		doDraw = true;
	}
	private void winCheck() {
		for(int j = 0;j < rows;j++) {
			for(int i = 0;i < cols;i++) {
				// Unknown and water count alike: only the ship marks must match the solution.
				if((mSprite[i][j].frame == SHIP) != (mSolution[i][j] == 1)) {
					return;
				}
			}
		}
		FieldLayout.play(FieldLayout.sndOuch);
		mParent.loadNextLevel();
	}
	@Override
	public boolean onTouchEvent(int event, float x, float y, float x2, float y2,
			int pointerCount, Sprite s) {
		CellSprite c = (CellSprite)s;
		// Given cells ignore touches.
		if(mInitMatrix[c.col][c.row] != UNKNOWN) return false;
		if(event == MotionEvent.ACTION_DOWN) {
			return true;
		}
		if(event == MotionEvent.ACTION_UP) {
			c.setFrame((c.frame + 1) % 3);
			doDraw = true;
			winCheck();
		}
		return false;
	}
	class CellSprite extends Sprite {
		public CellSprite(Sprite src, BaseLevel level) {
			super(src.crop, src.name, src.rows, src.cols, src.w, src.h, 0, level);
		}
		int col, row;
	}
}
