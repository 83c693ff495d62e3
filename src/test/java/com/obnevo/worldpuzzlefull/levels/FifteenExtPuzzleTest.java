package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

public class FifteenExtPuzzleTest extends GameTest {

    @Test
    public void slidesGreenBlockToBottomRight() {
        tapStart();
        assertTrue(loadLevel(9) instanceof FifteenExtPuzzle);
        levelDrag(1.5f, 1.5f, 0.5f, 1.5f); // grey square left
        levelDrag(2.5f, 0.5f, 2.5f, 1.5f); // grey bar down
        levelDrag(0.5f, 0.5f, 1.5f, 0.5f); // green right
        levelDrag(0.5f, 1.5f, 0.5f, 0.5f); // square up
        levelDrag(2.5f, 1.5f, 0.5f, 1.5f); // bar two left
        assertFalse(nextButtonCalled());
        levelDrag(1.5f, 0.5f, 1.5f, 2.5f); // green two down
        assertTrue(nextButtonCalled());
    }
}
