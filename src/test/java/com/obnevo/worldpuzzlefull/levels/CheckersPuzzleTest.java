package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

public class CheckersPuzzleTest extends GameTest {

    @Test
    public void swapsPiecesInThreeMoves() {
        tapStart();
        assertTrue(loadLevel(12) instanceof CheckersPuzzle);
        levelDrag(0.5f, 0.5f, 1.5f, 0.5f);
        levelDrag(2.5f, 0.5f, 0.5f, 0.5f);
        frames(300);
        assertFalse(nextButtonCalled());
        levelDrag(1.5f, 0.5f, 2.5f, 0.5f);
        frames(300);
        assertTrue(nextButtonCalled());
    }

    @Test
    public void refusesDiagonalAndOccupiedTargets() {
        tapStart();
        CheckersPuzzle level = (CheckersPuzzle) loadLevel(12);
        levelDrag(0.5f, 0.5f, 1.5f, 1.5f);
        levelDrag(0.5f, 0.5f, 2.5f, 0.5f);
        frames(300);
        assertEquals(2, level.mGameMatrix[0][0]);
        assertEquals(0, level.mGameMatrix[1][1]);
        assertEquals(6, level.mGameMatrix[2][0]);
        assertEquals(0f, level.mGameFigures.get(0).x, 0f);
    }
}
