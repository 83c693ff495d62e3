package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

public class ColorBoxPuzzleTest extends GameTest {

    @Test
    public void dragsBoxesHomeAndTurnsTheLastOne() {
        tapStart();
        ColorBoxPuzzle lv = (ColorBoxPuzzle) loadLevel(15);
        // mColorMatrix[x][y] is the box made for cell (x, y); only box (0, 0) was turned.
        for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++) {
            ColorBoxPuzzle.ColorBoxSprite b = lv.mColorMatrix[x][y];
            levelDrag(b.x + 0.25f, b.y + 0.25f, x + 0.5f, y + 0.5f);
            frames(200);
        }
        frames(400);
        ColorBoxPuzzle.ColorBoxSprite b = lv.mColorMatrix[0][0];
        int corner = lv.mColorMatrix[1][1].colors[0];
        // Won only if box (0, 0) already shows the shared colour at the inner corner.
        assertEquals(b.colors[2] == corner, nextButtonCalled());
        for (int i = 0; i < 3 && b.colors[2] != corner; i++) levelTap(0.5f, 0.5f);
        frames(400);
        assertTrue(nextButtonCalled());
    }
}
