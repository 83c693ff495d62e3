package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

public class MiniGameHexPuzzleTest extends GameTest {

    @Test
    public void copyIntoTheCentreTurnsEveryYellowRed() {
        tapStart();
        assertTrue(loadLevel(6) instanceof MiniGameHexPuzzle);
        // red (1,0) at x 1, y 0 to the centre cell (1,1) at x 1.5, y 0.75 (odd rows shift half a cell)
        levelDrag(1.5f, 0.5f, 2f, 1.25f);
        assertFalse(nextButtonCalled());
        frames(1500);
        assertTrue(nextButtonCalled());
    }
}
