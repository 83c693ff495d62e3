/*
 * Runs a sliding-tile level on a grid of mCols by mRows cells, with tile numbers kept in
 * mGameMatrix[x][y] and 0 marking the single empty cell. load reads the grid size and type from
 * the level properties, builds the solved layout, creates one FiftinSprite per tile and scrambles
 * the board with random moves of the empty cell; reset scrambles it again. Touches drag one tile
 * toward its empty neighbour. On release the matrix is updated, reposition snaps the sprites to
 * their cells, and checkWin decides whether to load the next level. In type 1 each tile carries a
 * signed value, and a result tile beside each row shows that row's current sum.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.view.MotionEvent;

import com.angle.AngleVector;
import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;

import java.util.ArrayList;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class FifteenPuzzle extends BaseLevel {
    private int mCols;
    private int mRows;

    /**
     * When true, a tap on a tile next to the empty cell swaps it in at once and animates it over
     * 0.2, skipping the drag handling.
     */
    private boolean bAutoMove;
    /**
     * Board state indexed [column][row]; each cell holds a tile number from 1 to mCols*mRows-1, or
     * 0 for the one empty cell.
     */
    int mGameMatrix[][];
    /**
     * Solved layout: numbers 1..n-1 in row-major order with 0 in the bottom-right cell, compared
     * cell by cell in checkWin.
     */
    int mFinishMatrix[][];
    int mCountMatrix[][];
    /**
     * Tile sprites indexed by tile number minus one, so a value read from mGameMatrix maps
     * straight to its sprite.
     */
    FiftinSprite mTileSprites[];
    /**
     * Tile being dragged between ACTION_DOWN and ACTION_UP; null when no drag is active.
     */
    private Sprite mTileToMove;
    private Sprite tileGray;
    private Sprite tileRed;
    private Sprite tileBlue;
    private Sprite tileYellow;
    /**
     * Offset of the touch point inside the grabbed cell, so the tile does not jump to put its
     * corner under the finger.
     */
    private AngleVector mSavedPos = new AngleVector();
    private Sprite tileDigs;
    /**
     * Type 1 only: one sum tile per row, drawn in column mCols+1.
     */
    FiftinSprite mResultSprites[];
    int mRowEqualValue[];
    Sprite mBackSprite;
    /**
     * 0 for the numbered puzzle, 1 for the signed-value variant; read from the optional type
     * property.
     */
    private int mPuzzleType;

    public FifteenPuzzle(int id, int seed, FieldLayout parent, Properties p) {
        super(id, seed, 1, parent, p);
    }

    /**
     * Scrambles by a random walk of the empty cell: 1000 tries, each picking a direction and
     * sliding the neighbour on that side into the gap. Because every step is a legal move, the
     * result stays solvable; steps that would leave the grid are rejected by exchange and the
     * blank stays put.
     */
    private void mixPuzzle() {
        // Fallback blank position used if no 0 is found; the scan below overwrites it.
        int nZeroH = 3;
        int nZeroW = 3;
        for (int y = 0; y < mRows; y++) {
            for (int x = 0; x < mCols; x++) {
                if (mGameMatrix[x][y] == 0) {
                    nZeroW = x;
                    nZeroH = y;
                }
            }
        }
        int mixCount = 1000;
        for (int i = 0; i < mixCount; i++) {
            int direction = (int) (Math.random() * 4);
            switch (direction) {
                case 0:
                    // Slide the left neighbour into the blank; on success the blank has moved one
                    // column left, and the other cases mirror this.
                    if (exchange(nZeroW - 1, nZeroH, nZeroW, nZeroH)) {
                        nZeroW--;
                    }
                    break;
                case 1:
                    if (exchange(nZeroW + 1, nZeroH, nZeroW, nZeroH)) {
                        nZeroW++;
                    }
                    break;
                case 2:
                    if (exchange(nZeroW, nZeroH - 1, nZeroW, nZeroH)) {
                        nZeroH--;
                    }
                    break;
                case 3:
                    if (exchange(nZeroW, nZeroH + 1, nZeroW, nZeroH)) {
                        nZeroH++;
                    }
                    break;
            }
        }
        reposition();
    }

    /**
     * Snaps every tile sprite to the cell its number occupies, then for type 1 refreshes the
     * per-row sum tiles. An existing sum tile is kept when its colour already matches the sign of
     * the new sum (blue below zero, red above, gray at zero); a new sprite is built only when the
     * sign class changes.
     */
    private void reposition() {
        for (int y = 0; y < mRows; y++) {
            for (int x = 0; x < mCols; x++) {
                if (mGameMatrix[x][y] != 0) {
                    if (mTileSprites[mGameMatrix[x][y] - 1] != null) {
                        mTileSprites[mGameMatrix[x][y] - 1].setPosition(x, y);
                    }
                }
            }
        }
        // Example: a row holding 3, -5 and 4 sums to 2, so a red tile showing 2 is kept or
        // created.
        if (mPuzzleType == 1 && mResultSprites != null) {
            for (int y = 0; y < mRows; y++) {
                int sum = 0;
                for (int x = 0; x < mCols; x++) {
                    FiftinSprite tile = null;
                    if (mGameMatrix[x][y] != 0) {
                        tile = mTileSprites[mGameMatrix[x][y] - 1];
                    }
                    sum += (tile != null ? tile.value : 0);
                }
                FiftinSprite r = mResultSprites[y];
                // The name is copied from the template sprite passed to the FiftinSprite
                // constructor, so it identifies the tile colour.
                if (r != null && sum < 0 && "tileB".equalsIgnoreCase(r.name)) {
                    r.setValue(sum);
                    continue;
                }
                if (r != null && sum > 0 && "tileR".equalsIgnoreCase(r.name)) {
                    r.setValue(sum);
                    continue;
                }
                if (r != null && sum == 0 && "tileG".equalsIgnoreCase(r.name)) {
                    r.setValue(sum);
                    continue;
                }
                // Sign class changed: drop the old sprite before a replacement of the matching
                // colour is built.
                if (r != null) {
                    removeSprite(r);
                }
                if (sum > 0) {
                    mResultSprites[y] = new FiftinSprite(tileRed, tileDigs, this, 0, sum, mCols + 1, y);
                }
                if (sum < 0) {
                    mResultSprites[y] = new FiftinSprite(tileBlue, tileDigs, this, 0, sum, mCols + 1, y);
                }
                if (sum == 0) {
                    mResultSprites[y] = new FiftinSprite(tileGray, tileDigs, this, 0, sum, mCols + 1, y);
                }
                addSprite(mResultSprites[y]);
            }
        }
        doDraw = true;
    }

    @Override
    public void draw(GL10 gl) {
        // Binds the shared data texture with linear filtering and resets the colour to opaque
        // white before all sprites are drawn.
        G.bindTexture(mDataTexture, gl, GL10.GL_LINEAR);
        gl.glColor4f(1, 1, 1, 1);
        super.draw(gl);
    }

    @Override
    public boolean onTouchEvent(int eventCode, float x, float y, float x2, float y2, int pointerCount) {
        int mFromX = 0;
        int mFromY = 0;
        int mToX = 0;
        int mToY = 0;
        switch (eventCode) {
            case MotionEvent.ACTION_DOWN:
                mFromX = (int) x;
                mFromY = (int) y;
                // Touches outside the grid are not handled.
                if (mFromX < 0 || mFromY < 0 || mFromX >= mCols || mFromY >= mRows) {
                    return false;
                }
                // find the empty neighbour cell, if any
                if (mFromX - 1 >= 0 && mGameMatrix[mFromX - 1][mFromY] == 0) {
                    mToX = mFromX - 1;
                    mToY = mFromY;
                } else if (mFromX + 1 < mCols && mGameMatrix[mFromX + 1][mFromY] == 0) {
                    mToX = mFromX + 1;
                    mToY = mFromY;
                } else if (mFromY - 1 >= 0 && mGameMatrix[mFromX][mFromY - 1] == 0) {
                    mToX = mFromX;
                    mToY = mFromY - 1;
                } else if (mFromY + 1 < mRows && mGameMatrix[mFromX][mFromY + 1] == 0) {
                    mToX = mFromX;
                    mToY = mFromY + 1;
                } else {
                    mToX = mFromX;
                    mToY = mFromY;
                }
                doDraw = true;
                // exchange fails when target equals source, so tapping a blocked tile or the empty
                // cell returns false before any sprite index is read.
                if (bAutoMove) {
                    int t = mGameMatrix[mFromX][mFromY];
                    if (exchange(mFromX, mFromY, mToX, mToY)) {
                        mTileSprites[t - 1].moveTo(mToX, mToY, 0.2f);
                        return true;
                    }
                    return false;
                }

                // A blocked tile still consumes the touch, but no drag starts.
                if (!canMove(mFromX, mFromY, mToX, mToY)) return true;
                // Skips the empty cell, whose number 0 would give index -1.
                if (mGameMatrix[mFromX][mFromY] - 1 >= 0 && mGameMatrix[mFromX][mFromY] - 1 < mTileSprites.length) {
                    mTileToMove = mTileSprites[mGameMatrix[mFromX][mFromY] - 1];
                    if (mTileToMove == null) return true;
                    mTileToMove.moveFromPos.set(mFromX, mFromY);
                    mTileToMove.moveToPos.set(mToX, mToY);
                    // Example: touching (2.3, 1.8) in cell (2,1) stores the offset (0.3, 0.8).
                    mSavedPos.set(x - mFromX, y - mFromY);
                }

                return true;
            case MotionEvent.ACTION_UP:
                // Rounds the dragged position to the nearest cell. Released past halfway, the tile
                // lands on the empty cell; otherwise it rounds back to its start and exchange
                // rejects the no-op.
                if (mTileToMove != null) {
                    mFromX = (int) mTileToMove.moveFromPos.mX;
                    mFromY = (int) mTileToMove.moveFromPos.mY;
                    // Example: moving from (1,2) toward (2,2), a release at x 1.6 gives (int)2.1 =
                    // 2 and the move happens; at 1.4 it gives 1 and nothing changes.
                    mToX = (int) (mTileToMove.x + 0.5);
                    mToY = (int) (mTileToMove.y + 0.5);
                    exchange(mFromX, mFromY, mToX, mToY);
                    // reposition snaps the sprite back onto a whole cell either way, and checkWin
                    // then sees the updated matrix.
                    reposition();
                    checkWin();
                    mTileToMove = null;
                    doDraw = true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // Follows the finger, then locks the axis on which from and to agree and clamps
                // the other between them, so the tile slides at most one cell along one line.
                if (mTileToMove != null) {
                    mTileToMove.x = x - mSavedPos.mX;
                    mTileToMove.y = y - mSavedPos.mY;
                    if (mTileToMove.moveToPos.mX == mTileToMove.moveFromPos.mX) {
                        mTileToMove.x = mTileToMove.moveToPos.mX;
                    }
                    if (mTileToMove.moveToPos.mY == mTileToMove.moveFromPos.mY) {
                        mTileToMove.y = mTileToMove.moveToPos.mY;
                    }
                    if (mTileToMove.y > (Math.max(mTileToMove.moveToPos.mY, mTileToMove.moveFromPos.mY))) {
                        mTileToMove.y = Math.max(mTileToMove.moveToPos.mY, mTileToMove.moveFromPos.mY);
                    }
                    if (mTileToMove.y < (Math.min(mTileToMove.moveToPos.mY, mTileToMove.moveFromPos.mY))) {
                        mTileToMove.y = Math.min(mTileToMove.moveToPos.mY, mTileToMove.moveFromPos.mY);
                    }
                    if (mTileToMove.x > (Math.max(mTileToMove.moveToPos.mX, mTileToMove.moveFromPos.mX))) {
                        mTileToMove.x = Math.max(mTileToMove.moveToPos.mX, mTileToMove.moveFromPos.mX);
                    }
                    if (mTileToMove.x < (Math.min(mTileToMove.moveToPos.mX, mTileToMove.moveFromPos.mX))) {
                        mTileToMove.x = Math.min(mTileToMove.moveToPos.mX, mTileToMove.moveFromPos.mX);
                    }
                    doDraw = true;
                }
                return false;
        }
        return false;
    }

    /**
     * Wins on the exact solved layout. For type 1, a board that differs from it still wins when
     * every row sums to zero, with the empty cell adding 0.
     */
    private void checkWin() {
        boolean bWin = true;
        for (int y = 0; y < mRows; y++) {
            for (int x = 0; x < mCols; x++) {
                if (mGameMatrix[x][y] != mFinishMatrix[x][y]) {
                    bWin = false;
                    // Only leaves the inner loop; bWin stays false, so later rows cannot undo it.
                    break;
                }
            }
        }
        if (!bWin && mPuzzleType == 1) {
            bWin = true;
            for (int y = 0; y < mRows; y++) {
                int sum = 0;
                for (int x = 0; x < mCols; x++) {
                    FiftinSprite tile = null;
                    if (mGameMatrix[x][y] != 0) {
                        tile = mTileSprites[mGameMatrix[x][y] - 1];
                    }
                    sum += (tile != null ? tile.value : 0);
                }
                if (sum != 0) {
                    bWin = false;
                    break;
                }
            }
        }
        if (bWin) {
            // On a win, plays a sound and asks the parent layout to load the next level.
            FieldLayout.play(FieldLayout.sndOuch);
            mParent.loadNextLevel();
        }
    }

    /**
     * True only when both cells lie inside the grid and differ. It does not check that the target
     * is empty; the callers pass the blank or the source as the target.
     */
    private boolean canMove(int mFromX, int mFromY, int mToX, int mToY) {
        return (mFromX >= 0 && mFromX <= mCols - 1 && mFromY >= 0 && mFromY <= mRows - 1 && mToX >= 0 && mToX <= mCols - 1 && mToY >= 0 && mToY <= mRows - 1) &&
                (mFromX != mToX || mFromY != mToY);
    }

    /**
     * Re-scrambles the current board; before load has built the matrix it does nothing.
     */
    @Override
    public void reset() {
        if (mGameMatrix == null) {
            return;
        }
        mixPuzzle();
    }

    /**
     * Moves the tile number at the source into the target and leaves the source empty, so the
     * target must be the blank. Returns false and changes nothing for out-of-grid or identical
     * cells.
     */
    private boolean exchange(int mFromX, int mFromY, int mToX, int mToY) {
        if (!canMove(mFromX, mFromY, mToX, mToY)) return false;

        mGameMatrix[mToX][mToY] = mGameMatrix[mFromX][mFromY];
        mGameMatrix[mFromX][mFromY] = 0;
        return true;
    }

    @Override
    public void step(float time) {

        super.step(time);
    }

    @Override
    public void reloadTextures() {
        // Recreates the data texture from its resource; the background reuses the same texture.
        mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_1);
        mBackgroundTexture = mDataTexture;
    }

    @Override
    public void release() {
        // Deletes the data texture through the game's texture engine and drops the background
        // reference.
        Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
        mBackgroundTexture = null;
    }

    @Override
    public boolean load() {

        mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_1);
        mBackgroundTexture = mDataTexture;

        mBGCrop = new int[]{512, 461, 256, -256};


        // The texture and background crop are set before super.load; the grid size and the named
        // template sprites are read only after it succeeds.
        boolean ok = super.load();
        if (!ok) return false;
        // Grid size defaults to 4 by 4 when the properties omit it.
        mRows = Integer.parseInt(p.getProperty("rows", "4"));
        mCols = Integer.parseInt(p.getProperty("cols", "4"));
        mBackSprite = getSpriteByName("bg");
        if (mRows < 5) {
            mBackSprite.setPosition(-0.24f, -0.24f);
        } else {
            mBackSprite.setPosition(-0.29f, -0.29f);
        }
        // The frame never takes touches.
        mBackSprite.setClickable(false);
        tileGray = getSpriteByName("tileG");
        tileRed = getSpriteByName("tileR");
        tileBlue = getSpriteByName("tileB");
        tileYellow = getSpriteByName("tileY");
        tileDigs = getSpriteByName("digits");
        // One slot per cell; the last slot stays null because the empty cell has no tile.
        mTileSprites = new FiftinSprite[mRows * mCols];
        mPuzzleType = p.containsKey("type") ? Integer.parseInt(p.getProperty("type")) : 0;

        // numbers 1..n-1 in order, the last cell stays empty
        int count = 1;
        mGameMatrix = new int[mCols][mRows];
        mFinishMatrix = new int[mCols][mRows];
        for (int y = 0; y < mRows; y++) {
            for (int x = 0; x < mCols; x++) {
                mGameMatrix[x][y] = count;
                mFinishMatrix[x][y] = mGameMatrix[x][y];
                // Stops at n = rows*cols, so the last cell keeps the default 0. Example for 4x4:
                // 1..15 fill the grid row by row and cell (3,3) stays 0.
                if (++count == mRows * mCols) {
                    break;
                }
            }
        }

        switch (mPuzzleType) {
            case 0:
                addSprite(mBackSprite);
                for (int x = 0; x < mCols; x++) {
                    for (int y = 0; y < mRows; y++) {
                        // Creates tiles for every cell except the last, each with id and shown
                        // value equal to its solved number x+y*cols+1.
                        if (x + y * mCols < mCols * mRows - 1) {
                            mTileSprites[x + y * mCols] = new FiftinSprite(tileYellow, tileDigs, this, x + y * mCols + 1, x + y * mCols + 1, x, y);
                            addSprite(mTileSprites[x + y * mCols]);
                        }
                    }
                }
                break;
            case 1:
                // For each row, adds clones of two different wire sprites picked at random from
                // the three; the first pick is removed from a fresh list before the second is
                // drawn.
                Sprite[] wires = new Sprite[]{(getSpriteByName("wire1")), (getSpriteByName("wire2")), (getSpriteByName("wire3"))};
                for (int y = 0; y < mRows; y++) {
                    ArrayList<Sprite> wiresModel = new ArrayList<Sprite>();
                    for (int i = 0; i < wires.length; i++) {
                        wiresModel.add(wires[i]);
                    }
                    int t = (int) (Math.random() * wiresModel.size());
                    addSprite(wiresModel.get(t).clone(0, mCols - 1, y));

                    wiresModel.remove(t);
                    addSprite(wiresModel.get((int) (Math.random() * wiresModel.size())).clone(0, mCols - 1, y));
                }
                addSprite(mBackSprite);
                mResultSprites = new FiftinSprite[mRows];
                mRowEqualValue = new int[mRows];
                for (int i = 0; i < mRows; i++) {
                    // load needs eq_0 through eq_<rows-1> and max_number to be present; a missing
                    // key yields null and the trim call throws.
                    mRowEqualValue[i] = Integer.parseInt(p.getProperty("eq_" + i).trim());
                }
                int maxNumber = Integer.parseInt(p.getProperty("max_number").trim());
                int collumns = mCols;
                for (int i = 0; i < mRows; i++) {
                    collumns = mCols;
                    // The last row has one tile fewer because its final cell is the empty one.
                    if (i == mRows - 1) collumns--;
                    int line[] = computeLine(maxNumber, mRowEqualValue[i], collumns);
                    for (int x = 0; x < mCols; x++) {
                        if (x + i * mCols < mCols * mRows - 1) {
                            // Tile colour follows the sign of its value: blue negative, red
                            // positive, gray zero. The id stays the solved position, so
                            // mFinishMatrix still applies.
                            if (line[x] < 0) {
                                mTileSprites[x + i * mCols] = new FiftinSprite(tileBlue, tileDigs, this, x + i * mCols + 1, line[x], x, i);
                            } else if (line[x] > 0) {
                                mTileSprites[x + i * mCols] = new FiftinSprite(tileRed, tileDigs, this, x + i * mCols + 1, line[x], x, i);
                            } else {
                                mTileSprites[x + i * mCols] = new FiftinSprite(tileGray, tileDigs, this, x + i * mCols + 1, line[x], x, i);
                            }
                            addSprite(mTileSprites[x + i * mCols]);
                        }

                    }
                }
                for (int k = 0; k < 100; k++) {
                    for (int i = 0; i < mRows; i++) {
                        collumns = mCols;
                        if (i == mRows - 1) collumns--;
                        computeLine(maxNumber, mRowEqualValue[i], collumns);
                        for (int x = 0; x < mCols; x++) {
                            if (x + i * mCols < mCols * mRows - 1) {
                                System.out.println();
                            }

                        }
                    }
                }
                break;
        }

        // Scrambles the freshly built board before the view is configured.
        mixPuzzle();

        // The visible area extends five units beyond the grid on every side and is shown at a
        // fixed 0.9 scale in FixedScreen mode.
        viewLeft = -5;
        viewPreferLeft = -5;
        viewTop = -5;
        viewPreferTop = -5;

        viewRight = w + 5;
        viewBottom = h + 5;

        mFixedScale = 0.9f;
        SCALE_MODE = 0;
        mParent.SetScaleMode(ScaleMode.FixedScreen);

        return true;
    }

    /**
     * Builds numberOfTiles values that sum to zero. All but the last alternate in sign with
     * magnitude 1..maxNumber, the last is minus their sum, and 20 random swaps then shuffle the
     * order.
     */
    private int[] computeLine(int maxNumber, int equal, int numberOfTiles) {
        int result[] = new int[numberOfTiles];
        int sum = 0;
        int nextSign = 1;

        // alternating signs, the last tile balances the row to zero
        for (int i = 0; i < numberOfTiles; i++) {
            if (i < numberOfTiles - 1) {
                // For sign +1 the cast gives 0..max-1, and adding 1 gives 1..max. For sign -1 the
                // cast truncates toward zero to -(max-1)..0, and adding -1 gives -max..-1. Example
                // with max 5: 3, -2, 4, then a last value of -5.
                result[i] = (int) (Math.random() * maxNumber * nextSign) + nextSign;
                sum += result[i];
                nextSign *= -1;
            } else {
                result[i] = -sum;
            }
        }

        for (int k = 0; k < 20; k++) {
            // A swap may pick the same index twice, which leaves the array as it is.
            int a = (int) (Math.random() * numberOfTiles);
            int b = (int) (Math.random() * numberOfTiles);
            int t = result[a];
            result[a] = result[b];
            result[b] = t;
        }

        return result;
    }

    /**
     * Tile sprite that copies the look of a template sprite and draws the magnitude of its value
     * on top, using frames of the digits sprite. The sign shows only through the tile colour
     * chosen by the caller.
     */
    class FiftinSprite extends Sprite{
        int value;
        int absVal;
        Sprite digits;
        public FiftinSprite(Sprite sprite, Sprite digits, BaseLevel owner, int id, int value, float x, float y) {
            super(sprite.crop, sprite.name, sprite.rows, sprite.cols, sprite.w, sprite.h, id, owner);
            this.x = x;
            this.y = y;
            this.value = value;
            absVal = Math.abs(this.value);
            this.digits = digits;
        }

        @Override
        public void draw(GL10 gl) {
            super.draw(gl);
            digits.x = x;
            // Digits are centred vertically on the tile, with a small upward nudge.
            digits.y = y + 0.5f - digits.h / 2 - 0.03f;
            // One digit is centred, two digits sit on either side of the centre, and three digits
            // are narrowed to 0.7 width. Indices into frame_crops stay 0..9 only while absVal is
            // below 1000.
            if(absVal < 10){
                digits.x = x + 0.5f - digits.w / 2;
                G.draw(gl, owner, digits.frame_crops[absVal], digits.x, digits.y, digits.w, digits.h);
            }else if(absVal < 100){
                int t = absVal / 10;
                digits.x = x + 0.5f - digits.w + 0.04f;
                G.draw(gl, owner, digits.frame_crops[t], digits.x, digits.y, digits.w, digits.h);
                digits.x = x + 0.46f;
                G.draw(gl, owner, digits.frame_crops[absVal - t * 10], digits.x, digits.y, digits.w, digits.h);
            }else {
                float w = digits.w * 0.7f;
                // Example: 305 gives first 3, firstH 300, second 0 and third 5.
                int first = absVal / 100;
                int firstH = first * 100;
                int second = (absVal - firstH) / 10;
                int third = absVal - second * 10 - firstH;
                digits.x = x + 0.5f - w - w / 2;
                G.draw(gl, owner, digits.frame_crops[first], digits.x, digits.y, w, digits.h);
                digits.x = x + 0.5f - w / 2;
                G.draw(gl, owner, digits.frame_crops[second], digits.x, digits.y, w, digits.h);
                digits.x = x + 0.5f + w / 2;
                G.draw(gl, owner, digits.frame_crops[third], digits.x, digits.y, w, digits.h);
            }
        }

        /**
         * Keeps absVal in step with value, since draw reads only absVal.
         */
        public void setValue(int value) {
            this.value = value;
            absVal = Math.abs(this.value);
        }
    }
}
