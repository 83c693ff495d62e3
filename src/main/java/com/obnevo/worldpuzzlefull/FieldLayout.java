/*
 * Hosts one puzzle level at a time on a field that can be panned and zoomed, and plays background
 * music. The level list comes from DBUtil at construction as rows of three ints; loadLevel or
 * loadNextLevelGo picks a row, readLevel builds the level by type number, and reLayoutLevel fits
 * its scale and position. onTouchEvent first offers touches to the level in its own cell units,
 * then handles drag, pinch, double tap and fling. step applies inertia, scale animation and timed
 * moves, and testBorders clamps each result. The shared state x, y and scale, plus the flags
 * isScrolling, isEvent and isInertScroll, tie these paths together.
 */
package com.obnevo.worldpuzzlefull;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleSound;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.worldpuzzlefull.levels.BaseLevel;
import com.obnevo.worldpuzzlefull.levels.BattleshipPuzzle;
import com.obnevo.worldpuzzlefull.levels.CheckersPuzzle;
import com.obnevo.worldpuzzlefull.levels.ChessPuzzle;
import com.obnevo.worldpuzzlefull.levels.ChinaCheckersPuzzle;
import com.obnevo.worldpuzzlefull.levels.CoinsNimGame;
import com.obnevo.worldpuzzlefull.levels.CoinsPuzzle;
import com.obnevo.worldpuzzlefull.levels.ColorBoxPuzzle;
import com.obnevo.worldpuzzlefull.levels.DicePuzzle;
import com.obnevo.worldpuzzlefull.levels.DiceSudokuPuzzle;
import com.obnevo.worldpuzzlefull.levels.DominoPuzzle;
import com.obnevo.worldpuzzlefull.levels.FifteenExtPuzzle;
import com.obnevo.worldpuzzlefull.levels.FifteenPuzzle;
import com.obnevo.worldpuzzlefull.levels.MarbleBalls;
import com.obnevo.worldpuzzlefull.levels.MiniGameHexPuzzle;
import com.obnevo.worldpuzzlefull.levels.MiniGameOnePuzzle;
import com.obnevo.worldpuzzlefull.levels.NineSquareLevel;
import com.obnevo.worldpuzzlefull.levels.PackPuzzle;
import com.obnevo.worldpuzzlefull.levels.QGamePuzzle;
import com.obnevo.worldpuzzlefull.levels.RubikPuzzle;
import com.obnevo.worldpuzzlefull.levels.SplashLevel;
import com.obnevo.worldpuzzlefull.levels.SwitchOffLevel;

