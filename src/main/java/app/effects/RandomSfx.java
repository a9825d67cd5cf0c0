/*
 * Picks one sound id at random from a fixed list for each category and plays it through
 * SoundEffects, which plays nothing while sound is disabled. The index is length * nextWord >> 16,
 * which scales a random word to a slot in the list, and an entry of -1 means no sound is played.
 */
package app.effects;

import app.util.tables.SeedRandom;

public final class RandomSfx {
    private static final int[] jumpSounds = {13, 14, 8};
    /**
     * Half of the ten slots are -1, so a click is silent whenever one of those slots is drawn.
     */
    private static final int[] clickSounds = {12, 9, 10, 15, 16, -1, -1, -1, -1, -1};
    private static final int[] pickupSounds = {1, 6, 7};
    private static final int[] hurtSounds = {21, 18, 19};
    private static final int[] explosionSounds = {4, 5, 17};
    private static final int[] coinSounds = {29, 30, 27};
    private static final int[] stepSounds = {28, 33, 34};
    private static final int[] loopSounds = {35, 36, 41, 42};

    public static void playRandomClick() {
        // With 10 entries and a word of 32768, the index is 10 * 32768 >> 16 = 5, which lands on a
        // -1 entry.
        int sound = clickSounds[clickSounds.length * SeedRandom.nextWord() >> 16];
        if (sound != -1) {
            SoundEffects.startSound(sound, 256);
        }
    }

    public static void playRandomJump(int volume) {
        // The -1 check has an effect only for lists that contain -1, and this list has none.
        int sound = jumpSounds[jumpSounds.length * SeedRandom.nextWord() >> 16];
        if (sound != -1) {
            SoundEffects.startSound(sound, volume);
        }
    }

    public static int startRandomLoop() {
        // Unlike the other methods, this one plays at full volume 256 and returns the handle from
        // SoundEffects.startSoundFull, which is 0 while sound is off.
        int sound = loopSounds[loopSounds.length * SeedRandom.nextWord() >> 16];
        return sound != -1 ? SoundEffects.startSoundFull(sound) : -1;
    }

    public static void playRandomPickup(int volume) {
        int sound = pickupSounds[pickupSounds.length * SeedRandom.nextWord() >> 16];
        if (sound != -1) {
            SoundEffects.startSound(sound, volume);
        }
    }

    public static void playRandomHurt(int volume) {
        int sound = hurtSounds[hurtSounds.length * SeedRandom.nextWord() >> 16];
        if (sound != -1) {
            SoundEffects.startSound(sound, volume);
        }
    }

    public static void playRandomFallback(int volume) {
        // Draws from the same three coin ids as playRandomCoin.
        playRandomCoin(volume);
    }

    public static void playRandomExplosion(int volume) {
        int sound = explosionSounds[explosionSounds.length * SeedRandom.nextWord() >> 16];
        if (sound != -1) {
            SoundEffects.startSound(sound, volume);
        }
    }

    public static void playRandomCoin(int volume) {
        int sound = coinSounds[coinSounds.length * SeedRandom.nextWord() >> 16];
        if (sound != -1) {
            SoundEffects.startSound(sound, volume);
        }
    }

    public static void playRandomStep(int volume) {
        int sound = stepSounds[stepSounds.length * SeedRandom.nextWord() >> 16];
        if (sound != -1) {
            SoundEffects.startSound(sound, volume);
        }
    }
}
