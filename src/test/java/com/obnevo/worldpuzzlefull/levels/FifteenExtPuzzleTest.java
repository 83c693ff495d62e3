package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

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

    @Test
    public void fastFirstMoveKeepsTheBlockOnOneAxis() {
        tapStart();
        FifteenExtPuzzle level = (FifteenExtPuzzle) loadLevel(9);
        // The grey square at (1,1) may go left or down; a first move of 1.1 left and 0.8 down picks
        // left.
        levelTouch(MotionEvent.ACTION_DOWN, 1.5f, 1.5f);
        levelTouch(MotionEvent.ACTION_MOVE, 0.4f, 2.3f);
        levelTouch(MotionEvent.ACTION_UP, 0.4f, 2.3f);
        assertEquals(0, level.mTileSprites[1].x, 0);
        assertEquals(1, level.mTileSprites[1].y, 0);
    }
}
