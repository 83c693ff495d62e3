/*
 * Runs an edge-matching tile puzzle. load reads the board from properties and places a hole sprite
 * and one box for each playable cell. mixPuzzle then gives each box four corner values so that
 * every grid vertex matches (one shared color, or digits summing to 10), and scatters the boxes
 * into a tray beside the board. onTouchEvent lets the player drag boxes between tray and board,
 * swap them, or tap one to turn its corners. Each drop sets checkWinTimer, which step counts down
 * before checkWin tests the vertices with the same rule. ColorBoxSprite reads the outer fields
 * mDigitsPuzzle, numColors, digits and doRotate, so load sets them before creating any box.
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

public class ColorBoxPuzzle extends BaseLevel{
    /**
     * Every box, in row-major order of its solved cell; checkWin compares its length with the
     * number of occupied cells.
     */
    ColorBoxSprite [] mColorBoxes;
    private int mRows;
    private int mCols;
    /**
     * Board layout indexed [column][row]; 1 marks a playable cell, and any other value is a cell a
     * box may not be dropped into.
     */
    int [][] mTileMatrix;
    /**
     * The box whose solved position is each cell, indexed [column][row], null for non-playable
     * cells; mixPuzzle assigns matching corners through it.
     */
    ColorBoxSprite [][] mColorMatrix;
    private boolean mDigitsPuzzle;
    private int numColors;
    private boolean doRotate;

    class ColorBoxSprite extends Sprite
    {
        /**
         * Corner values: index 0 is drawn at offset (0.125, 0.125), 1 at the high-x low-y corner,
         * 2 at high x and high y, 3 at low x and high y, all scaled by mscale.
         */
        int [] colors = new int[4];
        float dotw = 0.26f;
        float dotwh = dotw;
        /**
         * Tray home position; mixPuzzle swaps these between boxes, and every return to the tray
         * moves the box here.
         */
        float ix;
        float iy;
        /**
         * Size at construction; setScale multiplies this, not the current size.
         */
        float iw;
        float ih;
        private float mscale;
        Sprite shadow;
        Sprite dot;
        float digw;
        float digh;
        /**
         * Whether the box lay fully on the board when picked up; this decides between a swap and
         * sending the other box back to the tray.
         */
        public boolean hasPlace;
        /**
         * Position at pickup, used as the swap target and to snap back after a tap.
         */
        float sx;
        float sy;

        public ColorBoxSprite(Sprite s, Sprite dot, Sprite shadow, BaseLevel owner, int id, float x, float y) {
            super(s.crop, s.name, s.rows, s.cols, s.w, s.h, id, owner);
            this.x = x;
            this.y = y;
            ix = x;
            iy = y;
            iw = w;
            ih = h;
            this.shadow = shadow;
            this.dot = dot;
            // These values are placeholders: mixPuzzle later overwrites all four corners of every
            // box, because its vertex loop also covers the board's outer edge.
            if(mDigitsPuzzle)
            {
                colors[0] = (int)(Math.random() * 10.0);
                colors[1] = (int)(Math.random() * 10.0);
                colors[2] = (int)(Math.random() * 10.0);
                colors[3] = (int)(Math.random() * 10.0);
            }else
            {
                colors[0] = (int)(Math.random() * numColors);
                colors[1] = (int)(Math.random() * numColors);
                colors[2] = (int)(Math.random() * numColors);
                colors[3] = (int)(Math.random() * numColors);
            }
            if(digits != null)
            {
                digw = digits.w;
                digh = digits.h;
            }
        }

        @Override
        public void draw(GL10 gl) {
            // A box being dragged is drawn by hand with a shadow offset by 0.2 units, so it
            // appears lifted above the rest.
            if(mTileToMove != this)
            {
                super.draw(gl);
            }else
            {
                gl.glColor4f(r, g, b, a);
                G.draw(gl, owner, shadow.frame_crops[0], x + 0.2f, y + 0.2f, w, h);
                G.draw(gl, owner, frame_crops[frame], x + shift_x, y + shift_y, w, h);
            }
            // The corner marks blend with GL_ONE as the source factor; the usual alpha blend is
            // restored at the end so later sprites are unaffected.
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            if(mDigitsPuzzle)
            {
                try
                {
                    // Digit frames are indexed by the corner value, so the digits sprite needs
                    // frames 0 to 9; the right-hand digits sit at 0.70 rather than the dots' 0.63.
                    G.draw(gl, owner, digits.frame_crops[colors[0]], x + 0.125f * mscale, y + 0.125f * mscale, digw, digh);
                    G.draw(gl, owner, digits.frame_crops[colors[1]], x + mscale * 0.70f, y + 0.125f * mscale, digw, digh);
                    G.draw(gl, owner, digits.frame_crops[colors[2]], x + mscale * 0.70f, y + mscale * 0.63f, digw, digh);
                    G.draw(gl, owner, digits.frame_crops[colors[3]], x + 0.125f * mscale, y + mscale * 0.63f, digw, digh);
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                }

            }else
            {
                // Dot frames are indexed by color id, so the dot sprite needs at least numColors
                // frames.
                G.draw(gl, owner, dot.frame_crops[colors[0]], x + 0.125f * mscale, y + 0.125f * mscale, dotwh, dotwh);
                G.draw(gl, owner, dot.frame_crops[colors[1]], x + mscale * 0.63f, y + 0.125f * mscale, dotwh, dotwh);
                G.draw(gl, owner, dot.frame_crops[colors[2]], x + mscale * 0.63f, y + mscale * 0.63f, dotwh, dotwh);
                G.draw(gl, owner, dot.frame_crops[colors[3]], x + 0.125f * mscale, y + mscale * 0.63f, dotwh, dotwh);
            }
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        }

        /**
         * 0.5 gives the half-size tray boxes and 1.0 full cell-size boxes; corner offsets and mark
         * sizes follow through mscale, which stays 0 until the first call.
         */
        public void setScale(float scale)
        {
            mscale = scale;
            w = iw * scale;
            h = ih * scale;
            dotwh = dotw * mscale;
            if(digits != null)
            {
                digw = digits.w * mscale;
                digh = digits.h * mscale;
            }
        }

        /**
         * Shifts each corner value one index up and wraps the last one to index 0, e.g. {3,1,4,2}
         * becomes {2,3,1,4}.
         */
        public void rotate()
        {
            if(doRotate)
            {
                int tmp = colors[colors.length - 1];
                for(int i = colors.length - 1; i > 0; i--)
                {
                    colors[i] = colors[i - 1];
                }
                colors[0] = tmp;
            }
        }
    }
    private Sprite digits;

    public ColorBoxPuzzle(int id, int seed, FieldLayout owner, Properties p) {
        super(id, seed, 15, owner, p);
    }

    /**
     * Walks every grid vertex, x and y starting at -1, takes the up to four boxes touching it, and
     * writes one value into each touching corner: corner 2 of nw, 1 of sw, 3 of ne and 0 of se.
     */
    private void mixPuzzle()
    {
        for(int y = -1; y < mRows + 1; y++)for(int x = -1; x < mCols +1; x++)
        {
            ColorBoxSprite nw = inMatrix(x, y) ?  mColorMatrix[x][y] : null;
            ColorBoxSprite sw = inMatrix(x, y + 1) ?  mColorMatrix[x][y + 1] : null;
            ColorBoxSprite ne = inMatrix(x + 1, y) ?  mColorMatrix[x + 1][y] : null;
            ColorBoxSprite se = inMatrix(x + 1, y + 1) ?  mColorMatrix[x + 1][y + 1] : null;
            if(mDigitsPuzzle)
            {
                // Every touching corner starts at 9, and one is taken from a random corner until
                // the sum reaches 10; removing 1 at a time from at least 18 stops exactly at 10.
                // Example with two corners: eight removals from 18, giving e.g. 4 and 6.
                int count = (nw != null ? 1 : 0) + (sw != null ? 1 : 0) + (ne != null ? 1 : 0) + (se != null ? 1 : 0);
                int[] vals = new int[count];
                for(int k = 0; k < vals.length; k++)
                {
                    vals[k] = 9;
                }
                int s = 100;
                while (s > 10 && count > 1)
                {
                    //take one from a random digit until the digits sum to 10
                    int id = (int)(Math.random() * count);
                    if(vals[id] > 0)
                    {
                        // A corner already at 1 drops to 0 only about one time in five, so zeros
                        // stay rare.
                        if(vals[id] == 1 && Math.random() <= 0.8f) continue;
                        vals[id]--;
                    }
                    s = 0;
                    for (int val : vals) {
                        s += val;
                    }
                }
                // A vertex touching a single box has no sum to meet, and checkWin skips it, so its
                // corner gets any digit from 0 to 8.
                if(count == 1) vals[0] =(int) (Math.random() * 9);
                int i = 0;
                if(nw != null)
                {
                    nw.colors[2] = vals[i++];
                }
                if(sw != null)
                {
                    sw.colors[1] = vals[i++];
                }
                if(ne != null)
                {
                    ne.colors[3] = vals[i++];
                }
                if(se!= null)
                {
                    se.colors[0] = vals[i++];
                }
            }else
            {
                // Every corner at this vertex gets the same random color id.
                int id = (int)(Math.random() * numColors);
                if(nw != null)
                {
                    nw.colors[2] = id;
                }
                if(sw != null)
                {
                    sw.colors[1] = id;
                }
                if(ne != null)
                {
                    ne.colors[3] = id;
                }
                if(se!= null)
                {
                    se.colors[0] = id;
                }
            }
        }
        doDraw = true;
        // Each visited box gets a random number of quarter turns, or none when do_rotate is false.
        // It also trades tray homes (ix, iy) with random boxes, so the tray order does not reveal
        // the solution.
        for(int y = 0; y < mRows; y++)for(int x = 0; x < mCols; x++)
        {
            if(mColorMatrix[x][y] == null) continue;
            // The bound Math.random() * 6 is drawn anew on each test, so the number of turns
            // varies from 0 to 5.
            for(int i = 0; i < Math.random() * 6; i++)
            {
                mColorMatrix[x][y].rotate();
            }
            for(int i = 0; i < Math.random() * 20; i++)
            {
                // The partner may be this same box, which leaves both homes unchanged.
                ColorBoxSprite tmp = mColorMatrix[(int)(Math.random() * mCols)][(int)(Math.random() *mRows)];
                if(tmp != null)
                {
                    float sx = mColorMatrix[x][y].ix;
                    float sy = mColorMatrix[x][y].iy;
                    mColorMatrix[x][y].ix = tmp.ix;
                    mColorMatrix[x][y].iy = tmp.iy;
                    tmp.ix = sx;
                    tmp.iy = sy;
                    // The partner moves to its new home at once; the current box moves after all
                    // its swaps, so each box ends at its latest home.
                    tmp.x = tmp.ix;
                    tmp.y = tmp.iy;
                }
            }
            mColorMatrix[x][y].x = mColorMatrix[x][y].ix;
            mColorMatrix[x][y].y = mColorMatrix[x][y].iy;
        }
    }

    /**
     * True when column x and row y lie on the board, whether or not the cell is playable.
     */
    private boolean inMatrix(int x, int y)
    {
        return x >= 0 && x < mCols && y >= 0 && y < mRows;
    }

    @Override
    public void draw(GL10 gl) {
        G.bindTexture(mDataTexture, gl, GL10.GL_LINEAR);
        gl.glColor4f(1, 1, 1, 1);
        super.draw(gl);
    }

    private long mClickTime;
    private float mSavedX,mSavedY;
    /**
     * Offset from the box origin to the finger, so the box keeps its grip point while dragged.
     */
    private AngleVector mSavedPos = new AngleVector();
    @Override
    public boolean onTouchEvent(int action, float x, float y, float x2, float y2, int pointerCount) {
        float tmpx,tmpy;
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:{
                // A touch that hits no box is consumed and leaves nothing selected.
                mTileToMove = (ColorBoxSprite)getSpriteMidByPos(x, y, null);
                if(mTileToMove == null) return true;
                zOrderUP(mTileToMove);
                mTileToMove.hasPlace = inTable(mTileToMove);
                mTileToMove.sx = mTileToMove.x;
                mTileToMove.sy = mTileToMove.y;
                // A lifted box is shown at full cell size; its start position, the time and the
                // finger position are kept for ACTION_UP.
                mTileToMove.setScale(1.0f);
                mClickTime = System.currentTimeMillis();
                doDraw = true;
                mTileToMove.moveFromPos.set(mTileToMove.x, mTileToMove.y);
                mSavedX = x;
                mSavedY = y;
                mSavedPos.set(x - mTileToMove.x, y - mTileToMove.y);
                return true;
            }
            case MotionEvent.ACTION_UP:{
                if(mTileToMove != null)
                {
                    // The floor of the drop point gives the target cell, e.g. a drop at (2.7, 1.2)
                    // aims at column 2, row 1.
                    tmpx = (int)Math.floor(x);
                    tmpy = (int)Math.floor(y);
                    ColorBoxSprite b = (ColorBoxSprite)getSpriteMidByPos(x, y, mTileToMove);
                    if(b != null) //some sprite under
                    {
                        // Both boxes came from the board, so they trade places and the other box
                        // moves to where the dragged one started.
                        if(mTileToMove.hasPlace && inTable(b))
                        {
                            b.moveTo(mTileToMove.sx, mTileToMove.sy, 0.1f);
                            mTileToMove.moveTo(tmpx, tmpy, 0.1f);
                        }else if(inTable(b))
                        {
                            mTileToMove.moveTo(tmpx, tmpy, 0.1f);
                            b.setScale(0.5f);
                            b.moveTo(b.ix, b.iy, 0.1f);
                        }else
                        {
                            mTileToMove.setScale(0.5f);
                            mTileToMove.moveTo(mTileToMove.ix, mTileToMove.iy, 0.1f);
                        }
                    }else
                    {
                        // A tap is a release within 500 ms that moved less than 0.05 units; it
                        // turns the box and puts it back where it was picked up, at half size if
                        // that was the tray.
                        if(System.currentTimeMillis() - mClickTime < 500 && Math.abs(mSavedX - x) < 0.05f && Math.abs(mSavedY - y) < 0.05f)
                        {
                            mTileToMove.rotate();
                            mTileToMove.x = mTileToMove.sx;
                            mTileToMove.y = mTileToMove.sy;
                            if(!inTable(mTileToMove)) mTileToMove.setScale(0.5f);
                        }else if(tmpx < 0 || tmpy < 0 || tmpy >= mRows || tmpx >= mCols || (tmpx >= 0 && tmpx < mCols && tmpy >= 0 && tmpy < mRows && mTileMatrix[(int) tmpx][(int) tmpy] != 1))
                        {
                            mTileToMove.setScale(0.5f);
                            mTileToMove.moveTo(mTileToMove.ix, mTileToMove.iy, 0.1f);
                        }else
                        {
                            // An empty playable cell: the box snaps to the cell's whole-number
                            // position.
                            mTileToMove.moveTo(tmpx, tmpy, 0.1f);
                        }
                    }
                    mTileToMove = null;
                    // The check waits 0.3 s, longer than the 0.1 s moves just started, so it sees
                    // the boxes at rest.
                    checkWinTimer = 0.3f;
                    doDraw = true;
                }
            }
            break;
            case MotionEvent.ACTION_MOVE:{
                if(mTileToMove != null)
                {
                    mTileToMove.x =  x -mSavedPos.mX;
                    mTileToMove.y = y -mSavedPos.mY;
                    doDraw = true;
                }
            }
            break;
        }
        return false;
    }

    /**
     * True when the box rectangle, at its current size, lies fully inside the board bounds,
     * whatever cells are beneath it.
     */
    private boolean inTable(ColorBoxSprite b)
    {
        return b.x >= 0 && b.x + b.w <= mCols && b.y >= 0 && b.y + b.h <= mRows;
    }
    private ColorBoxSprite mTileToMove;
    Sprite mBackSprite;
    /**
     * Looks up the box at each cell centre; only when every box sits on a cell does it test each
     * interior vertex with the rule mixPuzzle used, then play a sound and load the next level.
     */
    private void checkWin()
    {
        ColorBoxSprite [][] state = new ColorBoxSprite[mCols][mRows];
        int count = 0;
        for(int y = 0; y < mRows; y++) for(int x = 0; x < mCols; x++)
        {
            state[x][y] = (ColorBoxSprite)getSpriteMidByPos(x + 0.5f, y + 0.5f, null);
            if(state[x][y] != null) count++;
        }
        if(count != mColorBoxes.length)return;
        if(mDigitsPuzzle)
        {
            for(int y = 0; y < mRows - 1; y++) for(int x = 0; x < mCols - 1; x++)
            {
                ColorBoxSprite nw = state[x][y];
                ColorBoxSprite sw = state[x][y + 1];
                ColorBoxSprite ne = state[x + 1][y];
                ColorBoxSprite se = state[x + 1][y + 1];
                int count2 = (nw != null ? 1 : 0) + (sw != null ? 1 : 0) + (ne != null ? 1 : 0) + (se != null ? 1 : 0);
                // A vertex with one box or none sets no condition, matching the free digit
                // mixPuzzle gave such corners.
                if(count2 <= 1) continue;//quadrants become separated
                int [] v = {nw != null ? nw.colors[2] : 0, sw != null ? sw.colors[1] : 0, ne != null ? ne.colors[3] : 0, se != null ? se.colors[0] : 0};
                int l = 0;
                for(int v2 : v) l += v2;
                // Missing boxes count as 0, so present corners 3 and 7 pass while 3 and 6 fail.
                if(l != 10) return;
            }
        }else
        {
            for(int y = 0; y < mRows - 1; y++) for(int x = 0; x < mCols - 1; x++)
            {
                ColorBoxSprite nw = state[x][y];
                ColorBoxSprite sw = state[x][y + 1];
                ColorBoxSprite ne = state[x + 1][y];
                ColorBoxSprite se = state[x + 1][y + 1];
                // -1 marks a missing box and is skipped; every other value must equal the first
                // one seen.
                int [] v = {nw != null ? nw.colors[2] : -1, sw != null ? sw.colors[1] : -1, ne != null ? ne.colors[3] : -1, se != null ? se.colors[0] : -1};
                int l = -1;
                for(int v2 : v)
                {
                    if(v2 == -1) continue;
                    if(l != -1 && l != v2) return;
                    l = v2;
                }
            }
        }
        FieldLayout.play(FieldLayout.sndOuch);
        mParent.loadNextLevel();
    }

    private boolean canMove(int x, int y, int newx, int newy)
    {
        if(x < 0 || x > mCols - 1 || y< 0 || y > mRows - 1 || newx < 0 || newx > mCols - 1 || newy< 0 || newy > mRows - 1) return false;
        if(x == newx && y == newy) return false;
        return true;
    }

    @Override
    public void reset() {
        for(ColorBoxSprite b : mColorBoxes)
        {
            b.setPosition(b.ix, b.iy);
            b.setScale(0.5f);
        }
    }

    float checkWinTimer = 0.0f;
    @Override
    public void step(float dt){
        // Counts down the delay set by a drop; checkWin runs once as the timer crosses zero, and
        // the timer stays non-positive until the next drop.
        if(checkWinTimer > 0.0f)
        {
            checkWinTimer -= dt;
            if(checkWinTimer <= 0)
            {
                checkWin();
            }
        }
        super.step(dt);
    }

    @Override
    public void reloadTextures() {
        mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_15);
        mBackgroundTexture = mDataTexture;
    }

    @Override
    public void release() {
        Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
        mBackgroundTexture = null;
    }

    @Override
    public boolean load() {
        mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_15);
        mBackgroundTexture = mDataTexture;
        mBGCrop = new int[]{515,  142,  166,  -142};
        if(!super.load())return false;
        Sprite bg = getSpriteByName("bg");
        bg.setClickable(false);
        addSprite(bg);
        bg.setPosition(-0.2f, - 0.2f);
        // Board size defaults to 4 rows and 5 columns; each field_Y property must list at least
        // cols comma-separated values.
        mRows = Integer.parseInt(p.getProperty("rows", "4"));
        mCols = Integer.parseInt(p.getProperty("cols", "5"));
        Sprite s = getSpriteByName("box");
        Sprite shadow = getSpriteByName("shadow");
        Sprite hole =getSpriteByName("bghole");
        Sprite dot = getSpriteByName("dot");
        digits = getSpriteByName("digits");
        // Digit mode depends only on whether the sprite sheet has a "digits" sprite.
        mDigitsPuzzle = digits !=null;
        numColors = Integer.parseInt(p.getProperty("num_colors", "0"));
        doRotate = p.getProperty("do_rotate", "true").equals("true");
        mTileMatrix = new int[mCols][mRows];
        mColorMatrix = new ColorBoxSprite[mCols][mRows];
        int count = 0;
        // The tray starts right of the background and fills downward in half-unit steps, starting
        // a new column after mRows*2 boxes; with 4 rows the ninth box goes half a unit further
        // right, at y 0.
        float x = bg.x + bg.w;
        int dx = 0, dy = 0;
        for(int Y = 0; Y < mRows; Y++){
            String [] l = p.getProperty("field_" + Y).split(",");
            for(int X = 0; X < mCols; X++)
            {
                mTileMatrix[X][Y] = Integer.parseInt(l[X].trim());
                if(mTileMatrix[X][Y] == 1){
                    count++;
                    Sprite bgSprite = hole.clone(0); //decorative hole under the cell
                    bgSprite.lightRender = true;
                    // Random hole frames vary the look of the board.
                    bgSprite.setFrame((int)(Math.random() * bgSprite.frame_crops.length));
                    bgSprite.setClickable(false);
                    bgSprite.setPosition(X, Y);
                    addSprite(bgSprite);
                    // Placed in the tray at half size; the box's solved cell is recorded only by
                    // its slot in mColorMatrix.
                    mColorMatrix[X][Y] = new ColorBoxSprite(s, dot, shadow, this, 0, x + dx / 2.0f + 0.5f, dy / 2.0f);
                    mColorMatrix[X][Y].setFrame((int)(Math.random() * s.frame_crops.length));
                    mColorMatrix[X][Y].setScale(0.5f);
                    addSprite(mColorMatrix[X][Y]);
                    dy += 1;
                    if(dy >= mRows * 2){
                        dx ++;
                        dy = 0;
                    }
                }
            }
        }
        mColorBoxes = new ColorBoxSprite[count];
        count = 0;
        for(int Y = 0; Y < mRows; Y++)
        {
            for(int X = 0; X < mCols; X++)
            {
                if(mColorMatrix[X][Y] != null)
                {
                    mColorBoxes[count++] = mColorMatrix[X][Y];
                }
            }
        }
        // Corners and tray order are set only once every box exists, since each vertex can touch
        // four boxes.
        mixPuzzle();

        viewLeft = -4;
        viewPreferLeft = -4;
        viewTop = -4;
        viewPreferTop = -4;
        // The view reaches four units past the level's size on every side.
        viewRight = w + 4;
        viewBottom = h + 4;
        mFixedScale = 0.85f;
        bg_scale = 0.5f;
        SCALE_MODE = 0;
        mParent.SetScaleMode(ScaleMode.FixedScreen);
        return true;
    }
}
