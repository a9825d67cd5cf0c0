/*
 * Picks a sound at random from small fixed pools and plays it through SoundGroups, which stays
 * silent unless its session flag is set. Each pick multiplies the pool length by
 * LcgRandom.nextShort and shifts right by 16, treating the draw as a 16-bit fraction. For a pool
 * of 3 and a draw of 0x8000 it selects index 1.
 */
package app.leaderboard;

import app.tables2.LcgRandom;

// ═════════════════════════════════════════════════════════════════════════════
// RandomSounds
// ═════════════════════════════════════════════════════════════════════════════

public final class RandomSounds {

    // Sound-pool arrays — indices into SoundGroups.play(sound, volume)
    // A slot holding -1 plays nothing
    private static final int[] hitSounds   = { 0x0d, 0x0e, 0x08 };
    /**
     * Half the slots are -1, so a pick landing there plays nothing.
     */
    private static final int[] bounceSounds = { 0x0c, 0x09, 0x0a, 0x0f, 0x10,
            -1, -1, -1, -1, -1 };
    private static final int[] coinSounds  = { 0x01, 0x06, 0x07 };
    private static final int[] jumpSounds  = { 0x15, 0x12, 0x13 };
    private static final int[] swipeSounds = { 0x04, 0x05, 0x11 };
    private static final int[] blockSounds = { 0x1d, 0x1e, 0x1b };
    private static final int[] popSounds   = { 0x1c, 0x21, 0x22 };
    private static final int[] handleSounds = { 0x23, 0x24, 0x29, 0x2a };

    public static void playRandomBounce() {
        // Always plays at volume 0x100.
        int sound = bounceSounds[bounceSounds.length * LcgRandom.nextShort() >> 16];
        if (sound != -1) SoundGroups.play(sound, 0x100);
    }

    public static void playRandomHit(int volume) {
        int sound = hitSounds[RandomSounds.hitSounds.length * LcgRandom.nextShort() >> 16];
        if (sound != -1) SoundGroups.play(sound, volume);
    }

    public static int randomHandle() {
        // Returns what SoundGroups.getVolume returns for the chosen sound, which plays it at
        // volume 0x100, or -1 for an empty slot.
        int sound = handleSounds[RandomSounds.handleSounds.length * LcgRandom.nextShort() >> 16];
        return sound != -1 ? SoundGroups.getVolume(sound) : -1;
    }

    public static void playRandomCoin(int volume) {
        int sound = coinSounds[coinSounds.length * LcgRandom.nextShort() >> 16];
        if (sound != -1) SoundGroups.play(sound, volume);
    }

    public static void playRandomJump(int volume) {
        int sound = jumpSounds[jumpSounds.length * LcgRandom.nextShort() >> 16];
        if (sound != -1) SoundGroups.play(sound, volume);
    }

    public static void playRandomSplash(int volume) {
        playRandomBlock(volume); // same sound pool as block
    }

    public static void playRandomSwipe(int volume) {
        int sound = swipeSounds[swipeSounds.length * LcgRandom.nextShort() >> 16];
        if (sound != -1) SoundGroups.play(sound, volume);
    }

    public static void playRandomBlock(int volume) {
        int sound = blockSounds[blockSounds.length * LcgRandom.nextShort() >> 16];
        if (sound != -1) SoundGroups.play(sound, volume);
    }

    public static void playRandomPop(int volume) {
        int sound = popSounds[popSounds.length * LcgRandom.nextShort() >> 16];
        if (sound != -1) SoundGroups.play(sound, volume);
    }
}
