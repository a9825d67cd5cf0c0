/*
 * Tracks, for each of ten key codes, whether the key is down, and forwards presses and releases to
 * the scene or the screen depending on the game loop state. initialize must run before any other
 * method because it creates both flag arrays. sync is then called once per frame and rebuilds the
 * flags from KeyState.
 */
package app.game.engine;

import app.game2.GameScene;
import app.game2.GameScreen;
import app.input2.KeyState;
import app.timing.GameLoop;

public final class AchievementTracker {
    private static boolean[] unlocked;
    private static boolean[] previouslyUnlocked;
    /**
     * Key codes handed to KeyState; array position i is the index used by isUnlocked and passed to
     * the press and release handlers.
     */
    private static final int[] achievementIds = {8, 16, 32, 64, 1, 4, 16384, 32768, 2048, -2147483647};

    public static void initialize() {
        unlocked = new boolean[10];
        previouslyUnlocked = new boolean[10];
        clearFlags();
    }

    public static boolean isUnlocked(int index) {
        return unlocked[index];
    }

    public static void clearFlags() {
        for(int i = 0; i < 10; ++i) {
            unlocked[i] = false;
            previouslyUnlocked[i] = false;
        }

    }

    public static void sync() {
        for(int i = 0; i < achievementIds.length; ++i) {
            // Saves last frame's flag before this frame's press or release can change it.
            previouslyUnlocked[i] = unlocked[i];
            // Drops the flag whenever the key is not held, even when no release event is reported.
            if(!KeyState.isHeld(achievementIds[i])) {
                unlocked[i] = false;
            }

            if(KeyState.isPressedThisFrame(achievementIds[i])) {
                // Handlers receive the index i, not the key code; state 0 routes to the scene,
                // state 2 to the screen, and other states only update the flag.
                if(GameLoop.currentState == 0) {
                    GameScene.onKeyPressed(i);
                }

                if(GameLoop.currentState == 2) {
                    GameScreen.setVolume(i);
                }

                unlocked[i] = true;
            }

            if(KeyState.isReleasedThisFrame(achievementIds[i])) {
                if(GameLoop.currentState == 0) {
                    GameScene.onKeyReleased(i);
                }

                if(GameLoop.currentState == 2) {
                    GameScreen.setMusicVolume(i);
                }

                unlocked[i] = false;
            }
        }

    }
}
