package com.obnevo.worldpuzzlefull;

import org.junit.Test;

/**
 * The start command (see README): runs Game under Robolectric, taps the start prompt and prints
 * what is on screen.
 */
public class Launch extends GameTest {

    static final String[] BUTTONS = {"", "Reset", "Exit", "Help", "Menu", "Next"};

    @Test
    public void run() {
        System.out.println("Prompt: " + ToolWait.mInstance.aMidText.mString);
        tapStart();
        System.out.println("Level: " + level().getCaption() + " (" + level().getClass().getSimpleName() + ")");
        System.out.println("Description: " + level().description());
        for (com.angle.AngleObject child : ui().mChilds) {
            if (child instanceof SButton && ((SButton) child).isVisible() && ((SButton) child).y >= 0) {
                SButton button = (SButton) child;
                System.out.println("Button " + BUTTONS[button.id] + " at " + (int) button.x + "," + (int) button.y);
            }
        }
    }
}
