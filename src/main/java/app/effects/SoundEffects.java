/*
 * Loads and unloads sounds in three groups tracked by bits of groupMask: bit 0 for uiSoundIds, bit
 * 1 for groupOneIds and bit 2 for effectSoundIds. Sounds play only while local flag 1 is set.
 * enableGroup loads a group's ids once, and disableGroup stops every playing instance of each id
 * before unloading it, with the mask making repeated calls do nothing. disableAll walks all three
 * groups.
 */
package app.effects;

import audio.SoundManager;
import game.progress2.FlagBits;

public final class SoundEffects {
    /**
     * reset clears the bits without touching SoundManager, so a later enableGroup loads that
     * group's ids again.
     */
    private static int groupMask;
    private static final int[] uiSoundIds = {46, 47, 44, 45, 50, 51, 48, 49, 43};
    private static final int[] effectSoundIds = {53, 54, 59, 60, 57, 58, 11, 12, 9, 10, 15, 16, 13, 14, 8,
                                                  2, 3, 0, 1, 6, 7, 4, 5, 17, 29, 30,
                                                  27, 28, 33, 34, 31, 32, 26, 20, 21,
                                                  18, 19, 24, 25, 22, 23};
    private static final int[] groupOneIds = {35, 36, 41, 42, 39, 40, 52, 37, 38, 64,
                                               65, 62, 63, 68, 69, 66, 67, 61, 55, 56};

    public static int startSound(int sound, int volume) {
        // Returns the handle from SoundManager.playSound, or 0 while local flag 1 is clear;
        // SoundVoice treats a handle that is not positive as not started.
        return FlagBits.isLocalFlag(1) ? SoundManager.playSound(sound, volume) : 0;
    }

    public static void reset() {
        groupMask = 0;
    }

    public static void enableGroup(int group) {
        if (!isGroupEnabled(group)) {
            groupMask |= 1 << group;
            // A group number outside 0 to 2 still sets a mask bit but loads nothing.
            switch (group) {
                case 0:
                    for (int i = 0; i < uiSoundIds.length; i++) {
                        SoundManager.loadSound(uiSoundIds[i]);
                    }
                    break;
                case 1:
                    for (int i = 0; i < groupOneIds.length; i++) {
                        SoundManager.loadSound(groupOneIds[i]);
                    }
                    break;
                case 2:
                    for (int i = 0; i < effectSoundIds.length; i++) {
                        SoundManager.loadSound(effectSoundIds[i]);
                    }
                    break;
            }
        }
    }

    public static void disableAll() {
        for (int i = 0; i < 3; i++) {
            if (isGroupEnabled(i)) {
                disableGroup(i);
            }
        }
    }

    public static void disableGroup(int group) {
        if (isGroupEnabled(group)) {
            // The bit is cleared before anything is stopped or unloaded, so a repeated call finds
            // the group disabled and returns.
            groupMask &= ~(1 << group);
            switch (group) {
                case 0:
                    for (int i = 0; i < uiSoundIds.length; i++) {
                        SoundManager.stopAllOf(uiSoundIds[i]);
                        SoundManager.unloadSound(uiSoundIds[i]);
                    }
                    break;
                case 1:
                    for (int i = 0; i < groupOneIds.length; i++) {
                        SoundManager.stopAllOf(groupOneIds[i]);
                        SoundManager.unloadSound(groupOneIds[i]);
                    }
                    break;
                case 2:
                    for (int i = 0; i < effectSoundIds.length; i++) {
                        SoundManager.stopAllOf(effectSoundIds[i]);
                        SoundManager.unloadSound(effectSoundIds[i]);
                    }
                    break;
            }
        }
    }

    public static int startSoundFull(int sound) {
        // Same as startSound, but always at full volume 256.
        return FlagBits.isLocalFlag(1) ? SoundManager.playSound(sound, 256) : 0;
    }

    public static void setVolume(int sound) {
        // Stops the playing sound whose handle is passed; SoundVoice uses this to end its voice.
        SoundManager.stopSound(sound);
    }

    private static boolean isGroupEnabled(int group) {
        return (groupMask & (1 << group)) != 0;
    }
}
