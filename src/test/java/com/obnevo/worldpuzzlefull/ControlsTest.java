/*
 * Robolectric tests that drive the running game through screen taps and key presses on the corner
 * buttons (reset, exit, help, menu) and the overlays they open: the About box, the level catalog
 * and the help wait screen. The GameTest helpers advance the main looper by a set time after each
 * touch so the engine's animations can finish. Level 19's lamps and level 8's peg jumps are played
 * through real touches to reach wins. Each test starts from a fresh activity, and the @Before
 * keeps button hiding off so that taps land on fixed corner positions.
 */
package com.obnevo.worldpuzzlefull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.angle.AngleSound;
import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;
import com.obnevo.worldpuzzlefull.billing.Billing;
import com.obnevo.worldpuzzlefull.levels.BaseLevel;
import com.obnevo.worldpuzzlefull.levels.CoinsPuzzle;
import com.obnevo.worldpuzzlefull.levels.DiceSudokuPuzzle;
import com.obnevo.worldpuzzlefull.levels.FifteenPuzzle;
import com.obnevo.worldpuzzlefull.levels.SplashLevel;
import com.obnevo.worldpuzzlefull.levels.SwitchOffLevel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/**
 * The corner buttons, their overlays, the keys and pause, played on the running Game. The game's
 * classes are instrumented so that their System.currentTimeMillis() follows the test's clock.
 */
@Config(instrumentedPackages = "com.obnevo.worldpuzzlefull")
public class ControlsTest extends GameTest {
    // Button centres in the corners of the 800x480 screen.
    static final int[] RESET = {50, 40}, EXIT = {50, 440}, HELP = {750, 40}, MENU = {750, 440};

    /** Back also slides the buttons away while HIDE_BUTTONS is on, so only the hiding test turns it on. */
    @Before
    public void keepButtons() {
        // Set before every test because the field is static.
        Settings.HIDE_BUTTONS = false;
    }

    void tap(int[] at) {
        tap(at[0], at[1]);
    }

    /**
     * Taps the centre of a screen object, so buttons are hit wherever added() placed them.
     */
    void press(ScreenObject b) {
        tap(b.x + b.getWidth() / 2, b.y + b.getHeight() / 2);
    }

    void tapIcon(int i) {
        // Uses the icon's current position, which follows any scrolling.
        Catalog.Icon icon = ui().mCatalog.mIcons[i];
        tap(icon.x + icon.w / 2, icon.y + icon.h / 2);
    }

    /** Starts on the level of the given id, as one chosen in the settings: no other level is opened. */
    void startAt(int levelId) {
        // commit, unlike apply, writes the value before the start tap reads it.
        Game.pref.edit().putInt("force_load", levelId).commit();
        tapStart();
    }

    /** Taps a lamp of level 19 through the screen. */
    void lamp(int col, int row) {
        // The +0.5 moves from the cell's top-left corner to its middle in level units, and
        // screenX/screenY then map that to pixels.
        tap(screenX(col + 0.5f), screenY(row + 0.5f));
        frames(300);
    }

    /** Drags the level 8 ball on cell (x, y) two cells along (dx, dy). */
    static void jump(int x, int y, int dx, int dy) {
        // Starts at the cell centre and ends two cells away; jump(2, 2, 0, 1) drags from (2.5,
        // 2.5) to (2.5, 4.5).
        levelDrag(x + 0.5f, y + 0.5f, x + 2 * dx + 0.5f, y + 2 * dy + 0.5f);
        frames(600);
    }

    void drag(float x, float fromY, float toY) {
        // The move comes 50 ms after the down, and 600 ms of frames pass before the up, so the
        // drag is spread out in time rather than arriving as one instant.
        touch(MotionEvent.ACTION_DOWN, x, fromY);
        frames(50);
        touch(MotionEvent.ACTION_MOVE, x, toY);
        frames(600);
        touch(MotionEvent.ACTION_UP, x, toY);
        frames(50);
    }

    static void assertWaitShows(String text) {
        // Text is trimmed before comparing, so surrounding whitespace in the expected text is
        // ignored.
        assertFalse(ToolWait.isHidden());
        assertEquals(text.trim(), ToolWait.mInstance.aMidText.mString);
    }

    @Test
    public void resetStartsTheLevelAgain() {
        tapStart();
        loadLevel(19);
        lamp(0, 0);
        // Reset must undo the first lamp tap: without it, the single (1,1) tap that follows would
        // already win, so no win there shows the reset worked.
        tap(RESET);
        lamp(1, 1);
        assertFalse("without the reset these two taps win", nextButtonCalled());
        lamp(0, 0);
        assertTrue(nextButtonCalled());
    }

