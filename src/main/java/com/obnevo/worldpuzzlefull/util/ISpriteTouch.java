package com.obnevo.worldpuzzlefull.util;

import com.obnevo.worldpuzzlefull.levels.Sprite;

/**
 * Gets the touches of a sprite, in level units.
 */
public interface ISpriteTouch {
    boolean onTouchEvent(int action, float x, float y, float x2, float y2, int pointerCount, Sprite sprite);
}
