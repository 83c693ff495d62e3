/*
 * Solves the row-and-column shifting level by breadth-first search over colour strings. The moves
 * are one-cell drags each way on every row and every column. shift predicts the layout each drag
 * gives, and solved accepts one colour per row or one colour per column. The path found is
 * replayed by matching each step to the drag that produces it, checking that no win comes early.
 */
package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RubikPuzzleTest extends GameTest {
    /**
     * These are set from the level inside the test before shift or solved runs.
     */
    private int cols, rows;

    /** The layout (colours row by row) after a one-cell drag {fromX, fromY, toX, toY} of a row or column. */
    private String shift(String s, float[] d) {
        char[] n = s.toCharArray();
        int dx = Math.round(d[2] - d[0]), dy = Math.round(d[3] - d[1]);
        for (int i = 0; i < n.length; i++) {
            int c = i % cols, r = i / cols;
            // The column wraps round: with three columns, c = 2 and dx = 1 land in column 0.
            if (dy == 0 && r == (int) d[1]) n[r * cols + (c + dx + cols) % cols] = s.charAt(i);
            // Adding rows before % sends an upward move from row 0 to the bottom row.
            if (dx == 0 && c == (int) d[0]) n[(r + dy + rows) % rows * cols + c] = s.charAt(i);
        }
        return new String(n);
    }

    private boolean solved(String s) {
        boolean rowsOne = true, colsOne = true;
        for (int i = 0; i < s.length(); i++) {
            // rowsOne needs each cell to match its row's first cell, and colsOne needs it to match
            // its column's top cell.
            rowsOne &= s.charAt(i) == s.charAt(i / cols * cols);
            colsOne &= s.charAt(i) == s.charAt(i % cols);
        }
        return rowsOne || colsOne;
    }

    @Test
    public void dragsRowsAndColumnsUntilOneColourEach() {
        tapStart();
        RubikPuzzle level = (RubikPuzzle) loadLevel(7);
        cols = level.mTileSprites.length;
        rows = level.mTileSprites[0].length;
        List<float[]> drags = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            drags.add(new float[]{0.5f, r + 0.5f, 1.5f, r + 0.5f});
            drags.add(new float[]{1.5f, r + 0.5f, 0.5f, r + 0.5f});
        }
        for (int c = 0; c < cols; c++) {
            drags.add(new float[]{c + 0.5f, 0.5f, c + 0.5f, 1.5f});
            drags.add(new float[]{c + 0.5f, 1.5f, c + 0.5f, 0.5f});
        }
        String s = "";
        // Ids are joined one per cell, so string positions match cells only while each id is one
        // character.
        for (int i = 0; i < cols * rows; i++) s += level.mTileSprites[i % cols][i / cols].id;
        Map<String, String> prev = new HashMap<>();
        prev.put(s, "");
        ArrayDeque<String> queue = new ArrayDeque<>();
        for (; !solved(s); s = queue.poll()) {
            for (float[] d : drags) {
                if (prev.putIfAbsent(shift(s, d), s) == null) queue.add(shift(s, d));
            }
        }
        List<String> path = new ArrayList<>();
        for (; !s.isEmpty(); s = prev.get(s)) path.add(0, s);
        for (int i = 1; i < path.size(); i++) {
            for (float[] d : drags) {
                if (!shift(path.get(i - 1), d).equals(path.get(i))) continue;
                assertFalse(nextButtonCalled());
                levelDrag(d[0], d[1], d[2], d[3]);
                break;
            }
        }
        // Solved from the start: a tap (its release) runs the win check.
        if (path.size() == 1) levelTap(0.5f, 0.5f);
        assertTrue(nextButtonCalled());
    }
}
