/*
 * Base drawable for levels: a position, a size, frame crops cut from a sheet region, a tint,
 * optional additive blending, a linear move tween and frame animation. step() advances the move
 * first, and only when no move is running does it advance the animation. When a move finishes it
 * calls the moveDone() hook. Touches are forwarded to an optional listener.
 */
package com.obnevo.worldpuzzlefull.levels;

import com.angle.AngleVector;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.util.ISpriteTouch;

import javax.microedition.khronos.opengles.GL10;

public class Sprite {

	public float x;
	public float y;
	/**
	 * Copied by clone but not otherwise used here.
	 */
	public float mInintX;
	public float mInintY;
	/**
	 * An offset added only at draw time, on top of x and y.
	 */
	public float shift_x;
	public float shift_y;
	public float w;
	public float h;
	BaseLevel owner;
	/**
	 * frame indexes frame_crops; an animation runs from mAnimStartFrame to mAnimEndFrame, one step
	 * every mTimePerFrame.
	 */
	int frame = 0;
	int mAnimStartFrame;
	int mAnimEndFrame;
	float mTimePerFrame;
	float mTimeLeft;
	private boolean clickable=true;

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public boolean isClickable() {
		return clickable;
	}

	public void setTouchListener(ISpriteTouch touchListener) {
		this.touchListener = touchListener;
	}

	int cacheIdx;

	/**
	 * The sheet region as x, y, width, height. The constructor divides it by rows and cols, so
	 * neither may be zero.
	 */
	int[] crop = null;
	int rows = 0, cols = 0;

	boolean lightRender = false;
	boolean moveTo = false;
	AngleVector moveToPos = new AngleVector();
	AngleVector moveFromPos = new AngleVector();
	float moveTime = 0;
	float t;
	public boolean visible = true;

	public float scale = 1f;
	float r = 1f;
	float g = 1f;
	float b = 1f;
	float a = 1f;
	String name;
	int[][] frame_crops;
	public int id;
	boolean isOverlay = false;

	ISpriteTouch touchListener;

	public Sprite(int[] crop, String name, int rows, int cols, float width,
			float height, int id, BaseLevel parent) {
		this.crop = crop;
		this.name = name;
		this.rows = rows;
		this.cols = cols;
		this.id=id;
		w = 1f;
		h = 1f;
		owner = parent;
		w = width;
		h = height;
		// Example: crop {0, 512, 256, -128} with 2 rows and 4 cols gives 64x64 frames, and frame 5
		// (row 1, col 1) is {64, 512, 64, -64}.
		int width_frame = this.crop[2] / cols;
		int height_frame = -this.crop[3] / rows;
		frame_crops = new int[rows * cols][4];
		for (int ii = 0; ii < rows; ii++)
			for (int jj = 0; jj < cols; jj++) {
				frame_crops[ii * cols + jj] = new int[] {
						this.crop[0] + jj * width_frame,
						this.crop[1] + this.crop[3] + (ii + 1) * height_frame,
						width_frame, -height_frame };
			}
	}

	public void draw(GL10 gl) {
		// Additive blending is used for this sprite only; afterwards the normal source-alpha blend
		// is restored.
		if (lightRender)
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glColor4f(r, g, b, a);
		// Errors from drawing, such as a frame outside frame_crops, are printed and the sprite is
		// skipped.
		try {
			G.draw(gl, owner, frame_crops[frame], x + shift_x, y
					+ shift_y, w, h);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (lightRender)
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	public void color(float rd, float gr, float bl, float a) {
		r = rd;
		g = gr;
		b = bl;
		this.a = a;
	}

	public boolean isBuzzy() {
		// Busy while it is moving or has not yet reached its end frame.
		return moveTo || frame != mAnimEndFrame;
	}

	public boolean step(float sStep) {
		if (moveTo) {
			// t counts down, and the fraction done is 1 - t/moveTime. With moveTime 0.1 and t 0.04
			// the sprite is 60% of the way, so x runs 0 to 60 of 100.
			t -= sStep;
			if (t <= 0) {
				x = moveToPos.mX;
				y = moveToPos.mY;
				moveTo = false;
				// The position is exact before moveDone, so subclasses see the final position.
				moveDone();
				return true;
			}
			x = moveFromPos.mX
					+ (moveToPos.mX - moveFromPos.mX)
					* (1 - t / moveTime);
			y = moveFromPos.mY
					+ (moveToPos.mY - moveFromPos.mY)
					* (1 - t / moveTime);
			return true;
		} else {
			// animations
			if (frame != mAnimEndFrame) {
				mTimeLeft -= sStep;
				if (mTimeLeft <= 0){

					// The direction comes from comparing start and end. Reaching the end frame,
					// frame 0, or one past the last frame jumps to the end: animate(3, 0, ...)
					// steps 2, 1, 0 and stops.
					if (mAnimStartFrame > mAnimEndFrame)
						frame--;
					else
						frame++;
					mTimeLeft = mTimePerFrame;
					if (frame == cols * rows || frame ==0 || frame == mAnimEndFrame)
						frame = mAnimEndFrame;
					return true;
				}
			}
		}
		// False means nothing changed this step.
		return false;
	}

	public void moveDone() {

	}

	/**
	 * The move starts from the current position. A time of 0 finishes on the next step with no
	 * division.
	 */
	public void moveTo(float x, float y, float timeToMove) {
		moveTo = true;
		moveToPos.set(x, y);
		moveFromPos.set(this.x, this.y);
		moveTime = timeToMove;
		t = timeToMove;
	}

	@Override
	public String toString() {
		return name;
	}

	public void setPosition(float newX, float newY) {
		x = newX;
		y = newY;
	}

	public void setBounds(float x, float y, float w, float h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public Sprite clone(int id) {
		return clone(id, x, y);
	}

	public Sprite clone(int id, float x, float y) {
		return clone(id, x, y, true);
	}

	public Sprite clone(int id, float x, float y, boolean clickable) {
		// The clone shares the crop array but gets its own frame crops. Shift, frame, animation,
		// scale, visibility, listener and isOverlay are not copied.
		Sprite clone = new Sprite(crop, name, rows, cols, w, h, id, owner);
		clone.setClickable(clickable);
		clone.x = x;
		clone.y = y;
		clone.a = a;
		clone.r = r;
		clone.g = g;
		clone.mInintX = mInintX;
		clone.mInintY = mInintY;
		clone.b = b;
		clone.lightRender = lightRender;
		return clone;
	}

	public boolean onTouchEvent(int action, float x, float y, float x2,
			float y2, int pointerCount) {
		if (touchListener != null)
			return touchListener.onTouchEvent(action, x, y, x2, y2, pointerCount,
					this);
		return false;
	}

	public boolean contact(float x1, float y1) {
		// Every point counts as a hit.
		return true;
	}

	public void setFrame(int frameNo) {
		frame = frameNo;
		// Setting the end frame as well leaves no pending animation for step.
		mAnimEndFrame = frameNo;
	}

	public void animate(int startFrame, int endFrame, float timePerFrame) {
		mAnimStartFrame = startFrame;
		mAnimEndFrame = endFrame;
		mTimePerFrame = timePerFrame;
		// The first frame change comes one full timePerFrame after the call.
		mTimeLeft = mTimePerFrame;
		frame = mAnimStartFrame;
	}

}
