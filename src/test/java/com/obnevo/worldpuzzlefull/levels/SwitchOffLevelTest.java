/*
 * Taps two lamps of the switch-off level and expects the win only after the second tap.
 */
package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

public class SwitchOffLevelTest extends GameTest {

    @Test
    public void tapsSwitchEveryLampOff() {
        tapStart();
        assertTrue(loadLevel(19) instanceof SwitchOffLevel);
        levelTap(0.5f, 0.5f);
        frames(300);
        assertFalse(nextButtonCalled());
        levelTap(1.5f, 1.5f);
        frames(300);
        assertTrue(nextButtonCalled());
    }
}