    @Test
    public void helpShowsTheDescriptionUntilATap() {
        tapStart();
        BaseLevel level = level();
        tap(HELP);
        // Help opens the wait overlay with the level's description; the tap that hides it leaves
        // the same level instance loaded.
        assertWaitShows(level.description());
        tap(400, 240);
        assertTrue(ToolWait.isHidden());
        assertSame(level, level());
    }

    @Test
    public void catalogShowsScrollsLoadsAndCloses() {
        tapStart();
        loadLevel(19);
        tap(MENU);
        Catalog c = ui().mCatalog;
        // The open catalog is a child of the UI and closing detaches it, so getParent tells
        // whether it is shown.
        assertSame(ui(), c.getParent());
        assertEquals(field().level_info.length, c.mIcons.length);
        // Only level 0 and the loaded level 19 count as opened, so level 1 is locked.
        assertTrue(c.mIcons[0].opened && c.mIcons[19].opened && !c.mIcons[1].opened);
        // Opened icons draw with g 1, locked ones fade to alpha 0.3, and the current one is tinted
        // r 0.5, g 1.
        assertEquals(1f, c.mIcons[0].g, 0);
        assertEquals(0.3f, c.mIcons[1].a, 0);
        assertTrue("current one green", c.mIcons[19].g == 1f && c.mIcons[19].r == 0.5f);
        // Row 2 lies just above the top border: a tap in the box's top margin over it loads nothing.
        tap(c.mIcons[10].x + 20, c.mIcons[15].y - 45 * AngleSurfaceView.rScaleX);
        // The box stays open and level 19's type is still loaded.
        assertSame(ui(), c.getParent());
        assertTrue(level() instanceof SwitchOffLevel);

        // Dragging down by 250 pixels (150 to 400) scrolls the icons down by the same amount,
        // within one pixel.
        float y = c.mIcons[15].y;
        drag(400, 150, 400);
        assertEquals(y + 250, c.mIcons[15].y, 1);

        // Icon 0 loads the first level, closes the catalog and saves index 0 as current.
        tapIcon(0);
        assertNull(c.getParent());
        assertTrue(level() instanceof SplashLevel);
        assertEquals(0, Game.pref.getInt("current_level", -1));

        tap(MENU);
        // A tap at the left edge closes the catalog and loads nothing.
        tap(50, 240);
        assertNull(c.getParent());
        assertTrue(level() instanceof SplashLevel);
    }

    @Test
    public void addedLevelsOpenFromTheCatalog() {
        tapStart();
        // With every level opened, icons 21 to 23 each load and save their own index; the last one
        // is a fifteen puzzle.
        openLevels(field().level_info.length);
        loadLevel(19);
        for (int i = 21; i < 24; i++) {
            tap(MENU);
            tapIcon(i);
            assertEquals(i, Game.pref.getInt("current_level", -1));
        }
        assertTrue(level() instanceof FifteenPuzzle);
    }

