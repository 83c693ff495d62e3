/*
 * Runs a two-ring rotation puzzle in which balls sit in 18-degree slots on two overlapping circles
 * centred at (347,293) and (667,293). The two slots where the circles cross hold the same
 * BallSprite in both rows of mGameMatrix. load builds the rings from properties, and step counts
 * down an intro delay, then scrambles through reset and animates any pending tap rotation. A tap
 * on the background turns a ring one slot, while a drag turns a ring freely and snaps it to the
 * nearest slot on release. After either move, winCheck compares colour run lengths against a
 * target.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.view.MotionEvent;

import com.angle.AngleVector;
import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;
import com.obnevo.worldpuzzlefull.util.ISpriteTouch;

import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class MarbleBalls extends BaseLevel implements ISpriteTouch{
	/**
	 * Row 0 is the left ring and row 1 the right ring, and slot i has the canonical angle 360-i*18
	 * plus 116 (row 0) or 297 (row 1). The entries [0][19]/[1][4] and [0][4]/[1][19] must always
	 * stay the same object.
	 */
	private BallSprite[][] mGameMatrix;
	int colors = 3;
	int cross_type = 0;
	private double mSavedAngle;
	private double prev_angle;
	private int length;
	private byte mInitMatrix[][];
	int[] numInRows;
	private int[] calcnum;
	float rotAngle;
	/**
	 * Remaining time of a tap rotation; while it is positive, step moves ring rotCircle by a
	 * growing fraction of rotAngle.
	 */
	float rotateTime;
	float resetTime;
	int rotCircle;
	Sprite mBg;
	/**
	 * Intro delay; while it is positive, a touch cuts it to 0.001 so that the next step scrambles
	 * the puzzle.
	 */
	float initTime = 10;
	float rotateTimeInit = 0.3f;
	AngleVector vSaved = new AngleVector();
	public MarbleBalls(int id, int seed, FieldLayout field,
			Properties p) {
		super(id, seed, 20, field, p);
		
	}

	@Override
	public void draw(GL10 gl) {
		// Clears doDraw here, so any later change must set it again to request another frame.
		G.bindTexture(mDataTexture, gl, GL10.GL_LINEAR);
		doDraw = false;
		for (int i = 0; i <= mSpriteMaxIndex; i++) {
			if (mSpriteCache[i] == null || !mSpriteCache[i].visible)
				continue;
			mSpriteCache[i].draw(gl);
		}
	}

	@Override
	public void step(float Time) {
		if (initTime > 0) {
			initTime -= Time;
			if (initTime <= 0)
				reset();
		}
		if (rotateTime > 0){
			rotateTime -= Time;
			// The offset ramps from 0 toward rotAngle, for example to -9 with 0.15 of 0.3 left and
			// rotAngle -18. The last frame can overshoot because rotateTime may go negative, and
			// fixPosition then snaps the balls into place.
			float add = rotAngle*(1-rotateTime/rotateTimeInit);
			for (int i=0; i<length; i++) {
				if (rotCircle == 0)
					mGameMatrix[rotCircle][i].setAngle(347, 293, mGameMatrix[rotCircle][i].savedAngle + add);
				else
					mGameMatrix[rotCircle][i].setAngle(667, 293, mGameMatrix[rotCircle][i].savedAngle + add);
			}
			if (rotateTime <=0) {
				fixPosition();
			}
			doDraw = true;
		}
		super.step(Time);
	}

	private void rotate(int row, int shift, boolean anim) {
		rotCircle = row;
		// A shift of +1 moves ball i to slot i+1, whose canonical angle is 18 degrees smaller,
		// hence the negation.
		rotAngle = -shift*18;
		//remember current position at save angle
		saveAngleState(row);
		BallSprite[] new_row = new BallSprite[length]; 
		for (int i=0; i<length; i++) {
			// The wrap is valid for |shift| up to length; for example, with length 20, i=19 and
			// shift 1 give slot 0.
			int new_x = i+shift; 
			if (new_x < 0)
				new_x +=length;
			if (new_x > length-1)
				new_x-=length;
			new_row[new_x] = mGameMatrix[row][i];
		}
		mGameMatrix[row] = new_row;
		// The shifted row now holds the crossing balls at new indices, so the other row's crossing
		// slots are copied from it to keep both rows sharing the same two objects.
		if (row == 1) {
			mGameMatrix[0][4] = mGameMatrix[1][19]; 
			mGameMatrix[0][19] = mGameMatrix[1][4];
		}
		else {
			mGameMatrix[1][4] = mGameMatrix[0][19]; 
			mGameMatrix[1][19] = mGameMatrix[0][4];
		}
		if (anim)
			rotateTime = rotateTimeInit;
	}

	/**
	 * Stores each ball's canonical angle and ring tag. The row being rotated is processed last, so
	 * the two shared balls take that row's angle and circle, which drag and animation rely on.
	 */
	private void saveAngleState(int row) {
		//remember position at saveAngle
		if (row == 1 ) {
			for (int r=0; r<2; r++) {
				for (int i=0; i<length; i++) {
					if (r==0) {
						mGameMatrix[r][i].saveAngle(360-i*18+116);
						mGameMatrix[r][i].circle = 0; 
					}
					else {
						mGameMatrix[r][i].saveAngle(360-i*18+297);
						mGameMatrix[r][i].circle = 1; 
					}
				}
			}
		}
		else {
			for (int r=1; r>=0; r--) {
				for (int i=0; i<length; i++) {
					if (r==0) {
						mGameMatrix[r][i].saveAngle(360-i*18+116);
						mGameMatrix[r][i].circle = 0; 
					}
					else {
						mGameMatrix[r][i].saveAngle(360-i*18+297);
						mGameMatrix[r][i].circle = 1; 
					}
				}
			}
		}
	}

	/**
	 * Snaps every ball to its canonical slot; ring rotCircle is placed last, so it decides where
	 * the two shared balls land.
	 */
	private void fixPosition() {
		if (rotCircle == 1 ) {
			for (int r=0; r<2; r++) {
				for (int i=0; i<length; i++) {
					if (r==0) {
						mGameMatrix[r][i].setAngle(347, 293, 360-i*18+116);
					}
					else {
						mGameMatrix[r][i].setAngle(667, 293, 360-i*18+297);
					}
				}
			}
		}
		else{
			for (int r=1; r>=0; r--) {
				for (int i=0; i<length; i++) {
					if (r==0) {
						mGameMatrix[r][i].setAngle(347, 293, 360-i*18+116);
					}
					else {
						mGameMatrix[r][i].setAngle(667, 293, 360-i*18+297);
					}
				}
			}
		}
	}


	private void winCheck() {

		boolean winY = true;
		calcnum = new int[4];
		for (int i=0; i<calcnum.length; i++)
			calcnum[i] = 0;
		for (int r=0; r<2; r++) {
			int lastclr = -1;
			// Scans the first length-1 slots of each row. calcnum[colour] becomes the length of
			// that colour's latest run and resets to 1 when a run follows another colour, but a
			// row's first slot adds onto the count left from the previous row.
			for (int c=0; c<length-1; c++) {
				if (lastclr == -1 || lastclr == mGameMatrix[r][c].color)
					calcnum[mGameMatrix[r][c].color]++;
				else
					calcnum[mGameMatrix[r][c].color] = 1;
				lastclr = mGameMatrix[r][c].color; 
			}
		}
		// The targets depend on the colour count; for example, with 2 colours, colours 2 and 3
		// must each reach 19.
		if (colors == 2) {
			if (calcnum[2] != 19 || calcnum[3] != 19)
				winY = false;
		}
		else if (colors == 4) {
			if (calcnum[0] != 9 || calcnum[1] != 10 || calcnum[2] != 9 || calcnum[3] != 10)
				winY = false;
		}
		if (winY) {
			FieldLayout.play(FieldLayout.sndOuch);
			mParent.loadNextLevel();
		}
	}



	@Override
	public boolean load() {
		if (super.load()) {
			mDataTexture = mGLSurfaceView.getTextureEngine()
			.createTextureFromResourceId(R.drawable.data_20);
			mBackgroundTexture = mDataTexture;
			mBGCrop = new int[] { 618, 1017, 400, -400 };
			// Both properties must be present, since Integer.parseInt throws on null or
			// non-numeric text.
			colors = Integer.parseInt(p.getProperty("colors"));
			length = Integer.parseInt(p.getProperty("length"));
			numInRows = new int[4];
			
			mBg = this.getSpriteByName("bg");
			addSprite(mBg);
			mBg.setTouchListener(this);
			Sprite baseSprite = this.getSpriteByName("balls");
			mGameMatrix = new BallSprite[2][length];
			mInitMatrix = new byte[2][length];
			for (int r=0; r<2; r++) {
				// Each row is a comma-separated list of colour indices 0..3. For the two shared
				// slots of row 1, the colour is recorded, but the reused row-0 ball keeps its own
				// colour.
				String[] line = p.getProperty("line_"+r).split(",");
				for (int i=0; i<length; i++) {
					byte clr = Byte.parseByte(line[i].trim());
					mInitMatrix[r][i] = clr;
					numInRows[clr]++;
					// Row 0 is built completely first, so [0][19] and [0][4] already exist when
					// they are reused here.
					if (r == 1 && i==4){
						mGameMatrix[r][i] = mGameMatrix[0][19]; 
					}
					else if (r == 1 && i==19){
						mGameMatrix[r][i] = mGameMatrix[0][4]; 
					}
					else {
						mGameMatrix[r][i] = new BallSprite(baseSprite, r, clr, 0, this);
						mGameMatrix[r][i].radius = 226;
						mGameMatrix[r][i].setTouchListener(this);
						if (r==0) {
							mGameMatrix[r][i].setAngle(347, 293, 360-i*18+116);
						}
						else {
							mGameMatrix[r][i].setAngle(667, 293, 360-i*18+297);
						}
						addSprite(mGameMatrix[r][i]);
					}
				}
			}
		}
		// Extends the view 40 units past each edge of the level.
		viewLeft = -40;
		viewPreferLeft = viewLeft;
		viewTop = -40;
		viewPreferTop = viewTop;
		viewRight = w + 40;
		viewBottom = h + 40;
		mFixedScale = 0.95f;
		SCALE_MODE = 0;
		bg_scale = 0.5f;
		mParent.SetScaleMode(ScaleMode.FixedScreen);

		return true;
	}

	@Override
	public void reset() {

		resetPuzzle();
	}

	@Override
	public void reloadTextures() {
		mDataTexture = mGLSurfaceView.getTextureEngine()
		.createTextureFromResourceId(R.drawable.data_20);
		mBackgroundTexture = mDataTexture;

	}

	@Override
	public void release() {
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(
				mDataTexture);
	}

	private void resetPuzzle() {
		// Makes 1000 unanimated moves that alternate rings, each with a shift in -2..1
		// (Math.random()*4 truncated to 0..3, minus 2); fixPosition then places the balls once.
		for (int i=0; i<1000; i++) {
			int circ = i%2 == 0 ? 1 : 0; 
			rotate(circ, (int) (Math.random()*4) - 2, false);
		}
		fixPosition();
		doDraw = true;
	}

	@Override
	public boolean onTouchEvent(int event, float x, float y, float x2, float y2,
			int pointerCount, Sprite sprite) {
		if (initTime > 0) {
			initTime = .001f;
			return true;
		}
	    if (resetTime > 0)
	    	return false;
		if (event == MotionEvent.ACTION_DOWN) {
			vSaved.set(x, y);
			if (sprite instanceof BallSprite) {
				BallSprite sp = (BallSprite) sprite;
				saveAngleState(sp.circle);
				int mx = (sp.circle == 1) ? 667 : 347;
				// Records the touch angle in degrees around the touched ball's ring centre, which
				// is the reference for ACTION_MOVE.
				mSavedAngle = Math.atan2(293-y, mx-x)/Math.PI*180;
				prev_angle = 0;
			}
			doDraw = true;
			return true;
		}
		else if (event == MotionEvent.ACTION_UP) {
			if(sprite == mBg) {
				if (rotateTime <= 0 && resetTime <=0) {
					// The left half of the screen picks ring 0, and the upper half turns it by +1
					// slot.
					int num = (x<512) ? 0 : 1;
					int dir = (y<300) ? 1 : - 1;
					rotate(num, dir, true);
					winCheck();
				}
				return true;
			}if (sprite instanceof BallSprite){
				BallSprite sp = (BallSprite) sprite;
				int circle = sp.circle;
				// prev_angle is the last drag offset in degrees, so dividing by -18 gives slots.
				// For example, -40 gives 2.22, which rounds half away from zero to a shift of 2;
				// under half a slot, the ring just snaps back.
				double calcAngle = -prev_angle/18;
				if (Math.abs(calcAngle) >= 0.5)
					rotate(circle, (int) (calcAngle + ( calcAngle > 0 ? 0.5 : -0.5 )), false);
				fixPosition();
				winCheck();
			}
			doDraw = true;
		}
		else if (event == MotionEvent.ACTION_MOVE) {
			if (sprite instanceof BallSprite){
				BallSprite sp = (BallSprite) sprite;
				int circle = sp.circle;
				int mx = (circle == 1) ? 667 : 347;
				double newAngle = Math.atan2(293-y, mx-x)/Math.PI*180;
				// Vibrates whenever the whole-slot count of the drag changes; the int cast happens
				// before the division.
				if ((int)(mSavedAngle - newAngle)/18 != (int)(prev_angle)/18)
					Game.vibrate(20);
				for (int i=0; i<length; i++) {
					// mSavedAngle minus newAngle equals the change in setAngle's angle, because
					// this atan2 measures in the opposite direction. Each ball moves from the
					// angle saved on ACTION_DOWN.
					mGameMatrix[circle][i].setAngle(mx, 293, (float)( mGameMatrix[circle][i].savedAngle + (mSavedAngle - newAngle)));
				}
				prev_angle = (mSavedAngle - newAngle);
				return true;
			}
			doDraw = true;
		}
		return false;
	}

	class BallSprite extends Sprite {

		int color;
		int circle;
		float radius;
		private float savedAngle;
		float angle;

		public BallSprite(Sprite baseSprite, int circle, int color, int id,
				BaseLevel parent) {
			super(baseSprite.crop, baseSprite.name, baseSprite.rows,
					baseSprite.cols, baseSprite.w, baseSprite.h, id, parent);
			this.color = color;
			this.circle = circle;
			// The frame index equals the colour index.
			setFrame(color);
		}

		/**
		 * Places the ball's centre at (mx + radius*sin, my + radius*cos), then subtracts half its
		 * size to get the corner; for example, an angle of 0 gives an offset of (0, radius).
		 */
		public void setAngle(float mx, float my, float newAngle) {
			angle = newAngle;
			double rad = (float) (newAngle * (Math.PI / 180));
			x = (float) (mx + radius * Math.sin(rad)) 
			- w/2f;
			y = (float) (my + radius * Math.cos(rad))
			- h/2f;
		}

		public void saveAngle(float curAngle) {
			savedAngle = curAngle;
		}

	}
}
