/*
 * Solves the nine-square colour level by brute force: it builds a table of which cells each tap
 * changes, tries every mix of zero to two taps per cell, keeps the fewest taps that leave each
 * cell's colour a multiple of three, and taps them out. Further tests check a tap on the corner
 * cell, and that nine sprites exist after a 2048-wide data texture and high-res sources are set
 * before the first draw.
 */
package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.angle.AngleTexture;
import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

public class NineSquareLevelTest extends GameTest {

    @Test
    public void tapsBringEveryCellBackToColourZero() {
        tapStart();
        NineSquareLevel level = (NineSquareLevel) loadLevel(3);
        // cells k = x + 3y; an edge-middle tap changes its whole side, others the plus shape
        int[][] changes = new int[9][9];
        for (int k = 0; k < 9; k++)
            for (int c = 0; c < 9; c++) {
                int x = k % 3, y = k / 3, cx = c % 3, cy = c / 3;
                boolean side = (x == 1) != (y == 1);
                // A side tap changes its whole row when x is 1 (k = 1 changes cells 0, 1 and 2)
                // and its whole column otherwise; corners and the centre change the cells at most
                // one step away, which is five cells for k = 4.
                changes[k][c] = side ? (x == 1 ? (cy == y ? 1 : 0) : (cx == x ? 1 : 0))
                        : (Math.abs(cx - x) + Math.abs(cy - y) <= 1 ? 1 : 0);
            }
        // try every count of taps (0..2) per cell, keep the fewest that solves
        int[] best = null;
        // 19683 = 3^9: the base-3 digits of m are the taps on cells 0 to 8, so m = 5 taps cell 0
        // twice and cell 1 once; three taps on one cell would add a full cycle.
        for (int m = 0, bestSum = 99; m < 19683; m++) {
            int[] taps = new int[9];
            int sum = 0;
            for (int k = 0, v = m; k < 9; k++, v /= 3)
                sum += taps[k] = v % 3;
            // sum > 0 skips the mix with no taps, and sum < bestSum drops any mix no smaller than
            // the best so far.
            boolean solved = sum > 0 && sum < bestSum;
            for (int c = 0; c < 9 && solved; c++) {
                // mSprite is indexed [x][y].
                int colour = level.mSprite[c % 3][c / 3].color;
                for (int k = 0; k < 9; k++)
                    colour += taps[k] * changes[k][c];
                solved = colour % 3 == 0;
            }
            if (solved) {
                best = taps;
                bestSum = sum;
            }
        }
        for (int k = 0; k < 9; k++)
            for (int i = 0; i < best[k]; i++) {
                levelTap(k % 3 + 0.5f, k / 3 + 0.5f);
                frames(1100);
            }
        assertTrue(nextButtonCalled());
    }

    @Test
    public void theCornerCellBesideResetTakesItsTap() {
        tapStart();
        NineSquareLevel level = (NineSquareLevel) loadLevel(3);
        int colour = level.mSprite[0][0].color;
        levelTap(0.5f, 0.5f);
        frames(1100);
        assertEquals((colour + 1) % 3, level.mSprite[0][0].color);
    }

    @Test
    public void highResCellsTakeTheOldCellsPlaces() {
        tapStart();
        field().loadLevel(3); // not drawn yet
        NineSquareLevel level = (NineSquareLevel) level();
        // The 2048-wide picture of data set 0, and high-res sprites (the level's own ones).
        level.mDataTexture = new AngleTexture(game.mGLSurfaceView.getTextureEngine()) {
            @Override
            public Bitmap create() {
                return Bitmap.createBitmap(2048, 1, Bitmap.Config.ARGB_8888);
            }
        };
        System.arraycopy(level.mSources, 0, level.mHighResSources, 0, 3);
        frames(100);
        assertEquals(9, level.countSprites());
    }
}
