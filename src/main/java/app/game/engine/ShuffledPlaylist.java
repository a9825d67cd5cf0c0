/*
 * Keeps a shuffled order of track indexes and, while enabled, starts the next one with a crossfade
 * whenever the music player is idle. shuffle builds the order and must run before playNext has
 * anything to play.
 */
package app.game.engine;

import app.tables.LcgRandom;

public final class ShuffledPlaylist {
    private static boolean enabled;
    private static int shuffleIndex;
    private static int lastPicked;
    private static int[] shuffledOrder;

    public static void playNext() {
        if(!enabled || shuffledOrder == null) {
            return;
        }
        // Waits while a track is playing or a change is queued, so repeated calls start the next
        // track only after the current one has ended.
        if(shuffleIndex >= 0 && (MusicPlayer.isCrossfading() || MusicPlayer.isPlaying())) {
            return;
        }
        lastPicked = shuffledOrder[shuffleIndex++];
        // Wraps to the start, so the same order repeats.
        if(shuffleIndex >= shuffledOrder.length) {
            shuffleIndex = 0;
        }

        MusicPlayer.playTrack(lastPicked, true);
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static void shuffle(int[] tracks) {
        shuffledOrder = new int[tracks.length];

        int i;
        for(i = 0; i < shuffledOrder.length; ++i) {
            shuffledOrder[i] = -1;
        }

        // the first track keeps its place, every other one goes into a random free slot
        shuffledOrder[0] = tracks[0];

        for(i = 1; i < tracks.length; ++i) {
            // skip counts free slots to pass over; free slots left equal length minus i, so four
            // tracks at i = 1 leave slots 1 to 3, and a skip of 1 picks slot 2.
            int skip = LcgRandom.nextByte() % (tracks.length - i);
            int slot = -1;

            int pick;
            for(pick = 0; pick <= skip; ++pick) {
                // Free slots hold -1, so track values must be non-negative for a filled slot to be
                // skipped.
                for(++slot; shuffledOrder[slot] >= 0; ++slot) {
                    ;
                }
            }

            shuffledOrder[slot] = tracks[i];
        }

        shuffleIndex = 0;
        lastPicked = -1;
    }
}
