package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

public class MiniGameOnePuzzleTest extends GameTest {

    @Test
    public void copyIntoTheCentreTurnsEveryGreenBlue() {
        tapStart();
        assertTrue(loadLevel(5) instanceof MiniGameOnePuzzle);
        levelDrag(0.5f, 0.5f, 1.5f, 1.5f);
        assertFalse(nextButtonCalled());
        frames(1500);
        assertTrue(nextButtonCalled());
    }

    /** A move that takes nothing lets green take all: the level laughs, resets, and can still be won. */
    @Test
    public void lossLaughsAndResets() {
        tapStart();
        MiniGameOnePuzzle level = (MiniGameOnePuzzle) loadLevel(5);
        levelDrag(0.5f, 0.5f, 1.5f, 0.5f);
        frames(500);
        assertTrue(FieldLayout.sndEvilLaff.isPlaying());
        assertEquals(MiniGameOnePuzzle.GREEN_BALL, level.mGameMatrix[1][1]);
        assertFalse(nextButtonCalled());
        frames(3000);
        for (int x = 0; x < 3; x++) {
            assertArrayEquals(level.mInitMatrix[x], level.mGameMatrix[x]);
        }
        levelDrag(0.5f, 0.5f, 1.5f, 1.5f);
        frames(1500);
        assertTrue(nextButtonCalled());
    }
}
