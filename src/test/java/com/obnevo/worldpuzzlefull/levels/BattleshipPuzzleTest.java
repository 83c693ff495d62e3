package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

public class BattleshipPuzzleTest extends GameTest {
    // Ship cells of levels/11/0 not given at the start, as {col, row}; (1,0) is a given ship.
    // (0,0) lies beside the Reset button: its tap goes through the engine view to the cell.
    static final int[][] SHIPS = {{0, 0}, {2, 0}, {4, 1}, {0, 2}, {4, 2}, {0, 3}, {2, 4}, {5, 4}};

    private void start() {
        tapStart();
        assertTrue(loadLevel(11) instanceof BattleshipPuzzle);
    }

    private void markShips() {
        for (int[] c : SHIPS) {
            assertFalse(nextButtonCalled());
            levelTap(c[0] + 0.5f, c[1] + 0.5f);
        }
    }

    @Test
    public void markingTheFleetWins() {
        start();
        markShips();
        assertTrue(nextButtonCalled());
    }

    @Test
    public void aWrongShipMarkDoesNotWin() {
        start();
        levelTap(3.5f, 3.5f); // water cell marked ship
        levelTap(1.5f, 0.5f); // the given ship ignores taps
        markShips();
        assertFalse(nextButtonCalled());
        levelTap(3.5f, 3.5f); // ship -> water
        assertTrue(nextButtonCalled());
    }
}
