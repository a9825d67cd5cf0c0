/*
 * Loads and unloads three fixed sets of sound indices through AudioManager and gates every play on
 * session flag 1. One bit per group in smallGroup records which sets are loaded. The checks in
 * enableGroup and disableGroup make repeated calls no-ops, so a set is loaded once until it is
 * disabled.
 */
package app.leaderboard;

import app.game.progress.ProgressFlags;
import audio.sound.AudioManager;

public final class SoundGroups {

    // ── Data ────────────────────────────────────────────────────────────────
    private static int smallGroup;                   // bitmask of open groups

    private static final int[] smallGroup2 = { 0x2e, 0x2f, 0x2c, 0x2d, 0x32,
            0x33, 0x30, 0x31, 0x2b }; // sounds 46,47,44,45,50,51,48,49,43

    private static final int[] largeGroup  = { 0x35, 0x36, 0x3b, 0x3c, 0x39,
            0x3a, 0x0b, 0x0c, 0x09, 0x0a, 0x0f, 0x10, 0x0d, 0x0e, 0x08, 0x02, 0x03,
            0x00, 0x01, 0x06, 0x07, 0x04, 0x05, 0x11, 0x1d, 0x1e, 0x1b, 0x1c, 0x21,
            0x22, 0x1f, 0x20, 0x1a, 0x14, 0x15, 0x12, 0x13, 0x18, 0x19, 0x16, 0x17 };

    private static final int[] mediumGroup = { 0x23, 0x24, 0x29, 0x2a, 0x27,
            0x28, 0x34, 0x25, 0x26, 0x40, 0x41, 0x3e, 0x3f, 0x44, 0x45, 0x42, 0x43,
            0x3d, 0x37, 0x38 };

    // ── Play helpers ────────────────────────────────────────────────────────

    public static int play(int soundIdx, int volume) {
        // Returns 0 when sound is off, which SoundSlot treats as no stream.
        return ProgressFlags.hasSessionFlag(1) ? AudioManager.play(soundIdx, volume) : 0;
    }

    // ── Group management ────────────────────────────────────────────────────

    public static void reset() {
        // Clears the bits only; nothing is unloaded, and a later enableGroup loads the set again.
        smallGroup = 0;
    }

    public static void enableGroup(int group) {
        if (isGroupEnabled(group)) return;
        // The bit is set before loading; a group number other than 0 to 2 sets a bit but loads
        // nothing.
        SoundGroups.smallGroup |= 1 << group;
        switch (group) {
        case 0:
                for (int i = 0; i < smallGroup2.length; i++) {
                    AudioManager.load(smallGroup2[i]);
                }
                break;
            case 1:
                for (int i = 0; i < mediumGroup.length; i++) {
                    AudioManager.load(mediumGroup[i]);
                }
                break;
            case 2:
                for (int i = 0; i < largeGroup.length; i++) {
                    AudioManager.load(largeGroup[i]);
                }
                break;
        }
    }

    public static void reapplyGroups() {
        // Unloads every loaded group and clears its bit; nothing is reloaded here.
        for (int group = 0; group < 3; group++) {
            if (isGroupEnabled(group)) {
                disableGroup(group);
            }
        }
    }

    public static void disableGroup(int group) {
        if (!isGroupEnabled(group)) return;
        SoundGroups.smallGroup &= ~(1 << group);
        switch (group) {
        case 0:
                for (int i = 0; i < smallGroup2.length; i++) {
                    // Stops playing instances before the sound is unloaded.
                    AudioManager.stopAllOf(smallGroup2[i]);
                    AudioManager.unload(smallGroup2[i]);
                }
                break;
            case 1:
                for (int i = 0; i < mediumGroup.length; i++) {
                    AudioManager.stopAllOf(mediumGroup[i]);
                    AudioManager.unload(mediumGroup[i]);
                }
                break;
            case 2:
                for (int i = 0; i < largeGroup.length; i++) {
                    AudioManager.stopAllOf(largeGroup[i]);
                    AudioManager.unload(largeGroup[i]);
                }
                break;
        }
    }

    // ── Misc ────────────────────────────────────────────────────────────────

    public static int getVolume(int soundIdx) {
        // Plays the sound at volume 0x100 under the same flag check as play and returns that
        // call's result.
        return ProgressFlags.hasSessionFlag(1) ? AudioManager.play(soundIdx, 0x100) : 0;
    }

    public static void stop(int streamId) {
        AudioManager.stop(streamId);
    }

    private static boolean isGroupEnabled(int group) {
        return (smallGroup & (1 << group)) != 0;
    }
}
