/*
 * These tests play level 8 as ChinaCheckersPuzzle. Each jump drags a ball two cells along a
 * direction. The tests check a winning sequence, then a refused jump and the two ways of undoing a
 * move.
 */
package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

public class ChinaCheckersPuzzleTest extends GameTest {

    /** Drags the ball on cell (x, y) two cells along (dx, dy) and lets the jumped ball fade. */
    private static void jump(int x, int y, int dx, int dy) {
        // The target is two cells from the start, and 600 frames let the jumped ball fade.
        levelDrag(x + 0.5f, y + 0.5f, x + 2 * dx + 0.5f, y + 2 * dy + 0.5f);
        frames(600);
    }

    @Test
    public void leavesOneBall() {
        tapStart();
        assertTrue(loadLevel(8) instanceof ChinaCheckersPuzzle);
        jump(2, 1, 1, 0);
        jump(2, 3, 0, -1);
        jump(1, 1, 1, 0);
        assertFalse(nextButtonCalled());
        jump(4, 1, -1, 0);
        assertTrue(nextButtonCalled());
    }

    @Test
    public void refusesJumpIntoBallAndUndoes() {
        tapStart();
        ChinaCheckersPuzzle level = (ChinaCheckersPuzzle) loadLevel(8);
        // The jump from (1,1) would land on an occupied cell, so the board stays as it started.
        jump(1, 1, 1, 0);
        assertArrayEquals(level.mInitMatrix, level.mGameMatrix);
        // The ball on (2,1) jumps to (4,1), which clears (3,1).
        jump(2, 1, 1, 0);
        assertEquals(0, level.mGameMatrix[3][1]);
        // A tap just above the board's top right undoes the jump.
        levelTap(5.75f, -0.3f);
        assertArrayEquals(level.mInitMatrix, level.mGameMatrix);
        jump(2, 1, 1, 0);
        // The Back key also undoes the last jump.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertArrayEquals(level.mInitMatrix, level.mGameMatrix);
    }
}
