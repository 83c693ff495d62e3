/*
 * The tests play level 2 as CoinsPuzzle by tapping coins, whose screen cells are offset one column
 * and two rows from their matrix cells. Tapping the stored PATH order must win. A dead end must
 * play the laugh sound and reset the coins and the turn state.
 */
package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

public class CoinsPuzzleTest extends GameTest {

    /** The level's only solution, as (col, row) cells. */
    private static final int[][] PATH = {{1, 3}, {3, 3}, {5, 3}, {5, 1}, {4, 1}, {3, 1}, {3, 2}, {3, 4}, {2, 4}, {2, 1}, {6, 1}};

    /** Coin (col, row) lies at x = col + 1, y = row + 2. */
    private static void coin(int col, int row) {
        levelTap(col + 1.5f, row + 2.5f);
    }

    @Test
    public void turnsEveryCoin() {
        tapStart();
        assertTrue(loadLevel(2) instanceof CoinsPuzzle);
        for (int i = 0; i < PATH.length; i++) {
            assertFalse(nextButtonCalled());
            coin(PATH[i][0], PATH[i][1]);
        }
        assertTrue(nextButtonCalled());
    }

    @Test
    public void deadEndLaughsAndResets() throws InterruptedException {
        tapStart();
        CoinsPuzzle level = (CoinsPuzzle) loadLevel(2);
        // The sound is stopped first, so isPlaying later shows a new play.
        FieldLayout.sndEvilLaff.stop();
        coin(3, 3);
        // After tapping (3,3) then (1,3), the value at (1,3) changes to 2.
        coin(1, 3);
        assertEquals(2, level.mGameMatrix[1][3]);
        // The test waits real time, then runs frames, before it checks the reset.
        Thread.sleep(4800);
        frames(100);
        assertTrue(FieldLayout.sndEvilLaff.isPlaying());
        // Both tapped coins are back at 1, the turn position is 0 and no previous sprite is kept.
        assertEquals(1, level.mGameMatrix[1][3]);
        assertEquals(1, level.mGameMatrix[3][3]);
        assertEquals(0, level.mTurnedPos);
        assertNull(level.mPrevSprite);
        assertFalse(nextButtonCalled());
    }
}
