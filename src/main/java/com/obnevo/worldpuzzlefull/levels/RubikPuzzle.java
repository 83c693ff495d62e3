/*
 * Implements a sliding-grid puzzle in which whole rows or columns of coloured tiles are dragged
 * and wrap around the field edges. load builds an mCols×mRows grid of RubikSprite tiles with one
 * colour per row, then scrambles it through mixPuzzle. Touch events drag one row or column live,
 * snap it to whole cells on release through fixPosition, and then test the grid with checkWin.
 * mTileSprites maps each [col][row] cell to the tile now in it, and outside a drag each tile's x,y
 * equals its cell indices. With an icon sprite the goal is the original arrangement; otherwise it
 * is uniform rows or uniform columns.
 */
package com.obnevo.worldpuzzlefull.levels;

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

public class RubikPuzzle extends BaseLevel{

	/**
	 * Indexed [col][row]; each entry is the tile now occupying that cell, reordered by shiftMatrix
	 * and fixPosition.
	 */
	RubikSprite[][] mTileSprites;
	/**
	 * Snapshot of the unscrambled grid holding the same sprite objects, created only when an icon
	 * sprite exists; checkWin compares references against it.
	 */
	RubikSprite[][] mFinalTiles;
	private float mStartX;
	private float mStartY;
	/**
	 * 0 until a drag passes the 0.1 threshold, then 1 for a horizontal row drag or 2 for a
	 * vertical column drag, fixed until the next ACTION_DOWN.
	 */
	private int mMoveDirection;
	/**
	 * Offset of the first touch inside its cell, so the dragged line keeps that offset under the
	 * finger.
	 */
	private AngleVector mSavedPos = new AngleVector();
	private boolean bAutoMove;
	Sprite mIcon;
	Sprite mBackSprite;
	
	private static final int SHIFT_RIGHT = 0;
	private static final int SHIFT_LEFT  = 1;
	private static final int SHIFT_TOP   = 2;
	private static final int SHIFT_BOTTOM= 3;
	
	private int mCols;
	private int mRows;
	private static final int COLORS_COUNT = 10;

	private Sprite[] tileSources = new Sprite[COLORS_COUNT];
	/**
	 * Scratch grid in which fixPosition builds the snapped order before copying it back.
	 */
	private RubikSprite[][] mFixMatrix;

	public RubikPuzzle(int id, int seed,FieldLayout parent,Properties levelProps) {
		super(id,seed,7,parent,levelProps);
	}

	@Override
	public boolean load()
	{
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_7);
		
		mBackgroundTexture = mDataTexture;
		mBGCrop = new int[]{0,448,167,-128};
		
        if(!super.load())
		{
			return false;
		}

        // Grid size comes from level properties and defaults to 4×4.
        mRows = Integer.parseInt(p.getProperty("rows", "4"));
        mCols = Integer.parseInt(p.getProperty("cols", "4"));
        
        mBackSprite = getSpriteByName("bg");
        this.addSprite(mBackSprite);
        if(mRows<5)
        	mBackSprite.setPosition(-0.24f, -0.24f);
        else
        	mBackSprite.setPosition(-0.29f, -0.29f);
        
        mBackSprite.setClickable(false);
        for(int i=0;i<COLORS_COUNT;i++)
        {
        	tileSources[i] = getSpriteByName("tile"+(i+1));
        }

        mIcon = getSpriteByName("icon");

        if(mIcon!=null)
		{
			mFinalTiles = new RubikSprite[mCols][mRows];
		}

        mTileSprites = new RubikSprite[mCols][mRows];
        mFixMatrix = new RubikSprite[mCols][mRows];
        
        ArrayList<Integer> allColors = new ArrayList<Integer>(); 
        
        for(int i=0;i<COLORS_COUNT;i++)
        {
     	   allColors.add(i);
        }

		int colors[] = null;
		// colors gives one colour index per row; the random pick below is still made and removed
		// from allColors, then overridden.
		if(p.containsKey("colors"))
		{
			colors = new int[mRows];
			String[] cl = p.getProperty("colors").split(",");
			for(int i=0;i<cl.length;i++)
			{
				colors[i] = Integer.parseInt(cl[i]);
			}
		}
        
