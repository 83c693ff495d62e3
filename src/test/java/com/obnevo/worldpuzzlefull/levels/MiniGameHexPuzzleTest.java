package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

public class MiniGameHexPuzzleTest extends GameTest {

    /** Drags between hex cell centres: rows 0.75 units apart, odd rows shifted half a cell. */
    private static void drag(int fromCol, int fromRow, int toCol, int toRow) {
        levelDrag(fromCol + fromRow % 2 * 0.5f + 0.5f, fromRow * 0.75f + 0.5f, toCol + toRow % 2 * 0.5f + 0.5f, toRow * 0.75f + 0.5f);
        frames(2500); // the turned balls fade, then the program's yellow moves
    }

    @Test
    public void redOutplaysTheProgramEndingWithADragFromTheCornerCell() {
        tapStart();
        assertTrue(loadLevel(6) instanceof MiniGameHexPuzzle);
        drag(1, 4, 1, 3); // copy; yellow jumps (2,0) to (3,1)
        drag(1, 3, 0, 1); // jump; (0,0) and (1,0) turn red; yellow jumps back to (2,0), turning (1,0)
        assertFalse(nextButtonCalled());
        drag(0, 0, 1, 1); // from the cell beside the Reset button: the last yellows turn red
        assertTrue(nextButtonCalled());
    }

    /** The shipped level with other rows: Y yellow, R red, . an empty cell, x no cell. */
    private static MiniGameHexPuzzle loadBoard(String... rows) {
        MiniGameHexPuzzle level = (MiniGameHexPuzzle) loadLevel(6);
        for (int y = 0; y < rows.length; y++) {
            level.p.setProperty("init_" + y, rows[y].replaceAll("[.x]", "0,").replace("Y", "1,").replace("R", "2,"));
            level.p.setProperty("line_" + y, rows[y].replace("x", "0,").replaceAll("[.YR]", "1,"));
        }
        level.load();
        frames(100);
        return level;
    }

    /** Red fills the board and loses; after the laugh the board is as at the start and red moves first. */
    @Test
    public void afterALossByRedsOwnMoveRedMovesFirst() {
        tapStart();
        MiniGameHexPuzzle level = loadBoard("YYYY", "YYYY", "YYYY", "YYY.", "YYRR");
        drag(3, 4, 3, 3);
        assertTrue(FieldLayout.sndEvilLaff.isPlaying());
        frames(3000);
        for (int x = 0; x < 4; x++) {
            assertArrayEquals(level.mInitMatrix[x], level.mGameMatrix[x]);
        }
        drag(3, 4, 3, 3);
        assertEquals(MiniGameHexPuzzle.RED_BALL, level.mGameMatrix[2][3]);
    }

    /** Red's copy shuts in both colours, the rest of the board out of reach: the game is scored, red wins. */
    @Test
    public void whenNoBallCanReachAFreeCellTheGameIsScored() {
        tapStart();
        MiniGameHexPuzzle level = loadBoard("RRYY", "R.YY", "xxxx", "xxxx", "....");
        drag(0, 1, 1, 1); // copy: (2,0) and (2,1) turn red, six against two
        assertEquals(MiniGameHexPuzzle.RED_BALL, level.mGameMatrix[0][0]);
        assertTrue(nextButtonCalled());
    }

    /** Red left only a jump that turns nothing may still make it: the game goes on. */
    @Test
    public void aJumpTurningNothingIsAMoveToo() {
        tapStart();
        MiniGameHexPuzzle level = loadBoard(".Y..", "..R.", "..xx", "YYY.", ".x.x");
        drag(2, 1, 3, 3); // jump, turning (2,3); yellow copies to (2,4) and takes (2,3) back
        assertEquals(MiniGameHexPuzzle.YELLOW_BALL, level.mGameMatrix[2][4]);
        assertFalse(FieldLayout.sndEvilLaff.isPlaying());
        drag(3, 3, 3, 1); // a jump: (3,3) is left empty
        assertEquals(0, level.mGameMatrix[3][3]);
    }
}
