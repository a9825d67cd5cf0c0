/*
 * Tracks ten logical buttons by polling KeyState once per call to updateKeys, where slot i watches
 * keyCodes[i]. Press and release edges are forwarded by slot index to GameEngine when
 * FrameController.state is 0, or to PlayScene when it is 2, and currentState records the held flag
 * that isPressed reads. initialize must run before any other method, because the state arrays
 * start out null.
 */
package app.effects;

import app.scene2.GameEngine;
import app.scene2.PlayScene;
import e.a.a.a.timing.FrameController;
import input2.KeyState;

public final class ButtonState {
    private static boolean[] currentState;
    private static boolean[] previousState;
    /**
     * Slot i of both state arrays corresponds to keyCodes[i], and the ten entries match the array
     * size of 10 used by initialize and clearStates.
     */
    private static final int[] keyCodes = {8, 16, 32, 64, 1, 4,
                                            16384, 32768, 2048, -2147483647};

    public static void initialize() {
        currentState = new boolean[10];
        previousState = new boolean[10];
        clearStates();
    }

    public static boolean isPressed(int i) {
        return currentState[i];
    }

    public static void clearStates() {
        for (int i = 0; i < 10; i++) {
            currentState[i] = false;
            previousState[i] = false;
        }
    }

    public static void updateKeys() {
        for (int i = 0; i < keyCodes.length; i++) {
            previousState[i] = currentState[i];
            // A key that is no longer down clears its slot even when no release edge was reported.
            if (!KeyState.isDown(keyCodes[i])) {
                currentState[i] = false;
            }
            // A press edge sets the slot after the scene hook runs, so both the hook and isPressed
            // see the same slot index.
            if (KeyState.isPressed(keyCodes[i])) {
                if (FrameController.state == 0) {
                    GameEngine.onKeyDown(i);
                }
                if (FrameController.state == 2) {
                    PlayScene.setInputMode(i);
                }
                currentState[i] = true;
            }
            if (KeyState.isReleased(keyCodes[i])) {
                if (FrameController.state == 0) {
                    GameEngine.onKeyUp(i);
                }
                if (FrameController.state == 2) {
                    PlayScene.setSpeed(i);
                }
                currentState[i] = false;
            }
        }
    }
}
