package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

public class MiniGameOnePuzzleTest extends GameTest {

    @Test
    public void copyIntoTheCentreTurnsEveryGreenBlue() {
        tapStart();
        assertTrue(loadLevel(5) instanceof MiniGameOnePuzzle);
        levelDrag(0.5f, 0.5f, 1.5f, 1.5f);
        assertFalse(nextButtonCalled());
        frames(1500);
        assertTrue(nextButtonCalled());
    }

    /** A move that takes nothing lets green take all: the level laughs, resets, and can still be won. */
    @Test
    public void lossLaughsAndResets() {
        tapStart();
        MiniGameOnePuzzle level = (MiniGameOnePuzzle) loadLevel(5);
        levelDrag(0.5f, 0.5f, 1.5f, 0.5f);
        frames(500);
        assertTrue(FieldLayout.sndEvilLaff.isPlaying());
        assertEquals(MiniGameOnePuzzle.GREEN_BALL, level.mGameMatrix[1][1]);
        assertFalse(nextButtonCalled());
        frames(3000);
        for (int x = 0; x < 3; x++) {
            assertArrayEquals(level.mInitMatrix[x], level.mGameMatrix[x]);
        }
        levelDrag(0.5f, 0.5f, 1.5f, 1.5f);
        frames(1500);
        assertTrue(nextButtonCalled());
    }

    /** The shipped level on another board: rows of B (blue), G (green) and . (empty), all tiles. */
    private static MiniGameOnePuzzle loadBoard(String... rows) {
        MiniGameOnePuzzle level = (MiniGameOnePuzzle) loadLevel(5);
        level.p.setProperty("width", "" + rows[0].length());
        level.p.setProperty("height", "" + rows.length);
        for (int y = 0; y < rows.length; y++) {
            level.p.setProperty("init_" + y, rows[y].replace(".", "0,").replace("G", "1,").replace("B", "2,"));
            level.p.setProperty("line_" + y, rows[y].replaceAll(".", "1,"));
        }
        level.load();
        frames(100);
        return level;
    }

    /** Left only jumps that turn fewer than three balls, blue may still make them: the game goes on. */
    @Test
    public void jumpsTurningFewBallsAreMovesToo() {
        tapStart();
        MiniGameOnePuzzle level = loadBoard(".BG...B", "GGG...G");
        levelDrag(1.5f, 0.5f, 0.5f, 0.5f); // copy: the greens beside it turn blue
        frames(2500); // green takes the blue on the right; blue's balls are shut in, two cells from (3,0)
        assertEquals(MiniGameOnePuzzle.GREEN_BALL, level.mGameMatrix[6][0]);
        assertFalse(FieldLayout.sndEvilLaff.isPlaying());
        levelDrag(1.5f, 0.5f, 3.5f, 0.5f); // jump, turning (2,0) and (2,1)
        frames(1500);
        assertEquals(MiniGameOnePuzzle.BLUE_BALL, level.mGameMatrix[2][1]);
    }
}
