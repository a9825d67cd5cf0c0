/*
 * Tracks which of ten KeyState codes are held and turns fresh presses and releases into scene
 * calls. It sends them to GameDirector when GameLoop.currentState is 0 and to MainScene when it is
 * 2. init must run before poll, because it creates both flag arrays that poll writes.
 */
package app.leaderboard;

import app.input.touch.KeyState;
import app.loop.GameLoop;
import app.scene.GameDirector;
import app.scene.MainScene;

public final class AchievementTracker {

    private static boolean[] unlocked;
    private static boolean[] pending;

    /**
     * Key codes passed to KeyState. A code's position here is the index given to the scene
     * handlers and used in both flag arrays, so the ten entries must match the array size set in
     * init.
     */
    private static final int[] thresholds = { 8, 0x10, 0x20, 0x40, 1, 4, 0x4000, 0x8000, 0x800, Integer.MIN_VALUE + 1 };

    public static void init() {
        unlocked = new boolean[10];
        pending  = new boolean[10];
        clearPending();
    }

    public static boolean isUnlocked(int index) {
        return unlocked[index];
    }

    public static void clearPending() {
        for (int i = 0; i < 10; i++) {
            unlocked[i] = false;
            pending[i] = false;
        }
    }

    /** Polls KeyState for each monitored key and forwards presses and releases to the active scene. */
    public static void poll() {
        for (int i = 0; i < thresholds.length; i++) {
            // Keeps the previous poll's held state before this poll changes it.
            pending[i] = unlocked[i];
            if (!KeyState.isDown(thresholds[i]))
                unlocked[i] = false;

            if (KeyState.isJustPressed(thresholds[i])) {
                if (GameLoop.currentState == 0) GameDirector.onKeyPress(i);
                if (GameLoop.currentState == 2) MainScene.setMode(i);
                unlocked[i] = true;
            }
            if (KeyState.isJustReleased(thresholds[i])) {
                if (GameLoop.currentState == 0) GameDirector.onKeyRelease(i);
                if (GameLoop.currentState == 2) MainScene.setPaused(i);
                unlocked[i] = false;
            }
        }
    }
}
