package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.angle.AngleSurfaceView;
import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class DominoPuzzleTest extends GameTest {

    /** Drags the tray tile with these pips onto the cell, turned so that the first lies at the cell. */
    private static DominoPuzzle.DominoSprite place(DominoPuzzle level, int first, int second, float cx, float cy) {
        assertFalse(nextButtonCalled());
        DominoPuzzle.DominoSprite tile = null;
        for (DominoPuzzle.DominoSprite d : level.mDominos) {
            if (d.x > 4 && (d.dig_left == first && d.dig_right == second || d.dig_left == second && d.dig_right == first)) tile = d;
        }
        assertNotNull(tile);
        levelDrag(tile.x + tile.w / 2, tile.y + tile.h / 2, cx, cy);
        frames(400);
        if (tile.dig_left != first) {
            levelTap(cx, cy);
            frames(400);
        }
        return tile;
    }

    @Test
    public void magicSquareWins() {
        tapStart();
        DominoPuzzle level = (DominoPuzzle) loadLevel(10);
        // Top and bottom pips of the tile for each slot: columns 0..3 of rows 0-1, then of rows 2-3.
        int[][] slots = {{3, 1}, {0, 5}, {6, 2}, {1, 2}, {2, 4}, {3, 2}, {0, 2}, {5, 2}};
        for (int i = 0; i < slots.length; i++) place(level, slots[i][0], slots[i][1], i % 4 + 0.5f, i / 4 * 2 + 0.5f);
        assertTrue(nextButtonCalled());
    }

    @Test
    public void horizontalTilesCountAndShowTheirPipsSideBySide() throws Exception {
        tapStart();
        // The two first slots of the square above as two horizontal tiles: 3|0 on row 0, 1|5 on row 1.
        DominoPuzzle level = loadWith(10, "sp:dom_h", "1,1,2,1,0,64,64,-32,0", "dom_1", "0,3,0,2,0,0", "dom_3", "0,1,5,6,0,0");
        place(level, 3, 0, 0.5f, 0.5f);
        DominoPuzzle.DominoSprite tile = place(level, 1, 5, 0.5f, 1.5f);
        int[][] slots = {{6, 2}, {1, 2}, {2, 4}, {3, 2}, {0, 2}, {5, 2}};
        for (int i = 2; i < 8; i++) place(level, slots[i - 2][0], slots[i - 2][1], i % 4 + 0.5f, i / 4 * 2 + 0.5f);
        assertTrue(nextButtonCalled());

        // The five pips of the right half are drawn inside the tile's right cell.
        List<float[]> drawn = new ArrayList<>();
        tile.draw((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL11.class, GL11Ext.class}, (o, m, a) -> {
            if (m.getName().equals("glDrawTexfOES")) drawn.add(new float[]{(float) a[0], AngleSurfaceView.roHeight - (float) a[1] - (float) a[4]});
            return null;
        }));
        for (float[] pip : drawn.subList(drawn.size() - 5, drawn.size()))
            assertTrue(pip[0] > screenX(tile.x + 1) && pip[1] > screenY(tile.y) && pip[1] < screenY(tile.y + 1));
    }

    @Test
    public void boardWiderThanHighSumsItsRowsAndColumns() throws Exception {
        tapStart();
        DominoPuzzle level = loadWith(10, "rows", "2");
        place(level, 1, 2, 3.5f, 0.5f); // a tile of the lower tray row into the last column
        assertFalse(nextButtonCalled());
    }
}
