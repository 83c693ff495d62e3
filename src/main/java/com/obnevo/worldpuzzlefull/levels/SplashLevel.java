/*
 * Runs a drag-and-drop jigsaw splash screen. load() builds the scene from the level properties: a
 * background, a right-hand cover, four "fireshadow" sprites, and one SplashSprite per "pz:" key,
 * each dropped at a random on-screen spot. step() makes the shadows flicker by changing their
 * alpha at random. onTouchEvent picks a piece on press, drags it while moving, and on release
 * slides it home if it is close enough. Once no piece in mGridPuzzles is away from home, the
 * parent loads the next level.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.view.MotionEvent;

import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.ScaleMode;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class SplashLevel extends BaseLevel {

	Sprite mBackSprite;
	Sprite mBackRCover;
	ArrayList<Sprite> mShadowSprites;
	/**
	 * A puzzle piece with a home point (finalX, finalY) and a grid cell (rx, ry); shiftX and
	 * shiftY are added to the sprite position before it is measured against home.
	 */
	class SplashSprite extends Sprite{
		
		int finalX;
		int finalY;
		int shiftX;
		int shiftY;
		int rx;
		int ry;
		public SplashSprite(int[] crop, String name, int rows, int cols, float w, float h, int id, BaseLevel owner) {
			
			super(crop, name, rows, cols, w, h, id, owner);
		}
		  
		public float distanceToHome() {
			// For example, x=100, shiftX=10 and finalX=110 (and the same for y) gives 0, which
			// counts as home.
			return AngleVector.distance(x+shiftX, y+shiftY, finalX,finalY);
		}

		/**
		 * A piece that slid home ends the level once every piece of the grid is home.
		 */
		@Override
		public void moveDone() {
			for (SplashSprite[] column : mGridPuzzles)
				for (SplashSprite piece : column)
					if (piece != null && piece.distanceToHome() > 0)
						return;
			mParent.loadNextLevel();
		}
	}
	
	/**
	 * Indexed by each piece's rx and ry from the properties, so both must lie in 0..4; empty cells
	 * stay null and moveDone skips them.
	 */
	SplashSprite[][] mGridPuzzles = new SplashSprite[5][5];
	private SplashSprite mClickSprite;
	/**
	 * Offset from the grabbed piece's corner to the finger, so the piece does not jump to the
	 * touch point.
	 */
	private AngleVector mClickPosition = new AngleVector();
	
	public SplashLevel(int id, int seed, FieldLayout parent, Properties propContent) {
		super(id, seed, 0, parent, propContent);
	}
	
	@Override
	public void draw(GL10 gl) {
		G.bindTexture(mDataTexture, gl, GL10.GL_LINEAR);
		gl.glColor4f(1f, 1f, 1f, 1f);
		super.draw(gl);
		// The cover is drawn after everything else, so it stays above the pieces; it is never
		// passed to addSprite.
		mBackRCover.draw(gl);
	}
	
	@Override
	public boolean onTouchEvent(int action, float x, float y, float x2,
			float y2, int pointerCount) {
		switch(action){ 
			case MotionEvent.ACTION_DOWN: 
				Sprite sprite = getSpriteByPos(x, y);
				// A press on the background, a shadow or empty space is not consumed.
				if(!(sprite instanceof SplashSprite))
					return false;
				zOrderUP(sprite);
				mClickSprite = (SplashSprite)sprite;
				// For example, a touch at (120, 60) on a piece at (100, 50) stores (20, 10).
				mClickPosition.set(x-mClickSprite.x,y-mClickSprite.y);
				doDraw = true;
				return true;
			case MotionEvent.ACTION_UP: 
				if(mClickSprite!=null){
					// The snap target subtracts the shift, so after the 0.1-second slide
					// distanceToHome is exactly 0 and moveDone's check can pass.
					if(mClickSprite.distanceToHome()<100)
						mClickSprite.moveTo(mClickSprite.finalX-mClickSprite.shiftX, mClickSprite.finalY-mClickSprite.shiftY, 0.1f);
					mClickSprite = null;
				}
				break; 
			case MotionEvent.ACTION_MOVE:
				// Keeps the stored grab offset while dragging.
				mClickSprite.x = x-mClickPosition.mX;
				mClickSprite.y = y-mClickPosition.mY;
				break; 
		}
		return false;
	}
	
	/**
	 * Countdown to the next flicker update; flashes holds each shadow's alpha, and fdirect holds
	 * +1 or -1 for the direction it is moving.
	 */
	private float flashSpeed;
	private float[] flashes=new float[]{0.1f, 0.2f, 0.0f, 0.4f};
	private int[] fdirect=new int[]{1,-1,1, 1};
	@Override
	public void step(float sTimeStep) {
		// Every 0.01 s each shadow's alpha moves by a random amount below 0.1 in its direction.
		// Leaving 0..0.3 clamps the value and reverses the direction: 0.28 + 0.05 becomes 0.3,
		// then it heads down.
		flashSpeed-=sTimeStep;
		if(flashSpeed<=0){
			flashSpeed=.01f;
			for(int i=0;i<mShadowSprites.size();i++){
				flashes[i]+=Math.random()/10.0*fdirect[i];
				if(flashes[i]<0||flashes[i]>0.3f){
					flashes[i]= flashes[i]<0?0:(flashes[i]>0.3f?0.3f:flashes[i]);
					fdirect[i]=-fdirect[i];
				}
				mShadowSprites.get(i).a=flashes[i];
			}
		}
		super.step(sTimeStep);
	}

	@Override
	public boolean load() {
		if(super.load()){
			mDataTexture = getBitmapTexture("image", ID);
			mBackSprite = findSpritesByName("bg").get(0);
			addSprite(mBackSprite);
			mBackSprite.setClickable(false);
			
			mBackRCover = findSpritesByName("bg_r_cover").get(0);
			// The cover is placed by hand; it is found but not added as a sprite.
			mBackRCover.setPosition(787, 0);

			 mShadowSprites = findSpritesByName("fireshadow");
			 for(int i=0;i<mShadowSprites.size();i++){
				 mShadowSprites.get(i).setClickable(false);
				 addSprite(mShadowSprites.get(i));
			 }
			 // Needs at least four "fireshadow" sprites.
			 mShadowSprites.get(0).setPosition(-50, 233);
			 mShadowSprites.get(1).setPosition(148, 233);
			 mShadowSprites.get(2).setPosition(314, 233);
			 mShadowSprites.get(3).setPosition(680, 233);
				
			// Each key starting with "pz:" (any case) is a piece named by the text after the
			// colon. Its value holds ten integers, spaces removed: crop x, y, w, h, then shiftX,
			// shiftY, finalX, finalY, rx, ry.
			for (Enumeration<Object> keys = p.keys(); keys.hasMoreElements();) {
				String key = keys.nextElement().toString();
				if (key.toLowerCase().startsWith("pz:")) {
					String[] values = p.get(key).toString().replace(" ", "")
							.split(",");
					key=key.split(":")[1];
					SplashSprite current = new SplashSprite(new int[] {Integer.parseInt(values[0]),
							Integer.parseInt(values[1]), Integer.parseInt(values[2]),
							Integer.parseInt(values[3])}, key, 1, 1, 0f, 0f, 0,
							this);
					current.w = current.crop[2];
					current.h = -current.crop[3];
					current.shiftX = Integer.parseInt(values[4]);
					current.shiftY = Integer.parseInt(values[5]);
					current.finalX = Integer.parseInt(values[6]);
					current.finalY = Integer.parseInt(values[7]);
					current.rx = Integer.parseInt(values[8]);
					current.ry = Integer.parseInt(values[9]);
					
					// A random start keeps the whole piece on screen.
					current.x=(float)(Math.random()*(AngleSurfaceView.roWidth-current.w));
					current.y=(float)(Math.random()*(AngleSurfaceView.roHeight-current.h));
					
					// A second piece with the same rx and ry replaces the first in the grid, but
					// both stay added as sprites.
					mGridPuzzles[current.rx][current.ry]=current;
					mSpriteMap.put(key, current);
					addSprite(current);
				}
			}
		} else
			return false;
		// Scale mode is set only after a successful load.
		SCALE_MODE = 1;
		mParent.SetScaleMode(ScaleMode.FixedScreen);
		return true;
	}

	private void reposition() {
		
	}

	@Override
	public void release() {
		// Frees the texture that reloadTextures rebuilds from the same "image" resource.
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
	}

	@Override
	public void reloadTextures() {
		mDataTexture = getBitmapTexture("image", ID);
	}

}
