/*
 * These tests play dice levels 21, 22 and 14, and then the stored sudoku puzzles. Tracks and
 * removals are driven by tapping dice at cell centres. Sudoku boards are solved by a backtracking
 * fill, and each empty cell is then entered by tapping it and the palette die with the right
 * number. Long frame waits come before each nextButtonCalled check.
 */
package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class DiceSudokuPuzzleTest extends GameTest {
    // The only track over levels/14/2, as {col, row}: dice 1 to 5, five times.
    static final int[][] TRACK = {{3, 3}, {3, 2}, {4, 2}, {4, 3}, {4, 4}, {3, 4}, {2, 4}, {1, 4}, {1, 3}, {2, 3},
            {2, 2}, {1, 2}, {1, 1}, {2, 1}, {3, 1}, {4, 1}, {4, 0}, {3, 0}, {2, 0}, {1, 0}, {0, 0}, {0, 1}, {0, 2}, {0, 3}, {0, 4}};

    private static void tapDie(int col, int row) {
        levelTap(col + 0.5f, row + 0.5f);
    }

    @Test
    public void diceSudokuWinsOnlyWhenColumnsToo() {
        tapStart();
        // The levels are opened before level 21 is loaded directly.
        openLevels(21);
        loadLevel(21);
        // The extra die of each row of levels/14/1, but (4,0) for its twin 5 at (3,0): the rows
        // then hold 1 to 6, columns 3 and 4 do not.
        for (int[] die : new int[][]{{4, 0}, {1, 1}, {0, 2}, {5, 3}, {2, 4}, {4, 5}, {6, 6}}) {
            tapDie(die[0], die[1]);
        }
        frames(2500);
        // The rows are right but the columns are not, so the level is not won.
        assertFalse(nextButtonCalled());
        tapDie(4, 0); // back in play
        tapDie(3, 0);
        frames(2500);
        assertTrue(nextButtonCalled());
        tapNext();
        // Level 21 leads to level 22.
        assertEquals(22, Game.pref.getInt("current_level", -1));
    }

    @Test
    public void diceTrackOverEveryDieWins() {
        tapStart();
        openLevels(22);
        loadLevel(22);
        for (int[] die : TRACK) {
            assertFalse(nextButtonCalled());
            tapDie(die[0], die[1]);
        }
        frames(2500);
        assertTrue(nextButtonCalled());
        tapNext();
        // Level 22 leads to a FifteenPuzzle.
        assertTrue(level() instanceof FifteenPuzzle);
    }

    @Test
    public void backTakesTheLastTrackStepBack() {
        tapStart();
        DiceSudokuPuzzle level = (DiceSudokuPuzzle) loadLevel(22);
        for (int i = 0; i < 3; i++) {
            tapDie(TRACK[i][0], TRACK[i][1]);
        }
        // Back removes the third track step at (4,2) but leaves the second at (3,2).
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(0, level.mDiceArray[4][2].frame);
        assertEquals(1, level.mDiceArray[3][2].frame);
        tapDie(4, 2); // the 3 follows the 2 again
        assertEquals(1, level.mDiceArray[4][2].frame);
    }

    @Test
    public void solvesLevelThenStoredPuzzles() throws Exception {
        tapStart();
        DiceSudokuPuzzle level = (DiceSudokuPuzzle) loadLevel(14);
        solve(level);
        frames(2500);
        assertTrue(nextButtonCalled());
        tapNext(); // its button would cover the top row; then the next level's description
        tap(400, 240);

        // The catalog's sudoku entry: level id 144 with the puzzles of sudoku.txt, one after another.
        BufferedReader r = new BufferedReader(new InputStreamReader(game.getAssets().open("sudoku.txt")));
        // The first two lines of sudoku.txt are the first two stored puzzles.
        String first = r.readLine(), second = r.readLine();
        // Level id 144 loads the stored sudoku puzzles in order.
        assertTrue(field().loadLevelExt(field().getLevel(144)));
        level = (DiceSudokuPuzzle) level();
        assertBoard(level, first);
        solve(level);
        frames(2500);
        // Solving the first puzzle brings up the second.
        assertBoard(level, second);
    }

    private static void assertBoard(DiceSudokuPuzzle level, String puzzle) {
        for (int i = 0; i < 81; i++) {
            // Each cell takes two characters: a '0' first means empty, otherwise the second is the
            // digit, so "17" gives 7 and "05" gives 0.
            int given = puzzle.charAt(2 * i) == '0' ? 0 : puzzle.charAt(2 * i + 1) - '0';
            // Cell i lies at column i % 9, row i / 9.
            assertEquals(given, level.mDiceArray[i % 9][i / 9].init);
        }
    }

    /** Solves the givens, then taps each empty cell and the palette die with its number. */
    private static void solve(DiceSudokuPuzzle level) {
        int[] g = new int[81];
        // The givens are copied into a row-major grid, which must be solvable.
        for (int i = 0; i < 81; i++) g[i] = level.mDiceArray[i % 9][i / 9].init;
        assertTrue(fill(g, 0));
        for (int i = 0; i < 81; i++) {
            DiceSudokuPuzzle.DiceSprite cell = level.mDiceArray[i % 9][i / 9];
            if (cell.init != 0) continue;
            levelTap(cell.x + 0.5f, cell.y + 0.5f);
            // The palette die is the DiceSprite with solve 99 and the wanted number.
            for (Sprite s : level.mSpriteCache) {
                if (s instanceof DiceSudokuPuzzle.DiceSprite && ((DiceSudokuPuzzle.DiceSprite) s).solve == 99
                        && ((DiceSudokuPuzzle.DiceSprite) s).number == g[i]) {
                    levelTap(s.x + s.w / 2, s.y + s.h / 2);
                    break;
                }
            }
            assertEquals(g[i], cell.number);
        }
    }

    /**
     * A depth-first backtracking fill runs in row-major order, trying digits 1 to 9 in each empty
     * cell.
     */
    private static boolean fill(int[] g, int i) {
        if (i == 81) return true;
        if (g[i] != 0) return fill(g, i + 1);
        int r = i / 9, c = i % 9;
        for (int d = 1; d <= 9; d++) {
            boolean ok = true;
            for (int k = 0; k < 9 && ok; k++) {
                // The third test finds the 3x3 box: for i = 40 (r 4, c 4) and k 4 it checks (3 +
                // 1) * 9 + 3 + 1 = 40.
                ok = g[r * 9 + k] != d && g[k * 9 + c] != d && g[(r / 3 * 3 + k / 3) * 9 + c / 3 * 3 + k % 3] != d;
            }
            if (ok) {
                g[i] = d;
                if (fill(g, i + 1)) return true;
            }
        }
        // The cell is cleared so that an earlier cell's next digit is tried against an empty cell.
        g[i] = 0;
        return false;
    }
}
