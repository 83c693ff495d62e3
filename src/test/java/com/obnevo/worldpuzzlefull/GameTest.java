package com.obnevo.worldpuzzlefull;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obnevo.worldpuzzlefull.levels.BaseLevel;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Properties;

/**
 * Runs the real Game activity on an 800x480 landscape screen; helpers touch it as a player does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public abstract class GameTest {
    protected ActivityController<Game> controller;
    protected Game game;

    @Before
    public void startGame() {
        controller = Robolectric.buildActivity(Game.class).setup();
        game = controller.get();
        frames(300);
    }

    /** Lets the engine run its frames for the given time. */
    protected static void frames(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the start prompt and lets level loading run. */
    protected void tapStart() {
        tap(400, 240);
        frames(200);
    }

    protected static PuzzleUI ui() {
        return Game.mScanUI;
    }

    protected static FieldLayout field() {
        return Game.mScanUI.mField;
    }

    protected static BaseLevel level() {
        return Game.mScanUI.mField.mActualLevel;
    }

    /** Loads the level at the given line of levels.txt, as the program does. */
    protected static BaseLevel loadLevel(int index) {
        field().loadLevel(index);
        frames(100);
        return level();
    }

    /** Loads the level at the given line of levels.txt again with entries (key, value, ...) changed, as a file holding them would give. */
    @SuppressWarnings("unchecked")
    protected static <T extends BaseLevel> T loadWith(int index, String... entries) throws Exception {
        BaseLevel shipped = loadLevel(index);
        shipped.release();
        int[] l = field().level_info[index];
        Properties p = new Properties();
        DBUtil.loadProperties(p, l[1], l[2]);
        for (int i = 0; i < entries.length; i += 2) p.setProperty(entries[i], entries[i + 1]);
        T level = (T) shipped.getClass().getConstructor(int.class, int.class, FieldLayout.class, Properties.class)
                .newInstance(l[1], l[2], field(), p);
        field().mActualLevel = level;
        level.load = level.load();
        field().reLayoutLevel();
        frames(100);
        return level;
    }

    /** True once a won level has called in the Next button. */
    protected static boolean nextButtonCalled() {
        return ui().nb_show_hide;
    }

    protected static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** A touch on the screen, through the engine view. */
    protected void touch(int action, float x, float y) {
        MotionEvent e = event(action, x, y);
        game.mGLSurfaceView.dispatchTouchEvent(e);
        e.recycle();
    }

    protected void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(50);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(50);
    }

    /** Presses Next once it has slid in. */
    protected void tapNext() {
        frames(1000);
        tap(400, 30);
    }

    protected void key(int code) {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(50);
    }

    /** Marks the first levels of levels.txt opened, as a player who has played them. */
    protected static void openLevels(int count) {
        SharedPreferences.Editor e = Game.pref.edit();
        for (int i = 0; i < count; i++) {
            int[] l = field().level_info[i];
            e.putInt(l[0] + "," + l[1] + "," + l[2], 1);
        }
        e.commit();
    }

    /** Screen pixel of a level x, the inverse of FieldLayout.levelEvent. */
    protected static float screenX(float levelX) {
        return field().x + level().x + levelX * level().PixelsPerRow();
    }

    protected static float screenY(float levelY) {
        return field().y + level().y + levelY * level().PixelsPerRow();
    }

    /** A touch on the field at a point in level units, through the engine view as a finger's. */
    protected static void levelTouch(int action, float levelX, float levelY) {
        MotionEvent e = event(action, screenX(levelX), screenY(levelY));
        Game.Instance.mGLSurfaceView.dispatchTouchEvent(e);
        e.recycle();
    }

    protected static void levelTap(float levelX, float levelY) {
        levelTouch(MotionEvent.ACTION_DOWN, levelX, levelY);
        levelTouch(MotionEvent.ACTION_UP, levelX, levelY);
        frames(50);
    }

    /** Drags in level units from one point to another in a few moves. */
    protected static void levelDrag(float fromX, float fromY, float toX, float toY) {
        levelTouch(MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int i = 1; i <= 4; i++) {
            levelTouch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4);
        }
        levelTouch(MotionEvent.ACTION_UP, toX, toY);
        frames(50);
    }
}
