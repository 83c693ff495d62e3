/*
 * Solves fifteen-puzzle levels through real drags: slideUntil searches layout strings
 * breadth-first for the fewest slides to a layout the predicate accepts, then replays each slide
 * as a drag and checks that no win comes early. One test aims at the level's finish matrix with
 * sound off; the other accepts any layout whose rows each sum to zero in tile values.
 */
package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.GameTest;
import com.obnevo.worldpuzzlefull.Settings;

import org.junit.Test;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class FifteenPuzzleTest extends GameTest {

    @Test
    public void dragsTilesIntoOrderAndWinsSilentlyWithSoundOff() {
        tapStart();
        FifteenPuzzle level = (FifteenPuzzle) loadLevel(1);
        Settings.USE_SOUND = false;
        slideUntil(level, layout(level.mFinishMatrix)::equals);
        assertTrue(nextButtonCalled());
        assertFalse(FieldLayout.sndOuch.isPlaying());
    }

    @Test
    public void zeroSumRowsWin() {
        tapStart();
        FifteenPuzzle level = (FifteenPuzzle) loadLevel(23);
        int cols = level.mGameMatrix.length;
        slideUntil(level, s -> {
            for (int row = 0, sum = 0; row < s.length() / cols; row++, sum = 0) {
                for (int i = row * cols; i < row * cols + cols; i++) {
                    // Layout digits name tiles from 1, so '3' reads mTileSprites[2].value; the
                    // blank '0' adds nothing to the row.
                    sum += s.charAt(i) == '0' ? 0 : level.mTileSprites[s.charAt(i) - '1'].value;
                }
                if (sum != 0) return false;
            }
            return true;
        });
        assertTrue(nextButtonCalled());
    }

    /** A layout as a string, cells row by row, '0' the blank. */
    private static String layout(int[][] matrix) {
        String s = "";
        // The matrix is indexed [column][row], so i % length is the column; each value must be one
        // digit for string positions to match cells.
        for (int i = 0; i < matrix.length * matrix[0].length; i++) s += matrix[i % matrix.length][i / matrix.length];
        return s;
    }

    /** Slides tiles the fewest times until the layout is solved, found by breadth-first search. */
    private static void slideUntil(FifteenPuzzle level, Predicate<String> solved) {
        int cols = level.mGameMatrix.length;
        String start = layout(level.mGameMatrix);
        Map<String, String> prev = new HashMap<>();
        prev.put(start, "");
        ArrayDeque<String> queue = new ArrayDeque<>();
        String goal = start;
        for (; !solved.test(goal); goal = queue.poll()) {
            int b = goal.indexOf('0');
            // These are the blank's neighbours above, below, left and right, with -1 marking a
            // side past the row's edge; rows past the board are dropped next. With four columns
            // and b = 4 they are 0, 8, -1 and 5.
            for (int t : new int[]{b - cols, b + cols, b % cols > 0 ? b - 1 : -1, b % cols < cols - 1 ? b + 1 : -1}) {
                if (t < 0 || t >= goal.length()) continue;
                char[] n = goal.toCharArray();
                n[b] = n[t];
                n[t] = '0';
                // putIfAbsent keeps the first parent seen, so each layout is queued once and prev
                // holds a shortest-path tree.
                if (prev.putIfAbsent(new String(n), goal) == null) queue.add(new String(n));
            }
        }
        List<String> path = new ArrayList<>();
        for (String s = goal; !s.isEmpty(); s = prev.get(s)) path.add(0, s);
        for (int i = 1; i < path.size(); i++) {
            int t = path.get(i).indexOf('0'), b = path.get(i - 1).indexOf('0');
            assertFalse(nextButtonCalled());
            // The drag runs from the cell the tile leaves, which the next layout shows blank, to
            // the old blank; +0.5 aims at cell centres.
            levelDrag(t % cols + 0.5f, t / cols + 0.5f, b % cols + 0.5f, b / cols + 0.5f);
        }
        // Already solved: a tap on a tile beside the blank runs the win check.
        int b = goal.indexOf('0'), t = b % cols > 0 ? b - 1 : b + 1;
        if (path.size() == 1) levelTap(t % cols + 0.5f, t / cols + 0.5f);
    }
}
