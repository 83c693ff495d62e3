/*
 * Drags splash-screen pieces by touch. freePoint samples a piece every 10 units from (5, 5) for a
 * point where the level reports that same piece and no visible SButton covers it; dragTo grabs the
 * piece there and keeps that offset, so the piece's corner lands on the target. One test scatters
 * a piece, drags top-row pieces near home over up to four rounds, and expects all of them home and
 * a win; the other expects a piece dropped far away to stay put.
 */
package com.obnevo.worldpuzzlefull.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.angle.AngleObject;
import com.obnevo.worldpuzzlefull.GameTest;
import com.obnevo.worldpuzzlefull.SButton;

import org.junit.Test;

public class SplashLevelTest extends GameTest {

    /** A point of the piece that neither another piece nor a corner button covers, or null. */
    private static float[] freePoint(SplashLevel splash, Sprite piece) {
        for (float dx = 5; dx < piece.w; dx += 10)
            for (float dy = 5; dy < piece.h; dy += 10)
                if (splash.getSpriteByPos(piece.x + dx, piece.y + dy) == piece
                        && !underButton(screenX(piece.x + dx), screenY(piece.y + dy)))
                    return new float[]{dx, dy};
        return null;
    }

    private static boolean underButton(float x, float y) {
        for (AngleObject o : ui().mChilds) {
            if (o instanceof SButton && ((SButton) o).isVisible() && ((SButton) o).in(x, y))
                return true;
        }
        return false;
    }

    private static void dragTo(SplashLevel splash, Sprite piece, float x, float y) {
        float[] p = freePoint(splash, piece);
        levelDrag(piece.x + p[0], piece.y + p[1], x + p[0], y + p[1]);
        frames(300);
    }

    @Test
    public void piecesDraggedHomeWinTheLevel() {
        tapStart();
        SplashLevel splash = (SplashLevel) level();
        assertEquals(2048, splash.mDataTexture.mWidth);
        assertTrue(splash.mDataTexture.mHWTextureID >= 0);

        SplashLevel.SplashSprite first = splash.mGridPuzzles[0][0];
        dragTo(splash, first, first.finalX + 300, first.finalY + 150);
        assertTrue(first.distanceToHome() >= 100);

        // Pieces that are covered in one round are skipped and tried again in the next; the rounds
        // stop once the level has won.
        for (int round = 0; round < 4 && !nextButtonCalled(); round++)
            for (int rx = 0; rx < 4; rx++) { // pieces not covered first
                SplashLevel.SplashSprite piece = splash.mGridPuzzles[rx][0];
                if (piece.distanceToHome() > 0 && freePoint(splash, piece) != null)
                    dragTo(splash, piece, piece.finalX - piece.shiftX + 20, piece.finalY - piece.shiftY - 30);
            }
        for (int rx = 0; rx < 4; rx++)
            assertEquals(0, splash.mGridPuzzles[rx][0].distanceToHome(), 0);
        assertTrue(nextButtonCalled());
    }

    @Test
    public void pieceDroppedFarFromHomeStays() {
        tapStart();
        SplashLevel splash = (SplashLevel) level();
        SplashLevel.SplashSprite piece = splash.mGridPuzzles[1][0];
        dragTo(splash, piece, piece.finalX + 250, piece.finalY - 190);
        assertEquals(piece.finalX + 250, piece.x + piece.shiftX, 0.5f);
        assertFalse(nextButtonCalled());
    }
}
