/*
 * Three scaling modes, each with a fixed numeric id from 0 to 2.
 */
package com.obnevo.worldpuzzlefull;

public enum ScaleMode {
    Default(0),
    FixedScreen(1),
    Magnetic(2);

    public int id = 0;
    ScaleMode(int id)
    {
        this.id = id;
    }
}
