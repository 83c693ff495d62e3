package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

public class ChessPuzzleTest extends GameTest {

    @Test
    public void knightReachesGoal() {
        tapStart();
        assertTrue(loadLevel(4) instanceof ChessPuzzle);
        levelDrag(0.5f, 0.5f, 1.5f, 2.5f);
        frames(300);
        assertFalse(nextButtonCalled());
        levelDrag(1.5f, 2.5f, 2.5f, 0.5f);
        frames(300);
        assertTrue(nextButtonCalled());
    }

    @Test
    public void refusesKnightMovedLikeRook() {
        tapStart();
        ChessPuzzle level = (ChessPuzzle) loadLevel(4);
        levelDrag(0.5f, 0.5f, 2.5f, 0.5f);
        frames(300);
        assertEquals(3, level.mGameMatrix[0][0]);
        assertEquals(0, level.mGameMatrix[2][0]);
        assertEquals(0f, level.mGameFigures.get(0).x, 0f);
        assertFalse(nextButtonCalled());
    }
}
