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

public class FifteenPuzzleTest extends GameTest {

    @Test
    public void dragsTilesIntoOrderAndWinsSilentlyWithSoundOff() {
        tapStart();
        FifteenPuzzle level = (FifteenPuzzle) loadLevel(1);
        Settings.USE_SOUND = false;
        int cols = level.mGameMatrix.length;
        // Layouts as strings, cells row by row, '0' the blank; breadth-first search for the fewest slides.
        String start = "", goal = "";
        for (int i = 0; i < cols * level.mGameMatrix[0].length; i++) {
            start += level.mGameMatrix[i % cols][i / cols];
            goal += level.mFinishMatrix[i % cols][i / cols];
        }
        Map<String, String> prev = new HashMap<>();
        prev.put(start, "");
        ArrayDeque<String> queue = new ArrayDeque<>();
        for (String s = start; !s.equals(goal); s = queue.poll()) {
            int b = s.indexOf('0');
            for (int t : new int[]{b - cols, b + cols, b % cols > 0 ? b - 1 : -1, b % cols < cols - 1 ? b + 1 : -1}) {
                if (t < 0 || t >= s.length()) continue;
                char[] n = s.toCharArray();
                n[b] = n[t];
                n[t] = '0';
                if (prev.putIfAbsent(new String(n), s) == null) queue.add(new String(n));
            }
        }
        List<String> path = new ArrayList<>();
        for (String s = goal; !s.isEmpty(); s = prev.get(s)) path.add(0, s);
        for (int i = 1; i < path.size(); i++) {
            int t = path.get(i).indexOf('0'), b = path.get(i - 1).indexOf('0');
            assertFalse(nextButtonCalled());
            levelDrag(t % cols + 0.5f, t / cols + 0.5f, b % cols + 0.5f, b / cols + 0.5f);
        }
        // Already in order: a tap on the tile left of the blank runs the win check.
        if (path.size() == 1) levelTap(cols - 1.5f, goal.length() / cols - 0.5f);
        assertTrue(nextButtonCalled());
        assertFalse(FieldLayout.sndOuch.isPlaying());
    }
}