        // Without a colors property, each row draws a colour from allColors without replacement,
        // so rows start uniform and all differ.
        for(int row=0;row<mRows;row++)
        {
        	int num = (int) (Math.random()*allColors.size());
     	   	int color = allColors.get(num);
        	allColors.remove(num);
		     if(colors != null)
		     {
			  	color = colors[row];
		     }
            for(int col=0;col<mCols;col++)
            {
             	   
             	   mTileSprites[col][row] = new RubikSprite(tileSources[color],this,color,col,row,mIcon);
        		   
        		   if(mFinalTiles!=null)
        		   {
					mFinalTiles[col][row] = mTileSprites[col][row];
        		   }
        		   this.addSprite(mTileSprites[col][row]);
             	
            }
        }
        
        // Tiles are created in solved order, so mFinalTiles captured above is the goal layout
        // before scrambling.
        mixPuzzle();

        // View bounds reach five units past the field on every side.
        viewLeft = -5;
        viewPreferLeft = -5;

        viewTop = -5;
        viewPreferTop = -5;

        viewRight = w + 5;

        viewBottom = h + 5;

        mFixedScale = 0.85f;
        SCALE_MODE  = 0;
		mParent.SetScaleMode(ScaleMode.FixedScreen);
        return true;
	}

	class RubikSprite extends Sprite
	{

		Sprite icon;
		
		int zframe;
		/**
		 * i and j are the starting column and row. zframe = i + j*mCols selects this tile's icon
		 * frame, e.g. column 2, row 1 in a 4-wide grid gives frame 6. That frame's crop on the
		 * shared icon sprite is changed in place.
		 */
		public RubikSprite(Sprite sprite, BaseLevel owner, int id, float i, float j,Sprite icon) {
			super(sprite.crop,sprite.name,sprite.rows,sprite.cols,sprite.w,sprite.h,id,owner);
			this.x = i;
			this.y = j;
			this.icon = icon;
			zframe = (int)(i+j*mCols);
			if(icon!=null)
			{
				icon.frame_crops[zframe][0]+=1;
				icon.frame_crops[zframe][1]-=1;
				icon.frame_crops[zframe][2]-=2;
				icon.frame_crops[zframe][3]+=2;
			}
		}

		@Override
		public void draw(GL10 gl)
		{
			if(icon!=null)
			{
				drawIcon(gl);
			}
			else
			{
				drawNormal(gl);
			}
		}
		
		// A tile dragged past an edge of the field wraps around and is drawn in two parts
		public void drawIcon(GL10 gl)
		{
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		    // Example with mCols=4, w=1, x=3.3: (4.3%4)-1 = -0.7, so a 0.3-wide part is drawn at 0
		    // and a 0.7-wide part at 3.3. At x=4.5, cx=0.5 and the tile is drawn whole at 0.5.
		    if(x+w>mCols)
		    {
		        float cx = (x+w)%mCols-1;
		    	if(cx<0)
		    	{
		    		G.draw(gl, owner,frame_crops[frame], 0,y,w+cx, h);
		    		G.draw(gl, owner,frame_crops[frame], cx+mCols,y,1-(w+cx), h);
		    		G.draw(gl, owner,icon.frame_crops[zframe], 0.05f,y+0.05f,w+cx-0.1f, h-0.1f);
		    		G.draw(gl, owner,icon.frame_crops[zframe], mCols+cx+0.05f,y+0.05f,1-(w+cx)-0.1f, h-0.1f);
		    	}else{
		    		G.draw(gl, owner,frame_crops[frame], cx,y,w, h);
		    		G.draw(gl, owner,icon.frame_crops[zframe], cx+0.05f,y+0.05f,w-0.1f, h-0.1f);
		    	}
		    } else if(x<0)
		    {
		        // Java % keeps the sign, so x=-0.3 gives cx1=3.7: a 0.3-wide part is drawn at 3.7
		        // and a 0.7-wide part at 0.
		        float cx1 = mCols+x%mCols;
		    	if(cx1>mCols-1)
		    	{
		    		G.draw(gl, owner,frame_crops[frame], cx1,y,mCols-cx1, h);
		    		G.draw(gl, owner,frame_crops[frame], 0,y,cx1-mCols+w, h);
		    		G.draw(gl, owner,icon.frame_crops[zframe], cx1+0.05f,y+0.05f,mCols-cx1-0.1f, h-0.1f);
		    		G.draw(gl, owner,icon.frame_crops[zframe], 0.05f,y+0.05f,w+(cx1-mCols)-0.1f, h-0.1f);
		    	}else{
		    		G.draw(gl, owner,frame_crops[frame], cx1,y,w, h);
		    		G.draw(gl, owner,icon.frame_crops[zframe], cx1+0.05f,y+0.05f,w-0.1f, h-0.1f);
		    	}
		    } else if(y+h>mRows)
		    {
		        float cy = (y+h)%mRows-1;
		    	if(cy<0)
		    	{
		    		G.draw(gl, owner,frame_crops[frame], x,0,w,h+cy);
		    		G.draw(gl, owner,frame_crops[frame], x,cy+mRows,w,1-(h+cy));
		    		G.draw(gl, owner,icon.frame_crops[zframe], x+0.05f,0.05f,w-0.1f,h+cy-0.1f);
		    		G.draw(gl, owner,icon.frame_crops[zframe], x+0.05f,mRows+cy+0.05f,w-0.1f,1-(h+cy)-0.1f);
		    	}
		    	else
		    	{
		    		G.draw(gl, owner,frame_crops[frame], x,cy,w, h);
		    		G.draw(gl, owner,icon.frame_crops[zframe], x+0.05f,cy+0.05f,w-0.1f, h-0.1f);
		    	}
		    } else if(y<0)
		    {
		    	float cy1 = mRows+y%mRows;
		        if(cy1>mRows-1)
		        {
		        	G.draw(gl, owner,frame_crops[frame], x,cy1,w,mRows-cy1);
		        	G.draw(gl, owner,frame_crops[frame], x,0,w,cy1-mRows+h);
		        	G.draw(gl, owner,icon.frame_crops[zframe], x+0.05f,cy1+0.05f,w-0.1f,mRows-cy1-0.1f);
		        	G.draw(gl, owner,icon.frame_crops[zframe], x+0.05f,0.05f,w-0.1f,h+(cy1-mRows)-0.1f);
		        }
		        else
		        {
		        	G.draw(gl, owner,frame_crops[frame], x,cy1,w, h);
		        	G.draw(gl, owner,icon.frame_crops[zframe], x+0.05f,cy1+0.05f,w-0.1f, h-0.1f);
		        }
		    }
		    else 
		    {		    		
			    super.draw(gl);
			    G.draw(gl, owner,icon.frame_crops[zframe], x+0.05f,y+0.05f,w-0.1f, h-0.1f);
		    }
			// Restores the blend mode replaced at the start, so later sprites blend normally.
			gl.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		
		/**
		 * Handles the same wrap cases as drawIcon, without the icon overlay or the blend change.
		 */
		public void drawNormal(GL10 gl)
		{
		    if(x+w>mCols)
		    {
		        float cx = (x+w)%mCols-1;
		    	if(cx<0)
		    	{
		    		G.draw(gl, owner,frame_crops[frame], 0,y,w+cx, h);
		    		G.draw(gl, owner,frame_crops[frame], cx+mCols,y,1-(w+cx), h);
		    	}else{
		    		G.draw(gl, owner,frame_crops[frame], cx,y,w, h);
		    	}
		    } else if(x<0)
		    {
		        float cx1 = mCols+x%mCols;
		    	if(cx1>mCols-1)
		    	{
		    		G.draw(gl, owner,frame_crops[frame], cx1,y,mCols-cx1, h);
		    		G.draw(gl, owner,frame_crops[frame], 0,y,w+(cx1-mCols), h);
		    	}else{
		    		G.draw(gl, owner,frame_crops[frame], cx1,y,w, h);
		    	}
		    } else if(y+h>mRows)
		    {
		        float cy = (y+h)%mRows-1;
		    	if(cy<0)
		    	{
		    		G.draw(gl, owner,frame_crops[frame], x,0,w,h+cy);
		    		G.draw(gl, owner,frame_crops[frame], x,cy+mRows,w,1-(h+cy));
		    	}
		    	else
		    	{
		    		G.draw(gl, owner,frame_crops[frame], x,cy,w, h);
		    	}
		    } else if(y<0)
		    {
		    	float cy1 = mRows+y%mRows;
		        if(cy1>mRows-1)
		        {
		        	G.draw(gl, owner,frame_crops[frame], x,cy1,w,mRows-cy1);
		        	G.draw(gl, owner,frame_crops[frame], x,0,w,h+(cy1-mRows));
		        }
		        else
		        {
		        	G.draw(gl, owner,frame_crops[frame], x,cy1,w, h);
		        }
		    }
		    else 
		    {		    		
			    super.draw(gl);
		    }
		}
	}

	/**
	 * The 1000 random one-step rotations only permute array slots, so reposition then moves each
	 * tile to its new cell. Every step is a legal move, so the scramble can always be undone by
	 * moves.
	 */
	private void mixPuzzle() {
		for(int i=0;i<1000;i++)
		{
			int x = (int) (Math.random()*mCols);
			int y = (int) (Math.random()*mRows);
			int dir = (int) (Math.random()*4);
			shiftMatrix(x, y, dir);
		}
		reposition();
	}

	/**
	 * Cyclically rotates row y (right/left) or column x (top/bottom) by one cell, changing only
	 * the array and not sprite coordinates. SHIFT_TOP moves tiles toward index 0, and the tile
	 * pushed off one end wraps to the other.
	 */
	private void shiftMatrix(int x, int y, int dir) {
		RubikSprite tmp;
		switch(dir)
		{
		case SHIFT_RIGHT:
				tmp = mTileSprites[mCols-1][y];
				for(int i=mCols-1;i>0;i--)
				{
					mTileSprites[i][y] = mTileSprites[i-1][y];
				}
				mTileSprites[0][y] = tmp;
				break;
		case SHIFT_LEFT: 
			   tmp = mTileSprites[0][y];
			   for(int i=0;i<mCols-1;i++)
			   {
				   mTileSprites[i][y] = mTileSprites[i+1][y];
			   }
			   mTileSprites[mCols-1][y] = tmp;
			   break;
		case SHIFT_TOP :
			 tmp = mTileSprites[x][0];
			 for(int i=0;i<mRows-1;i++)
			 {
				 mTileSprites[x][i] = mTileSprites[x][i+1];
			 }
			 mTileSprites[x][mRows-1] = tmp;
			 break;
		case SHIFT_BOTTOM:
			tmp = mTileSprites[x][mRows-1];
			for(int i=mRows-1;i>0;i--)
			{
				mTileSprites[x][i] = mTileSprites[x][i-1];
			}
			mTileSprites[x][0] = tmp;
			break;
		}
	}

	private void fixPosition()
	{
		for(int y=0;y<mRows;y++)
		{
			for(int x=0;x<mCols;x++)
			{
				float x0 = mTileSprites[x][y].x;
				float y0 = mTileSprites[x][y].y;
				// Rounds to the nearest cell, then wraps it into range: with mCols=4, x0=-0.6
				// gives floor(-0.1)=-1, then -1%4+4=3, and x0=4.4 gives 4, then 0.
				int x1 = (int)Math.floor(x0+0.5);
				int y1 = (int)Math.floor(y0+0.5);
				if(x1<0)
				{
					x1 = x1%mCols+mCols;
				}
				// Kept after the negative check: x1=-4 becomes 0+4=4 there, and this step brings
				// it to 0.
				if(x1>=mCols)
				{
					x1 = x1%mCols;
				}
				if(y1<0)
				{
					y1 = y1%mRows+mRows;
				}
				if(y1>=mRows)
				{
					y1 = y1%mRows;
				}
				// A drag moves its whole line by one offset, so the snapped tiles land in distinct
				// cells and the coordinates are set to exact integers.
				mFixMatrix[x1][y1] = mTileSprites[x][y];
				mFixMatrix[x1][y1].x = x1;
				mFixMatrix[x1][y1].y = y1;
			}
		}
		// Copying goes through mFixMatrix because writing into mTileSprites while reading it would
		// overwrite entries not yet visited.
		for(int y=0;y<mRows;y++)
		{
			for(int x=0;x<mCols;x++)
			{
				mTileSprites[x][y] = mFixMatrix[x][y];
			}
		}
		doDraw = true;
	}

	/**
	 * Puts every tile's coordinates at its array cell; mixPuzzle needs this because shiftMatrix
	 * never moves sprites.
	 */
	private void reposition()
	{
		for(int i=0;i<mRows;i++)
		{
			for(int j=0;j<mCols;j++)
			{
				mTileSprites[j][i].x = j;
				mTileSprites[j][i].y = i;
			}
		}
		doDraw = true;
	}
	
	@Override
	public void draw(GL10 gl)
	{
		// Binds the level texture with linear filtering and resets the tint to opaque white before
		// the sprites draw.
		G.bindTexture(mDataTexture, gl,GL10.GL_LINEAR);
		gl.glColor4f(1f, 1f, 1f, 1f);
		super.draw(gl);
	}

	@Override
	public boolean onTouchEvent(int type, float x, float y, float x2, float y2,
			int pointerCount) {
		switch(type)
		{
		case MotionEvent.ACTION_DOWN:
			// Touches outside the grid are ignored and return false, so no drag starts.
			int sx = (int) Math.floor(x);
			int sy = (int) Math.floor(y);
			if(sx<0||sy<0||sx>=mCols||sy>=mRows) return false;
			mStartX = x;
			mStartY = y;
			mMoveDirection = 0;
			mSavedPos.set(x-sx, y-sy);
			doDraw = true;
			return true;
		// Snaps the dragged line to whole cells before checkWin, which reads array order only.
		case MotionEvent.ACTION_UP:
				fixPosition();
				checkWin();
			doDraw = true;
			return false;
		case MotionEvent.ACTION_MOVE:
				if(mMoveDirection==0)
				{
					// The larger axis wins once it exceeds 0.1 cells; a diagonal tie leaves the
					// direction undecided.
					if(Math.abs(x-mStartX)>0.1&&Math.abs(x-mStartX)>Math.abs(y-mStartY))
					{
						mMoveDirection = 1;
					}
					else if(Math.abs(y-mStartY)>0.1&&Math.abs(y-mStartY)>Math.abs(x-mStartX))
					{
						mMoveDirection = 2;
					}
				}
				else if(mMoveDirection==1)
				{
					int row = (int)Math.floor(mStartY);
					for(int j=0;j<mCols;j++)
					{
						// Example: touch at x=1.3 (cell 1, offset 0.3), finger now at 2.0: tile j
						// gets 2.0-0.3-1+j = 0.7+j, so the row is shifted 0.7 cells.
						mTileSprites[j][row].x = x-mSavedPos.mX+mTileSprites[j][row].w*j-(int)Math.floor(mStartX);
					}
				}else if(mMoveDirection==2)
				{
					int col = (int)Math.floor(mStartX);
					for(int i=0;i<mRows;i++)
					{
						mTileSprites[col][i].y = y-mSavedPos.mY+mTileSprites[col][i].h*i-(int)Math.floor(mStartY);
					}
				}
				doDraw = true;
			break;
		}
		// Only ACTION_DOWN inside the grid returns true.
		return false;
	}

	private void checkWin()
	{
		// In icon mode each tile must be the exact original object in its cell. Otherwise every
		// row must be one colour, or failing that every column. A break leaves only the inner
		// loop, but win stays false for that check.
		boolean win = false;
		try
		{
			if(mFinalTiles!=null)
			{
				win = true;
				for(int y=0;y<mRows;y++)
				{
					for(int x=0;x<mCols;x++)
					{
						if(mTileSprites[x][y]!=mFinalTiles[x][y])
						{
							win=false;
							break;
						}
					}
				}
			}
			else
			{
				win = true;
				for(int y=0;y<mRows;y++)
				{
					int color = mTileSprites[0][y].id;
					for(int x=0;x<mCols;x++)
					{
						if(mTileSprites[x][y].id!=color)
						{
							win=false;
							break;
						}
					}
				}
				if(!win)
				{
					win = true;
					for(int x=0;x<mCols;x++)
					{
						int color = mTileSprites[x][0].id;
						for(int y=0;y<mRows;y++)
						{
							if(mTileSprites[x][y].id!=color)
							{
								win=false;
								break;
							}
						}
					}
				}
				
			}
		}
		catch(Exception ex)
		{
			// Errors are reported through DBUtil.postError, and the win decision below still runs.
			DBUtil.postError(ex);
		}
		
		if(win)
		{
			// On a win, plays the sound and advances to the next level.
			FieldLayout.play(FieldLayout.sndOuch);			
			mParent.loadNextLevel();
		}
		
	}
	
	@Override
	public void reset() {
		// Rescrambles the current tiles in place; mFinalTiles still holds the goal layout.
		mixPuzzle();
	}

	@Override
	public void step(float dt) {
		super.step(dt);
	}

	@Override
	public void reloadTextures() {
		// Recreates the level texture from the same drawable and shares it as the background.
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_7);
		mBackgroundTexture = mDataTexture;
	}

	@Override
	public void release() {
		// Deletes the level texture through the global game instance and drops the background
		// reference.
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
		mBackgroundTexture = null;
	}

}
