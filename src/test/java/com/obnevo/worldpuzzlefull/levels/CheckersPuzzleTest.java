/*
 * These tests play level 12 as CheckersPuzzle by dragging between cell centres, with each
 * coordinate offset by 0.5 into its cell. The frames calls let moves and animations finish before
 * nextButtonCalled is checked. The first tests use the stored level; the others change fields
 * directly or load changed parameters through loadWith.
 */
package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;


public class CheckersPuzzleTest extends GameTest {

    @Test
    public void swapsPiecesInThreeMoves() {
        tapStart();
        assertTrue(loadLevel(12) instanceof CheckersPuzzle);
        // The three moves are (0,0) to (1,0), (2,0) to (0,0), then (1,0) to (2,0).
        levelDrag(0.5f, 0.5f, 1.5f, 0.5f);
        levelDrag(2.5f, 0.5f, 0.5f, 0.5f);
        frames(300);
        // After two of the three moves the level is not yet won.
        assertFalse(nextButtonCalled());
        levelDrag(1.5f, 0.5f, 2.5f, 0.5f);
        frames(300);
        assertTrue(nextButtonCalled());
    }

    @Test
    public void refusesDiagonalAndOccupiedTargets() {
        tapStart();
        CheckersPuzzle level = (CheckersPuzzle) loadLevel(12);
        // A diagonal step and a move two cells along onto an occupied cell are both refused.
        levelDrag(0.5f, 0.5f, 1.5f, 1.5f);
        levelDrag(0.5f, 0.5f, 2.5f, 0.5f);
        frames(300);
        // After both refused drags, the matrix keeps its starting values and the first figure
        // stays at x 0.
        assertEquals(2, level.mGameMatrix[0][0]);
        assertEquals(0, level.mGameMatrix[1][1]);
        assertEquals(6, level.mGameMatrix[2][0]);
        assertEquals(0f, level.mGameFigures.get(0).x, 0f);
    }

    @Test
    public void swapsPiecesWithoutMoveCounter() throws Exception {
        tapStart();
        // With show_moves set to false, the same three moves must still win.
        loadWith(12, "show_moves", "false");
        levelDrag(0.5f, 0.5f, 1.5f, 0.5f);
        levelDrag(2.5f, 0.5f, 0.5f, 0.5f);
        levelDrag(1.5f, 0.5f, 2.5f, 0.5f);
        frames(300);
        assertTrue(nextButtonCalled());
    }

    @Test
    public void emptyFillWithoutHighlightTakesMoves() {
        tapStart();
        CheckersPuzzle level = (CheckersPuzzle) loadLevel(12);
        // The field is set after loading, and the next drag must still move the figure without
        // winning.
        level.mCheckEmptyFill = true;
        levelDrag(0.5f, 0.5f, 1.5f, 0.5f);
        frames(300);
        assertEquals(2, level.mGameMatrix[1][0]);
        assertFalse(nextButtonCalled());
    }

    /** Rule 2 on a 4x3 board: jumps at (2,2) over (1,2) and at (3,0) over (3,1) leave no move. */
    @Test
    public void jumpsGoOnUntilStuckThenStartAgain() throws Exception {
        tapStart();
        // Each init_r line gives one row, column by column, so figures start at (3,0), (3,1),
        // (1,2) and (2,2).
        CheckersPuzzle level = loadWith(12, "width", "4", "move_rules", "2", "min_moves", "5",
                "init_0", "0,0,0,2", "init_1", "0,0,0,2", "init_2", "0,2,2,0",
                "finish_0", "0,0,0,0", "finish_1", "0,0,0,0", "finish_2", "0,0,0,0",
                "line_0", "1,1,1,1", "line_1", "1,1,1,1", "line_2", "1,1,1,1");
        levelDrag(2.5f, 2.5f, 0.5f, 2.5f);
        frames(300);
        assertEquals(0, level.mGameMatrix[1][2]);
        assertFalse(nextButtonCalled());
        // The figure on (3,0) jumps over (3,1); no move is left after that, so the level starts
        // again during the long wait.
        levelDrag(3.5f, 0.5f, 3.5f, 2.5f);
        frames(2500);
        assertFalse(nextButtonCalled());
        // The restart has put the figure back on (3,1).
        assertEquals(2, level.mGameMatrix[3][1]);
        // Started again: the first figure must again be the one on (2,2), and its move is free.
        levelDrag(3.5f, 0.5f, 3.5f, 2.5f);
        frames(300);
        // This drag was refused: (3,2) stays empty because the figure on (2,2) must move first.
        assertEquals(0, level.mGameMatrix[3][2]);
        levelDrag(2.5f, 2.5f, 0.5f, 2.5f);
        assertEquals(2, level.mGameMatrix[0][2]);
        assertEquals("0", level.aMoves.mString);
    }
}
