/*
 * Runs a grid puzzle where the player drags figures between the cells of a w by h board, plus
 * optional off-board parking cells. load reads the level properties into start, goal and tile
 * matrices and builds the backdrop tiles and figure sprites. onTouchEvent checks each drop with
 * canDoMove and commits legal drops to mGameMatrix; canDoMove may ask underAttack whether the
 * target can be reached by figures of the other group. After each committed move, checkWin tests
 * the board against the goal under the level's rule flags and then loads the next level or
 * schedules a reset, whose timers step counts down. draw adds attacked empty cells and the move
 * counter on top of the base sprites.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.view.MotionEvent;

import com.angle.AngleString;
import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;

import java.util.ArrayList;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class CheckersPuzzle extends BaseLevel {
    /**
     * Current board, indexed [column][row]. 0 means empty; any other value is the id of the figure
     * there. Only drops, jump captures and reset change it.
     */
    byte[][] mGameMatrix;
    /**
     * Start layout read from the init_ rows; reset copies it back into mGameMatrix.
     */
    byte[][] mInitMatrix;
    /**
     * Nonzero where a board cell exists; canDoMove refuses any on-board drop onto a cell that
     * holds 0 here.
     */
    byte[][] mTileMatrix;
    /**
     * Goal layout read from the finish_ rows and compared cell by cell in checkWin.
     */
    byte[][] mFinishMatrix;
    /**
     * Cells reached by some figure's pattern, rebuilt whole by checkHighLight. It stays null until
     * the first committed move made with highlighting or empty-fill on.
     */
    byte[][] mBeatMatrix;
    boolean mCheckUnderAtack;
    boolean mCheckEmptyFill;
    boolean mCheckPutAll;
    boolean mCanMoveOutside;
    boolean mUnderAllAtack;
    boolean mMirrorCheck;
    boolean mHighLightTarget;
    /**
     * Template sprite per figure id, filled for ids 1 to 12 from the fig_ sprites; slot 0 stays
     * null.
     */
    FigureSprite mFigureSource[] = new FigureSprite[13];
    /**
     * Every figure created by load, on or off the board; reset removes and re-adds exactly these.
     */
    ArrayList<FigureSprite> mGameFigures = new ArrayList<FigureSprite>();
    private Sprite mTarget;
    private int mMoves;
    private boolean mShowMoves;
    private int mMoveRules;
    private float mMoveX, mMoveY;
    /**
     * One row per counted move, holding start column, start row and figure number. It is sized
     * min_moves + 1 so the write at index mMoves stays in range, because checkWin resets as soon
     * as mMoves exceeds mMaxMoves.
     */
    private int[][] mMoveHistory;
    private int mMaxMoves;
    AngleString aMoves;
    /**
     * A captured figure that is sliding off the board; step removes it once toRemoveCount runs
     * out.
     */
    private Sprite toRemove;
    private float toRemoveCount;
    /**
     * Seconds left before a pending reset after rule 2 finds no move left.
     */
    private float resetTimer;
    /**
     * Last figure moved under rule 2, so a chain of jumps by one figure counts as a single move.
     */
    private FigureSprite mPrevious;
    /**
     * Cell seen last during a drag, so the legality check reruns only when the finger enters a new
     * cell.
     */
    int prevX;
    int prevY;
    /**
     * Stays false until the first figure is picked under rule 2.
     */
    public boolean begin = false;

    public CheckersPuzzle(int id, int seed, final FieldLayout parentLayout, Properties props) {
        super(id, seed, 12, parentLayout, props);
    }

    @Override
    public void draw(GL10 gl10) {
        G.bindTexture(mDataTexture, gl10, GL10.GL_LINEAR);
        gl10.glColor4f(1, 1, 1, 1);
        super.draw(gl10);
        // Only empty attacked cells are marked. The single target sprite is moved to each such
        // cell and drawn again there.
        if (mHighLightTarget && mBeatMatrix != null) {
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    if (mBeatMatrix[i][j] != 0 && mGameMatrix[i][j] == 0) {
                        mTarget.x = i;
                        mTarget.y = j;
                        mTarget.draw(gl10);
                    }
                }
            }
        }
        if (mShowMoves) {
            // moves_x and moves_y are given in board cells, and one cell spans AbsoluteWidth()/w
            // before the parent's zoom. With AbsoluteWidth() 600, w = 6 and parent scale 1,
            // moves_x 2 lands 200 units right of the level origin.
            float scale = AbsoluteWidth() / w * mParent.scale;
            aMoves.mPosition.mX = x + mParent.x + mMoveX * scale;
            aMoves.mPosition.mY = y + mParent.y + mMoveY * scale;
            // Sizes the font so one line of text is as tall as one board row.
            aMoves.mScale = PixelsPerRow() / aMoves.mFont.mHeight;
            aMoves.draw(gl10);
        }

    }

    @Override
    public boolean onTouchEvent(int action, float x, float y, float x2, float y2, int pointerCount) {

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Only figures whose isBuzzy() is false can be picked up.
                Sprite s1 = getSpriteByPos(x, y);
                if (s1 != null && !s1.isBuzzy() && s1 instanceof FigureSprite) {
                    // Under rule 2 the first pick must be the figure on cell (2,2). Any other pick
                    // is refused with a short buzz.
                    if (mMoveRules == 2 && !begin) {

                        if (s1.x == 2 && s1.y == 2) {

                        } else {

                            Game.vibrate(50);
                            return false;
                        }
                    }
                    begin = true;
                    zOrderUP(s1);
                    ((FigureSprite) s1).savedPos(s1.x, s1.y);
                    mClickSprite = s1;
                    // Keeps the offset between the finger and the figure's corner, so the figure
                    // does not jump under the finger.
                    mClickPosition.set(x - mClickSprite.x, y - mClickSprite.y);
                    doDraw = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:

                if (mClickSprite != null) {
                    mClickSprite.x = x - mClickPosition.mX;
                    mClickSprite.y = y - mClickPosition.mY;
                    FigureSprite sc = (FigureSprite) mClickSprite;
                    // Touch coordinates are in cell units here, so flooring gives the cell under
                    // the finger; for example, 3.7 gives cell 3.
                    int ix = (int) Math.floor(x);
                    int iy = (int) Math.floor(y);
                    if (ix != prevX || iy != prevY) {
                        // Legality is measured from the drag's start cell in sx, sy, not from the
                        // figure's moving position. An illegal target tints the figure by zeroing
                        // its green and blue.
                        if (!canDoMove(sc, (int) sc.sx, (int) sc.sy, (int) Math.floor(x), (int) Math.floor(y), mCheckUnderAtack, false)) {
                            sc.g = 0;
                            sc.b = 0;
                        }
                        else {
                            sc.g = 1;
                            sc.b = 1;
                        }
                    }
                    prevX = ix;
                    prevY = iy;
                    doDraw = true;
                }

                break;
            case MotionEvent.ACTION_UP:
                if (mClickSprite != null) {
                    FigureSprite sc = (FigureSprite) mClickSprite;
                    // Clears any tint left from the drag before the drop is judged.
                    sc.g = 1f;
                    sc.b = 1f;
                    int ix0 = (int) sc.sx;
                    int iy0 = (int) sc.sy;
                    int ix = (int) Math.floor(x);
                    int iy = (int) Math.floor(y);
                    // An illegal drop buzzes and slides the figure back to the cell it was picked
                    // from.
                    if (!canDoMove(sc, ix0, iy0, (int) Math.floor(x), (int) Math.floor(y), mCheckUnderAtack, false)) {
                        Game.vibrate(200);
                        sc.moveTo(sc.sx, sc.sy, 0.2f);
                    } else {

                        ix = (int) Math.floor(x);
                        iy = (int) Math.floor(y);

                        // Snaps the figure to the whole cell under the finger and drops the
                        // fraction left from the drag.
                        sc.x = ix;
                        sc.y = iy;
                        // A drop on the start cell is legal but changes nothing and skips the win
                        // check.
                        if (sc.x != sc.sx || sc.y != sc.sy) {
                            // Either end may lie off the board when parking is allowed, so only
                            // on-board ends touch the matrix.
                            if (inTable((int) sc.sx, (int) sc.sy))
                                mGameMatrix[(int) sc.sx][(int) sc.sy] = 0;
                            if (inTable(ix, iy))
                                mGameMatrix[ix][iy] = (byte) sc.id;
                            // check_empty_fill reads the attack matrix even when it is not shown.
                            if (mHighLightTarget || mCheckEmptyFill)
                                checkHighLight();

                            // Rule 2 counts a move only when the figure moved differs from the
                            // previous one. The first move leaves mPrevious null and so is not
                            // counted.
                            if (mMoveRules == 2) {
                                if (mPrevious != null && mPrevious != mClickSprite)
                                    mMoves++;
                                mPrevious = sc;
                                // A two-cell move is a jump over the cell between start and
                                // target. For example, (1,3) to (3,3) gives fx = 2 and fy = 3.
                                if (Math.abs(sc.sx - ix) == 2 || Math.abs(sc.sy - iy) == 2) {
                                    int fx = (int) (sc.sx != ix ? Math.min(sc.sx, ix) + 1 : ix);
                                    int fy = (int) (sc.sy != iy ? Math.min(sc.sy, iy) + 1 : iy);
                                    toRemove = getSpriteMidByPos(fx + 0.5f, fy + 0.5f, null);
                                    zOrderUP(toRemove);
                                    if (toRemove != null) {
                                        // A target in column 2 or further right sends the captured
                                        // figure off the right edge; any other target sends it off
                                        // the left. It keeps the target's row.
                                        if (ix >= 2)
                                            toRemove.moveTo(w + 1, iy, 0.2f);
                                        else
                                            toRemove.moveTo(-1, iy, 0.2f);
                                        mGameMatrix[fx][fy] = 0;
                                        // The sprite itself is removed 0.4 seconds later in step,
                                        // after its slide.
                                        toRemoveCount = 0.4f;
                                    }
                                }
                            } else if (mShowMoves) {

                                // Moving the same figure straight back to where its last move
                                // started counts as an undo. The counter goes down instead of up,
                                // so shuffling back and forth costs nothing. The history exists
                                // only for the counter, so only with show_moves on.
                                if (mMoves > 0 && mMoveHistory[mMoves - 1][2] == sc.number && mMoveHistory[mMoves - 1][0] == ix && mMoveHistory[mMoves - 1][1] == iy) {
                                    mMoves--;
                                } else {
                                    // Records where the figure came from, so the next drop can be
                                    // recognised as an undo.
                                    mMoveHistory[mMoves][0] = (int) sc.sx;
                                    mMoveHistory[mMoves][1] = (int) sc.sy;
                                    mMoveHistory[mMoves][2] = sc.number;
                                    mMoves++;
                                }
                            }
                            if (mShowMoves) {
                                aMoves.set(mMoves + "");
                            }
                            checkWin();
                        } else {
                            doDraw = true;
                            return true;
                        }

                    }

                    doDraw = true;
                }
                break;

        }

        return false;
    }

    private boolean inTable(int x, int y) {
        return x >= 0 && x < w && y >= 0 && y < h;
    }

    private void checkWin() {
        boolean win = true;
        // The move limit is checked before any goal test. Going over min_moves plays the laugh and
        // restores the start at once.
        if (mShowMoves && mMoves > mMaxMoves) {
            FieldLayout.play(FieldLayout.sndEvilLaff);
            reset();
            return;
        }
        // Exact goal test over every board cell; the loops stop at the first mismatch.
        for (int j = 0; j < h && win; j++) {
            for (int i = 0; i < w && win; i++) {
                win = win && mGameMatrix[i][j] == mFinishMatrix[i][j];
            }
        }
        // With mirror_check the goal also counts when flipped left to right. With w = 5, board
        // column 0 is compared with goal column 4.
        if (!win && mMirrorCheck) {
            win = true;
            for (int j = 0; j < h && win; j++) {
                for (int i = 0; i < w && win; i++) {
                    win = win && mGameMatrix[i][j] == mFinishMatrix[w - i - 1][j];
                }
            }
        }
        // Next, the goal flipped top to bottom.
        if (!win && mMirrorCheck) {
            win = true;
            for (int j = 0; j < h && win; j++) {
                for (int i = 0; i < w && win; i++) {
                    win = win && mGameMatrix[i][j] == mFinishMatrix[i][h - j - 1];
                }
            }
        }
        // Then the goal flipped both ways, which is the goal turned half a turn.
        if (!win && mMirrorCheck) {
            win = true;
            for (int j = 0; j < h && win; j++) {
                for (int i = 0; i < w && win; i++) {
                    win = win && mGameMatrix[i][j] == mFinishMatrix[w - i - 1][h - j - 1];
                }
            }
        }
        // Empty-fill goal: every cell is either occupied or marked in mBeatMatrix, and the
        // occupied count equals the number of figures, so none may be left off the board.
        // mBeatMatrix exists here because the drop path calls checkHighLight first when
        // check_empty_fill is set.
        if (!win && mCheckEmptyFill) {
            win = true;
            int filledCells = 0;
            for (int j = 0; j < h && win; j++) {
                for (int i = 0; i < w && win; i++) {
                    win = (mBeatMatrix[i][j] != 0) || (mGameMatrix[i][j] != 0);
                    if (mGameMatrix[i][j] != 0)
                        filledCells++;
                }
            }
            win = win && filledCells == mGameFigures.size();
        }
        // Put-all goal: every figure sprite in the cache lies inside the board rectangle. Only the
        // bounds are checked, not mTileMatrix.
        if (!win && mCheckPutAll) {
            win = true;
            for (int i = 0; i < mSpriteMaxIndex && win; i++) {
                if (mSpriteCache[i] != null && mSpriteCache[i] instanceof FigureSprite) {
                    win = win && mSpriteCache[i].x >= 0 && mSpriteCache[i].x < w && mSpriteCache[i].y >= 0 && mSpriteCache[i].y < h;
                }
            }
        }
        // Under rule 2, when not won, this searches every figure for a legal move to a cell within
        // two cells of it. If none is found the puzzle is stuck, so the laugh plays and step
        // resets the level after 2 seconds.
        if (!win && mMoveRules == 2) {
            boolean canMove = false;
            for (int j = 0; j < h && !canMove; j++) {
                for (int i = 0; i < w && !canMove; i++) {
                    if (mGameMatrix[i][j] != 0) {
                        for (int y = j - 2; y <= j + 2 && !canMove; y++) {
                            for (int x = i - 2; x <= i + 2 && !canMove; x++) {
                                if (i == x && j == y)
                                    continue;
                                Sprite b = getSpriteMidByPos(i + 0.5f, j + 0.5f, null);
                                if (b != null)
                                    canMove = canDoMove((FigureSprite) b, i, j, x, y, false, false);
                            }
                        }
                    }

                }
            }
            if (!canMove) {
                FieldLayout.play(FieldLayout.sndEvilLaff);
                resetTimer = 2f;
            }
        }
        if (win) {
            FieldLayout.play(FieldLayout.sndOuch);
            mParent.loadNextLevel();
        }
    }

    /**
     * Decides whether figure sc may go from (ix0,iy0) to (ix1,iy1). An off-board target needs
     * move_outside and no sprite found at that cell. An on-board target must be an empty tile.
     * useUnderAtack adds the rule that the target may not be attacked. underAtack marks a probe
     * from underAttack, which turns off the move_outside shortcut so the piece patterns apply.
     */
    private boolean canDoMove(FigureSprite sc, int ix0, int iy0, int ix1, int iy1, boolean useUnderAtack, boolean underAtack) {
        boolean canMove = !inTable(ix1, iy1);
        if (canMove) {
            if (mCanMoveOutside) {
                if (getSpriteByPos(ix1 + 0.5f, iy1 + 0.5f, sc) != null)
                    canMove = false;
                return canMove;
            } else
                return false;
        } else {
            canMove = mGameMatrix[ix1][iy1] == 0 && mTileMatrix[ix1][iy1] != 0;
        }

        if (!canMove) {
            // An occupied or missing target fails unless it is the start cell itself, so putting a
            // figure back in place is legal.
            return ix0 == ix1 && iy0 == iy1;
        }
        // With move_outside the mover's piece pattern is ignored: any empty tile is allowed,
        // subject only to the attack rule.
        if (mCanMoveOutside && !underAtack)
            return !useUnderAtack || !underAttack(sc, ix1, iy1, sc.id < 7);
        // Shape rules by figure id; ids without a case cannot move on the board.
        switch (sc.id) {
            case 1:
            case 5:
                // Any diagonal distance, with no check of the cells in between.
                canMove = Math.abs(ix0 - ix1) == Math.abs(iy0 - iy1);
                break;
            case 2:
            case 6:
                if (mMoveRules == 0) {
                    // Rule 0 allows moves along a row or column of at most two cells.
                    canMove = (ix0 == ix1 || iy0 == iy1) && Math.abs(ix0 - ix1) <= 2 && Math.abs(iy0 - iy1) <= 2;
                } else if (mMoveRules == 2) {
                    // Rule 2 allows a jump of exactly two cells, straight or diagonal, over an
                    // occupied cell. For example, (2,2) to (4,4) needs (3,3) to be filled.
                    canMove = (ix0 == ix1 || iy0 == iy1) && (Math.abs(ix0 - ix1) == 2 || Math.abs(iy0 - iy1) == 2);
                    if (!canMove)
                        canMove = Math.abs(ix0 - ix1) == Math.abs(iy0 - iy1) && Math.abs(iy0 - iy1) == 2;
                    if (canMove) {

                        int jx = ix0 != ix1? Math.min(ix0, ix1) + 1: ix1;
                        int jy = iy0 != iy1? Math.min(iy0, iy1) + 1: iy1;
                        if (mGameMatrix[jx][jy] != 0) {
                            canMove = true;
                        } else
                            canMove = false;

                    }
                } else if (mMoveRules == 1) {
                    // Rule 1 allows moves along a row or column of up to two cells. It also allows
                    // three cells along a row when both cells in between are filled.
                    canMove = ix0 == ix1 || iy0 == iy1;

                    if (canMove) {
                        canMove = Math.abs(ix0 - ix1) <= 2 && Math.abs(iy0 - iy1) <= 2;
                        if (!canMove && Math.abs(ix0 - ix1) == 3) {
                            // Counts the four cells from start to target inclusive. The target is
                            // empty and an on-board start holds the mover, so a count of 3 means
                            // both middle cells are full. For example, a move from column 1 to
                            // column 4 checks columns 1 to 4.
                            int occupied = 0;
                            for (int i = Math.min(ix0, ix1); i <= Math.max(ix0, ix1); i++) {
                                if (mGameMatrix[i][iy1] != 0)
                                    occupied++;
                            }
                            if (occupied == 3)
                                canMove = true;
                            else
                                canMove = false;

                        }
                    }
                } else
                    canMove = false;

                break;
            default:
                canMove = false;
                break;
        }
        if (!canMove)
            return false;
        // The attack test runs last, so its full-board scan is skipped for moves already refused.
        if (useUnderAtack)
            canMove = canMove && !underAttack(sc, ix1, iy1, sc.id < 7);
        return canMove;

    }

    private void checkHighLight() {
        // Starts from a fresh all-zero matrix, so marks from figures that have moved away
        // disappear.
        mBeatMatrix = new byte[w][h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                if (mGameMatrix[i][j] == 0)
                    continue;
                // Marks depend on the figure value in mGameMatrix. Each pattern is shared by two
                // ids six apart, one below 7 and one above 6.
                switch (mGameMatrix[i][j]) {
                    case 2:
                    case 8:
                        // Marks every empty cell in the figure's row and column, ignoring figures
                        // in between.
                        for (int x = 0; x < w; x++)
                            if (mGameMatrix[x][j] == 0)
                                mBeatMatrix[x][j] = 1;
                        for (int y = 0; y < h; y++)
                            if (mGameMatrix[i][y] == 0)
                                mBeatMatrix[i][y] = 1;
                        break;
                    case 3:
                    case 9:
                        // Marks the eight cells two away in one direction and one away in the
                        // other, each kept if inside the board, empty or not.
                        if (i + 2 < w && j + 1 < h)
                            mBeatMatrix[i + 2][j + 1] = 1;
                        if (i + 2 < w && j - 1 >= 0)
                            mBeatMatrix[i + 2][j - 1] = 1;

                        if (i - 2 >= 0 && j + 1 < h)
                            mBeatMatrix[i - 2][j + 1] = 1;
                        if (i - 2 >= 0 && j - 1 >= 0)
                            mBeatMatrix[i - 2][j - 1] = 1;

                        if (i + 1 < w && j + 2 < h)
                            mBeatMatrix[i + 1][j + 2] = 1;
                        if (i + 1 < w && j - 2 >= 0)
                            mBeatMatrix[i + 1][j - 2] = 1;

                        if (i - 1 >= 0 && j + 2 < h)
                            mBeatMatrix[i - 1][j + 2] = 1;
                        if (i - 1 >= 0 && j - 2 >= 0)
                            mBeatMatrix[i - 1][j - 2] = 1;
                        break;
                    case 4:
                    case 10:
                        // Marks both diagonals out to min(w,h) - 1 steps, ignoring blockers. Step
                        // 0 marks the figure's own cell, which draw skips because that cell is
                        // occupied.
                        for (int x = 0; x < Math.min(w, h); x++) {
                            if (i + x < w && j + x < h)
                                mBeatMatrix[i + x][j + x] = 1;
                            if (i + x < w && j - x >= 0)
                                mBeatMatrix[i + x][j - x] = 1;

                            if (i - x >= 0 && j - x >= 0)
                                mBeatMatrix[i - x][j - x] = 1;
                            if (i - x >= 0 && j + x < h)
                                mBeatMatrix[i - x][j + x] = 1;
                        }
                        break;
                    case 5:
                    case 11:
                        // The diagonal marks of the case above plus the row and column marks of
                        // the first case.
                        for (int x = 0; x < Math.min(w, h); x++) {
                            if (i + x < w && j + x < h)
                                mBeatMatrix[i + x][j + x] = 1;
                            if (i + x < w && j - x >= 0)
                                mBeatMatrix[i + x][j - x] = 1;

                            if (i - x >= 0 && j - x >= 0)
                                mBeatMatrix[i - x][j - x] = 1;
                            if (i - x >= 0 && j + x < h)
                                mBeatMatrix[i - x][j + x] = 1;
                        }
                        for (int x = 0; x < w; x++)
                            if (mGameMatrix[x][j] == 0)
                                mBeatMatrix[x][j] = 1;
                        for (int y = 0; y < h; y++)
                            if (mGameMatrix[i][y] == 0)
                                mBeatMatrix[i][y] = 1;
                        break;

                    case 6:
                    case 12:
                        // Marks the empty cells of the 3 by 3 block around the figure, clipped to
                        // the board.
                        for (int y = j - 1; y <= j + 1; y++)
                            for (int x = i - 1; x <= i + 1; x++) {
                                if (x >= 0 && x < w && y >= 0 && y < h && mGameMatrix[x][y] == 0)
                                    mBeatMatrix[x][y] = 1;
                            }
                        break;
                }
            }
        }
        doDraw = true;
    }

    /**
     * Reports whether a figure found at some cell centre could move to (ix1,iy1). humanAtack is
     * true for sc ids below 7, and then only ids above 6 count as attackers, and the other way
     * round; under_all_atack lets any figure attack. Attackers are tested in probe mode with no
     * attack rule of their own, so the recursion stops after one level.
     */
    private boolean underAttack(Sprite sc, int ix1, int iy1, boolean humanAtack) {
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++) {
                Sprite ta = getSpriteByPos(i + 0.5f, j + 0.5f, sc);
                if (ta != null) {
                    FigureSprite fs = (FigureSprite) ta;
                    if ((!humanAtack && fs.id < 7 || humanAtack && fs.id > 6 || mUnderAllAtack) && canDoMove(fs, i, j, ix1, iy1, false, true))
                        return true;
                }
            }
        return false;
    }

    @Override
    public void step(float dt) {
        // Finishes a capture: the jumped figure is removed only after its 0.4 second slide.
        if (toRemove != null && toRemoveCount > 0) {
            toRemoveCount -= dt;
            if (toRemoveCount <= 0) {
                removeSprite(toRemove);
                toRemove = null;
            }
        }
        // Deferred reset for a stuck rule 2 board, so the stuck position stays visible for 2
        // seconds before it is restored.
        if (resetTimer > 0) {
            resetTimer -= dt;
            if (resetTimer <= 0) {
                reset();
            }
        }
        super.step(dt);
    }

    @Override
    public boolean load() {
        mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_4);
        if (super.load()) {

            // Flags are on only for the exact text true; a missing key leaves them false.
            mCheckUnderAtack = "true".equals(p.getProperty("under_atack"));
            mCanMoveOutside = "true".equals(p.getProperty("move_outside"));
            mMirrorCheck = "true".equals(p.getProperty("mirror_check"));
            mHighLightTarget = "true".equals(p.getProperty("highlight_target"));
            mCheckPutAll = "true".equals(p.getProperty("put_all"));
            mUnderAllAtack = "true".equals(p.getProperty("under_all_atack"));
            mCheckEmptyFill = "true".equals(p.getProperty("check_empty_fill"));
            mShowMoves = "true".equals(p.getProperty("show_moves"));
            // move_rules selects the rule for ids 2 and 6 (0, 1 or 2). A missing key means 0, and
            // a non-number throws.
            mMoveRules = Integer.parseInt(p.getProperty("move_rules", "0"));

            if (mShowMoves) {
                aMoves = new AngleString(Game.mainBigFont, "0", 0, 0, 1);
                mMoveX = Float.parseFloat(p.getProperty("moves_x", "0"));
                mMoveY = Float.parseFloat(p.getProperty("moves_y", "0"));
                // min_moves is the largest number of counted moves allowed before checkWin
                // restarts the level.
                mMaxMoves = Integer.parseInt(p.getProperty("min_moves", "0"));
                mMoveHistory = new int[mMaxMoves + 1][3];
            }

            Sprite blackTile = getSpriteByName("black");
            Sprite whiteTile = getSpriteByName("white");
            Sprite blackGhostTile = getSpriteByName("black_g");
            // Ghost tiles draw at half opacity and are used for cells off the board or without a
            // tile.
            blackGhostTile.a = 0.5f;
            Sprite whiteGhostTile = getSpriteByName("white_g");
            whiteGhostTile.a = 0.5f;
            Sprite midTile = getSpriteByName("mid");
            mTarget = getSpriteByName("target");
            if (mTarget != null)
                mTarget.lightRender = true;

            mInitMatrix = new byte[w][h];
            mFinishMatrix = new byte[w][h];
            mGameMatrix = new byte[w][h];
            mTileMatrix = new byte[w][h];
            byte[][] mAddMatrix = new byte[w][h];
            for (int j = 0; j < h; j++) {
                // Row j comes from the keys init_j, finish_j and line_j, each comma-separated with
                // at least w values. A missing key throws here.
                String iRow[] = p.getProperty("init_" + j).split(",");
                String fRow[] = p.getProperty("finish_" + j).split(",");
                String mtRow[] = p.getProperty("line_" + j).split(",");
                // tile_ rows are read only if tile_0 exists; they choose explicit backdrop tiles
                // per cell.
                String aRow[] = p.getProperty("tile_0") != null ? p.getProperty("tile_" + j).split(",") : null;
                for (int i = 0; i < w; i++) {
                    mInitMatrix[i][j] = Byte.parseByte(iRow[i].trim());
                    mGameMatrix[i][j] = mInitMatrix[i][j];
                    mFinishMatrix[i][j] = Byte.parseByte(fRow[i].trim());
                    mTileMatrix[i][j] = Byte.parseByte(mtRow[i].trim());
                    if (aRow != null)
                        mAddMatrix[i][j] = Byte.parseByte(aRow[i].trim());
                }
            }

            // Templates come from the sprites fig_1 to fig_12; a missing sprite leaves its slot
            // null.
            for (int i = 1; i < 13; i++) {
                Sprite src = getSpriteByName("fig_" + i);
                if (src != null) {
                    mFigureSource[i] = new FigureSprite(src, this, src.id, 0, 0);
                }
            }
            Sprite base;

            // Lays backdrop tiles over the board plus a four-cell margin on every side.
            for (int j = -4; j < h + 4; j++) {
                for (int i = -4; i < w + 4; i++) {

                    boolean isOutTable = (j < 0 || j >= h || i < 0 || i >= w || mTileMatrix[i][j] == 0);
                    base = null;
                    // An explicit tile_ value from 1 to 5 takes precedence; 0 or any other value
                    // falls back to the checker pattern.
                    if (mAddMatrix != null && inTable(i, j) && mAddMatrix[i][j] != 0) {
                        switch (mAddMatrix[i][j]) {
                            case 1:
                                base = blackTile.clone(0, i, j);
                                break;
                            case 2:
                                base = whiteTile.clone(0, i, j);
                                break;
                            case 3:
                                base = blackGhostTile.clone(0, i, j);
                                break;
                            case 4:
                                base = whiteGhostTile.clone(0, i, j);
                                break;
                            case 5:
                                base = midTile.clone(0, i, j);
                                break;
                        }
                    }
                    // Checker pattern: a cell whose column and row have the same parity is white,
                    // for example (0,0) and (1,3). Ghost versions are used outside the board or on
                    // untiled cells.
                    if (base == null)
                        if (j % 2 == 0 && i % 2 == 0 || j % 2 != 0 && i % 2 != 0)
                            base = isOutTable ? whiteGhostTile.clone(0, i, j) : whiteTile.clone(0, i, j);
                        else
                            base = isOutTable ? blackGhostTile.clone(0, i, j) : blackTile.clone(0, i, j);
                    // Off-board tiles grow more opaque away from the board's horizontal centre,
                    // starting at alpha 0.2 and adding 0.07 per cell. With w = 6, column -4 gets
                    // 0.2 + 7 × 0.07 = 0.69.
                    if (!inTable((int) base.x, (int) base.y)) {
                        base.a = 0.2f;
                        base.a += Math.abs(w / 2.0f - base.x) * 0.07f;
                    }
                    base.setClickable(false);
                    addSprite(base);
                }
            }

            // Figures are numbered 1, 2, … in row order across the board, then through
            // out_figures. The number identifies a figure in the move history.
            int number = 1;
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    if (mInitMatrix[i][j] != 0) {
                        // The clone receives its start cell, which FigureSprite keeps in ix, iy
                        // for reset.
                        FigureSprite fs = mFigureSource[mInitMatrix[i][j]].clone(mInitMatrix[i][j], i, j);
                        fs.number = number++;
                        mGameFigures.add(fs);
                        addSprite(fs);

                    }
                }
            }
            // out_figures lists the ids of figures that start off the board. They are stacked down
            // column -1 and, once h figures are placed there, down column w.
            if (p.getProperty("out_figures") != null) {
                String iRow[] = p.getProperty("out_figures").split(",");
                int i = -1, j = 0;
                for (String fIndexLine : iRow) {
                    int fIndex = Byte.parseByte(fIndexLine.trim());
                    FigureSprite fs = mFigureSource[fIndex].clone(fIndex, i, j);
                    fs.number = number++;
                    j++;
                    mGameFigures.add(fs);
                    addSprite(fs);
                    if (j == h) {
                        if (i != w) {
                            i = w;
                            j = 0;
                        } else {
                            i++;
                            j = 0;
                        }
                    }

                }
            }

        }
        // The view reaches five cells beyond each edge of the board, one more than the backdrop
        // margin.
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
        mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_4);
    }

    @Override
    public void release() {
        Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
    }

    @Override
    public void reset() {
        toRemove = null;
        toRemoveCount = 0;
        resetTimer = 0;
        // Before load has built the matrices, there is nothing to restore.
        if (mGameMatrix == null || mInitMatrix == null)
            return;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                mGameMatrix[i][j] = mInitMatrix[i][j];
                if (mBeatMatrix != null)
                    mBeatMatrix[i][j] = 0;
            }
        }
        mMoves = 0;
        // Rule 2 starts again from the figure on (2,2), and its first move is not counted.
        begin = false;
        mPrevious = null;
        if (aMoves != null)
            aMoves.set("0");
        // All figures leave the sprite list first and are then re-added, which also brings back
        // figures removed by captures.
        for (FigureSprite sp : mGameFigures) {
            sp.moveTo = false;
            removeSprite(sp);
        }
        for (FigureSprite sp : mGameFigures) {
            addSprite(sp);
            // ix, iy hold the cell each figure was created on.
            sp.x = sp.ix;
            sp.y = sp.iy;
        }
        doDraw = true;
    }

    @Override
    public void relayout() {
    }

    /**
     * Figure sprite that remembers its creation cell (ix, iy) for reset, the cell a drag started
     * from (sx, sy), and the number load gave it.
     */
    class FigureSprite extends Sprite {

        float ix, iy;
        float sx, sy;
        int number;

        public FigureSprite(Sprite s0, BaseLevel br, int id, float x0, float y0) {
            super(s0.crop, s0.name, s0.rows, s0.cols, s0.w, s0.h, id, br);
            x = x0;
            y = y0;
            ix = x;
            iy = y;
            sx = x;
            sy = y;
            // lightRender is set for ids above 6, the same group boundary underAttack uses.
            lightRender = id > 6;
        }

        @Override
        public void draw(GL10 gl10) {
            super.draw(gl10);
        }

        @Override
        public FigureSprite clone(int id, float x, float y) {
            // A clone takes this sprite's image data and owner, with a new id and cell.
            return new FigureSprite(this, owner, id, x, y);
        }

        /**
         * Called on pick-up; canDoMove and the drop path measure the move from this cell.
         */
        public void savedPos(float _sx, float _sy) {
            sx = _sx;
            sy = _sy;
        }
    }


}
