package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class DiceSudokuPuzzleTest extends GameTest {

    @Test
    public void solvesLevelThenStoredPuzzles() throws Exception {
        tapStart();
        DiceSudokuPuzzle level = (DiceSudokuPuzzle) loadLevel(14);
        solve(level);
        frames(2500);
        assertTrue(nextButtonCalled());
        frames(1000);
        tap(400, 30); // Next, whose button would cover the top row, then the level's description
        tap(400, 240);

        // The catalog's sudoku entry: level id 144 with the puzzles of sudoku.txt, one after another.
        BufferedReader r = new BufferedReader(new InputStreamReader(game.getAssets().open("sudoku.txt")));
        String first = r.readLine(), second = r.readLine();
        assertTrue(field().loadLevelExt(field().getLevel(144)));
        level = (DiceSudokuPuzzle) level();
        assertBoard(level, first);
        solve(level);
        frames(2500);
        assertBoard(level, second);
    }

    private static void assertBoard(DiceSudokuPuzzle level, String puzzle) {
        for (int i = 0; i < 81; i++) {
            int given = puzzle.charAt(2 * i) == '0' ? 0 : puzzle.charAt(2 * i + 1) - '0';
            assertEquals(given, level.mDiceArray[i % 9][i / 9].init);
        }
    }

    /** Solves the givens, then taps each empty cell and the palette die with its number. */
    private static void solve(DiceSudokuPuzzle level) {
        int[] g = new int[81];
        for (int i = 0; i < 81; i++) g[i] = level.mDiceArray[i % 9][i / 9].init;
        assertTrue(fill(g, 0));
        for (int i = 0; i < 81; i++) {
            DiceSudokuPuzzle.DiceSprite cell = level.mDiceArray[i % 9][i / 9];
            if (cell.init != 0) continue;
            levelTap(cell.x + 0.5f, cell.y + 0.5f);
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

    private static boolean fill(int[] g, int i) {
        if (i == 81) return true;
        if (g[i] != 0) return fill(g, i + 1);
        int r = i / 9, c = i % 9;
        for (int d = 1; d <= 9; d++) {
            boolean ok = true;
            for (int k = 0; k < 9 && ok; k++) {
                ok = g[r * 9 + k] != d && g[k * 9 + c] != d && g[(r / 3 * 3 + k / 3) * 9 + c / 3 * 3 + k % 3] != d;
            }
            if (ok) {
                g[i] = d;
                if (fill(g, i + 1)) return true;
            }
        }
        g[i] = 0;
        return false;
    }
}
