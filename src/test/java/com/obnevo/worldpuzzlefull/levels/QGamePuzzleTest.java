/*
 * Rolls the level's two balls into their holes with one drag each and checks that the win comes
 * only after further frames.
 */
package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

public class QGamePuzzleTest extends GameTest {

    @Test
    public void rollsEachBallIntoItsHole() {
        tapStart();
        assertTrue(loadLevel(17) instanceof QGamePuzzle);
        levelDrag(2.5f, 1.5f, 3.5f, 1.5f); // blue ball right into its hole
        frames(500);
        levelDrag(1.5f, 1.5f, 1.5f, 2.5f); // red ball down into its hole
        frames(500);
        assertFalse(nextButtonCalled());
        // The level is not won 500 ms after the last roll; a further 2000 ms brings the win.
        frames(2000);
        assertTrue(nextButtonCalled());
    }
}
