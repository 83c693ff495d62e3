/*
 * Runs three grid puzzles in one level, picked by the "gametype" property in load. In dice sudoku
 * (0), the player switches dice off until every row and column keeps one each of 1–6. In classic
 * 9×9 sudoku (1), cells are filled through a pop-up number picker. In a dice track (2), the player
 * taps orthogonally adjacent dice counting 1, 2, … up to track_max, wrapping to 1, until every die
 * is used. load fills mDiceArray with DiceSprite pips, onTouchEvent applies taps per mode and
 * calls checkWin, which starts win_timer; step counts it down and then advances, while reset and
 * back restore state from per-die fields and the move history.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;
import com.obnevo.worldpuzzlefull.DBUtil;
import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;

import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class DiceSudokuPuzzle extends BaseLevel{

    /**
     * Values of the "gametype" property read in load; mGameType selects the branch taken in
     * onTouchEvent, checkWin and reset.
     */
    private static final int DICE_SUDOKU = 0;
    private static final int SUDOKU_ORIGINAL = 1;
    private static final int DICE_TRACK = 2;

    /**
     * Template sprite named "dice" from the level data; every DiceSprite copies its crop, name,
     * grid and size from it.
     */
    private Sprite mDice;
    /**
     * Seconds left before advancing after a win; while positive, taps are ignored and step counts
     * it down.
     */
    private float win_timer;
    /**
     * Indexed [x][y] over the level's width and height; entries may be null, and every loop checks
     * for that.
     */
    DiceSprite[][] mDiceArray;
    /**
     * Last die taken in the dice track, used for the adjacency test; null before the first move.
     */
    DiceSprite mPrevSprite;

    private int mGameType;

    /**
     * Dice track undo stack, one row per move: tapped x, tapped y, mTrackLastMove before the move,
     * then the previous die's x and y.
     */
    private int[][] mMoveHistory;
    /**
     * Rows in use in mMoveHistory; only the dice track branch increments it, so back does nothing
     * in the other modes.
     */
    private int mMoves;
    /**
     * Sudoku cell that the next picker choice will fill; set when the picker opens and cleared
     * when it closes.
     */
    private DiceSprite mSelectedDice;

    /**
     * Backdrop of the sudoku picker, added and removed together with the choices in mNumbers.
     */
    private Sprite mBgSudoku;
    private DiceSprite[] mNumbers;

    /**
     * Tap tile left of the grid, shown only when a certain app package is not installed; tapping
     * it opens that package's store page.
     */
    private DiceSprite mMarketSudoku;
    /**
     * Index of the stored puzzle in standalone mode, persisted under "last_sudoku".
     */
    private int mLastSudokuIdx;
    /**
     * Set by loadSudokuExt; makes the end of the win delay load the next stored puzzle instead of
     * the next level.
     */
    private boolean mStandaloneSudoku;
    /**
     * Number after which the track wraps back to 1, from the "track_max" property.
     */
    private int mTrackMax = 0;
    /**
     * Number on the last die taken in the track, 0 before the first move.
     */
    private int mTrackLastMove = 0;

    /**
     * Die sprite that draws pips for its number over the base sprite; in dice sudoku the number
     * doubles as state, 10 being added to mark a switched-off die.
     */
    class DiceSprite extends Sprite {
        /**
         * Texture crop rectangles for the pip image; dot2 is used while the die shows frame 1,
         * dot1 otherwise.
         */
        int[] dot1 = {0,293,37,-37};
        int[] dot2 = {37,293,37,-37};
        int number;
        int ix;
        int iy;
        /**
         * In sudoku, the given value of the cell, or 0 for a cell the player may edit; reset
         * restores number from it.
         */
        int init;
        /**
         * Holds the second digit of the cell's sudoku pair; picker choices carry 99, which
         * onTouchEvent tests for.
         */
        int solve;
        int dot[] = dot1;

        /**
         * Pip size as a fraction of the die; dotwh is the scaled size, e.g. 0.15 × 1.5 = 0.225 for
         * picker choices.
         */
        float dotw = 0.15f;
        float dotwh = dotw;
        /**
         * Edge length of the die in grid units; every pip offset is multiplied by it.
         */
        float mscale = 1;
        /**
         * Copies the template's crop, name, grid and size, then places the die at (x, y) in grid
         * units with digit as its number.
         */
        public DiceSprite(Sprite spr, BaseLevel owner, int id, float x, float y, int digit, int ix, int iy) {
            super(spr.crop, spr.name, spr.rows, spr.cols, spr.w, spr.h, id, owner);
            this.x = x;
            this.y = y;
            this.dot = dot1;
            number = digit;
        }

        @Override
        public void draw(GL10 gl) {
            super.draw(gl);
            drawDigits(gl, number, 0);
        }

        /**
         * Lays pips out on three positions per axis, 0.20, 0.41 and 0.625 of the die size, shifted
         * vertically by grad; numbers outside 1–9, such as a blank 0 or a switched-off 14, match
         * no case and draw no pips.
         */
        private void drawDigits(GL10 gl, int digit, float grad)
        {
            int[] dot = this.dot;
            float mscale = this.mscale;
            float dotwh = this.dotwh;

            switch (digit)
            {
                case 1:
                    G.draw(gl, owner, dot, x + mscale * 0.41f, y + mscale * 0.41f + grad, dotwh, dotwh);
                    break;
                case 2:
                    G.draw(gl, owner, dot, x + mscale * 0.625f, y + mscale * 0.20f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale*0.20f, y + mscale * 0.625f + grad, dotwh, dotwh);
                    break;
                case 3:
                    G.draw(gl, owner, dot, x + mscale * 0.625f, y + mscale * 0.20f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * 0.41f, y + mscale * 0.41f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale*0.20f, y + mscale * 0.625f + grad, dotwh, dotwh);
                    break;
                case 4:
                    G.draw(gl, owner, dot, x + mscale * 0.625f, y + mscale * 0.20f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * 0.625f, y + mscale * 0.625f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale*0.20f, y + mscale * 0.625f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale*0.20f, y + mscale * 0.20f + grad, dotwh, dotwh);
                    break;
                case 5:
                    G.draw(gl, owner, dot, x + mscale * 0.41f, y + mscale * 0.41f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * 0.625f, y + mscale * 0.20f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * 0.625f, y + mscale * 0.625f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale*0.20f, y + mscale * 0.625f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale*0.20f, y + mscale * 0.20f + grad, dotwh, dotwh);
                    break;
                case 6:
                    // Six is two columns of three along the left and right positions.
                    G.draw(gl, owner, dot, x + mscale * 0.20f, y + mscale * 0.41f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * 0.625f, y + mscale * 0.41f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * 0.625f, y + mscale * 0.20f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * 0.625f, y + mscale * 0.625f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale*0.20f, y + mscale * 0.625f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale*0.20f, y + mscale * 0.20f + grad, dotwh, dotwh);
                    break;
                case 7:
                    G.draw(gl, owner, dot, x + mscale * 0.41f, y + mscale * 0.41f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * 0.20f, y + mscale * 0.41f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * 0.625f, y + mscale * 0.41f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * 0.625f, y + mscale * 0.20f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * 0.625f, y + mscale * 0.625f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale*0.20f, y + mscale * 0.625f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale*0.20f, y + mscale * 0.20f + grad, dotwh, dotwh);
                    break;
                case 8:
                    // Eight is the full three-by-three layout without the centre pip.
                    G.draw(gl, owner, dot, x + mscale * 0.41f, y + mscale * 0.20f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * 0.41f, y + mscale * 0.625f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * 0.20f, y + mscale * 0.41f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * 0.625f, y + mscale * 0.41f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * 0.625f, y + mscale * 0.20f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * 0.625f, y + mscale * 0.625f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale*0.20f, y + mscale * 0.625f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale*0.20f, y + mscale * 0.20f + grad, dotwh, dotwh);
                    break;
                case 9:
                    G.draw(gl, owner, dot, x + mscale * 0.41f, y + mscale * 0.41f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * 0.41f, y + mscale * 0.625f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * 0.41f, y + mscale * 0.20f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * 0.20f, y + mscale * 0.41f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * 0.625f, y + mscale * 0.41f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * 0.625f, y + mscale * 0.20f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * 0.625f, y + mscale * 0.625f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale*0.20f, y + mscale * 0.625f + grad, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale*0.20f, y + mscale * 0.20f + grad, dotwh, dotwh);
                    break;
            }
        }

        @Override
        public void setFrame(int frame) {
            super.setFrame(frame);
            dot = frame == 1 ? dot2 : dot1;
        }

        /**
         * Resizes the die and its pips together; in this class only picker choices call it, at
         * 1.5.
         */
        public void setScale(float scale) {
            mscale = scale;
            w = scale;
            h = scale;
            dotwh = dotw * mscale;
        }

        /**
         * Tints the die; readSudokuFile uses it to mark given cells.
         */
        public void setColor(float r, float g, float b, float a) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }
    }

    /**
     * Passes the level id, seed, layout and property set to BaseLevel; all grid setup waits for
     * load.
     */
    public DiceSudokuPuzzle(int id, int seed, FieldLayout parent, Properties p) {
        super(id, seed, 14, parent, p);
    }

    /**
     * Loads a stored puzzle for standalone play from the index saved under "last_sudoku". When no
     * entry exists for a positive index, readSudoku returns null, so the index is reset to 0,
     * saved, and entry 0 is read. The board is then rebuilt by readSudokuFile and reset; load must
     * already have run in sudoku mode so mDice and mDiceArray exist.
     */
    public void loadSudokuExt() {
        SharedPreferences pref = Game.pref;
        mLastSudokuIdx = pref.getInt("last_sudoku", 0);
        String ssudoku = DBUtil.readSudoku(mLastSudokuIdx);
        if (mLastSudokuIdx > 0 && ssudoku == null) {
            mLastSudokuIdx = 0;
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("last_sudoku", mLastSudokuIdx);
            editor.apply();

            ssudoku = DBUtil.readSudoku(mLastSudokuIdx);
        }
        // Set before the board is built so a later win continues through loadSudokuNextLevelExt.
        mStandaloneSudoku = true;
        readSudokuFile(ssudoku);
        reset();
        doDraw = true;
    }

    /**
     * Saves the incremented index before loading, so a restart resumes at the new puzzle; e.g.
     * index 4 becomes 5, and if entry 5 is missing loadSudokuExt wraps to 0.
     */
    private void loadSudokuNextLevelExt() {
        mLastSudokuIdx++;
        SharedPreferences pref = Game.pref;
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("last_sudoku", mLastSudokuIdx);
        editor.apply();
        loadSudokuExt();
    }

    @Override
    public void draw(GL10 gl) {
        // Binds the level's data texture with linear filtering and a white colour before the base
        // draw, so sprites are not tinted by an earlier colour.
        G.bindTexture(mDataTexture, gl, GL10.GL_LINEAR);
        gl.glColor4f(1,1,1,1);
        super.draw(gl);
    }

    @Override
    public boolean onTouchEvent(int action, float x, float y, float x2, float y2, int pointerCount) {
        switch (action)
        {
            case MotionEvent.ACTION_UP:
                doDraw = true;
                // Input is ignored during the win delay so the board cannot change before the
                // level advances.
                if (win_timer > 0)
                    return true;

                // Flooring gives the grid cell for the two dice modes, whose dice sit at integer
                // positions plus less than 1/15 of jitter.
                int ix = (int)Math.floor(x);
                int iy = (int)Math.floor(y);
                DiceSprite target = null;
                Sprite tapped = getSpriteMidByPos(x, y, null);
                // The store tile is removed from the level before the store page is opened.
                if (tapped != null && tapped == mMarketSudoku) {
                    removeSprite(mMarketSudoku);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("market://details?id=com.obnevo.sudoku"));
                    Game.Instance.startActivity(i);
                    return true;
                }
                // Bounds check keeps the index inside mDiceArray; touches off the grid leave
                // target null and vibrate below.
                if (ix >= 0 && ix < w && iy >= 0 && iy < h)
                    target = mDiceArray[ix][iy];

                // Sudoku cells carry the 0.3 box gaps, so the cell is found by a sprite hit test
                // instead of the floor lookup.
                if (mGameType ==  SUDOKU_ORIGINAL) {
                    target = (DiceSprite)getSpriteMidByPos(x, y, null);
                    // With the picker open, a tap on anything but a choice (solve 99) closes it
                    // without changing the cell.
                    if (mSelectedDice != null && (target == null || target.solve != 99)) {
                        removeSprite(mBgSudoku);
                        for (DiceSprite n: mNumbers) {
                            removeSprite(n);
                        }
                        mSelectedDice = null;
                        return true;
                    }
                }

                if (target == null) {
                    Game.vibrate(100);
                    return true;
                }

                if (mGameType ==  SUDOKU_ORIGINAL) {
                    if (mSelectedDice != null && target.solve != 99) {
                        Game.vibrate(100);
                        return true;
                    }

                    // Applies the chosen value: the blank choice 0 shows frame 1 and so is skipped
                    // by checkWin, while any digit shows frame 0.
                    if (mSelectedDice != null && target.solve == 99) {
                        mSelectedDice.number = target.number;
                        mSelectedDice.setFrame(target.number != 0? 0: 1);
                        mSelectedDice = null;
                        removeSprite(mBgSudoku);
                        for (DiceSprite n: mNumbers) {
                            removeSprite(n);
                        }
                        checkWin();
                        break;
                    }

                    // Given cells, whose init is non-zero, cannot be edited.
                    if (target.init != 0) {
                        Game.vibrate(100);
                        return true;
                    }

                    // Backdrop and choices are added each time the picker opens and raised above
                    // the grid; they are removed again when it closes.
                    addSprite(mBgSudoku);
                    zOrderUP(mBgSudoku);
                    mBgSudoku.x = target.x + 1;
                    mBgSudoku.y = target.y + 1;
                    // The picker opens below and right of the cell, but moves above it when the
                    // cell's row, in pixels, lies past a third of the screen height.
                    if (iy*PixelsPerRow() > AngleSurfaceView.roHeight / 3)
                        mBgSudoku.y -= mBgSudoku.h + 1;
                    // Clamps the backdrop's right edge, then its bottom edge, to the screen,
                    // converting pixels back to grid units through PixelsPerRow and the parent's
                    // offset.
                    if (((mBgSudoku.x + mBgSudoku.w) *PixelsPerRow()+ mParent.x > AngleSurfaceView.roWidth)) {
                        mBgSudoku.x = (AngleSurfaceView.roWidth - mParent.x)/PixelsPerRow() - mBgSudoku.w;
                    }
                    if (((mBgSudoku.y + mBgSudoku.h) *PixelsPerRow()+ mParent.y > AngleSurfaceView.roHeight)) {
                        mBgSudoku.y =(AngleSurfaceView.roHeight - mParent.y)/PixelsPerRow() - mBgSudoku.h;
                    }
                    // Places the ten choices in two rows of five, 1.5 units apart: x0 takes 0,
                    // 1.5, 3, 4.5 and 6 past the backdrop and y0 takes 0 and 1.5, so q runs 0–9,
                    // matching mNumbers.
                    int q = 0;
                    for (float y0 = mBgSudoku.y; y0 < mBgSudoku.y + 3; y0 += 1.5f) {
                        for (float x0 = mBgSudoku.x; x0 < mBgSudoku.x + 7.5; x0 += 1.5f) {
                            addSprite(mNumbers[q]);
                            zOrderUP(mNumbers[q]);
                            mNumbers[q].x = x0 + 0.5f;
                            mNumbers[q].y = y0 + 0.5f;
                            q++;
                        }
                    }
                    mSelectedDice = target;
                    checkWin();
                    break;
                }

                if (mGameType == DICE_TRACK) {
                    // Adjacency uses the whole parts of the positions, which drop the jitter; the
                    // Manhattan distance must be exactly 1, so diagonal taps and re-tapping the
                    // previous die are rejected.
                    if (mPrevSprite != null) {
                        int d = (int)target.x - (int)mPrevSprite.x;
                        d = Math.abs(d);
                        d += Math.abs((int) target.y - (int) mPrevSprite.y);
                        if (d != 1) {
                            Game.vibrate(100);
                            return true;
                        }
                    }

                    int ti;
                    ti = target.number;
                    // Accepted numbers are 1 as the first move, the successor of the last number,
                    // or 1 again after reaching mTrackMax; e.g. with track_max 4 the chain runs
                    // 1,2,3,4,1,2,…, and a 3 right after a 1 vibrates.
                    if (mTrackLastMove == 0 && ti == 1)
                        ;
                    else if ((mTrackLastMove > 0 && mTrackLastMove == ti-1))
                        ;
                    else if (ti == 1 && mTrackLastMove == mTrackMax)
                        ;
                    else {
                        Game.vibrate(100);
                        return true;
                    }

                    // A die already in the chain, on frame 1, cannot be taken again.
                    if (target.frame != 0) {
                        Game.vibrate(100);
                        return true;
                    }

                    // Records the move before the state changes so back can restore it; for the
                    // first move columns 3 and 4 keep their old contents, and back never reads
                    // them because it clears mPrevSprite on reaching move 0.
                    mMoveHistory[mMoves][0] = (int)target.x;
                    mMoveHistory[mMoves][1] = (int)target.y;
                    mMoveHistory[mMoves][2] = mTrackLastMove;
                    if (mPrevSprite != null) {
                        mMoveHistory[mMoves][3] = (int) mPrevSprite.x;
                        mMoveHistory[mMoves][4] = (int) mPrevSprite.y;
                    }
                    mTrackLastMove = target.number;
                    mMoves++;
                    mPrevSprite = target;
                    target.setFrame(1);
                }
                else if (target.frame == 0) {
                    target.setFrame(1);
                    target.number = target.number + 10;
                }
                else {
                    target.setFrame(0);
                    target.number = target.number - 10;
                }
                checkWin();
                break;
            case MotionEvent.ACTION_DOWN:
                return true;
        }
        return false;
    }

    /**
     * Tests the board for the current mode and, on success, plays a sound and starts the win
     * delay, leaving the advance to step. Only dice on frame 0 count, meaning switched-on dice or
     * given and filled sudoku cells.
     */
    private void checkWin() {
        boolean win = true;
        int test[];
        int q;
        if (mGameType ==  DICE_SUDOKU) {
            // test holds 1..n and each number seen zeroes its slot, so meeting a zero means a
            // repeat; q counts the dice that are on. Active numbers must lie in 1–6 to index test.
            test = new int[6]; //1,2,3,4,5,6

            win = true;
            // Each row must hold six switched-on dice with no repeat; e.g. a row with two 3s fails
            // on the repeat, and a row with one die too many switched off stops at q = 5.
            for (int y = 0; y < h && win; y++) {
                for (q = 0; q < test.length; q++)
                    test[q] = q+1;
                q = 0;
                for (int x = 0; x < w; x++){
                    if (mDiceArray[x][y] != null && mDiceArray[x][y].frame == 0) {
                        if (test[mDiceArray[x][y].number-1] == 0) {
                            win = false;
                            break;
                        }

                        test[mDiceArray[x][y].number-1] = 0;
                        q++;
                    }
                }

                // The count check catches rows with fewer than six dice on, where no repeat
                // occurs.
                if (q != 6) {
                    win = false;
                }
            }

            if (win) {
                // Columns get the same test, but only after every row has passed.
                for (int x = 0; x < w && win; x++) {
                    for (q = 0; q < test.length; q++)
                        test[q] = q + 1;
                    q = 0;

                    for (int y = 0; y < h; y++) {
                        if (mDiceArray[x][y] != null && mDiceArray[x][y].frame == 0) {
                            if (test[mDiceArray[x][y].number - 1] == 0) {
                                win = false;
                                break;
                            }

                            test[mDiceArray[x][y].number - 1] = 0;
                            q++;
                        }
                    }

                    if (q != 6) {
                        win = false;
                    }
                }
            }
        }
        else if (mGameType == DICE_TRACK) {
            // The track is won once no die is left on frame 0, i.e. every die is in the chain; the
            // early return skips the win.
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (mDiceArray[x][y] != null && mDiceArray[x][y].frame == 0)
                        return;
                }
            }
            win = true;
        }
        else if (mGameType == SUDOKU_ORIGINAL) {
            // Sudoku rows, then columns, then the nine 3×3 boxes must each hold 1–9 once; blanks
            // are on frame 1, so any blank leaves a count below 9.
            test = new int[9]; //1,2,3,4,5,6,7,8,9

            win = true;
            for (int y = 0; y < h && win; y++) {
                for (q = 0; q < test.length; q++)
                    test[q] = q+1;
                q = 0;
                for (int x = 0; x < w; x++){
                    if (mDiceArray[x][y] != null && mDiceArray[x][y].frame == 0) {
                        if (test[mDiceArray[x][y].number-1] == 0) {
                            win = false;
                            break;
                        }

                        test[mDiceArray[x][y].number-1] = 0;
                        q++;
                    }
                }

                if (q != 9) {
                    win = false;
                }
            }

            if (win) {
                for (int x = 0; x < w && win; x++) {
                    for (q = 0; q < test.length; q++)
                        test[q] = q + 1;
                    q = 0;

                    for (int y = 0; y < h; y++) {
                        if (mDiceArray[x][y] != null && mDiceArray[x][y].frame == 0) {
                            if (test[mDiceArray[x][y].number - 1] == 0) {
                                win = false;
                                break;
                            }

                            test[mDiceArray[x][y].number - 1] = 0;
                            q++;
                        }
                    }

                    if (q != 9) {
                        win = false;
                    }
                }
            }

            if (win) {
                // Box (nx, ny) covers columns nx*3 to nx*3+2 and rows ny*3 to ny*3+2; e.g. the
                // centre box, nx = ny = 1, covers 3–5 on both axes.
                for (int ny = 0; ny < 3 && win; ny++) {
                    for (int nx = 0; nx < 3 && win; nx++) {

                        for (q = 0; q < test.length; q++)
                            test[q] = q+1;
                        q = 0;

                        for (int y = ny*3; y < ny*3+3; y++) {
                            for (int x = nx*3; x < nx*3+3; x++){
                                if (mDiceArray[x][y] != null && mDiceArray[x][y].frame == 0) {
                                    if (test[mDiceArray[x][y].number-1] == 0) {
                                        win = false;
                                        break;
                                    }

                                    test[mDiceArray[x][y].number-1] = 0;
                                    q++;
                                }
                            }
                        }

                        if (q != 9) {
                            win = false;
                        }
                    }
                }
            }
        }

        if (win) {
            FieldLayout.play(FieldLayout.sndOuch);
            // 2000/1000 gives 2.0, counted down by the delta that step subtracts.
            win_timer = 2000/1000.0f;
        }
    }

    @Override
    public void back() {
        if (mMoves > 0) {
            mMoves--;
            DiceSprite ds = mDiceArray[mMoveHistory[mMoves][0]][mMoveHistory[mMoves][1]];
            if (mMoves == 0)
                mPrevSprite = null;
            else
                mPrevSprite = mDiceArray[mMoveHistory[mMoves][3]][mMoveHistory[mMoves][4]];
            mTrackLastMove = mMoveHistory[mMoves][2];
            ds.setFrame(0);
            doDraw = true;
        }
    }

    @Override
    public void reset() {
        if (mGameType ==  DICE_SUDOKU) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (mDiceArray[x][y] != null) {
                        mDiceArray[x][y].setFrame(0);
                        // Dice sudoku stores switched-off dice as number + 10, so anything above 9
                        // is turned back on.
                        if (mDiceArray[x][y].number > 9) {
                            mDiceArray[x][y].number = mDiceArray[x][y].number - 10;
                        }
                    }
                }
            }
        }
        else if (mGameType ==  DICE_TRACK) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (mDiceArray[x][y] != null)
                        mDiceArray[x][y].setFrame(0);
                }
            }
            // Clears the chain so the next tap must again be a 1, with no adjacency test.
            mMoves = 0;
            mPrevSprite = null;
            mTrackLastMove = 0;
        }
        else if (mGameType ==  SUDOKU_ORIGINAL) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (mDiceArray[x][y] != null) {
                        // Sudoku cells return to their given value; editable cells, with init 0,
                        // become blank on frame 1.
                        if (mDiceArray[x][y].init == 0)
                            mDiceArray[x][y].setFrame(1);
                        else
                            mDiceArray[x][y].setFrame(0);
                        mDiceArray[x][y].number = mDiceArray[x][y].init;
                    }
                }
            }
        }
        doDraw = true;
    }

    @Override
    public void step(float delta) {
        if (win_timer > 0) {
            win_timer -= delta;
            if (win_timer <= 0) {
                if (mStandaloneSudoku)
                    loadSudokuNextLevelExt();
                else
                    mParent.loadNextLevel();
            }
        }
        super.step(delta);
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
    public boolean load(){
        mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_13);
        mBackgroundTexture = mDataTexture;
        mBGCrop = new int[]{123,384,128,-128};

        if (!super.load()) return false;

        // A missing gametype means dice sudoku.
        mGameType = Integer.parseInt(p.getProperty("gametype", "0"));
        mDice = getSpriteByName("dice");
        mDiceArray = new DiceSprite[w][h];
        if (mGameType ==  DICE_SUDOKU) {
            for (int y = 0; y < h; y++) {
                // Requires a field_y property for every row, holding at least w comma-separated
                // integers.
                String[] r = p.getProperty("field_" + y).split(",");
                for (int x = 0; x < w; x++) {
                    mDiceArray[x][y] = new DiceSprite(mDice, this, 0, x, y, Integer.parseInt(r[x].trim()), x, y);
                    // Adds up to 1/15 of random offset so dice are not perfectly aligned; the
                    // floor and int casts in the touch code still recover the cell.
                    mDiceArray[x][y].x += Math.random() / 15;
                    mDiceArray[x][y].y += Math.random() / 15;
                    addSprite(mDiceArray[x][y]);
                }
            }
        }
        else if (mGameType ==  DICE_TRACK) {
            for (int y = 0; y < h; y++) {
                String[] r = p.getProperty("field_" + y).split(",");
                for (int x = 0; x < w; x++) {
                    mDiceArray[x][y] = new DiceSprite(mDice, this, 0, x, y, Integer.parseInt(r[x].trim()), x, y);
                    mDiceArray[x][y].x += Math.random() / 15;
                    mDiceArray[x][y].y += Math.random() / 15;
                    addSprite(mDiceArray[x][y]);
                }
            }
            // One history row per possible move, since each die can join the chain only once
            // before undo.
            mMoveHistory = new int[w*h][5];
            mTrackMax = Integer.parseInt(p.getProperty("track_max", "0"));
        }
        else if (mGameType ==  SUDOKU_ORIGINAL) {
            mMarketSudoku = new DiceSprite(mDice, this, 0, 0, 0, 0, -3, 0);
            mMarketSudoku.setFrame(2);
            mMarketSudoku.setBounds(-3,4,2,2);
            // getApplicationInfo throws when the package is absent, so the store tile is added
            // only in that case.
            try {
                Game.Instance.getPackageManager().getApplicationInfo("com.obnevo.sudoku", 0);
            } catch (PackageManager.NameNotFoundException nnf) {
                addSprite(mMarketSudoku);
            }

            String ssudoku = p.getProperty("sudoku", "");
            // A puzzle is 81 two-digit pairs, 162 characters; any other length aborts the load.
            if (ssudoku == null || ssudoku.length() != 162)
                return false;

            mBgSudoku = getSpriteByName("bg");
            mBgSudoku.setClickable(false);
            // Ten picker choices, digits 1–9 and at index 9 a blank with number 0 on frame 1;
            // solve 99 marks them as choices for onTouchEvent.
            mNumbers = new DiceSprite[10];
            for (int i = 0; i < mNumbers.length; i++) {
                mNumbers[i] = new DiceSprite(mDice, this, 0, 0, 0, i+1, 0, 0);
                mNumbers[i].solve = 99;
                mNumbers[i].setScale(1.5f);
                if (i == 9) {
                    mNumbers[i].number = 0;
                    mNumbers[i].setFrame(1);
                }
            }

            readSudokuFile(ssudoku);
        }
        // The view spans 8 units beyond the grid on each side, with a fixed scale and offset.
        viewLeft = -8;
        viewPreferLeft = -8;
        viewTop = -8;
        viewPreferTop = -8;
        viewRight = 8 + w;
        viewBottom = 8 + h;
        mFixedScale = 0.9f;
        mFixedShiftY = -0.25f;

        bg_scale = 0.5f;
        SCALE_MODE = 0;
        mParent.SetScaleMode(ScaleMode.FixedScreen);
        return true;
    }

    /**
     * Rebuilds the 9×9 board from 81 digit pairs in row order; a non-zero first digit marks a
     * given cell, and the second digit is stored as solve. A given cell shows the second digit,
     * keeps it in init and is tinted, while a first digit 0 gives a blank, editable cell on frame
     * 1; e.g. "17" is a given 7 and "05" a blank. Old sprites are removed first so repeated loads
     * do not stack, and mDiceArray must be at least 9×9.
     */
    private void readSudokuFile(String ssudoku) {
        //remove prev
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (mDiceArray[x][y] != null) {
                    removeSprite(mDiceArray[x][y]);
                }
            }
        }

        int x = 0;
        int y = 0;
        int number = 0;
        int init = 0;
        for (int i = 0; i < 162; i += 2) {
            number = Integer.parseInt(ssudoku.charAt(i) + "");
            init = Integer.parseInt(ssudoku.charAt(i+1) + "");
            if (number != 0)
                number = init;
            mDiceArray[x][y] = new DiceSprite(mDice, this, 0, x, y, number, x, y);
            mDiceArray[x][y].solve = init;
            mDiceArray[x][y].init = mDiceArray[x][y].number;
            if (mDiceArray[x][y].init != 0)
                mDiceArray[x][y].setColor(1,0.95f,0.8f,1);
            if (number == 0)
                mDiceArray[x][y].setFrame(1);

            // Box gaps: columns 3–5 shift 0.3 right and columns 6–8 shift 0.6; rows shift down the
            // same way.
            if (x > 2)
                mDiceArray[x][y].x += 0.3f;
            if (x > 5)
                mDiceArray[x][y].x += 0.3f;

            if (y > 2)
                mDiceArray[x][y].y += 0.3f;
            if (y > 5)
                mDiceArray[x][y].y += 0.3f;

            addSprite(mDiceArray[x][y]);

            // Row-major walk: x wraps at 9 and y advances, giving 9 rows from the 81 pairs.
            x++;
            if (x == 9){
                x = 0;
                y++;
            }
        }
    }
}
