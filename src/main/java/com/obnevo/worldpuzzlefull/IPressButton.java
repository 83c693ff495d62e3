package com.obnevo.worldpuzzlefull;

/**
 * Told when a button (or an overlay acting as one) is pressed.
 */
public interface IPressButton {
    void itemPressed(int id, SButton button);
}
