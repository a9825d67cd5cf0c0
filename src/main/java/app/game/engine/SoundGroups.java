/*
 * Loads and unloads three fixed sets of sound ids as groups, and plays sounds only while temp
 * option flag 1 is set. Group 0 uses uiSoundIds, group 1 ambientSoundIds and group 2
 * actionSoundIds. One bit per group in enabledGroups keeps enableGroup and disableGroup from
 * loading or unloading a set twice.
 */
package app.game.engine;

import app.audio2.AudioEngine;
import game.minesweeper.OptionFlags;

public final class SoundGroups {
    private static int enabledGroups;
    private static final int[] uiSoundIds = {46, 47, 44, 45, 50, 51, 48, 49, 43};
    private static final int[] actionSoundIds = {53, 54, 59, 60, 57, 58, 11, 12, 9, 10, 15, 16, 13, 14, 8, 2, 3, 0, 1, 6, 7, 4, 5, 17, 29, 30, 27, 28, 33, 34, 31, 32, 26, 20, 21, 18, 19, 24, 25, 22, 23};
    private static final int[] ambientSoundIds = {35, 36, 41, 42, 39, 40, 52, 37, 38, 64, 65, 62, 63, 68, 69, 66, 67, 61, 55, 56};

    public static int queryChannel(int soundId, int volume) {
        // Returns whatever AudioEngine.play returns, or 0 without playing while temp option flag 1
        // is clear.
        return OptionFlags.isTempFlag(1) ? AudioEngine.play(soundId, volume) : 0;
    }

    public static void clearGroups() {
        // Only forgets which groups are enabled; loaded sounds are neither stopped nor unloaded.
        enabledGroups = 0;
    }

    public static void enableGroup(int i) {
        if (isGroupEnabled(i)) {
            return;
        }
        // The bit is set before the group number is checked, so any number other than 0 to 2 marks
        // itself enabled and loads nothing.
        enabledGroups |= 1 << i;
        if (i == 0) {
            for (int index = 0; index < uiSoundIds.length; index++) {
                AudioEngine.load(uiSoundIds[index]);
            }
            return;
        }
        if (i == 1) {
            for (int index = 0; index < ambientSoundIds.length; index++) {
                AudioEngine.load(ambientSoundIds[index]);
            }
        } else {
            if (i != 2) {
                return;
            }
            for (int index = 0; index < actionSoundIds.length; index++) {
                AudioEngine.load(actionSoundIds[index]);
            }
        }
    }

    /**
     * Covers groups 0 to 2 only.
     */
    public static void disableAll() {
        for (int i = 0; i < 3; i++) {
            if (isGroupEnabled(i)) {
                disableGroup(i);
            }
        }
    }

    public static void disableGroup(int i) {
        if (isGroupEnabled(i)) {
            enabledGroups &= ~(1 << i);
            if (i == 0) {
                for (int index = 0; index < uiSoundIds.length; index++) {
                    // Stops every playing instance of the sound before unloading it.
                    AudioEngine.stopAllOf(uiSoundIds[index]);
                    AudioEngine.unload(uiSoundIds[index]);
                }
                return;
            }
            if (i == 1) {
                for (int index = 0; index < ambientSoundIds.length; index++) {
                    AudioEngine.stopAllOf(ambientSoundIds[index]);
                    AudioEngine.unload(ambientSoundIds[index]);
                }
                return;
            }
            if (i != 2) {
                return;
            }
            for (int index = 0; index < actionSoundIds.length; index++) {
                AudioEngine.stopAllOf(actionSoundIds[index]);
                AudioEngine.unload(actionSoundIds[index]);
            }
        }
    }

    public static int queryLevel(int i) {
        // Same as queryChannel but with the volume fixed at 256.
        return OptionFlags.isTempFlag(1) ? AudioEngine.play(i, 256) : 0;
    }

    public static void stopSound(int i) {
        AudioEngine.stop(i);
    }

    private static boolean isGroupEnabled(int i) {
        return (enabledGroups & (1 << i)) != 0;
    }
}
