/*
 * Runs a lights-toggle puzzle set up from Properties: a grid of cols×rows cells, where each cell
 * cycles through `colors` states. load reads the settings and creates one LightSprite per cell per
 * color in mSourceGrid, and resetPuzzle places the sprites chosen by the init_ rows into mSprite.
 * Releasing a touch on a cell stages the next-color sprites for that cell and its neighbours in
 * mSpriteChangeTo. step fades these in over fadeInitTime, then swaps them into mSprite and calls
 * winCheck, which loads the next level once every cell shows color 0.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.view.MotionEvent;

import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;
import com.obnevo.worldpuzzlefull.util.ISpriteTouch;

import java.lang.reflect.Array;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class SwitchOffLevel extends BaseLevel implements ISpriteTouch {
	private boolean initHiRes;
	
	/**
	 * Fade length in seconds; draw sets incoming alpha to 1 - fadeTime/fadeInitTime, so 0.08
	 * remaining gives alpha 0.5.
	 */
	final private float fadeInitTime = 0.16f;
	int dataImage;
	int rows = 3;
	int cols = 3;
	int colors = 2; 
	int[][] mGrid;
	int[][][] mRelations;
	int cross_type = 0;
	Sprite mSource;
	LightSprite mSprite[][];
	/**
	 * Non-null only while a fade is running; onTouchEvent refuses new taps until step clears it.
	 */
	LightSprite[][] mSpriteChangeTo;
	/**
	 * Indexed [color][col + row * cols]; with 3 cols, cell (2,1) sits at index 5.
	 */
	LightSprite[][] mSourceGrid;
	private byte[][] mInitMatrix;
	float fadeTime;
	public SwitchOffLevel(int global_number, int local_number, FieldLayout layout, Properties p) {
		super(global_number, local_number, 19, layout, p);
	}
	
	@Override
	public void draw(GL10 gl) {
		// Skips drawing until load has filled the grid.
		if(mSprite == null || mSprite[0][0] == null || ! load) return ;
		G.bindTexture(mDataTexture,  gl,  GL10.GL_LINEAR);
		gl.glColor4f(1, 1, 1, 1);
		int i, j;
		for(j = 0;j < rows;j++) {
			for(i = 0;i < cols;i++) {
				mSprite[i][j].draw(gl);
			}
		}
		super.draw(gl);
		if(mSpriteChangeTo != null) {
			for(i = 0;i < cols;i++) {
				for(j = 0;j < rows;j++) {
					if(mSpriteChangeTo[i][j] != null) {
						mSpriteChangeTo[i][j].a = 1f - fadeTime / fadeInitTime;
						// Incoming sprites are drawn without light rendering during the fade, then
						// the flag is restored to match their color.
						mSpriteChangeTo[i][j].lightRender = false;
						mSpriteChangeTo[i][j].draw(gl);
						mSpriteChangeTo[i][j].lightRender = (mSpriteChangeTo[i][j].color != 0);
					}
				}
			}
		}
	}
	@Override
	public void step(float et) {
		if(fadeTime > 0f) {
			fadeTime -= et;
			// When the fade ends, staged sprites replace the current ones in the sprite list,
			// staging is cleared so taps work again, and the win is tested.
			if(fadeTime <= 0f) {
				for(int i = 0;i < cols;i++) {
					for(int j = 0;j < rows;j++) {
						if(mSpriteChangeTo[i][j] != null) {
							removeSprite(mSprite[i][j]);
							addSprite(mSpriteChangeTo[i][j]);
							mSprite[i][j] = mSpriteChangeTo[i][j];
						}
					}
				}
				mSpriteChangeTo = null;
				winCheck();
			}
			// Requests redraws for as long as the fade is running.
			doDraw = true;
		}
		super.step(et);
	}
	private void winCheck() {
		boolean win = true;
		for(int j = 0;j < rows && win;j++) {
			for(int i = 0;i < cols && win;i++) {
				// Compares instances: each cell must hold exactly the color-0 sprite for its
				// position.
				if(mSprite[i][j] != mSourceGrid[0][j * cols + i]) {
					win = false;
				}
			}
		}
		if(win) {
			mParent.loadNextLevel();
		}
		
	}
	
	@Override
	public boolean load() {
		if(super.load()) {
			
			mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_19);
			mBackgroundTexture = mDataTexture;
			mBGCrop = new int[]{0,1024,512,-512};
			cols = Integer.parseInt(p.getProperty("cols"));
			rows = Integer.parseInt(p.getProperty("rows"));
			colors = Integer.parseInt(p.getProperty("colors"));
			if(p.containsKey("type")) {
				cross_type = Integer.parseInt(p.getProperty("type"));
			}
			// Holding one sprite per color per cell means changing a cell's color is just swapping
			// which instance is shown.
			mSourceGrid = new LightSprite[colors][rows * cols];
			mSprite = new LightSprite[cols][rows];
			mGrid = new int[cols][rows];
			mSource = getSpriteByName("lights");
			mSource.lightRender = true;
			mInitMatrix = new byte[cols][rows];
			for(int j = 0;j < rows;j++) {
				// Each init_j is a comma list of cols color indices for row j; resetPuzzle uses
				// them as mSourceGrid indices, so each must lie in 0..colors-1.
				String[] s = p.getProperty("init_" + j).split(",");
				for(int i = 0;i < cols;i++) {
					mInitMatrix[i][j] = Byte.parseByte(s[i].trim());
				}
			}
			for(int k = 0;k < colors;k++) {
				for(int i = 0;i < cols;i++) {
					for(int j = 0;j < rows;j++) {
						mSourceGrid[k][i + j * cols] = new LightSprite(mSource, 0, this);
						mSourceGrid[k][i + j * cols].x = i * mSource.w;
						mSourceGrid[k][i + j * cols].y = j * mSource.h;
						mSourceGrid[k][i + j * cols].col = i;
						mSourceGrid[k][i + j * cols].row = j;
						mSourceGrid[k][i + j * cols].color = k;
						mSourceGrid[k][i + j * cols].setFrame(k);
						mSourceGrid[k][i + j * cols].setTouchListener(this);
						// Only non-zero colors use light rendering.
						if(k > 0)
							mSourceGrid[k][i + j * cols].lightRender = true;
					}
				}
			}
			resetPuzzle();
			
		}
		viewLeft = 0 - 4;
		viewPreferLeft = 0 - 4;
		viewTop = 0 - 4;
		viewPreferTop = 0 - 4;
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
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_19);
		mBackgroundTexture = mDataTexture;
	}
	@Override
	public void release() {
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
	}
	private void resetPuzzle() {
		int i, j; 
		for(i = 0;i < colors;i++) {
			for(j = 0;j < rows * cols;j++) {
				// Removes every prebuilt sprite first, so only the ones chosen below end up in the
				// sprite list.
				removeSprite(mSourceGrid[i][j]);
			}
		}
		for(j = 0;j < rows;j++) {
			for(i = 0;i < cols;i++) {
				mSprite[i][j] = mSourceGrid[mInitMatrix[i][j]][j * cols + i];
			}
		}
		for(j = 0;j < rows;j++) {
			for(i = 0;i < cols;i++) {
				addSprite(mSprite[i][j]);
			}
		}
	}
	@Override
	public boolean onTouchEvent(int event, float x, float y, float x2, float y2,
			int pointerCount, Sprite s) {
		if(event == MotionEvent.ACTION_DOWN) {
			return true;
		}
		if(event == MotionEvent.ACTION_UP) {
			// Ignores taps while a previous toggle is still fading.
			if(mSpriteChangeTo != null) return false;
			int i = ((LightSprite)s).col, j = ((LightSprite)s).row;
			LightSprite[] n = getChangeSprites(i, j);
			mSpriteChangeTo = new LightSprite[cols][rows];
			for (LightSprite ln : n) {
				if(ln != null) {
					int new_color = mSprite[ln.col][ln.row].color + 1;
					// Colors wrap around; with colors=3 a cell goes 0→1→2→0.
					if(new_color >= colors)
						new_color = 0;
					mSpriteChangeTo[ln.col][ln.row] = mSourceGrid[new_color][ln.col + ln.row * cols]; 
				}
			}
			fadeTime = fadeInitTime;
		}
		return false;
	}
	private LightSprite[] getChangeSprites(int col, int row) {
		// Holds up to five cells: the tapped one plus four neighbours; unused slots stay null and
		// the caller skips them.
		LightSprite[] ls = new LightSprite[5];
		LightSprite[][] rs = mSprite;
		// When mRelations is set, the entry for cell index col + row * cols lists [col,row] pairs
		// to toggle instead of the built-in pattern.
		if(mRelations != null) {
			int index = 0;
			for (int[] cd : mRelations[col + row * cols]) {
				if(cd != null) {
					ls[index++] = rs[cd[0]][cd[1]];
				}
			}
			return ls;
		}
		ls[0] = rs[col][row];
		int index = 1;
		// Type 0 toggles orthogonal neighbours; in a 3×3 grid, tapping (0,0) toggles (0,0), (1,0)
		// and (0,1).
		if(cross_type == 0) {
			if(col > 0) {
				ls[index++] = rs[col - 1][row];
			}
			if(col < cols - 1) {
				ls[index++] = rs[col + 1][row];
			}
			if(row > 0) {
				ls[index++] = rs[col][row - 1];
			}
			if(row < rows - 1) {
				ls[index++] = rs[col][row + 1];
			}
		} else if(cross_type == 1) {
			if(col > 0 && row > 0) {
				ls[index++] = rs[col - 1][row - 1];
			}
			if(col < cols - 1 && row < rows - 1) {
				ls[index++] = rs[col + 1][row + 1];
			}
			if(row > 0 && col < cols - 1) {
				ls[index++] = rs[col + 1][row - 1];
			}
			if(col > 0 && row < rows - 1) {
				ls[index++] = rs[col - 1][row + 1];
			}
		}
		return ls;
	}
	/**
	 * Copies crop, frame layout and size from the template sprite, and adds the cell position and
	 * current color used for toggling and win checks.
	 */
	class LightSprite extends Sprite {
		public LightSprite(Sprite src, int id, BaseLevel level) {
			super(src.crop, src.name, src.rows, src.cols, src.w,src.h,id, level);
		}
		int col, row;
		int color;
		
	}
}