    @Test
    public void secondLockedLevelTheSameDayOnlyVibrates() {
        tapStart();
        tap(MENU);
        // Scrolls the catalog up by 100 pixels before picking icon 19, which loads although it is
        // locked.
        drag(400, 300, 200);
        tapIcon(19);
        assertTrue(level() instanceof SwitchOffLevel);
        assertNull(ui().mCatalog.getParent());

        // A second locked icon loads nothing: the level and the saved index stay 19, the catalog
        // stays open, and the device vibrates for 100 ms.
        tap(MENU);
        tapIcon(20);
        assertTrue(level() instanceof SwitchOffLevel);
        assertEquals(19, Game.pref.getInt("current_level", -1));
        assertNotNull(ui().mCatalog.getParent());
        assertEquals(100, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void sudokuButtonLoadsTheClassicSudoku() {
        tapStart();
        tap(MENU);
        // The catalog's sudoku button closes it and loads a dice sudoku level.
        press(ui().mCatalog.btnSudoku);
        assertNull(ui().mCatalog.getParent());
        assertTrue(level() instanceof DiceSudokuPuzzle);
    }

    @Test
    public void aboutExitBuyAndBack() {
        // A forced start on level 19 opens no other level, which the current_level checks rely on.
        startAt(19);
        BaseLevel level = level();
        tap(EXIT);
        About about = ui().mAboutDialog;
        assertSame(ui(), about.getParent());

        // Under the test the purchase can't be made: only a toast appears, and the level and saved
        // index are unchanged.
        press(about.btnNextLevel);
        assertEquals("Покупки не доступны", ShadowToast.getTextOfLatestToast());
        assertSame(level, level());
        assertEquals(19, Game.pref.getInt("current_level", -1));

        // Back closes the About box.
        key(KeyEvent.KEYCODE_BACK);
        assertNull(about.getParent());

        // Only a test answers paid: the consumed purchase moves on to the first unplayed level.
        tap(EXIT);
        // Fed straight to onPurchasesUpdated with an OK code; after 100 ms of frames the box is
        // gone, the splash level is loaded and its description is shown, and the tap then
        // dismisses it.
        List<Purchase> paid = Collections.singletonList(new Purchase(Billing.SKU_NEXT_LEVEL, "token"));
        game.mBilling.onPurchasesUpdated(BillingClient.BillingResponse.OK, paid);
        frames(100);
        assertNull(about.getParent());
        assertTrue(level() instanceof SplashLevel);
        assertWaitShows(level().description());
        tap(400, 240);

        tap(EXIT);
        // The exit button finishes the activity.
        press(about.btnExit);
        assertTrue(game.isFinishing());
    }

    @Test
    public void nextLoadsTheNextLevelThenSaysNoneIsLeft() {
        startAt(19);
        // Lamps (0,0) then (1,1) win level 19 and call in the Next button.
        lamp(0, 0);
        lamp(1, 1);
        assertTrue(nextButtonCalled());
        // Next loads the splash level and shows its description.
        tapNext();
        assertTrue(level() instanceof SplashLevel);
        assertWaitShows(level().description());
        tap(400, 240);

        // With every level marked opened, a second win leaves nothing for Next: the wait overlay
        // shows no_more_levels, and the tap that hides it finishes the activity.
        openLevels(field().level_info.length);
        loadLevel(19);
        lamp(0, 0);
        lamp(1, 1);
        tapNext();
        assertWaitShows(game.getString(R.string.no_more_levels));
        assertFalse(game.isFinishing());
        tap(400, 240);
        assertTrue(game.isFinishing());
    }

    @Test
    public void nextPassesOverALevelThatCannotBeRead() {
        // Network turned off and entry 1 given ids 99, 99; Next then passes over it, loads level 2
        // (a coins puzzle) and saves index 2.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapStart();
        field().level_info[1] = new int[]{99, 99, 0};
        // loadNextLevel is what a won level calls; it brings in Next, which tapNext then presses.
        field().loadNextLevel();
        tapNext();
        assertEquals(2, Game.pref.getInt("current_level", -1));
        assertTrue(level() instanceof CoinsPuzzle);
    }

    @Test
    public void keysBackMenuAndVolume() {
        tapStart();
        tap(EXIT);
        assertNotNull(ui().mAboutDialog.getParent());
        // Back closes an open About box or catalog first and leaves the activity running.
        key(KeyEvent.KEYCODE_BACK);
        assertNull(ui().mAboutDialog.getParent());
        tap(MENU);
        assertNotNull(ui().mCatalog.getParent());
        key(KeyEvent.KEYCODE_BACK);
        assertNull(ui().mCatalog.getParent());
        assertFalse(game.isFinishing());

        // With no overlay Back undoes a peg-solitaire jump: the winning line works only after the undo.
        loadLevel(8);
        // This first jump, from cell (2,2) to (2,4), is taken back by the Back key.
        jump(2, 2, 0, 1);
        key(KeyEvent.KEYCODE_BACK);
        jump(2, 1, 1, 0);
        jump(2, 3, 0, -1);
        jump(1, 1, 1, 0);
        jump(4, 1, -1, 0);
        assertTrue(nextButtonCalled());

        // Menu starts SettingsActivity.
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(SettingsActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        // Volume is set to 5 first so that one step up and two steps down stay within range; each
        // key changes it by one step.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void hiddenButtonsComeBackOnAPress() {
        Settings.HIDE_BUTTONS = true;
        tapStart();
        // After 31 s of frames the idle buttons have slid off, with Help beyond x 760.
        frames(31000);
        assertTrue("slid off", ui().btnHelp.x > 760);
        // A press near the top-right corner only brings the buttons back; after 600 ms of sliding,
        // a tap on Help opens the description.
        tap(790, 8);
        assertTrue("the first press only brings them back", ToolWait.isHidden());
        frames(600);
        tap(HELP);
        assertWaitShows(level().description());
    }

    @Test
    public void pauseStopsMusicAndReleasesTexturesResumeRestoresThem() {
        tapStart();
        loadLevel(19);
        // The engine's list of live textures: pause must remove the level's background texture and
        // stop all music, and resume must put a new texture object in the list and start at least
        // one track.
        List<AngleTexture> live = game.mGLSurfaceView.getTextureEngine().mTextures;
        AngleTexture texture = level().mBackgroundTexture;
        assertTrue(live.contains(texture));

        controller.pause();
        assertFalse(live.contains(texture));
        for (AngleSound s : field().bgMusic) {
            assertFalse(s.isPlaying());
        }

        controller.resume();
        frames(100);
        assertNotSame(texture, level().mBackgroundTexture);
        assertTrue(live.contains(level().mBackgroundTexture));
        boolean playing = false;
        for (AngleSound s : field().bgMusic) {
            playing |= s.isPlaying();
        }
        assertTrue(playing);
    }
}
