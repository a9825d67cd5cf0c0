/*
 * Picks a random sound id from one of several fixed tables and plays it through SoundGroups, which
 * stays silent while the sound option is off. Each method draws one random short, scales it by the
 * table length to get an index, and plays the chosen id, skipping entries of -1.
 */
package app.game.engine;

import app.tables.LcgRandom;

public final class RandomSoundPlayer {
    private static final int[] hitSounds = {13, 14, 8};
    /**
     * Five of the ten slots are -1, and picking one of them makes the call play nothing.
     */
    private static final int[] explosionSounds = {12, 9, 10, 15, 16, -1, -1, -1, -1, -1};
    private static final int[] jumpSounds = {1, 6, 7};
    private static final int[] shootSounds = {21, 18, 19};
    private static final int[] landSounds = {4, 5, 17};
    private static final int[] pickupSounds = {29, 30, 27};
    private static final int[] coinSounds = {28, 33, 34};
    private static final int[] deathSounds = {35, 36, 41, 42};

    public static void playRandomExplosion() {
        // The table length times the random short, shifted down 16 bits, gives the index: length
        // 10 and a short of 40000 give index 6.
        int index = (explosionSounds.length * LcgRandom.nextShort()) >> 16;
        int soundId = explosionSounds[index];
        if (soundId != -1) {
            // Explosions always play at 256, while the other play methods take the volume from the
            // caller.
            SoundGroups.queryChannel(soundId, 256);
        }
    }

    public static void playRandomHit(int volume) {
        int index = (hitSounds.length * LcgRandom.nextShort()) >> 16;
        int soundId = hitSounds[index];
        if (soundId != -1) {
            SoundGroups.queryChannel(soundId, volume);
        }
    }

    public static int pickRandomDeath() {
        int index = (deathSounds.length * LcgRandom.nextShort()) >> 16;
        int soundId = deathSounds[index];
        // Returns the result of SoundGroups.queryLevel, which plays the sound at 256 and returns 0
        // while sound is off; -1 comes back only if a -1 entry is picked.
        return soundId != -1 ? SoundGroups.queryLevel(soundId) : -1;
    }

    public static void playRandomJump(int volume) {
        int index = (jumpSounds.length * LcgRandom.nextShort()) >> 16;
        int soundId = jumpSounds[index];
        if (soundId != -1) {
            SoundGroups.queryChannel(soundId, volume);
        }
    }

    public static void playRandomShoot(int volume) {
        int index = (shootSounds.length * LcgRandom.nextShort()) >> 16;
        int soundId = shootSounds[index];
        if (soundId != -1) {
            SoundGroups.queryChannel(soundId, volume);
        }
    }

    /**
     * Plays from the same table as playRandomPickup.
     */
    public static void playPickupDefault(int volume) {
        playRandomPickup(volume);
    }

    public static void playRandomLand(int volume) {
        int index = (landSounds.length * LcgRandom.nextShort()) >> 16;
        int soundId = landSounds[index];
        if (soundId != -1) {
            SoundGroups.queryChannel(soundId, volume);
        }
    }

    public static void playRandomPickup(int volume) {
        int index = (pickupSounds.length * LcgRandom.nextShort()) >> 16;
        int soundId = pickupSounds[index];
        if (soundId != -1) {
            SoundGroups.queryChannel(soundId, volume);
        }
    }

    public static void playRandomCoin(int volume) {
        int index = (coinSounds.length * LcgRandom.nextShort()) >> 16;
        int soundId = coinSounds[index];
        if (soundId != -1) {
            SoundGroups.queryChannel(soundId, volume);
        }
    }
}
