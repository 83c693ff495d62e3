package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.obnevo.worldpuzzlefull.GameTest;

import org.junit.Test;

import java.lang.reflect.Field;

public class MarbleBallsTest extends GameTest {

    @Test
    public void dragsGatherEachColourOnOneRing() throws Exception {
        tapStart();
        assertTrue(loadLevel(20) instanceof MarbleBalls);
        frames(11000); // shown solved for 10 s, then scrambled
        assertFalse(nextButtonCalled());
        int[][] s = state();
        // Each round brings more colour-2 balls onto ring 0 until it holds a single colour-3 ball.
        for (int n = 0, y; n < 40 && (y = count(s[0])) > 1; n++, s = state()) {
            int[] m = find(s, y, 1);
            if (m == null) m = find(s, y, 2);
            for (int j = 0; j < m.length; j++) turn(j % 2, m[j]);
        }
        int i = 0;
        while (s[0][i] != 3) i++;
        turn(0, 19 - i); // that ball to slot 19, the one ring 0 shares with ring 1's slot 4
        assertTrue(nextButtonCalled());
    }

    @Test
    public void tapOnTheBackgroundReportsItsReleaseHandled() {
        tapStart();
        assertTrue(loadLevel(20) instanceof MarbleBalls);
        frames(11000);
        float x = screenX(347), y = screenY(293); // the middle of ring 0
        ui().onTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        assertTrue(ui().onTouchEvent(event(MotionEvent.ACTION_UP, x, y)));
    }

    /** Ball colours by ring and slot, read from the level. */
    private static int[][] state() throws Exception {
        Field f = MarbleBalls.class.getDeclaredField("mGameMatrix");
        f.setAccessible(true);
        MarbleBalls.BallSprite[][] m = (MarbleBalls.BallSprite[][]) f.get(level());
        int[][] s = new int[2][20];
        for (int r = 0; r < 2; r++)
            for (int i = 0; i < 20; i++) s[r][i] = m[r][i].color;
        return s;
    }

    private static int count(int[] ring) {
        int n = 0;
        for (int c : ring) if (c == 3) n++;
        return n;
    }

    /** As MarbleBalls.rotate: slot i goes to i + k; ring 0's slots 4 and 19 are ring 1's 19 and 4. */
    private static int[][] rot(int[][] s, int r, int k) {
        int[][] t = {s[0].clone(), s[1].clone()};
        for (int i = 0; i < 20; i++) t[r][(i + k) % 20] = s[r][i];
        t[1 - r][4] = t[r][19];
        t[1 - r][19] = t[r][4];
        return t;
    }

    /** Turns {ring 0, ring 1, ...}, depth pairs, that leave fewer than want colour-3 balls on ring 0. */
    private static int[] find(int[][] s, int want, int depth) {
        for (int a = 0; a < 20; a++)
            for (int b = 1; b < 20; b++) {
                int[][] t = rot(rot(s, 0, a), 1, b);
                int[] more = depth > 1 ? find(t, want, depth - 1) : count(t[0]) < want ? new int[0] : null;
                if (more != null) {
                    int[] m = new int[more.length + 2];
                    m[0] = a;
                    m[1] = b;
                    System.arraycopy(more, 0, m, 2, more.length);
                    return m;
                }
            }
        return null;
    }

    /**
     * Drags the ball left of a ring's centre (ring 0 slot 11, ring 1 slot 1: touch angles -8 and -9 degrees)
     * 18 * k degrees round, which turns the ring so that slot i goes to i + k.
     */
    private static void turn(int ring, int k) {
        float cx = ring == 0 ? 347 : 667;
        double a = Math.toRadians(ring == 0 ? -8 : -9), b = a + Math.toRadians(18 * k);
        levelDrag(cx - 226 * (float) Math.cos(a), 293 - 226 * (float) Math.sin(a),
                cx - 226 * (float) Math.cos(b), 293 - 226 * (float) Math.sin(b));
    }
}
