/*
 * Plays the packing level: a tap turns one tray piece, and two drags pack both pieces, with the
 * win reported only after the second. A further test checks that "sc:" entries with spaces after
 * their commas still load.
 */
package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

import java.util.Properties;

public class PackPuzzleTest extends GameTest {

    @Test
    public void turnsAndPacksBothPieces() {
        tapStart();
        assertTrue(loadLevel(16) instanceof PackPuzzle);
        levelTap(4.25f, 1.75f); // turns piece 1 (half size in the tray)
        levelDrag(4.25f, 0.25f, 0.25f, 0.25f);
        frames(400);
        assertFalse(nextButtonCalled());
        levelDrag(4.75f, 2.25f, 1.75f, 0.75f);
        frames(400);
        assertTrue(nextButtonCalled());
    }

    @Test
    public void loadsCompositesWrittenWithSpacesAfterTheCommas() {
        tapStart();
        // The properties are cloned, so editing the copy leaves the loaded level's properties as
        // they were.
        Properties p = (Properties) loadLevel(16).p.clone();
        for (String k : p.stringPropertyNames())
            if (k.startsWith("sc:")) p.setProperty(k, p.getProperty(k).replace(",", ", "));
        assertTrue(new PackPuzzle(16, 0, field(), p).load());
    }
}
