package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

public class DominoPuzzleTest extends GameTest {

    @Test
    public void magicSquareWins() {
        tapStart();
        DominoPuzzle level = (DominoPuzzle) loadLevel(10);
        // Top and bottom pips of the tile for each slot: columns 0..3 of rows 0-1, then of rows 2-3.
        int[][] slots = {{3, 1}, {0, 5}, {6, 2}, {1, 2}, {2, 4}, {3, 2}, {0, 2}, {5, 2}};
        for (int i = 0; i < slots.length; i++) {
            assertFalse(nextButtonCalled());
            int top = slots[i][0], bottom = slots[i][1];
            DominoPuzzle.DominoSprite tile = null;
            for (DominoPuzzle.DominoSprite d : level.mDominos) {
                if (d.x > 4 && (d.dig_left == top && d.dig_right == bottom || d.dig_left == bottom && d.dig_right == top)) tile = d;
            }
            assertNotNull(tile);
            float cx = i % 4 + 0.5f, cy = i / 4 * 2 + 0.5f;
            levelDrag(tile.x + tile.w / 2, tile.y + tile.h / 2, cx, cy);
            frames(400);
            if (tile.dig_left != top) {
                levelTap(cx, cy);
                frames(400);
            }
        }
        assertTrue(nextButtonCalled());
    }
}
