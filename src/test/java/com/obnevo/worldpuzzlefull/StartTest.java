/*
 * Before any tap, the wait tool shows the start text and no level exists; tapping start loads
 * SplashLevel as level 0, hides the wait tool and stores current_level 0.
 */
package com.obnevo.worldpuzzlefull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.levels.SplashLevel;

import org.junit.Test;

public class StartTest extends GameTest {

    @Test
    public void startPromptThenTapLoadsLevelZero() {
        assertEquals(game.getString(R.string.start_game), ToolWait.mInstance.aMidText.mString);
        assertFalse(ToolWait.isHidden());
        assertNull(level());

        tapStart();

        assertTrue(level() instanceof SplashLevel);
        assertTrue(level().load);
        assertTrue(ToolWait.isHidden());
        assertEquals(0, Game.pref.getInt("current_level", -1));
    }
}
