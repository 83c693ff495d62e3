package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

public class PackPuzzleTest extends GameTest {

    @Test
    public void turnsAndPacksBothPieces() {
        tapStart();
        assertTrue(loadLevel(16) instanceof PackPuzzle);
        levelTap(4.25f, 1.75f); // turns piece 1 (half size in the tray)
        levelDrag(4.25f, 0.25f, 0.25f, 0.25f);
        frames(400);
        assertFalse(nextButtonCalled());
        levelDrag(4.75f, 2.25f, 1.75f, 0.75f);
        frames(400);
        assertTrue(nextButtonCalled());
    }
}
