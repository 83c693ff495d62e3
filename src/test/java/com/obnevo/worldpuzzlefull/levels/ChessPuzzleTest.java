/*
 * These tests play level 4 as ChessPuzzle by dragging figures between cell centres. Some tests use
 * the stored level. Others load changed parameters through loadWith: sprite definitions under sp:
 * keys, row-by-row init_r lines, extra rows, and under_atack. Each test then checks
 * mGameMatrix[col][row] to see whether a drag was taken or refused.
 */
package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;


public class ChessPuzzleTest extends GameTest {

    @Test
    public void knightReachesGoal() {
        tapStart();
        assertTrue(loadLevel(4) instanceof ChessPuzzle);
        // The knight moves (0,0) to (1,2), then (1,2) to (2,0), which is the goal.
        levelDrag(0.5f, 0.5f, 1.5f, 2.5f);
        frames(300);
        assertFalse(nextButtonCalled());
        levelDrag(1.5f, 2.5f, 2.5f, 0.5f);
        frames(300);
        assertTrue(nextButtonCalled());
    }

    @Test
    public void refusesKnightMovedLikeRook() {
        tapStart();
        ChessPuzzle level = (ChessPuzzle) loadLevel(4);
        levelDrag(0.5f, 0.5f, 2.5f, 0.5f);
        frames(300);
        // After the refused drag, the knight is still on (0,0), (2,0) is empty and the figure has
        // not moved.
        assertEquals(3, level.mGameMatrix[0][0]);
        assertEquals(0, level.mGameMatrix[2][0]);
        assertEquals(0f, level.mGameFigures.get(0).x, 0f);
        assertFalse(nextButtonCalled());
    }

    @Test
    public void queenStopsAtFigures() throws Exception {
        tapStart();
        // The queen (5) starts on (0,0), with blocking figures on (1,0) and (0,1).
        ChessPuzzle level = loadWith(4, "sp:fig_5", "1,1,1,1,0,128,64,-64,5", "init_0", "5,3,0", "init_1", "3,0,0");
        levelDrag(0.5f, 0.5f, 2.5f, 0.5f);
        frames(300);
        // The straight moves right and down are refused because each passes over a blocking
        // figure.
        levelDrag(0.5f, 0.5f, 0.5f, 2.5f);
        frames(300);
        assertEquals(0, level.mGameMatrix[2][0]);
        assertEquals(0, level.mGameMatrix[0][2]);
        // The diagonal to (2,2) is free, so the queen arrives there.
        levelDrag(0.5f, 0.5f, 2.5f, 2.5f);
        assertEquals(5, level.mGameMatrix[2][2]);
    }

    @Test
    public void rookAndKingMoveAndAttack() throws Exception {
        tapStart();
        // The rook (2) starts on (0,0) and figure 12 on (2,2), with the under_atack rule on.
        ChessPuzzle level = loadWith(4, "sp:fig_2", "1,1,1,1,0,128,64,-64,2", "sp:fig_12", "1,1,1,1,0,128,64,-64,12",
                "init_0", "2,0,0", "init_2", "0,0,12", "under_atack", "true");
        levelDrag(0.5f, 0.5f, 0.5f, 1.5f);
        // The rook's move down to (0,1) is taken.
        assertEquals(2, level.mGameMatrix[0][1]);
        levelDrag(2.5f, 2.5f, 2.5f, 1.5f); // the rook holds row 1
        frames(300);
        assertEquals(0, level.mGameMatrix[2][1]);
        // A sideways step on row 2 is not attacked, so figure 12 reaches (1,2).
        levelDrag(2.5f, 2.5f, 1.5f, 2.5f);
        assertEquals(12, level.mGameMatrix[1][2]);
    }

    /** A black bishop moved from (2,0) to (0,2); the black knight on (1,3) shields (2,4) from it. */
    @Test
    public void bishopAttackStopsAtFigures() throws Exception {
        tapStart();
        // Five rows are used: figure 10 starts on (2,0), figure 3 on (0,3) and figure 9 on (1,3).
        ChessPuzzle level = loadWith(4, "sp:fig_9", "1,1,1,1,0,128,64,-64,9", "sp:fig_10", "1,1,1,1,0,128,64,-64,10",
                "height", "5", "under_atack", "true", "init_0", "0,0,10", "init_3", "3,9,0", "init_4", "0,0,0",
                "finish_3", "0,0,0", "finish_4", "0,0,0", "line_3", "1,1,1", "line_4", "1,1,1",
                "tile_3", "0,0,0", "tile_4", "0,0,0");
        levelDrag(2.5f, 0.5f, 0.5f, 2.5f);
        assertEquals(10, level.mGameMatrix[0][2]);
        levelDrag(0.5f, 3.5f, 2.5f, 4.5f);
        // Even with under_atack on, figure 3 may land on (2,4).
        assertEquals(3, level.mGameMatrix[2][4]);
    }

    @Test
    public void emptyFillWithoutHighlightTakesMoves() {
        tapStart();
        ChessPuzzle level = (ChessPuzzle) loadLevel(4);
        // Both fields are set after loading, and the knight's first move must still be taken
        // without winning.
        level.mHighLightTarget = false;
        level.mCheckEmptyFill = true;
        levelDrag(0.5f, 0.5f, 1.5f, 2.5f);
        frames(300);
        assertEquals(3, level.mGameMatrix[1][2]);
        assertFalse(nextButtonCalled());
    }
}
