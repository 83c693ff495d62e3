package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

public class DicePuzzleTest extends GameTest {

    @Test
    public void chainReachesFinish() {
        tapStart();
        assertTrue(loadLevel(13) instanceof DicePuzzle);
        // 1 goes down, 4 up-right (the chain then runs 1 down to a 3), 3 down-right, 2 right:
        // the 3 reached then leads down-right onto the finish.
        int[][] taps = {{0, 1}, {1, 0}, {2, 2}, {3, 2}};
        for (int[] t : taps) {
            assertFalse(nextButtonCalled());
            levelTap(t[0] + 0.5f, t[1] + 0.5f);
            frames(500);
        }
        frames(2500);
        assertTrue(nextButtonCalled());
    }
}
