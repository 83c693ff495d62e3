/*
 * Runs a sliding-block puzzle on a grid of mRows by mCols cells, where a tile may span several
 * cells. load reads the grid size, the tiles and the goal positions from the level Properties, and
 * mixPuzzle (also run by reset) puts each tile on its start cell. On ACTION_DOWN, getLock uses
 * blocked to find how far the touched tile can slide along each axis. ACTION_MOVE makes the tile
 * follow the finger within those limits and fixes one axis. ACTION_UP snaps the tile to the
 * nearest whole cell and runs checkWin, which plays a sound and asks the parent to load the next
 * level once every listed tile is on its goal. The inner FiftinExtSprite draws multi-cell tiles as
 * nine stretched texture pieces.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.angle.AngleVector;
import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;

import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class FifteenExtPuzzle extends BaseLevel {

	FiftinExtSprite []mTileSprites;
	Sprite mBackSprite;
	private Sprite tileGray;
	private Sprite tileGreen;
	private Sprite tileDigs;
	
	/**
	 * Bit flags that getLock ORs into mLock; a tile with none of them set cannot be dragged.
	 */
	private static final int MOVE_LEFT = 1;
	private static final int MOVE_RIGHT = 2;
	private static final int MOVE_TOP = 4;
	private static final int MOVE_BOTTOM = 8;
	private int mLock;
	/**
	 * Drag limits in grid units for the tile's top-left corner; getLock sets them at touch-down
	 * and ACTION_MOVE uses them as clamps.
	 */
	private int mMinLeft,mMaxRight;
	private int mMinTop, mMaxBottom;
	
	private int mMoveDirection;
	private float mStartX,mStartY;
  
	private FiftinExtSprite mTileToMove;
	/**
	 * Offset from the tile's corner to the touch point, so the tile keeps its grip point instead
	 * of jumping under the finger.
	 */
	private AngleVector mSavedPos = new AngleVector();
	
	private int mRows,mCols;
	/**
	 * One row for each final_ property, holding {tile id, goal x, goal y}.
	 */
	int[][] mFinalPosition;
	
	public FifteenExtPuzzle(int id, int seed,
			FieldLayout fieldLayout, Properties p) {
		super(id, seed, 9, fieldLayout, p);
	}
	
	
	
	/**
	 * Puts every tile back on the cell it was loaded with (ix, iy); no random step happens here,
	 * so the start layout comes straight from the properties.
	 */
	private void mixPuzzle()
	{
		for (FiftinExtSprite sprite : mTileSprites) {
			sprite.setPosition(sprite.ix,sprite.iy);
		}
		doDraw = true;
	}
	
	@Override
	public void draw(GL10 gl)
	{
		// Binds the shared data texture with linear filtering and sets the colour to opaque white
		// before the sprites draw, since FiftinExtSprite.draw sets its own colour.
		G.bindTexture(mDataTexture, gl,GL10.GL_LINEAR);
		gl.glColor4f(1, 1, 1, 1.0f);
		super.draw(gl);
	}
	
	@Override
	public boolean onTouchEvent(int eventType,float x,float y,float x2, float y2, int pointerCount)
	{
		switch (eventType) {
		case MotionEvent.ACTION_DOWN:
			int col = (int) Math.floor(x);
			int row = (int) Math.floor(y);
			// A touch outside the grid is not handled; the floored values are used only for this
			// bounds test.
			if(col<0 || row<0 || col>=mCols || row>=mRows)
				return false;
			
			
			mTileToMove = (FiftinExtSprite) getSpriteMidByPos(x, y, null);
			if(mTileToMove==null)
				return true;
			zOrderUP(mTileToMove);
			mLock = getLock(mTileToMove);
			// No neighbouring cell is free on any side, so the touch is used up but no drag
			// starts.
			if(mLock==0)
			{
				mTileToMove = null;
				return true;
			}
			doDraw = true;
			
			// moveFromPos keeps the start position so that ACTION_MOVE can hold the unused axis
			// there once the direction is fixed.
			mTileToMove.moveFromPos.set(mTileToMove.x,mTileToMove.y);
			mSavedPos.set(x - mTileToMove.x, y - mTileToMove.y);
			mStartX = x;
			mStartY = y;
			mMoveDirection = 0;
			return true;
			
			
		case MotionEvent.ACTION_UP:
			if(mTileToMove!=null)
			{
				// Rounds to the nearest cell, e.g. 2.6 becomes 3 and 2.4 becomes 2; the clamps
				// from getLock are whole numbers, so the result stays inside the clamped range.
				mTileToMove.x = (int) Math.floor(mTileToMove.x+0.5f);
				mTileToMove.y = (int) Math.floor(mTileToMove.y+0.5f);
				checkWin();
				mTileToMove = null;
				doDraw = true;
			}
			
			
			break;
		            

		case MotionEvent.ACTION_MOVE:
			if(mTileToMove!=null)
			{
				// Keeps the grip offset from touch-down, then clamps the tile to the range getLock
				// found.
				mTileToMove.x = x - mSavedPos.mX;
				mTileToMove.y = y - mSavedPos.mY;
				if(mTileToMove.x<mMinLeft) mTileToMove.x = mMinLeft;
				if(mTileToMove.x>mMaxRight) mTileToMove.x = mMaxRight;
				if(mTileToMove.y<mMinTop) mTileToMove.y = mMinTop;
				if(mTileToMove.y>mMaxBottom) mTileToMove.y = mMaxBottom;
				// The first move of more than 0.1 along the dominant axis fixes the axis (1
				// horizontal, 2 vertical). Until then the tile may follow both axes within the
				// clamps; from that move on, the other axis is held at its start.
				if(mMoveDirection==0){
					
					if(Math.abs(x-mStartX)>0.1 && Math.abs(x-mStartX)>Math.abs(y-mStartY))
					{
						mMoveDirection = 1;
						
					}
					else
					if(Math.abs(y-mStartY)>0.1 && Math.abs(y-mStartY)>Math.abs(x-mStartX))
					{
						mMoveDirection = 2;
					}
				}
				if(mMoveDirection==1){
					mTileToMove.y = mTileToMove.moveFromPos.mY;
				}else
				if(mMoveDirection==2){
					mTileToMove.x = mTileToMove.moveFromPos.mX;
				}
				
				doDraw = true;
			}
			break;
        }
		return false;
	}
	
	/**
	 * The win holds only if, for each final entry, every tile with that id sits on the goal cell.
	 * A final whose id matches no tile adds no condition, and a tile with no final entry is free
	 * to be anywhere. For example, finals {3,2,0} and a tile 3 at (2,1) make win false.
	 */
	private void checkWin()
	{
		boolean win = true;
		for (int i = 0; i < mFinalPosition.length; i++) {
			
			for (int j = 0; j < mTileSprites.length; j++) {
				if(mTileSprites[j].id == mFinalPosition[i][0])
				{
					// Truncating with (int) is exact here, because ACTION_UP has already rounded
					// the moved tile and the other tiles stay on whole cells.
					if((int)mTileSprites[j].x!=mFinalPosition[i][1] || (int)mTileSprites[j].y!=mFinalPosition[i][2])
					{
						win = false;
						break;
					}
				}
			}
		}
		if(win)
		{
			
			FieldLayout.play(FieldLayout.sndOuch);
			mParent.loadNextLevel();
		}
	}
	
	private boolean canMove(int curPtX,int curPtY,int newPtX,int newPtY)
	{
		if(curPtX<0 || curPtX>mCols-1) return false;
		if(curPtY<0 || curPtY>mRows-1) return false;
		if(newPtX<0 || newPtX>mCols-1) return false;
		if(newPtY<0 || newPtY>mRows-1) return false;
		if(curPtX == newPtX && curPtY == newPtY) return false;
		return true;
	}
	
	/**
	 * Returns MOVE_ flags for each side where the next cell is free, and widens the matching limit
	 * to the farthest free cell. Example on a 4-column grid: a 1x1 tile at x=1 with x=0 free tries
	 * -1, which is off-grid, so mMinLeft steps back to 0. With 2 and 3 free, mMaxRight walks to 4,
	 * which blocks, so it settles at 3.
	 */
	private int getLock(FiftinExtSprite sprite)
	{
		int result = 0;
		mMinLeft = (int) sprite.x;
		mMaxRight = (int) sprite.x;
		mMinTop = (int) sprite.y;
		mMaxBottom = (int) sprite.y;
		// The limits start at the current cell, so an axis with no free side stays clamped in
		// place.
		if(!blocked(sprite,sprite.x-1,sprite.y))
		{
			result|=MOVE_LEFT;
			mMinLeft = (int) (sprite.x-2);
			// x-1 is already known to be free, so the scan starts one cell further and stops at
			// the first blocked cell; the increment after it steps back to the last free one.
			while(!blocked(sprite, mMinLeft, sprite.y))
				mMinLeft--;
			mMinLeft++;
		}
		if(!blocked(sprite,sprite.x+1,sprite.y))
		{
			result|=MOVE_RIGHT;
			mMaxRight = (int) (sprite.x+2);
			while(!blocked(sprite, mMaxRight, sprite.y))
				mMaxRight++;
			mMaxRight--;
		}
		if(!blocked(sprite,sprite.x,sprite.y-1))
		{
			result|=MOVE_TOP;
			mMinTop = (int) (sprite.y-2);
			while(!blocked(sprite, sprite.x, mMinTop))
				mMinTop--;
			mMinTop++;
		}
		if(!blocked(sprite,sprite.x,sprite.y+1))
		{
			result|=MOVE_BOTTOM;
			mMaxBottom = (int) (sprite.y+2);
			while(!blocked(sprite, sprite.x, mMaxBottom))
				mMaxBottom++;
			mMaxBottom--;
		}
		return result;
	}
	
	private boolean blocked(FiftinExtSprite sprite, float px, float py)
	{
		// The whole w by h tile must fit in the grid; e.g. a tile 2 cells wide on a 4-column grid
		// is blocked at px = 3, because 3+2 > 4.
		if(px < 0 || px+sprite.w > mCols || py<0 || py+sprite.h > mRows) return true;
		Rect sr = new Rect((int)px, (int)py, (int)(px+sprite.w), (int)(py+sprite.h));
		for (int i = 0; i < mTileSprites.length; i++) {
			if(mTileSprites[i]==sprite) continue;
			Rect ir = new Rect((int)mTileSprites[i].x, (int)mTileSprites[i].y, (int)(mTileSprites[i].x+mTileSprites[i].w), (int)(mTileSprites[i].h+mTileSprites[i].y));
			// Rect.intersects needs a strict overlap, so tiles that only share an edge do not
			// block each other.
			if(Rect.intersects(sr, ir))
				return true;
		}
		return false;
	}
	
	@Override
	public void reset() {
		
		// Until load has built the tiles there is nothing to reset.
		if(mTileSprites==null) return;
		
		mixPuzzle();
	}

	@Override
	public void step(float timePassed) {
		super.step(timePassed);
		
	}
	
	@Override
	public void reloadTextures() {
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_1);
		mBackgroundTexture = mDataTexture;		
	}
	
	@Override
	public void release() {
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
		mBackgroundTexture = null;
	}
	
	@Override
	public boolean load() {
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_1);
		mBackgroundTexture = mDataTexture;
		mBGCrop = new int[]{0,640,120,-120};
		if(!super.load()) return false;
		// The grid defaults to 4 by 4, and the cell and goal counts default to 0 when the
		// properties leave them out.
		mRows = Integer.parseInt(p.getProperty("rows","4"));
		mCols = Integer.parseInt(p.getProperty("cols","4"));
		
		mBackSprite = getSpriteByName("bg");
		mBackSprite.setPosition(-0.4f, -0.4f);
		mBackSprite.setClickable(false);
		addSprite(mBackSprite);
		
		tileGray = getSpriteByName("tileGray");
		tileGreen = getSpriteByName("tileGreen");
		tileDigs = getSpriteByName("digits");
		
		int numCells = Integer.parseInt(p.getProperty("num_cells","0"));
		int numFinals = Integer.parseInt(p.getProperty("num_finals","0"));
		mTileSprites = new FiftinExtSprite[numCells];
		mFinalPosition = new int[numFinals][3];
		//set grid cell locations
	
		for (int i = 0; i < mTileSprites.length; i++) {
			// Each cell_i is "id, col, row, sh, sv". A missing key makes getProperty return null,
			// so split throws, and a non-numeric field makes parseInt throw NumberFormatException.
			String[] data = p.getProperty("cell_"+i).split(",");
			int id = Integer.parseInt(data[0].trim());
			int col = Integer.parseInt(data[1].trim());
			int row = Integer.parseInt(data[2].trim());
			int sh = Integer.parseInt(data[3].trim());
			int sv = Integer.parseInt(data[4].trim());
			
			// The first listed cell gets the green tile art and every other cell gets the gray.
			mTileSprites[i] = new FiftinExtSprite(i==0?tileGreen:tileGray, this,id,col, row,sh,sv);
			addSprite(mTileSprites[i]);
		}
		for (int i = 0; i < mFinalPosition.length; i++) {
			// Each final_i is "id, x, y" and is compared against the truncated tile position in
			// checkWin.
			String[] data = p.getProperty("final_"+i).split(",");
			mFinalPosition[i] = new int[]{Integer.parseInt(data[0].trim()),
					Integer.parseInt(data[1].trim()),
					Integer.parseInt(data[2].trim())};
			
		}
		
		mixPuzzle();
		
	       // Pads the view by four grid units beyond each side of the field.
	       viewLeft = -4;
	       viewPreferLeft = -4;
	       viewTop = -4;
	       viewPreferTop = -4;
	       viewRight = w+4;
	       viewBottom = h+4;
	       mFixedScale = 0.85f;
	       bg_scale = 0.5f;

	       SCALE_MODE = 0;

	    mParent.SetScaleMode(ScaleMode.FixedScreen);
		
	
	
		return true;
	}
	
	class FiftinExtSprite extends Sprite
	{
		
		/**
		 * Pixel sizes in the tile art: a corner slice of corn pixels on a cell side of edge
		 * pixels, so edge pixels map to one grid unit.
		 */
		int corn = 16;
		int edge = 122;
		int mids;
		float cf;
		float cm;
		float ix;
		float iy;
		
		int[] lt;
		int[] rt;
		int[] lb;
		int[] rb;
		int[] cn;
		int[] ml;
		int[] mr;
		int[] mt;
		int[] mb;
		
		

		

		public FiftinExtSprite(Sprite sp, BaseLevel _owner,int _id, float px, float py,
				int sh, int sv) {
			super(sp.crop,sp.name, sp.rows, sp.cols, sh, sv, _id, _owner);
			mids = edge - corn;
			// cf = 16/122 ≈ 0.131 and cm = 90/122 ≈ 0.738, so cf+cm+cf = 1. A tile w cells wide is
			// drawn as cf + (cm+w-1) + cf = w; for 2 cells that is 0.131 + 1.738 + 0.131.
			cf = ((float)corn)/((float)edge);
			cm = ((float)edge - corn*2)/((float)edge);
			x = px;
			y = py;
			// The start cell is kept for mixPuzzle, which moves the tile back here.
			ix = px;
			iy = py;
			
			// The nine source rectangles are cut from the first frame's crop, each as {x, y,
			// width, negative height}: 16-pixel corners, 90-pixel edge strips and a 90 by 90
			// centre.
			int[] sprcrop = frame_crops[0];
				lt = new int[]{
						sprcrop[0],  sprcrop[1]-mids, corn, -corn
				};
				lb = new int[]{
						sprcrop[0],  sprcrop[1], corn, -corn
				};
				rt = new int[]{
						sprcrop[0]+sprcrop[2]-corn,  sprcrop[1]-mids,corn, -corn
				};
				rb = new int[]{
						sprcrop[0]+sprcrop[2]-corn,  sprcrop[1], corn, -corn
				};
				ml = new int[]{
						sprcrop[0],  sprcrop[1]-corn, corn, -90
				};
				mr = new int[]{
						sprcrop[0]+mids,  sprcrop[1]-corn, corn, -90
				};
				mt = new int[]{
						sprcrop[0]+corn,  sprcrop[1]-mids, 90, -corn
				};
				mb = new int[]{
						sprcrop[0]+corn,  sprcrop[1], 90, -corn
				};
				cn = new int[]{
					
						sprcrop[0]+corn,   sprcrop[1]-corn, 90, -90
				};
			

		}

		/*
		 * Draw sprite geometry
		 */
		@Override
		public void draw(GL10 gl)
		{
			// A single-cell tile is drawn whole by the base Sprite; the nine-piece path is used
			// only for larger tiles.
			if(w==1 && h==1)
			{
				super.draw(gl);
				return;
			}
			gl.glColor4f(r,g,b,a);
			// The centre and the four edge strips stretch by w-1 and h-1, so the border keeps the
			// same thickness at any tile size.
			G.draw(gl, owner,cn,
				x+cf, y+cf,
				cm+w-1, cm+h-1);
					
			
			G.draw(gl, owner,ml,
					x, y+cf,
					cf, cm+h-1);
			G.draw(gl, owner,mr,
					x+cm+cf+w-1, y+cf,
					cf, cm+h-1);
			
			G.draw(gl, owner,mt,
					x+cf, y,
					cm+w-1, cf);
			G.draw(gl, owner,mb,
					x+cf, y+cm+cf+h-1,
					cm+w-1, cf);
				
			
					
			// Each corner keeps the fixed cf size and is placed flush with the tile's outer
			// corners, where the edge strips end.
			G.draw(gl, owner,lt,
				x, y,
				cf, cf);
			
			G.draw(gl, owner,lb,
				x, (y+h)-cf,
				cf,cf);
			
			G.draw(gl, owner,rt,
				(x+w)-cf, y,
				cf,cf);

			G.draw(gl, owner,rb,
					(x+w)-cf, (y+h)-cf,
					cf, cf);
		}
		

	}
}
