/*
 * The test plays level 18 with the nim strategy. Each turn, the XOR of the three row counts must
 * be nonzero, and the test taps coins so that the XOR left is 0. It then taps the hand to end the
 * turn. Play stops after nine turns or once the level calls the next button.
 */
package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

public class CoinsNimGameTest extends GameTest {

    @Test
    public void winningStrategyTakesTheLastCoin() {
        tapStart();
        CoinsNimGame level = (CoinsNimGame) loadLevel(18);
        for (int turn = 0; turn < 9 && !nextButtonCalled(); turn++) {
            int sum = 0;
            for (int r = 0; r < 3; r++)
                sum ^= level.numInRow(r);
            assertNotEquals(0, sum);
            // take coins from a row so that the nim-sum left is 0; coin (c, r) lies at c + 1, r + 3
            for (int r = 0; r < 3; r++) {
                // For example, with rows 3, 4 and 5 the sum is 2: row 0 needs 3 - (3^2) = 2 coins
                // taken, while row 1 gives a negative count and is skipped.
                int take = level.numInRow(r) - (level.numInRow(r) ^ sum);
                for (int c = 0; c < 5 && take > 0; c++)
                    if (level.mGameMatrix[c][r] == 1) {
                        levelTap(c + 1.5f, r + 3.5f);
                        take--;
                    }
                if (take == 0)
                    break;
            }
            levelTap(7.25f, 4.75f); // the hand
            // These frames let the level answer before the next turn is checked.
            frames(1500);
        }
        assertTrue(nextButtonCalled());
    }
}
