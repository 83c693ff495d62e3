/*
 * Runs a chess-themed placement puzzle on a w by h grid. load reads level flags and
 * comma-separated rows from the Properties, builds tile and figure sprites, and fills the byte
 * matrices, indexed [x][y], that every other method reads. Touch handling drags a figure and asks
 * canDoMove whether the cell under the finger is legal. It then writes the move into mGameMatrix,
 * rebuilds the reachable-cell matrix when needed and calls checkWin. canDoMove applies per-id
 * movement rules and path blocking and can call underAttack, which calls canDoMove back in direct
 * mode for other figures.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.view.MotionEvent;

import com.obnevo.worldpuzzlefull.DBUtil;
import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;

import java.util.ArrayList;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class ChessPuzzle extends BaseLevel {

    /**
     * Every grid is indexed [x][y], with x below w and y below h. A cell holds a figure id from 1
     * to 12, or 0 for empty; in mTileMatrix a 0 marks a cell no figure may enter. mGameMatrix is
     * the live state and starts as a copy of mInitMatrix. mBeatMatrix stays null until
     * checkHighLight first builds it.
     */
    byte[][] mInitMatrix, mFinishMatrix, mTileMatrix, mBeatMatrix, mGameMatrix;
    /**
     * Level options; each is true only when its Properties value is exactly the string true, and
     * only load assigns them.
     */
    boolean mCheckUnderAtack, mCanMoveOutside,
            mMirrorCheck, mHighLightTarget,
            mCheckPutAll, mUnderAllAtack,
            mCheckEmptyFill, mMoveRemove, mArrangeFigures;
    /**
     * Tiles consumed in move_remove mode; checkWin wins when this reaches w*h-1, for example 15 on
     * a 4 by 4 board, and reset zeroes it.
     */
    int mRemoveCount;
    /**
     * Tile prototypes cloned for every board cell; the _G variants are half transparent. mTarget
     * is a single sprite that draw moves to each highlighted cell in turn.
     */
    private Sprite tileBlack, tileWhite, tileBlackG, tileWhiteG, mTarget;
    /**
     * Prototype figure per id, from sprites named fig_1 to fig_12; slot 0 stays null, and every id
     * used in init_ rows or out_figures needs its prototype to be cloned.
     */
    FigureSprite[] mFigureSource = new FigureSprite[13];
    /**
     * Every figure created by load, on or beside the board; reset walks it, and the move_remove
     * branch of checkWin tests only its first entry for a remaining move.
     */
    ArrayList<FigureSprite> mGameFigures = new ArrayList<>();

    public ChessPuzzle(int id, int seed, FieldLayout parent, Properties p) {
        super(id, seed, 4, parent, p);
    }

    @Override
    public void draw(GL10 gl10) {
        // Binds the level texture and resets the colour to opaque white before the base class
        // draws the sprites.
        G.bindTexture(mDataTexture, gl10, GL10.GL_LINEAR);
        gl10.glColor4f(1,1,1,1);
        super.draw(gl10);

        // The null test skips highlighting until checkHighLight has run; the one mTarget sprite is
        // then stamped on each cell that is reachable but still empty.
        if (mHighLightTarget && mBeatMatrix != null)
            for (int y = 0; y < h; ++y)
                for (int x = 0; x < w; ++x)
                    if (mBeatMatrix[x][y] != 0)
                        if (mGameMatrix[x][y] == 0) {
                            mTarget.y = y;
                            mTarget.x = x;
                            mTarget.draw(gl10);
                        }
    }

    @Override
    public boolean onTouchEvent(int action, float x, float y, float x2, float y2, int pointerCount) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch drops the previous selection; only a figure sprite that is not
                // busy can be picked up.
                mClickSprite = null;
                Sprite clicked = getSpriteByPos(x, y);
                if (clicked != null && !clicked.isBuzzy())
                    if (clicked instanceof FigureSprite) {
                        // Raises the figure above other sprites, enlarges it and stores its cell
                        // in sx/sy, which is the move origin for canDoMove and the return point
                        // after an illegal drop.
                        zOrderUP(clicked);
                        FigureSprite figure = (FigureSprite) clicked;
                        figure.clicked(true);
                        figure.savedPos(clicked.x, clicked.y);
                        mClickSprite = clicked;
                        // Keeps the finger-to-sprite offset so the figure does not jump under the
                        // finger: a touch at (3.7, 2.4) on a figure at (3, 2) stores (0.7, 0.4).
                        mClickPosition.set(x - mClickSprite.x, y - mClickSprite.y);
                        doDraw = true;
                        return true;
                    }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mClickSprite != null) {
                    mClickSprite.x = x - mClickPosition.mX;
                    mClickSprite.y = y - mClickPosition.mY;
                    FigureSprite fmove = (FigureSprite) mClickSprite;
                    // The target is the cell under the finger, not under the dragged sprite.
                    int new_x = (int) Math.floor(x);
                    int new_y = (int) Math.floor(y);
                    // Legality is rechecked only when the finger enters a new cell: 3.2 to 3.8
                    // keeps the current tint, 3.8 to 4.1 rechecks. Zeroing green and blue leaves
                    // only red, marking an illegal target.
                    if (new_x != prevX || new_y != prevY) {
                        if (!canDoMove(fmove, (int) fmove.sx, (int) fmove.sy, (int) Math.floor(x), (int) Math.floor(y), mCheckUnderAtack, false)) {
                            fmove.g = 0;
                            fmove.b = 0;
                        } else {
                            fmove.g = 1;
                            fmove.b = 1;
                        }
                    }
                    prevX = new_x;
                    prevY = new_y;

                    doDraw = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mClickSprite != null) {
                    ((FigureSprite) mClickSprite).clicked(false);
                    FigureSprite fmove = (FigureSprite) mClickSprite;
                    fmove.g = 1;
                    fmove.b = 1;
                    // An illegal drop vibrates and animates the figure back to sx/sy; no matrix is
                    // touched.
                    if (!canDoMove(fmove, (int)fmove.sx, (int)fmove.sy, (int) Math.floor(x), (int)Math.floor(y), mCheckUnderAtack, false)) {
                        Game.vibrate(200);
                        fmove.moveTo(fmove.sx, fmove.sy, 0.2f);
                    } else {
                        // A legal drop snaps the sprite to the whole cell.
                        int new_x = (int) Math.floor(x);
                        int new_y = (int) Math.floor(y);
                        fmove.x = new_x;
                        fmove.y = new_y;
                        // The old cell is cleared before the new one is written, so a drop back on
                        // the start cell, which canDoMove allows, leaves the id in place; the
                        // reverse order would empty it. Off-board cells are never written.
                        if (inTable((int) fmove.sx, (int) fmove.sy))
                            mGameMatrix[(int) fmove.sx][(int) fmove.sy] = 0;
                        if (inTable(new_x, new_y))
                            mGameMatrix[new_x][new_y] = (byte) mClickSprite.id;
                        // check_empty_fill reads the attack matrix even when it is not shown.
                        if (mHighLightTarget || mCheckEmptyFill)
                            checkHighLight();
                        // In move_remove mode the tile under the start cell's centre is swapped
                        // for a half-transparent clone (white becomes white_g, anything else
                        // black_g). canDoMove refuses such tiles as targets, and each swap counts
                        // one consumed tile.
                        if (mMoveRemove) {
                            Sprite midSprite = getSpriteMidByPos(fmove.sx + 0.5f, fmove.sy + 0.5f, mClickSprite, true);
                            removeSprite(midSprite);
                            Sprite phantom = ("white".equals(midSprite.name) ? tileWhiteG : tileBlackG).clone(0);
                            phantom.x = midSprite.x;
                            phantom.y = midSprite.y;
                            addSprite(phantom);
                            mRemoveCount += 1;
                        }
                        checkWin();
                    }

                    doDraw = true;
                }
                break;
        }
        // Only a successful pick-up on ACTION_DOWN reports the event as consumed; drags and
        // releases return false.
        return false;
    }

    /**
     * Board bounds test; negative cells and cells at w or h or beyond, as used by the margin and
     * out_figures, are outside.
     */
    private boolean inTable(int x, int y) {
        return !(x < 0 || x >= w || y < 0 || y >= h);
    }

    /**
     * Tries the enabled win tests in turn, each only while no earlier one has succeeded: exact
     * match with the finish rows, then three mirror images, then empty-fill, then arrange. put_all
     * can cancel a success, and move_remove replaces the result entirely. A win plays a sound and
     * asks the parent for the next level.
     */
    private void checkWin() {

        boolean win = true;
        for (int y = 0; y < h && win; ++y)
            for (int x = 0; x < w; ++x)
                if (mGameMatrix[x][y] != mFinishMatrix[x][y]) {
                    win = false;
                    break;
                }
        // Left-right mirror: game cell (x, y) is compared with finish cell (w-x-1, y), so on width
        // 8 column 0 matches column 7.
        if (!win && mMirrorCheck) {
            win = true;
            for (int y = 0; y < h && win; ++y)
                for (int x = 0; x < w; ++x)
                    if (mGameMatrix[x][y] != mFinishMatrix[w - x - 1][y]) {
                        win = false;
                        break;
                    }
        }
        // Top-bottom mirror: row y against row h-y-1.
        if (!win && mMirrorCheck) {
            win = true;
            for (int y = 0; y < h && win; ++y)
                for (int x = 0; x < w; ++x)
                    if (mGameMatrix[x][y] != mFinishMatrix[x][h - y - 1]) {
                        win = false;
                        break;
                    }
        }
        // Both flips at once, the half-turn of the finish layout.
        if (!win && mMirrorCheck) {
            win = true;
            for (int y = 0; y < h && win; ++y)
                for (int x = 0; x < w; ++x)
                    if (mGameMatrix[x][y] != mFinishMatrix[w - x - 1][h - y - 1]) {
                        win = false;
                        break;
                    }
        }
        // Every cell not marked in mBeatMatrix must hold a figure, and the occupied count must
        // equal the figure count. With 8 figures, 8 occupied cells and every unmarked cell filled,
        // this wins; with 7 on the board the count fails.
        if (!win && mCheckEmptyFill) {
            win = true;
            int fcount = 0;
            for (int y = 0; y < h && win; ++y)
                for (int x = 0; x < w; ++x) {
                    if (mBeatMatrix[x][y] == 0)
                        if (mGameMatrix[x][y] == 0) {
                            win = false;
                            break;
                        }
                    if (mGameMatrix[x][y] != 0)
                        ++fcount;
                }
            if (win && fcount != mGameFigures.size())
                win = false;
        }
        // Wins once every figure sprite in the sprite cache lies on the board, in any arrangement.
        if (!win && mArrangeFigures) {
            win = true;
            for (int i = 0; i <= mSpriteMaxIndex; ++i)
                if (mSpriteCache[i] != null && mSpriteCache[i] instanceof FigureSprite)
                    if (mSpriteCache[i].x < 0 || mSpriteCache[i].x >= w
                            || mSpriteCache[i].y < 0 || mSpriteCache[i].y >= h) {
                        win = false;
                        break;
                    }
        }

        // Runs only after a test has succeeded: any figure left off the board cancels the win.
        if (win && mCheckPutAll)
            for (int i = 0; i <= mSpriteMaxIndex; ++i)
                if (mSpriteCache[i] != null && mSpriteCache[i] instanceof FigureSprite)
                    if (mSpriteCache[i].x < 0 || mSpriteCache[i].x >= w
                            || mSpriteCache[i].y < 0 || mSpriteCache[i].y >= h) {
                        win = false;
                        break;
                    }

        // move_remove ignores the results above and wins once all but one cell are consumed.
        // Otherwise the first figure is tried against every cell with attack checks off. If no
        // legal step is left, a sound plays and the level resets.
        if (mMoveRemove) {
            win = mRemoveCount == w * h - 1;
            if (!win) {
                FigureSprite fig = mGameFigures.get(0);
                boolean valid = false;
                for (int y = 0; y < h; ++y) {
                    for (int x = 0; x < w; ++x)
                        if (canDoMove(fig, (int) fig.x, (int) fig.y, x, y, false, false)) {
                            valid = true;
                            break;
                        }
                    if (valid)
                        break;
                }
                if (!valid) {
                    FieldLayout.play(FieldLayout.sndEvilLaff);
                    reset();
                    // Returning here skips the win branch after the reset.
                    return;
                }

            }
        }

        if (win) {
            FieldLayout.play(FieldLayout.sndOuch);
            mParent.loadNextLevel();
        }

    }

    /**
     * Decides whether figure may go from (fromX, fromY) to (x, y), returning at the first check
     * that decides. The order is: off-board target, unusable tile, move_remove tile state,
     * occupied target, id shape and path, then optionally whether the target is attacked. direct
     * forces the shape rules even under move_outside; underAttack passes it.
     */
    private boolean canDoMove(FigureSprite figure, int fromX, int fromY, int x, int y, boolean checkUnderAtack, boolean direct) {
        // Off the board the only rules are move_outside and that no other sprite covers that
        // cell's centre.
        if (!inTable(x, y)){
            if (!mCanMoveOutside)
                return false;
            else if (getSpriteByPos(x + 0.5f, y + 0.5f, figure) != null)
                return  false;
            else
                return true;
        }
        // A 0 in the line_ rows closes the cell to every figure.
        if (mTileMatrix[x][y] == 0)
            return false;
        // The target tile must still be solid, and staying in place is not a move.
        if (mMoveRemove){
            Sprite s = getSpriteMidByPos(x, y, figure, true);
            if (s == null || "black_g".equals(s.name) || "white_g".equals(s.name))
                return false;
            else if (fromX == x && fromY == y)
                return false;
        }
        // An occupied cell is legal only as the figure's own start cell, so a drop on the origin
        // goes through.
        if (mGameMatrix[x][y] != 0)
            return (fromX == x && fromY == y);
        boolean canMove = true;
        // With move_outside set and direct false, any figure may take any open board cell, so
        // shapes apply only in normal play and attack tests.
        if (!mCanMoveOutside || direct) {
            // Ids pair as n and n+6 with the same shape. 2/8 stay on a row or column, 3/9 jump two
            // by one, 4/10 keep equal x and y distance, 5/11 allow either, and 6/12 reach the
            // eight neighbours. Any other id, including 1 and 7, is refused here.
            switch (figure.id) {
                case 2:
                case 8:
                    canMove = fromX == x || fromY == y;
                    break;
                case 3:
                case 9:
                    // From (1, 1) this reaches (3, 2) or (2, 3) but not (3, 3).
                    canMove = Math.abs(fromX - x) == 2 && Math.abs(fromY - y) == 1
                            || Math.abs(fromX - x) == 1 && Math.abs(fromY - y) == 2;
                    break;
                case 4:
                case 10:
                    canMove = Math.abs(fromX - x) == Math.abs(fromY - y);
                    break;
                case 5:
                case 11:
                    canMove = (Math.abs(fromX - x) == Math.abs(fromY - y)) || (fromX == x || fromY == y);
                    break;
                case 6:
                case 12:
                    canMove = Math.abs(fromX - x) <= 1 && Math.abs(fromY - y) <= 1;
                    break;
                default:
                    canMove = false;
                    break;
            }
            ///Can move?
            if (canMove) {
                // Jumps (3/9) and neighbour steps (6/12) need no path test; line movers walk the
                // cells in between.
                switch (figure.id) {
                    case 3:
                    case 9:
                        break;
                    case 2:
                    case 8:
                    case 4:
                    case 10:
                    case 5:
                    case 11:

                        try {
                            // A target equal to the start gives no steps, which leaves canMove
                            // true.
                            int dx = Integer.signum(x - fromX);
                            int dy = Integer.signum(y - fromY);
                            // Walks one cell at a time toward the target: (0, 0) to (3, 3) gives
                            // dx=dy=1 and steps=3, visiting (1, 1), (2, 2), (3, 3). Any occupied
                            // cell blocks. The last cell visited is the target, which is empty
                            // whenever this runs, and unit steps fit because the shape test
                            // passed.
                            int steps = Math.max(Math.abs(x - fromX), Math.abs(y - fromY));

                            for (int i = 0; i < steps; ++i) {
                                fromX += dx;
                                fromY += dy;
                                if (fromX >= 0 && fromX < w && fromY >= 0 && fromY < h) {
                                    if (mGameMatrix[fromX][fromY] != 0) {
                                        canMove = false;
                                        break;
                                    }
                                }
                            }
                        }catch (Exception e){}

                        break;
                }
                if (!canMove)
                    return false;
            } else
                return false;
        }

        // figure.id < 7 tells underAttack which side is hostile; the target is tested as if the
        // figure stood there.
        if (checkUnderAtack)
            return !underAttack(figure, x, y, figure.id < 7);
        return canMove;
    }

    /**
     * Rebuilds mBeatMatrix in a new array: each figure in mGameMatrix marks the empty cells its
     * id's shape reaches. Line movers stop before the first occupied cell, and ids with no case
     * here, such as 1 and 7, mark nothing.
     */
    private void checkHighLight() {
        mBeatMatrix = new byte[w][h];
        for (int y = 0; y < h; ++y)
            for (int x = 0; x < w; ++x) {
                if (mGameMatrix[x][y] == 0)
                    continue;
                switch (mGameMatrix[x][y]) {
                    case 3:
                    case 9:
                        // Marks each in-bounds jump target whether occupied or not; a figure at
                        // (0, 0) marks only (2, 1) and (1, 2).
                        if (x + 2 < w)
                            if (y + 1 < h)
                                mBeatMatrix[x + 2][y + 1] = 1;
                        if (x + 2 < w)
                            if (y - 1 >= 0)
                                mBeatMatrix[x + 2][y - 1] = 1;
                        if (x - 2 >= 0)
                            if (y + 1 < h)
                                mBeatMatrix[x - 2][y + 1] = 1;
                        if (x - 2 >= 0)
                            if (y - 1 >= 0)
                                mBeatMatrix[x - 2][y - 1] = 1;
                        if (x + 1 < w)
                            if (y + 2 < h)
                                mBeatMatrix[x + 1][y + 2] = 1;
                        if (x + 1 < w)
                            if (y - 2 >= 0)
                                mBeatMatrix[x + 1][y - 2] = 1;
                        if (x - 1 >= 0)
                            if (y + 2 < h)
                                mBeatMatrix[x - 1][y + 2] = 1;
                        if (x - 1 >= 0)
                            if (y - 2 >= 0)
                                mBeatMatrix[x - 1][y - 2] = 1;
                        break;
                    case 2:
                    case 8:
                        for (int X = x + 1; X < w && mGameMatrix[X][y] == 0; ++X)
                            mBeatMatrix[X][y] = 1;
                        for (int X = x - 1; X >= 0 && mGameMatrix[X][y] == 0; --X)
                            mBeatMatrix[X][y] = 1;
                        for (int Y = y + 1; Y < h && mGameMatrix[x][Y] == 0; ++Y)
                            mBeatMatrix[x][Y] = 1;
                        for (int Y = y - 1; Y >= 0 && mGameMatrix[x][Y] == 0; --Y)
                            mBeatMatrix[x][Y] = 1;


                        break;
                    case 4:
                    case 10:
                        try {
                            // Each diagonal walk moves X and Y together and stops at the edge or
                            // the first occupied cell; Y is advanced inside the test, so an
                            // out-of-range Y ends the walk before the array is read.
                            for (int X = x + 1, Y = y; X < w; ++X)
                                if (++Y < h && mGameMatrix[X][Y] == 0)
                                    mBeatMatrix[X][Y] = 1;
                                else break;
                            for (int X = x + 1, Y = y; X < w && --Y >= 0; ++X)
                                if (X < w && mGameMatrix[X][Y] == 0)
                                    mBeatMatrix[X][Y] = 1;
                                else break;
                            for (int X = x - 1, Y = y; X >= 0; --X)
                                if (++Y < h && mGameMatrix[X][Y] == 0)
                                    mBeatMatrix[X][Y] = 1;
                                else break;
                            for (int X = x - 1, Y = y; X >= 0 && --Y >= 0; --X)
                                if (mGameMatrix[X][Y] == 0)
                                    mBeatMatrix[X][Y] = 1;
                                else break;
                        } catch (Exception e) {

                            // An exception here is reported with the cell and level seed and not
                            // rethrown, leaving the matrix partly filled.
                            DBUtil.postError(e, x + "," + y + " , " + mSeed);
                        }
                        break;

                    case 5:
                    case 11:
                        // The same four diagonal walks as 4/10, then the four straight walks of
                        // 2/8.
                        for (int X = x + 1, Y = y; X < w; ++X)
                            if (++Y < h && mGameMatrix[X][Y] == 0)
                                mBeatMatrix[X][Y] = 1;
                            else break;
                        for (int X = x + 1, Y = y; X < w && --Y >= 0; ++X)
                            if (mGameMatrix[X][Y] == 0)
                                mBeatMatrix[X][Y] = 1;
                            else break;
                        for (int X = x - 1, Y = y; X >= 0; --X)
                            if (++Y < h && mGameMatrix[X][Y] == 0)
                                mBeatMatrix[X][Y] = 1;
                            else break;
                        for (int X = x - 1, Y = y; X >= 0 && --Y >= 0; --X)
                            if (mGameMatrix[X][Y] == 0)
                                mBeatMatrix[X][Y] = 1;
                            else break;

                        for (int X = x + 1; X < w && mGameMatrix[X][y] == 0; ++X)
                            mBeatMatrix[X][y] = 1;
                        for (int X = x - 1; X >= 0 && mGameMatrix[X][y] == 0; --X)
                            mBeatMatrix[X][y] = 1;
                        for (int Y = y + 1; Y < h && mGameMatrix[x][Y] == 0; ++Y)
                            mBeatMatrix[x][Y] = 1;
                        for (int Y = y - 1; Y >= 0 && mGameMatrix[x][Y] == 0; --Y)
                            mBeatMatrix[x][Y] = 1;

                        break;
                    case 6:
                    case 12:
                        // Marks the empty on-board cells of the 3 by 3 block around the figure.
                        for (int Y = y - 1; Y <= y + 1; ++Y)
                            for (int X = x - 1; X <= x + 1; ++X)
                                if (Y >= 0 && Y < h && X >= 0 && X < w && mGameMatrix[X][Y] == 0)
                                    mBeatMatrix[X][Y] = 1;
                        break;
                }
            }
        // Requests a redraw so draw shows the new markers.
        doDraw = true;
    }


    /**
     * Reports whether another figure could reach (x, y). Each cell centre is probed for a sprite
     * other than figure, and each one found is asked canDoMove from its cell in direct mode, so
     * shape and path rules apply even under move_outside. Unless under_all_atack is set, same-side
     * sprites are skipped: for a figure with id below 7, those with id below 7, and for the other
     * side, those above 6.
     */
    private boolean underAttack(Sprite figure, int x, int y, boolean white) {

        for (int YY = 0; YY < h; ++YY)
            for (int XX = 0; XX < w; ++XX) {
                Sprite am = getSpriteByPos(XX + 0.5f, YY + 0.5f, figure);
                if (am == null)
                    continue;
                FigureSprite aim = (FigureSprite) am;
                if (!white && aim.id > 6 && !mUnderAllAtack)
                    continue;
                if (white && aim.id < 7 && !mUnderAllAtack)
                    continue;
                if (canDoMove(aim, XX, YY, x, y, false, true))
                    return true;
            }
        return false;
    }

    @Override
    public void step(float f) {
        super.step(f);
    }


    int prevX, prevY;

    /**
     * Figure sprite that keeps its creation cell (ix, iy), restored by reset, and its pick-up cell
     * (sx, sy), the origin for move checks and the return point of an illegal drop.
     */
    class FigureSprite extends Sprite {


        int[] crop_big, crop_small;
        float sx, sy;
        float ix, iy;
        private boolean clicked;

        public FigureSprite(Sprite copy, BaseLevel parent, int id, float x, float y) {
            super(copy.crop, copy.name, copy.rows, copy.cols, copy.w, copy.h, id, parent);
            this.x = x;
            this.y = y;
            ix = x;
            iy = y;
            sx = x;
            sy = y;
            // Ids above 6 draw with lightRender.
            lightRender = id > 6;
            // crop_big adds the third entry to the first, subtracts the fourth from the second and
            // doubles the last two: {10, 40, 8, 8} becomes {18, 32, 16, 16}.
            crop_small = frame_crops[0];
            crop_big = new int[]{
                    crop_small[0] + crop_small[2],
                    crop_small[1] - crop_small[3],
                    crop_small[2] * 2,
                    crop_small[3] * 2
            };
        }

        @Override
        public void draw(GL10 gl) {
            super.draw(gl);
        }

        @Override
        public FigureSprite clone(int i, float x, float y) {
            // Clones keep this sprite's crop and name but take a new id and start cell.
            return new FigureSprite(this, owner, i, x, y);
        }

        /**
         * While held the sprite shows crop_big at 2 by 2 cells, shifted one unit up; release
         * restores crop_small at 1 by 1.
         */
        public void clicked(boolean clicked) {
            this.clicked = clicked;
            frame_crops[0] = clicked ? crop_big : crop_small;
            shift_y = clicked ? -1 : 0;
            w = clicked ? 2 : 1;
            h = clicked ? 2 : 1;
            ChessPuzzle.this.doDraw = true;
        }

        public void savedPos(float x, float y) {
            sx = x;
            sy = y;
        }
    }


    @Override
    public boolean load() {
        mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_4);
        if (super.load()) {
            // A missing key gives null, which fails equals, so the option stays off.
            mCheckUnderAtack = "true".equals(p.getProperty("under_atack"));
            mCanMoveOutside = "true".equals(p.getProperty("move_outside"));
            mMirrorCheck = "true".equals(p.getProperty("mirror_check"));
            mHighLightTarget = "true".equals(p.getProperty("highlight_target"));
            mCheckPutAll = "true".equals(p.getProperty("put_all"));
            mUnderAllAtack = "true".equals(p.getProperty("under_all_atack"));
            mCheckEmptyFill = "true".equals(p.getProperty("check_empty_fill"));
            mMoveRemove = "true".equals(p.getProperty("move_remove"));
            mArrangeFigures = "true".equals(p.getProperty("arrange_all"));


            tileBlack = getSpriteByName("black");
            tileWhite = getSpriteByName("white");
            tileBlackG = getSpriteByName("black_g");
            tileBlackG.a = 0.5f;
            tileWhiteG = getSpriteByName("white_g");
            tileWhiteG.a = 0.5f;
            Sprite selectBlack = getSpriteByName("mid");
            mTarget = getSpriteByName("target");
            if (mTarget != null)
                mTarget.lightRender = true;
            ///INIT
            mInitMatrix = new byte[w][h];
            mFinishMatrix = new byte[w][h];
            mGameMatrix = new byte[w][h];
            mTileMatrix = new byte[w][h];
            byte[][] l_tiles = null;
            // Rows 0 to h-1 each need init_, finish_ and line_ properties with at least w
            // comma-separated numbers, or split or parseByte throws. tile_ rows are read for every
            // row only when tile_0 exists.
            for (int i = 0; i < h; ++i) {
                String[] init = p.getProperty("init_" + i).split(",");
                String[] finish = p.getProperty("finish_" + i).split(",");
                String[] line = p.getProperty("line_" + i).split(",");
                String[] var_line = p.getProperty("tile_0") != null
                        ? p.getProperty("tile_" + i).split(",") : null;
                // l_tiles is created on the first row either way, so without tile_ rows it stays
                // all 0 and every cell falls back to the checkerboard.
                if (l_tiles == null)
                    l_tiles = new byte[w][h];
                for (int j = 0; j < w; ++j) {
                    // Text row i, column j lands in [j][i], since rows are y and columns x.
                    mInitMatrix[j][i] = Byte.parseByte(init[j].trim());
                    mGameMatrix[j][i] = mInitMatrix[j][i];
                    mFinishMatrix[j][i] = Byte.parseByte(finish[j].trim());
                    mTileMatrix[j][i] = Byte.parseByte(line[j].trim());
                    if (var_line != null)
                        l_tiles[j][i] = Byte.parseByte(var_line[j].trim());
                }
            }


            for (int fid = 1; fid < 13; ++fid) {
                Sprite fig = getSpriteByName("fig_" + fid);
                if (fig != null)
                    mFigureSource[fid] = new FigureSprite(fig, this, fig.id, 0, 0);
            }


            ///MAKE TABLE
            for (int y = -4; y < h + 4; ++y)
                for (int x = -4; x < w + 4; ++x) {
                    // The table runs four cells past each edge; margin cells and cells with a 0 in
                    // line_ get the grey variants.
                    boolean gray = !(x >= 0 && x < w && y >= 0 && y < h && mTileMatrix[x][y] != 0);
                    Sprite tile = null;
                    // A non-zero tile_ code picks the tile directly: 1 black, 2 white, 3 grey
                    // black, 4 grey white, 5 the sprite named mid.
                    if (l_tiles != null && inTable(x, y) && l_tiles[x][y] != 0)
                        switch (l_tiles[x][y]) {
                            case 1:
                                tile = tileBlack.clone(0, x, y);
                                break;
                            case 2:
                                tile = tileWhite.clone(0, x, y);
                                break;
                            case 3:
                                tile = tileBlackG.clone(0, x, y);
                                break;
                            case 4:
                                tile = tileWhiteG.clone(0, x, y);
                                break;
                            case 5:
                                tile = selectBlack.clone(0, x, y);
                                break;
                        }
                    if (tile == null) {
                        // Otherwise cells whose x and y are both even or both odd get the white
                        // variant, the rest black.
                        if (y % 2 == 0 && x % 2 == 0 || y % 2 != 0 && x % 2 != 0)
                            tile = (gray ? tileWhiteG : tileWhite).clone(0, x, y);
                        else {
                            tile = (gray ? tileBlackG : tileBlack).clone(0, x, y);
                        }
                    }
                    // Margin tiles fade with horizontal distance from the board centre: alpha =
                    // 0.2 + |w/2 - x| * 0.07. On width 8, x = -4 gives 0.2 + 8 * 0.07 = 0.76,
                    // while x = 4 above the board stays 0.2.
                    if (!inTable((int) tile.x, (int) tile.y)) {
                        tile.a = 0.2f;
                        tile.a += Math.abs(w / 2f - tile.x) * 0.07f;
                    }
                    tile.setClickable(false);
                    addSprite(tile);

                }

            ///FIGURES
            for (int y = 0; y < h; ++y)
                for (int x = 0; x < w; ++x) {
                    // Each non-zero init_ cell gets a clone of its id's prototype at that cell.
                    if (mInitMatrix[x][y] != 0) {
                        int id = mInitMatrix[x][y];
                        FigureSprite item = mFigureSource[id].clone(id, x, y);
                        mGameFigures.add(item);
                        addSprite(item);
                    }
                }
            // out_figures adds ids off the board. They fill column -1 from row 0 down and, after h
            // of them, continue in column w; with h = 2 the first four land at (-1, 0), (-1, 1),
            // (w, 0), (w, 1).
            if (p.getProperty("out_figures") != null){
                String[] figures = p.getProperty("out_figures").split(",");
            int fx = -1, fy = 0;
                for (String s : figures) {
                    int id = Byte.parseByte(s.trim());
                    FigureSprite item = mFigureSource[id].clone(id, fx, fy);
                    mGameFigures.add(item);
                    addSprite(item);
                    if (++fy == h) {
                        if (fx != w)
                            fx = w;
                        else
                            ++fx;
                        fy = 0;
                    }
                }
            
            }


        }
        // The view spans five cells beyond each board edge, one more than the tile margin, at a
        // fixed 0.9 scale.
        viewLeft = -5;
        viewPreferLeft = -5;
        viewTop = -5;
        viewPreferTop = -5;
        viewRight = w + 5;
        viewBottom = h + 5;

        SCALE_MODE = 0;
        mFixedScale = 0.9f;
        mParent.SetScaleMode(ScaleMode.FixedScreen);

        return true;
    }

    @Override
    public void reloadTextures() {
        // Replaces the stored texture handle with a newly created one.
        mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_4);
    }

    @Override
    public void release() {
        Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
    }

    @Override
    public void reset() {
        // The counter is cleared even when load never built the matrices; the rest needs both.
        mRemoveCount = 0;
        if (mGameMatrix == null)
            return;
        if (mInitMatrix == null)
            return;
        for (int y = 0; y < h; ++y)
            for (int x = 0; x < w; ++x) {
                mGameMatrix[x][y] = mInitMatrix[x][y];
                if (mBeatMatrix != null)
                    mBeatMatrix[x][y] = 0;
            }
        // Figures go back to the cells they were created at.
        for (FigureSprite f : mGameFigures) {
            f.x = f.ix;
            f.y = f.iy;
        }
        // In move_remove mode every grey tile found on the board is swapped for a solid one of the
        // same colour, undoing the swaps made on drop.
        if (mMoveRemove)
            for (int y = 0; y < h; ++y)
                for (int x = 0; x < w; ++x) {
                    Sprite s = getSpriteMidByPos(x + 0.5f, y + 0.5f, mClickSprite, true);
                    if ("black_g".equals(s.name) || "white_g".equals(s.name)) {
                        removeSprite(s);
                        Sprite phantom = ("white_g".equals(s.name) ? tileWhite : tileBlack).clone(0);
                        phantom.x = s.x;
                        phantom.y = s.y;
                        addSprite(phantom);
                    }
                }

    }

    @Override
    public void relayout() {
    }
}
