package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

public class ColorBoxPuzzleTest extends GameTest {

    @Test
    public void dragsBoxesHomeAndTurnsThemToTheSharedColour() {
        tapStart();
        ColorBoxPuzzle lv = (ColorBoxPuzzle) loadLevel(15);
        // mColorMatrix[x][y] is the box made for cell (x, y); each was turned at random.
        for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++) {
            ColorBoxPuzzle.ColorBoxSprite b = lv.mColorMatrix[x][y];
            levelDrag(b.x + 0.25f, b.y + 0.25f, x + 0.5f, y + 0.5f);
            frames(200);
        }
        frames(400);
        // Box k (cell k % 2, k / 2) touches the board's centre with quadrant inner[k].
        int[] inner = {2, 3, 1, 0};
        int[] at = new int[4];
        for (int k = 0; k < 4; k++) at[k] = lv.mColorMatrix[k % 2][k / 2].colors[inner[k]];
        // Won only if the four already show one colour at the centre.
        assertEquals(at[0] == at[1] && at[1] == at[2] && at[2] == at[3], nextButtonCalled());
        int c = 0;
        while (!everyBoxHolds(lv, c)) c++;
        for (int k = 0; k < 4; k++)
            for (int i = 0; i < 3 && lv.mColorMatrix[k % 2][k / 2].colors[inner[k]] != c; i++) levelTap(k % 2 + 0.5f, k / 2 + 0.5f);
        frames(400);
        assertTrue(nextButtonCalled());
    }

    private static boolean everyBoxHolds(ColorBoxPuzzle lv, int colour) {
        for (int k = 0; k < 4; k++) {
            int[] q = lv.mColorMatrix[k % 2][k / 2].colors;
            if (q[0] != colour && q[1] != colour && q[2] != colour && q[3] != colour) return false;
        }
        return true;
    }
}
