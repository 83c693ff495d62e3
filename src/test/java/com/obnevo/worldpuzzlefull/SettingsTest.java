/*
 * These tests check the settings screen that the Menu key opens over a running game. Each test
 * starts the game and opens SettingsActivity from the intent the game started. It clicks
 * preferences by key and answers their dialogs, then finishes the activity and resumes the game to
 * check the effect. The helpers share the `game` and `controller` fields from GameTest and must
 * run in this order: openSettings pauses the controller, returnToGame resumes it, and checks on
 * the level come only after that resume.
 */
package com.obnevo.worldpuzzlefull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.os.Vibrator;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.angle.AngleSound;
import com.obnevo.worldpuzzlefull.levels.SplashLevel;
import com.obnevo.worldpuzzlefull.levels.SwitchOffLevel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends GameTest {

    /** The Menu key opens the settings over the paused game. */
    private SettingsActivity openSettings() {
        // The key is sent as ACTION_UP, and the activity it starts is read back from the shadow's
        // started intents on the next line.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // The game is paused before the settings activity is built, as when a real activity covers
        // it.
        controller.pause();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    private static void click(SettingsActivity settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        // The preference is found by its key and clicked by its index on the screen; an unknown
        // key clicks nothing.
        for (int i = 0; i < screen.getPreferenceCount(); i++)
            if (key.equals(screen.getPreference(i).getKey()))
                screen.onItemClick(null, null, i, 0);
        // Fifty frames let the game react to the click before the caller checks anything.
        frames(50);
    }

    private static String dialogMessage() {
        // This reads the message of the latest alert dialog, which SAVE, LOAD and their errors
        // use.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void confirmReset(SettingsActivity settings) {
        click(settings, "RESET");
        // Pressing the positive button confirms the reset, which must then close the settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames(50);
        assertTrue(settings.isFinishing());
    }

    /** Back to the game, which resumes. */
    private void returnToGame(SettingsActivity settings) {
        settings.finish();
        controller.resume();
        frames(200);
    }

    @Test
    public void levelPickedInTheListLoadsOnReturn() {
        tapStart();
        loadLevel(19);
        loadLevel(0);
        SettingsActivity settings = openSettings();
        click(settings, "LEVELS");
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list holds only opened levels, so with levels 0 and 19 opened, position 1 is level
        // 19.
        list.getListView().performItemClick(null, 1, 1); // opened levels: 0, 19
        frames(50);
        assertTrue(settings.isFinishing());
        returnToGame(settings);
        // The picked level is loaded only after the game resumes.
        assertTrue(level() instanceof SwitchOffLevel);
    }

    @Test
    public void resetClearsProgressAndBringsLevelZero() {
        tapStart();
        loadLevel(19);
        SettingsActivity settings = openSettings();
        confirmReset(settings);
        returnToGame(settings);
        // The progress key left by playing level 19 must be gone after the reset.
        assertFalse(Game.pref.contains("19,19,0"));
        assertTrue(level() instanceof SplashLevel);
        assertEquals(0, Game.pref.getInt("current_level", -1));
    }

    @Test
    public void saveResetLoadRestoresProgress() {
        tapStart();
        loadLevel(19);
        SettingsActivity settings = openSettings();
        click(settings, "SAVE");
        assertEquals(game.getString(R.string.save_done), dialogMessage());
        confirmReset(settings);
        returnToGame(settings);
        assertFalse(Game.pref.contains("19,19,0"));

        // A second settings screen is opened after the reset, and LOAD must bring back both the
        // progress key and current_level 19.
        settings = openSettings();
        click(settings, "LOAD");
        assertEquals(game.getString(R.string.load_done), dialogMessage());
        assertEquals(1, Game.pref.getInt("19,19,0", 0));
        assertEquals(19, Game.pref.getInt("current_level", 0));
    }

    @Test
    public void loadWithoutSaveFileSaysSo() {
        tapStart();
        click(openSettings(), "LOAD");
        // The check uses startsWith because the message may carry more text after the error
        // string.
        assertTrue(dialogMessage().startsWith(game.getString(R.string.load_error)));
    }

    @Test
    public void soundAndVibrationOffApplyOnReturn() {
        tapStart();
        SettingsActivity settings = openSettings();
        // Each click flips its preference, so after these three clicks sound and vibration must be
        // off.
        click(settings, "USE_SOUND");
        click(settings, "USE_VIBRO");
        click(settings, "HIDE_BUTTONS");
        returnToGame(settings);
        loadLevel(19);
        for (AngleSound track : field().bgMusic)
            assertFalse(track.isPlaying());
        Game.vibrate(100);
        assertFalse(shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // The frames run long enough for the buttons to hide, which leaves the Reset button at x
        // 0.
        frames(31000);
        assertEquals(0, ui().btnReset.x, 0);
    }
}
