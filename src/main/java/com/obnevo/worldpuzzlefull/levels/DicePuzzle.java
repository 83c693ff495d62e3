/*
 * Runs a grid puzzle of numbered dice in which each pip count, once the player first leaves a die
 * with it, is bound to one of eight compass directions. load reads the start, finish and grid from
 * level properties and creates one DiceSprite per nonzero cell. onTouchEvent accepts a tap on a
 * cell next to the current one and passes it to click, which records the direction and marks the
 * die visited. Landing on a die whose number already has a direction moves on by itself through
 * step's timer, ending in a win at the finish or a timed reset.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.view.MotionEvent;

import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;

import java.util.ArrayList;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class DicePuzzle  extends BaseLevel {
    /**
     * Every die created by load, kept so reset can restore each one's frame.
     */
    ArrayList<DiceSprite> mSprites;
    /**
     * Die most recently visited; the direction of the next move is measured from its cell and
     * stored under its number.
     */
    private DiceSprite mPrev;
    private Sprite mDice;
    /**
     * Grid values indexed [column][row]; 0 means an empty cell, anything else is the pip count of
     * the die placed there.
     */
    int[][] mInitialPos;
    private int[] mStart;
    private int[] mFinish;
    /**
     * Directions are numbered 1 to 8 clockwise from LEFT, so 0 can mean "no direction yet"; y
     * grows downward, since TOP decrements cy in click.
     */
    private final static int TOP = 3;
    private final static int BOTTOM = 7;
    private final static int LEFT = 1;
    private final static int RIGHT = 5;
    private final static int TOP_LEFT = 2;
    private final static int TOP_RIGHT = 4;
    private final static int BOTTOM_RIGHT = 6;
    private final static int BOTTOM_LEFT = 8;
    /**
     * Direction bound to each die number, indexed by number; 0 means unbound, and no two numbers
     * may share a direction.
     */
    int[] mAssignees = new int[12];
    /**
     * Countdown before the queued automatic move to mNext at (mNextX, mNextY) is replayed through
     * click.
     */
    private float timer;
    private DiceSprite mNext;
    private int mNextX;
    private int mNextY;
    /**
     * While reset_timer or win_timer is positive, touches are swallowed and step counts it down.
     */
    private float reset_timer;
    private float win_timer;
    /**
     * Grid cell of the current die, compared with each tap to allow only moves to one of the eight
     * neighbours.
     */
    private int mCx,mCy;

    public DicePuzzle(int pId, int pSeed, FieldLayout pParent, Properties pProps) {
        super(pId, pSeed, 13, pParent, pProps);
        mSprites = new ArrayList<DiceSprite>();
    }

    @Override
    public void draw(GL10 gl) {
        G.bindTexture(mDataTexture, gl, GL10.GL_LINEAR);
        gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
        super.draw(gl);
    }

    @Override
    public boolean onTouchEvent(int pAction, float pX, float pY, float pX2, float pY2, int pPointerCount) {
        DiceSprite s;

        // Input is frozen during the failure and win delays.
        if (reset_timer>0 || win_timer>0) return true;

        switch (pAction) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                s = (DiceSprite) getSpriteMidByPos(pX, pY, null);
                int cx = (int)Math.floor(pX);
                int cy = (int)Math.floor(pY);
                // A move is taken only if the tapped cell holds an unvisited die, the current
                // die's number is still unbound (so taps are refused while an automatic chain is
                // running), and the cell is a different cell at most one step away in x and y,
                // e.g. from (2,3) only x 1..3 and y 2..4.
                if (s!=null && s.frame != 1 && mAssignees[mPrev.number] == 0 && (cx != mCx || cy !=mCy)
                        && Math.abs(mCx-cx)<=1 && Math.abs(mCy-cy)<=1) {
                    click(s, cx, cy);
                    doDraw = true;
                } else {
                    Game.vibrate(100);
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Binds the current die's number to the direction of the tap, then, if the new die's number is
     * already bound, follows that binding one cell further. It either fails on a missing or
     * already visited die, wins at the finish, or queues the next hop for step to replay after 0.3
     * s. A replayed hop passes the duplicate check because the only match is the die's own number.
     */
    private void click(DiceSprite s, int cx, int cy) {
        int dir = getDirection(cx, cy);
        // Rejects a direction already owned by another number; the current number itself is
        // excluded so that automatic hops can reassign it the same value.
        for (int i = 0; i < mAssignees.length; i++) if (mAssignees[i] == dir && i!= mPrev.number) {dir = 0; break;}
        if (dir == 0) {
            Game.vibrate(100);
            return;
        }
        mAssignees[mPrev.number] = dir;

        s.setFrame(1);
        mPrev = s;
        mCx=cx;
        mCy=cy;
        if (mAssignees[s.number] != 0) {
            switch (mAssignees[s.number]) {
                case TOP: cy--; break;
                case TOP_RIGHT: cy--; cx++; break;
                case RIGHT: cx++; break;
                case BOTTOM_RIGHT: cy++; cx++; break;
                case BOTTOM: cy++; break;
                case BOTTOM_LEFT: cy++; cx--; break;
                case LEFT: cx--; break;
                case TOP_LEFT: cx--; cy--; break;
            }
            mNext = (DiceSprite) getSpriteMidByPos(cx+0.5f, cy+0.5f, null);
            if (mNext!=null) {
                // Stepping onto a visited die fails unless it is the finish, which reset marks as
                // visited from the start.
                if (mNext.frame==1 && (cx != mFinish[0] || cy != mFinish[1]))
                {
                    FieldLayout.play(FieldLayout.sndEvilLaff);
                    reset_timer = 3.0f;
                    doDraw = true;
                    return;
                }
                if (cx == mFinish[0] && cy == mFinish[1]) {
                    // The finish die is redrawn with nine pips as the win marker.
                    mNext.number = 9;
                    doDraw = true;
                    win_timer = 2.0f;
                    FieldLayout.play(FieldLayout.sndOuch);
                } else {
                    timer = 0.3f;
                    mNextX = cx;
                    mNextY = cy;
                }
            } else {
                FieldLayout.play(FieldLayout.sndEvilLaff);
                reset_timer = 3.0f;
            }
        }
        doDraw = true;

    }

    /**
     * Maps the tapped cell against the current die's cell to a direction constant, e.g. current
     * (2,3) and tap (3,2) gives x greater and y smaller, so TOP_RIGHT (4). It returns 0 when the
     * cells are equal. The (int) casts drop the random jitter load adds to sprite positions.
     */
    private int getDirection(int cx, int cy) {
        int d = 0;
        int _x = (int)mPrev.x;
        int _y = (int)mPrev.y;
        if (cx < _x && cy == _y) d = LEFT;
        else if (cx < _x && cy < _y) d = TOP_LEFT;
        else if (cx == _x && cy < _y) d = TOP;
        else if (cx > _x && cy < _y) d = TOP_RIGHT;
        else if (cx > _x && cy == _y) d = RIGHT;
        else if (cx > _x && cy > _y) d = BOTTOM_RIGHT;
        else if (cx == _x && cy > _y) d = BOTTOM;
        else if (cx < _x && cy > _y) d = BOTTOM_LEFT;
        return d;
    }

    @Override
    public void reset() {
        mCx = mStart[0];
        mCy = mStart[1];
        for (int i = 0; i < mAssignees.length; i++) mAssignees[i] = 0;
        for (DiceSprite s : mSprites) {
            // Truncating x and y recovers the grid cell because the jitter added in load stays
            // below 1/15.
            if ((int)s.x == mStart[0] && (int) s.y == mStart[1]) {s.setFrame(1);mPrev = s;}
            else if ((int)s.x == mFinish[0] && (int) s.y == mFinish[1]) {s.setFrame(1);}
            else s.setFrame(0);
        }
        doDraw = true;
    }

    @Override
    public void step(float dt) {
        if (timer>0) {
            timer-=dt;
            if (timer <= 0) {
                click(mNext, mNextX, mNextY);
            }
        }
        if (reset_timer>0) {
            reset_timer -= dt;
            if (reset_timer<=0) reset();
        }
        if (win_timer>0) {
            win_timer -= dt;
            if (win_timer<=0) mParent.loadNextLevel();
        }
        super.step(dt);
    }

    @Override
    public void reloadTextures() {
        mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_13);
        mBackgroundTexture = mDataTexture;
    }

    @Override
    public void release() {
        Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
        mBackgroundTexture = null;
    }

    @Override
    public boolean load() {
        mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_13);
        mBackgroundTexture = mDataTexture;
        mBGCrop = new int[] {123, 384, 128, -128};

        if (!super.load()) return false;
        mDice = getSpriteByName("dice");

        // w and h are used here after super.load, which must have set them.
        mInitialPos = new int [w][h];
        String[] start = p.getProperty("start").split(",");
        String[] finish = p.getProperty("finish").split(",");
        mStart = new int[] {Integer.parseInt(start[0].trim()), Integer.parseInt(start[1].trim())};
        mFinish = new int[] {Integer.parseInt(finish[0].trim()), Integer.parseInt(finish[1].trim())};
        mCx = mStart[0];
        mCy = mStart[1];

        for (int j = 0; j< h; j++) {
            String line = p.getProperty("field_"+j);
            String[] a = line.split(",");
            for (int i = 0; i< w; i++) {
                mInitialPos[i][j] = Integer.parseInt(a[i].trim());
            }
        }

        DiceSprite s;
        for (int j = 0; j< h; j++) {
            for (int i = 0; i< w; i++) {
                if (mInitialPos[i][j] !=0) {
                    s = new DiceSprite(mDice, this, 0, i, j, mInitialPos[i][j]);
                    // Math.random()/15 adds less than 1/15 of a cell to each axis, so dice look
                    // slightly uneven while their cell still truncates to (i, j).
                    s.x += Math.random()/15;
                    s.y += Math.random()/15;
                    if (i == mStart[0] && j == mStart[1]) {s.setFrame(1);mPrev = s;}
                    else if (i == mFinish[0] && j == mFinish[1]) {s.setFrame(1);}
                    addSprite(s);
                    mSprites.add(s);
                }
            }
        }
        // Leaves a four-cell margin around the grid on every side of the view.
        viewLeft = - 4;
        viewPreferLeft = -4;
        viewTop = - 4;
        viewPreferTop = -4;
        viewRight = w+4;
        viewBottom = h+4;

        mFixedScale = 0.85f;
        bg_scale = 0.5f;
        SCALE_MODE = 0;
        mParent.SetScaleMode(ScaleMode.FixedScreen);
        return true;
    }

    /**
     * One die of the puzzle, drawn from the "dice" sprite's crop with its pips drawn on top; frame
     * 1 marks it as visited.
     */
    class DiceSprite extends Sprite {

        int number;
        int[] dot;
        /**
         * Texture crop rectangles for a pip: dot1 for frame 0 and dot2 for frame 1, chosen by
         * setFrame.
         */
        int[] dot1 = {0, 293, 37, -37};
        int[] dot2 = {37, 293, 37, -37};
        float dotw = 0.15f;
        float dotwh = dotw;
        float mscale = 1.0f;

        /**
         * Copies the template sprite's crop, name, grid and size, then places the die at cell (pX,
         * pY) with pip count pN.
         */
        public DiceSprite(Sprite s, BaseLevel pLevel, int pId, float pX, float pY, int pN) {
            super(s.crop, s.name, s.rows, s.cols, s.w, s.h, pId, pLevel);
            x = pX;
            y = pY;
            dot = dot1;
            number = pN;
        }

        @Override
        public void draw(GL10 gl) {
            super.draw(gl);
            drawDigits(gl,number, 0.0f);
        }

        /**
         * Draws the pips at fractions 0.2, 0.41 and 0.625 of the cell from the die's corner,
         * scaled by mscale and shifted down by k. Numbers outside 1 to 6 and 9 draw no pips.
         */
        private void drawDigits(GL10 gl, int number, float k) {
            switch (number) {
                case 1:
                    G.draw(gl, owner,dot, x + 0.41f*mscale, y + 0.41f*mscale+k, dotwh,dotwh);
                    break;
                case 2:
                    G.draw(gl, owner,dot, x + 0.625f*mscale, y + 0.2f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.2f*mscale, y + 0.625f*mscale +k, dotwh,dotwh);
                    break;
                case 3:
                    G.draw(gl, owner,dot, x + 0.625f*mscale, y + 0.2f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.41f*mscale, y + 0.41f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.2f*mscale, y + 0.625f*mscale +k, dotwh,dotwh);
                    break;
                case 4:
                    G.draw(gl, owner,dot, x + 0.625f*mscale, y + 0.2f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.625f*mscale, y + 0.625f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.2f*mscale, y + 0.625f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.2f*mscale, y + 0.2f*mscale +k, dotwh,dotwh);
                    break;
                case 5:
                    G.draw(gl, owner,dot, x + 0.41f*mscale, y + 0.41f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.625f*mscale, y + 0.2f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.625f*mscale, y + 0.625f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.2f*mscale, y + 0.625f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.2f*mscale, y + 0.2f*mscale +k, dotwh,dotwh);
                    break;
                case 6:
                    G.draw(gl, owner,dot, x + 0.2f*mscale, y + 0.41f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.625f*mscale, y + 0.41f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.625f*mscale, y + 0.2f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.625f*mscale, y + 0.625f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.2f*mscale, y + 0.625f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.2f*mscale, y + 0.2f*mscale +k, dotwh,dotwh);
                    break;
                case 9:
                    G.draw(gl, owner,dot, x + 0.2f*mscale, y + 0.41f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.2f*mscale, y + 0.625f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.2f*mscale, y + 0.2f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.625f*mscale, y + 0.41f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.625f*mscale, y + 0.2f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.625f*mscale, y + 0.625f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.41f*mscale, y + 0.41f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.41f*mscale, y + 0.2f*mscale +k, dotwh,dotwh);
                    G.draw(gl, owner,dot, x + 0.41f*mscale, y + 0.625f*mscale +k, dotwh,dotwh);
                    break;

            }

        }

        @Override
        public void setFrame(int frameNo) {
            super.setFrame(frameNo);
            dot = frameNo == 1 ? dot2 : dot1;
        }
    }

}