import java.util.ArrayList;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class FieldLayout extends ScreenObject implements IPressButton {
    /**
     * Assigned in the constructor, so each new FieldLayout replaces them; the static play method
     * plays one only when sound is enabled.
     */
    public static AngleSound sndEvilLaff, sndOuch, sndPool, sndPoolDone;
    /**
     * True while step is applying fling inertia; testBorders does not start its snap-back while it
     * is set.
     */
    private boolean isInertScroll;
    /**
     * Set when a second finger goes down; on ACTION_UP it blocks the fling, so a pinch never
     * leaves the field sliding.
     */
    private boolean isScaling;
    /**
     * True from finger down to finger up; it suppresses inertia, the pull-back toward the
     * preferred scale, and the snap-back in testBorders.
     */
    private boolean isScrolling;
    /**
     * Music loop thread; playRandomMusic starts one only while this is null, and interruptMusic
     * clears it.
     */
    private Thread thread;
    public final Object sync = new Object();
    public float dx = 0;
    public float dy = 0;
    /**
     * Next slot to write in the five-entry ring buffers mNormBufferX and mNormBufferY.
     */
    int normIdx;
    /**
     * Multiplier from field units to screen pixels; x and y are the screen position of the field
     * origin.
     */
    public float scale = 1.0f;
    /**
     * Field-space point under the pinch midpoint; pinching and the pull-back both set x and y so
     * this point stays at mStartPosition on screen.
     */
    private AngleVector pivot = new AngleVector();
    /**
     * Finger distance and scale at pinch start; the new scale is mBaseScale times the current
     * distance over this one. For example, fingers 200 px apart at scale 1 spread to 300 px give
     * scale 1.5.
     */
    private double mStartDistance;
    private float mBaseScale;
    /**
     * Offset from the field origin to the finger, kept so a drag holds the same field point under
     * the finger.
     */
    private float mDiffX;
    private float mDiffY;
    private float goToX = -1;
    private float goToY = -1;
    /**
     * -1 means no scale animation is running; otherwise step moves scale toward this value by
     * scaleSpeed each frame.
     */
    private float goToScale = -1;
    private float scaleSpeed = 0;
    /**
     * Per-step screen movement for a timed move; m_step_x and m_step_y count the steps left on
     * each axis.
     */
    private float speedX = 0;
    private float speedY = 0;
    private float m_step_x = 0;
    private float m_step_y = 0;
    /**
     * True while a finger is moving the field; hasDraw keeps redrawing, and step holds back scale
     * animation and timed moves until the finger lifts.
     */
    private boolean isEvent = false;
    /**
     * Time of the last tap, used to count two taps within 1000 ms as a double tap.
     */
    private long mLastClick = 0;
    private long mLastLongClick = 0;
    /**
     * Screen point of the last full ACTION_DOWN; a tap must lift within 20 px of it, and the fling
     * speed is measured from it.
     */
    private AngleVector mClickPosition = new AngleVector();
    /**
     * Screen position of the pivot at pinch start, which is the finger midpoint.
     */
    private AngleVector mStartPosition = new AngleVector();
    private int mClickCounts = 0;
    /**
     * Uptime at ACTION_DOWN; a fling happens only if the finger lifts within 500 ms of it.
     */
    private long mSavedTime;
    /**
     * Fling speed in pixels per step; step multiplies it by 0.94 each frame and stops below 0.2.
     */
    private float mScrollSpeedX;
    private float mScrollSpeedY;
    /**
     * Counts retries after a level's load() fails; loadLevel retries only while this is below 3,
     * and the shown code never resets it.
     */
    private int tries;

    /**
     * Per-step amount the pull-back in step moves scale toward the preferred range; it is set when
     * a pinch hits a hard limit and stays 0 until then.
     */
    private float scaleToPref;

    /**
     * bg[2] and bg[3] set the background tile size: 512 and -(-512) pixels at scale 1, before the
     * level's bg_scale.
     */
    int[] bg = new int[]{0,512,512,-512};
    int[] pp = new int[]{246,305,2,-2};

    /**
     * A pinch is clamped to 0.5..3, and after release step eases scale back into 0.7..3.0. Hitting
     * 0.5 sets scaleToPref to (3.0 - 0.5) / 40 = 0.0625, so scale goes 0.5, 0.5625, 0.625, 0.6875,
     * 0.75 and stops after four steps.
     */
    private float minScale = 0.5f;
    private float maxScale = 3f;
    private float minPreferedScale = 0.7f;
    private float maxPreferedScale = 3.0f;
    /**
     * FixedScreen makes onTouchEvent return after the level has had the event, so the field is
     * never panned or zoomed.
     */
    private ScaleMode mScaleMode = ScaleMode.Default;
    ArrayList<AngleSound> bgMusic = new ArrayList<AngleSound>();
    /**
     * Index into level_info of the level last loaded by loadLevel; -1 until one loads.
     */
    int mCurrentLevelIndex = -1;

    public FieldLayout() {
        // Reads the level list first, so level_info is filled before any load call can index it.
        readLevels();
        bgMusic.add(new AngleSound(Game.Instance, R.raw.track1));
        bgMusic.add(new AngleSound(Game.Instance, R.raw.track2));
        bgMusic.add(new AngleSound(Game.Instance, R.raw.track3));
        bgMusic.add(new AngleSound(Game.Instance, R.raw.track4));
        bgMusic.add(new AngleSound(Game.Instance, R.raw.track5));
        for (AngleSound s : bgMusic) {
            // Registering each sound as a child object ties it to this screen object's lifecycle.
            addObject(s);
        }
        sndEvilLaff = new AngleSound(Game.Instance, R.raw.evilaff);
        addObject(sndEvilLaff);
        sndOuch = new AngleSound(Game.Instance, R.raw.ouch);
        addObject(sndOuch);
        sndPool = new AngleSound(Game.Instance, R.raw.pool);
        addObject(sndPool);
        sndPoolDone = new AngleSound(Game.Instance, R.raw.pool_done);
        addObject(sndPoolDone);

    }

    /**
     * Each string is "levelId,typeId,seed"; a row with fewer than three parts or a part that is
     * not an integer throws, and the whole constructor fails with it.
     */
    private void readLevels() {
        String[] levels = DBUtil.getLevels();
        level_info = new int[levels.length][3];
        int p=0;
        for (String s : levels) {
            String[] levels_i = s.split(",");
            level_info[p] = new int[]{Integer.parseInt(levels_i[0]), Integer.parseInt(levels_i[1]), Integer.parseInt(levels_i[2])};
            p++;
        }
    }

    /**
     * Tries local properties first and then the URL source; it returns null if neither loads. Type
     * numbers 0 to 20 each map to one level class, and any other type also gives null.
     */
    private BaseLevel readLevel(int[] level_desc) {
        int level_id = level_desc[0];
        int type_id = level_desc[1];
        int seed =  level_desc[2];

        Properties pp = new Properties();
        boolean result;
        result = DBUtil.loadProperties(pp, type_id, seed);
        if (!result) {
            result = DBUtil.loadPropertiesUrl(pp, type_id, seed);
        }
        if (!result) {
            return null;
        }

        BaseLevel level = null;
        switch (type_id) {
            case 0:
                level = new SplashLevel(type_id, seed, this, pp);
                break;
            case 1:
                level = new FifteenPuzzle(type_id, seed, this, pp);
                break;
            case 2:
                level = new CoinsPuzzle(type_id, seed, this, pp);
                break;
            case 3:
                level = new NineSquareLevel(type_id, seed, this, pp);
                break;
            case 4:
                level = new ChessPuzzle(type_id, seed, this, pp);
                break;
            case 5:
                level = new MiniGameOnePuzzle(type_id, seed, this, pp);
                break;
            case 6:
                level = new MiniGameHexPuzzle(type_id, seed, this, pp);
                break;
            case 7:
                level = new RubikPuzzle(type_id, seed, this, pp);
                break;
            case 8:
                level = new ChinaCheckersPuzzle(type_id, seed, this, pp);
                break;
            case 9:
                level = new FifteenExtPuzzle(type_id, seed, this, pp);
                break;
            case 10:
                level = new DominoPuzzle(type_id, seed, this, pp);
                break;
            case 11:
                level = new BattleshipPuzzle(type_id, seed, this, pp);
                break;
            case 12:
                level = new CheckersPuzzle(type_id, seed, this, pp);
                break;
            case 13:
                level = new DicePuzzle(type_id, seed, this, pp);
                break;
            case 14:
                level = new DiceSudokuPuzzle(type_id, seed, this, pp);
                break;
            case 15:
                level = new ColorBoxPuzzle(type_id, seed, this, pp);
                break;
            case 16:
                level = new PackPuzzle(type_id, seed, this, pp);
                break;
            case 17:
                level = new QGamePuzzle(type_id, seed, this, pp);
                break;
            case 18:
                level = new CoinsNimGame(type_id, seed, this, pp);
                break;
            case 19:
                level = new SwitchOffLevel(type_id, seed, this, pp);
                break;
            case 20:
                level = new MarbleBalls(type_id, seed, this, pp);
                break;
        }
        return level;
    }

    public void clean() {}

    @Override
    public void added() {
        doDraw = true;
        super.added();
    }

    @Override
    public void surfaceChanged() {
        reLayoutLevel();
        super.surfaceChanged();
    }

    /**
     * Fits the level to the screen. SCALE_MODE 0 fits both axes, 1 fits the width and 2 fits the
     * height; any other value keeps the current scale. For example, a 800x480 screen and a 400x400
     * level in mode 0 with mFixedScale 1 give scaleW 2 and scaleH 1.2, so scale 1.2. Then x = 400
     * - 240 = 160 and y = 240 - 240 = 0, before the fixed shift.
     */
    public void reLayoutLevel() {
        if (mActualLevel == null)
            return;
        float scaleW = ((float)AngleSurfaceView.roWidth / mActualLevel.AbsoluteWidth());
        float scaleH = ((float)AngleSurfaceView.roHeight / mActualLevel.AbsoluteHeight());
        float mFixedScale = mActualLevel.mFixedScale;
        switch (mActualLevel.SCALE_MODE) {
            case 0:
                setScale(Math.min(scaleW, scaleH) * mFixedScale);
                break;
            case 1:
                setScale(scaleW * mFixedScale);
                break;
            case 2:
                setScale(scaleH * mFixedScale);
                break;
        }
        x = AngleSurfaceView.roWidth / 2.0f - mActualLevel.AbsoluteWidth() * scale / 2;
        y = AngleSurfaceView.roHeight / 2.0f - mActualLevel.AbsoluteHeight() * scale / 2;
        // The fixed shift is in rows times unscaled pixels per row, so it does not grow with
        // scale.
        x += mActualLevel.mFixedShiftX * mActualLevel.PixelsPerRow();
        y += mActualLevel.mFixedShiftY * mActualLevel.PixelsPerRow();

        mActualLevel.relayout();
        testBorders();
    }

    @Override
    public void setPosition(float new_x, float new_y) {
        x = new_x;
        y = new_y;
        testBorders();
        doDraw = true;
    }

    public void setScale(float new_scale) {
        scale = new_scale;
        doDraw = true;
    }

    /**
     * Sets a per-step speed so that x reaches new_x after new_time steps. For example, x = -100,
     * new_x = -40 and time 5 give speedX 12, then five steps of 12. It cancels any fling.
     */
    public void setGoToPosition(float new_x, float new_y, float new_time) {
        mScrollSpeedX = 0;
        mScrollSpeedY = 0;

        speedX = -(x - new_x) / (new_time);
        speedY = -(y - new_y) / (new_time);
        m_step_x = (new_time);
        m_step_y = (new_time);
        doDraw = true;
    }

    /**
     * Relative timed move: the speed is distance over time, and an axis with zero distance gets no
     * steps.
     */
    public void move(float new_dx, float new_dy, float new_time) {
        goToX = dx + new_dx;
        goToY = dy + new_dy;
        speedX = new_dx != 0 ? new_dx / new_time : 0;
        speedY = new_dy != 0 ? new_dy / new_time : 0;
        m_step_x = new_dx != 0 ? new_time : 0;
        m_step_y = new_dy != 0 ? new_time : 0;
        doDraw = true;
    }

    /**
     * scaleSpeed is the per-step change; step flips its sign if it ever points away from the
     * target.
     */
    public void setGoToScale(float new_scale, float new_time) {
        goToScale = new_scale;
        scaleSpeed = (goToScale - scale) / new_time;
        doDraw = true;
    }

    /**
     * Converts a screen coordinate to field units by removing the field offset and dividing by
     * scale.
     */
    public float tX(float screen_x) {
        return (screen_x - getScreenX()) / scale;
    }

    public float tY(float screen_y) {
        return (screen_y - getScreenY()) / scale;
    }

    public float getScreenX() {
        return x;
    }

    public float getScreenY() {
        return y;
    }

    public void setPivot(float screenX, float screenY) {
        pivot.mX = tX(screenX);
        pivot.mY = tY(screenY);
        doDraw = true;
    }

    /**
     * The frame is redrawn while any of these holds: a pending change, a finger moving the field,
     * a child that needs drawing, or the level asking to draw.
     */
    @Override
    public boolean hasDraw() {
        if (doDraw) return true;
        if (isEvent) return true;
        if (super.hasDraw()) return true;
        if (mActualLevel != null && mActualLevel.shouldDraw()) return true;
        return false;
    }

    @Override
    public void step(float step) {
        // With 0.94 decay, a speed of 10 falls below 0.2 after about 64 steps. An axis that
        // testBorders blocks has its speed zeroed at once, so a fling never pushes against an
        // edge.
        if (!isScrolling && (Math.abs(mScrollSpeedX) > 0.2f || Math.abs(mScrollSpeedY) > 0.2f)) {
            isInertScroll = true;
            mScrollSpeedX *= 0.94f;
            mScrollSpeedY *= 0.94f;
            float oldX = x;
            float oldY = y;
            x += mScrollSpeedX;
            y += mScrollSpeedY;
            testBorders();
            if (oldX == x) mScrollSpeedX = 0;
            if (oldY == y) mScrollSpeedY = 0;
            if (Math.abs(mScrollSpeedX) <= 0.2f && Math.abs(mScrollSpeedY) <= 0.2f) {
                isInertScroll = false;
                // Called again after isInertScroll is cleared so testBorders can now start the
                // snap-back to the preferred position.
                testBorders();
            }
            doDraw = true;
        } else {
            isInertScroll = false;
        }
        if (goToScale != -1 && !isEvent) {
            if ((goToScale < scale && scaleSpeed > 0) || (goToScale > scale && scaleSpeed < 0)) {
                scaleSpeed = -scaleSpeed;
            }
            scale += scaleSpeed;
            // The animation ends once scale is within 0.01 of the target; the next step then drops
            // into the other branches.
            if (Math.abs(scale - goToScale) <= 0.01f) {
                goToScale = -1;
            }
            testBorders();
            doDraw = true;
        } else if (!isScrolling && scale > maxPreferedScale && scaleToPref != 0) {
            scale -= scaleToPref;
            x = mStartPosition.mX - pivot.mX * scale;
            y = mStartPosition.mY - pivot.mY * scale;
            testBorders();
        } else if (!isScrolling && scale < minPreferedScale && scaleToPref != 0) {
            scale += scaleToPref;
            x = mStartPosition.mX - pivot.mX * scale;
            y = mStartPosition.mY - pivot.mY * scale;
            testBorders();
        } else if ((m_step_x > 0) || (m_step_y > 0)) {
            // A timed move pauses, without losing steps, while a finger is on the field.
            if (!isEvent) {
                if (m_step_x > 0) {
                    x += speedX;
                    m_step_x --;
                }
                if (m_step_y > 0) {
                    y += speedY;
                    m_step_y --;
                }
                doDraw = true;
            }
        }

        if (mActualLevel != null) {
            mActualLevel.step(step);
        }
        super.step(step);
    }

    ////////////////////////////////////////////////////////
    ///////// CHECK WORLD SHIFT TOWARDS BORDERS ////////////
    ////////////////////////////////////////////////////////

    private void testBorders() {
        // Bounds are in level cells; r turns them into screen pixels. The hard limit keeps x at
        // most -viewLeft*r. real_x is the preferred position, at most -viewPreferLeft*r. For
        // example, with r 40, viewLeft -1 and viewPreferLeft 0, x may reach 40, but an x of 30 has
        // real_x 0. After release the field slides to 0 over 5 steps of -6.
        if (mActualLevel == null)
            return;

        float pixelsPerRow = mActualLevel.AbsoluteWidth()/mActualLevel.w;
        float r = pixelsPerRow * scale;
        float min_x = mActualLevel.viewLeft * r;
        float min_y = mActualLevel.viewTop * r;
        float pref_x = mActualLevel.viewPreferLeft * r;
        float pref_y = mActualLevel.viewPreferTop * r;
        float max_x = mActualLevel.viewRight * r;
        float max_y = mActualLevel.viewBottom * r;
        float pref_max_x = mActualLevel.viewPreferRight;
        float pref_max_y = mActualLevel.viewPreferBottom;

        float minX = -min_x;
        float minY = -min_y;

        if (x > minX) {
            x = minX;
        }
        if (y > minY) {
            y = minY;
        }

        float real_x = x;
        float real_y = y;

        if (x > -pref_x) real_x = -pref_x;
        if (y > -pref_y) real_y = -pref_y;

        // If the field is already within the preferred left edge but its right edge (x + max_x)
        // falls short of the screen's right edge, it is pushed right, yet never past the preferred
        // left limit; a max of 0 disables this.
        if (max_x != 0 && real_x == x && x + max_x < AngleSurfaceView.roWidth) {
            x = AngleSurfaceView.roWidth - max_x;
            if (x > -pref_x) x = -pref_x;
        }
        if (max_y != 0 && real_y == y && y + max_y < AngleSurfaceView.roHeight) {
            y = AngleSurfaceView.roHeight - max_y;
            if (y > -pref_y) y = -pref_y;
        }

        // The snap-back waits while a finger is down, a fling runs or a timed move is in progress,
        // so it does not fight them.
        if (!isInertScroll && !isScrolling && (real_x != x || real_y != y) && m_step_x == 0 && m_step_y == 0) {
            setGoToPosition(real_x, real_y, 5);
        }
    }

    public void load() {
        doDraw = true;
    }

    public void save() {
        SharedPreferences.Editor editor = Game.pref.edit();

        editor.apply();
    }

    @Override
    public void draw(GL10 gl) {
        if (mDie)
            return;
        gl.glColor4f(1f, 1f, 1f, 1f);
        float dx;
        float dy;

        // Tile size follows scale and the level's bg_scale.
        dx = bg[2] * scale;
        dy = -bg[3] * scale;

        if (mActualLevel != null) {
            dx *= mActualLevel.bg_scale;
            dy *= mActualLevel.bg_scale;
        }

        // The tiles start at the field offset modulo the tile size, moved to zero or less, so the
        // first tile covers the screen's left and top edges. For example, with 512 px tiles, x =
        // 100 gives 100 - 512 = -412, and tiles then fall at -412, 100, 612 and so on.
        int sx = (int) (x % dx);
        int sy = (int) (y % dy);

        if (sx > 0) sx = (int) (sx - dx);
        if (sy > 0) sy = (int) (sy - dy);

        if (mActualLevel!=null && mActualLevel.mBackgroundTexture != null) {
                G.bindTexture(mActualLevel.mBackgroundTexture, gl, GL10.GL_NEAREST);
                for (int i = sy; i < AngleSurfaceView.roHeight; i += dy) {
                    for (int j = sx; j < AngleSurfaceView.roWidth; j += dx) {
                        G.draw(gl, mActualLevel.mBGCrop, j, i, dx, dy);
                    }
                }
        }
        // A level whose load() failed is kept but not drawn.
        if (mActualLevel!=null && mActualLevel.load)
            mActualLevel.draw(gl);
        super.draw(gl);
        doDraw = false;
    }

    ////////////////////////////////
    ////////// KEY PRESSED /////////
    ////////////////////////////////

    @Override
    public boolean keyPressed(KeyEvent event) {
        // When a level exists, its answer is returned and the parent never sees the key.
        if (mActualLevel != null) {
            return mActualLevel.keyPress(event, null);
        }
        return super.keyPressed(event);
    }

    public float getScale() {
        return scale;
    }

    ////////////////////////////////
    ///////////// TOUCH ////////////
    ////////////////////////////////

    float[] mNormBufferX = new float[5];
    float[] mNormBufferY = new float[5];
    boolean eventProcess = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        doDraw = true;
        if (super.onTouchEvent(event)) return true;
        if (mActualLevel != null) {
            if (mLevelEvent != null) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    boolean result = levelEvent(event);
                    mLevelEvent = null;
                    return result;
                }
                return levelEvent(event);
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (levelEvent(event)) {
                    mLevelEvent = mActualLevel;
                }
            }
        }

        // Everything below pans and zooms the field; it returns true for every event it reaches.
        if (mScaleMode == ScaleMode.FixedScreen) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            // A full down and the second finger lifting both restart a one-finger drag: timed
            // moves and fling stop, the buffers clear, and the drag offset is taken from pointer
            // 0. Only a full down records the time, the scale and the click position.
            case MotionEvent.ACTION_POINTER_2_UP: {
                m_step_x = 0;
                m_step_y = 0;
                isScrolling = true;
                mScrollSpeedX = 0;
                mScrollSpeedY = 0;
                mLastLongClick = System.currentTimeMillis();
                for (int i=0; i<mNormBufferX.length; i++) {
                    mNormBufferX[i] = 0;
                    mNormBufferY[i] = 0;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isScaling = false;
                    mSavedTime = SystemClock.uptimeMillis();
                    mscale = scale;
                    mClickPosition.set(event.getX(), event.getY());
                }
                mDiffX = event.getX() - getScreenX();
                mDiffY = event.getY() - getScreenY();
                // Tap counting restarts if more than 1000 ms passed since the last tap.
                if (System.currentTimeMillis() - mLastClick > 1000) {
                    mLastClick = System.currentTimeMillis();
                    mClickCounts = 0;
                }
            } break;
            case MotionEvent.ACTION_POINTER_1_DOWN:
            case MotionEvent.ACTION_POINTER_2_DOWN: {
                isScaling = true;
                // pivot is the midpoint in field units, truncated to whole pixels first, and
                // mStartPosition maps it back to screen, which equals that midpoint.
                mStartDistance = Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(event.getY(0) - event.getY(1), 2));
                mBaseScale = getScale();
                float dx = (int) ((event.getX(0) + event.getX(1)) / 2);
                float dy = (int) ((event.getY(0) + event.getY(1)) / 2);
                pivot.set((dx - x) / scale, (dy - y) / scale);
                mStartPosition.set(x + pivot.mX * scale, y + pivot.mY * scale);
                // A second finger cancels the long-press timing.
                mLastLongClick = 0;
            } break;
            case MotionEvent.ACTION_MOVE: {
                mNormBufferX[normIdx] = event.getX(0);
                mNormBufferY[normIdx] = event.getY(0);
                normIdx++;
                if (normIdx == mNormBufferY.length) {
                    normIdx = 0;
                }
                int count=0;
                float sumX=0;
                float sumY=0;
                for (int i=0; i<mNormBufferX.length; i++) {
                    if (mNormBufferX[i] != 0) {
                        sumX += mNormBufferX[i];
                        sumY += mNormBufferY[i];
                        count ++;
                    }
                }
                sumX /= count;
                sumY /= count;
                try {
                    // A drift of more than 50 px from the down point cancels the long-press
                    // timing.
                    if (Math.sqrt(
                            Math.pow(mClickPosition.mX - sumX, 2) +
                                    Math.pow(mClickPosition.mY - sumY, 2)) > 50) {
                        mLastLongClick = 0;
                    }
                } catch (Exception e) {
                    mLastLongClick = 0;
                }
                if (event.getPointerCount() == 2) {
                    isScaling = true;
                    isEvent = true;
                    // Distance is taken from the smoothed first pointer to the raw second pointer;
                    // after clamping, x and y are set so the pivot stays under mStartPosition.
                    setScale((float) (mBaseScale * (Math.sqrt(Math.pow(sumX - event.getX(1), 2) + Math.pow(sumY - event.getY(1), 2)) / mStartDistance)));
                    if (scale > maxScale) {
                        scale = maxScale;
                        // With the limits 3 and 3.0 this gives 0, so the top limit sets no
                        // pull-back; the bottom one gives 0.0625 per step.
                        scaleToPref = (maxScale - maxPreferedScale) / 10.0f;
                    } else if (scale < minScale) {
                        scale = minScale;
                        scaleToPref = (maxPreferedScale - minScale) / 40.0f;
                    }
                    x = mStartPosition.mX - pivot.mX * scale;
                    y = mStartPosition.mY - pivot.mY * scale;
                    testBorders();
                } else if (event.getPointerCount() == 1) {
                    isEvent = true;
                    setPosition(event.getX(0) - mDiffX, event.getY(0) - mDiffY);
                } else if (event.getPointerCount() == 3) {
                    // Three fingers reset scale to 1 without moving the origin.
                    setScale(1);
                }
            } break;
            case MotionEvent.ACTION_UP: {
                for (int i=0; i<mNormBufferX.length; i++) {
                    mNormBufferX[i] = 0;
                    mNormBufferY[i] = 0;
                }
                int time = (int)(System.currentTimeMillis() - mLastClick);
                // A tap counts only if scale is unchanged since the down and the finger lifts
                // within 20 px of it; two such taps within 1000 ms refit the level.
                if (mscale == scale) {
                    if (mClickPosition.distance(event.getX(), event.getY()) < 20) {
                        if (time < 1000) {
                            mClickCounts ++;
                            if (mClickCounts == 2) {
                                reLayoutLevel();
                                mClickCounts=0;
                            }
                        } else {
                            mClickCounts = 0;
                        }
                    }
                }
                mLastClick = System.currentTimeMillis();
                mLastLongClick = 0;
                isScrolling = false;
                if (!isScaling) {
                    // Fling speed is displacement per millisecond times 20. For example, 100 px in
                    // 200 ms gives 0.5 times 20, so 10 px per step.
                    time = (int) (SystemClock.uptimeMillis() - mSavedTime);
                    if (time < 500) {
                        float dx = event.getX() - mClickPosition.mX;
                        float dy = event.getY() - mClickPosition.mY;
                        mScrollSpeedX = dx / time * 20;
                        mScrollSpeedY = dy / time * 20;
                    }
                }
                testBorders();
                isEvent = false;
            } break;
            // The first finger lifted while the second stays, so the drag continues from pointer
            // 1's offset.
            case MotionEvent.ACTION_POINTER_1_UP: {
                for (int i=0; i<mNormBufferX.length; i++) {
                    mNormBufferX[i] = 0;
                    mNormBufferY[i] = 0;
                }
                mDiffX = event.getX(1) - getScreenX();
                mDiffY = event.getY(1) - getScreenY();
            } break;
            case MotionEvent.ACTION_POINTER_3_DOWN:
                if (event.getPointerCount() == 3) {
                setScale(1);
            }
                break;
        }

        mPrevAction = event.getAction();
        return true;
    }

    int mPrevAction = -1;

    /**
     * Scale at the last full down; ACTION_UP compares against it to tell a tap from a pinch.
     */
    private float mscale = 1.0f;

    /**
     * Switching to FixedScreen refits the level at once, since the user can no longer pan or zoom
     * it.
     */
    public void SetScaleMode(ScaleMode mode) {
        mScaleMode = mode;
        if (mScaleMode == ScaleMode.FixedScreen) {
            reLayoutLevel();
        }
    }

    /**
     * Converts touch points to level cell units: it removes the field and level offsets, then
     * divides by pixels per cell times scale. For example, at 60 px per cell with x 10 and level x
     * 0, a touch at 250 becomes cell 4. The second point stays 0 unless at least two pointers are
     * down.
     */
    private boolean levelEvent(MotionEvent event) {
        float scale = mActualLevel.AbsoluteWidth()/mActualLevel.w * this.scale;
        float ax = event.getX() - mActualLevel.x - x;
        float ay = event.getY() - mActualLevel.y - y;
        float bx = 0;
        float by = 0;
        if (event.getPointerCount() > 1) {
            bx = event.getX(1) - mActualLevel.x - x;
            by = event.getY(1) - mActualLevel.y - y;
        }
        ax /= scale;
        ay /= scale;
        bx /= scale;
        by /= scale;
        if (mActualLevel.onTouchEvent(event.getAction(), ax, ay, bx, by, event.getPointerCount())) {
            return true;
        }
        return false;
    }

    /**
     * Level that claimed the current gesture; null between gestures.
     */
    BaseLevel mLevelEvent;

    /**
     * Stops the tracks and releases the level; the music loop thread keeps running, and
     * interruptMusic ends it.
     */
    public void stop() {
        for (AngleSound s : bgMusic) {
            s.stop();
        }
        if (mActualLevel != null) {
            mActualLevel.release();
            System.gc();
        }
    }

    /**
     * Restores the level's textures and starts the music loop if none is running.
     */
    public void start() {
        if (mActualLevel != null)
            mActualLevel.reloadTextures();
        playRandomMusic();
    }

    public void destroy() {
        mActualLevel.release();
    }

    /**
     * Only shows the next button; loadNextLevelGo does the loading.
     */
    public void loadNextLevel() {

        Game.mScanUI.showNextButton(true);
    }


    /**
     * Rows of level id, type id and seed, in play order. The preference key "id,type,seed" is 1
     * once loadLevel has opened that row.
     */
    int level_info[][];

    /**
     * Finds the first row whose key is not yet 1. For example, with current index 2 and first such
     * row 3, row 3 loads; with current index 0 and first such row 5, row 4 loads. Each failed load
     * marks one more row, so the recursion ends once every row is marked.
     */
    public void loadNextLevelGo() {
        Game.mScanUI.showButtons();
        SharedPreferences pref = Game.pref;
        int firstUncompletedLevel = -1;
        for (int i = 0; i < level_info.length; i++) {
            int tr[] = level_info[i];
            int v = pref.getInt(tr[0] + "," + tr[1] + "," + tr[2], 0);
            if (v == 0) {
                firstUncompletedLevel = i;
                break;
            }
        }
        if (firstUncompletedLevel != -1) {
            // If the first such entry comes right after the current one, or is the first entry, it
            // loads. Otherwise the entry just before it loads. One that cannot be read marks the
            // first such entry done, so the next try moves on.
            if (!loadLevel(
                    firstUncompletedLevel - mCurrentLevelIndex == 1 || firstUncompletedLevel == 0 ?
                            firstUncompletedLevel : firstUncompletedLevel - 1)) {
                int[] tr = level_info[firstUncompletedLevel];
                pref.edit().putInt(tr[0] + "," + tr[1] + "," + tr[2], 1).apply();
                loadNextLevelGo();
                return;
            }
            // The reset button is hidden on the first level.
            Game.mScanUI.btnReset.setVisible(mCurrentLevelIndex != 0);
            if (mActualLevel.description()!= null && mActualLevel.description().length() > 0) {
                ToolWait.show(mActualLevel.description(), mActualLevel.getCaption(), 30, new IPressButton() {
                    @Override
                    public void itemPressed(int c, SButton b) {
                        ToolWait.hide();
                    }
                });
            } else {
                ToolWait.hide();
            }
        } else {
            // With every row marked, the message's button closes the activity.
            ToolWait.show(Game.r.getString(R.string.no_more_levels), null, 20, new IPressButton() {
                @Override
                public void itemPressed(int c, SButton b) {
                    Game.Instance.finish();
                }
            });
        }
    }

    /**
     * Returns the row index for a level id, or 0 when none matches, which looks the same as the
     * first row.
     */
    public int getLevel(int levelId) {
        for (int i=0; i<level_info.length; i++) {
            if (level_info[i][0] == levelId) {
                return i;
            }
        }
        return 0;
    }

    BaseLevel mActualLevel;

    public boolean loadLevelExt(int activeNumber) {
        // Unlike loadLevel, this does not update mCurrentLevelIndex, the saved progress or the next
        // button. It also marks the level loaded whatever load() returns.
        if (mActualLevel != null) {
            mActualLevel.release();
        }
        mActualLevel = readLevel(level_info[activeNumber]);
        if (mActualLevel == null) {
            return false;
        }
        mActualLevel.load();
        if (mActualLevel instanceof DiceSudokuPuzzle) {
            ((DiceSudokuPuzzle)mActualLevel).loadSudokuExt();
        }
        // Set true even when load() failed, so draw will still draw the level.
        mActualLevel.load = true;
        reLayoutLevel();
        playRandomMusic();
        return true;
    }

    /**
     * Marks the row opened and saves current_level before load() runs, so a level that fails to
     * load still counts as opened.
     */
    public boolean loadLevel(int activeNumber) {
        if (mActualLevel != null) {
            mActualLevel.release();
        }
        Game.mScanUI.hideNextButton();
        mActualLevel = readLevel(level_info[activeNumber]);
        if (mActualLevel == null) {
            return false;
        }
        mCurrentLevelIndex = activeNumber;
        SharedPreferences.Editor editor = Game.pref.edit();
        editor.putInt("current_level", mCurrentLevelIndex);
        int[] levels_i = level_info[activeNumber];
        editor.putInt(levels_i[0] + "," + levels_i[1] + "," + levels_i[2], 1);
        editor.apply();
        mActualLevel.load = mActualLevel.load();
        // After a failed load(), up to three times for this object, a background thread shows the
        // next button one second later; layout and music are skipped for that level.
        if (!mActualLevel.load && tries < 3) {
            tries ++;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        loadNextLevel();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            return true;
        }
        reLayoutLevel();
        playRandomMusic();
        return true;
    }

    public void stopMusic() {
        for (AngleSound s : bgMusic) {
            if (s.isPlaying())
                s.stop();
        }
    }

    /**
     * Ends the music loop too, so a later playRandomMusic can start a fresh one.
     */
    public void interruptMusic() {
        stopMusic();
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Plays one random track right away, with no loop thread.
     */
    public void fastplayRandomMusic() {
        bgMusic.get((int) (Math.random() * bgMusic.size())).play(1);
    }

    /**
     * Starts a loop that every 180000 ms (three minutes) stops all tracks and plays a random one
     * if the game is not paused and sound is on. Only an interrupt ends it.
     */
    public void playRandomMusic() {
        if (!Game.mPause && Settings.USE_SOUND && thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            stopMusic();
                            if (!Game.mPause && Settings.USE_SOUND) {
                                bgMusic.get((int) (Math.random() * bgMusic.size())).play(1);
                            }
                            Thread.sleep(180000);
                        }
                    } catch (InterruptedException e) {}
                }
            });
            thread.start();
        }
    }

    @Override
    public void itemPressed(int c, SButton b) {
        
    }

    public void resetLevel() {
        // Only a level whose load() succeeded is reset.
        if (mActualLevel != null && mActualLevel.load)
        mActualLevel.reset();
    }

    public static void play(AngleSound sound) {
        if (Settings.USE_SOUND) {
            sound.play();
        }
    }

    /**
     * Reports every click as handled.
     */
    public boolean doClick(MotionEvent event) {
        return true;
    }
}
