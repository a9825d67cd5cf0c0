package app.leaderboard;

import app.tables2.LcgRandom;

// ═════════════════════════════════════════════════════════════════════════════
// Playlist
// ═════════════════════════════════════════════════════════════════════════════

public final class Playlist {

    private static boolean shuffleEnabled;
    private static int[] order;
    private static int position;
    private static int currentIndex;

    /**
     * Waits for the current track to finish, then plays the next one
     * from the shuffle order.
     */
    public static void advance() {
        // Nothing happens until shuffle is on and an order has been built.
        if (!shuffleEnabled || order == null) return;
        // Waits while a crossfade is pending or the current track still plays, so each track
        // finishes before the next.
        if (position >= 0 && (MusicPlayer.isCrossfading() || MusicPlayer.isCurrentPlaying()))
            return;

        currentIndex = order[position++];
        // Wraps so the order repeats endlessly.
        if (position >= order.length) {
            position = 0;
        }
        MusicPlayer.playTrack(currentIndex, true);
    }

    public static void setShuffleEnabled(boolean enabled) {
        shuffleEnabled = enabled;
    }

    /**
     * Builds a play order from the given track indices: the first one stays
     * first, each following one goes into a random free slot.
     */
    public static void shuffleOrder(int[] indices) {
        // Throws on an empty array because indices[0] is read; -1 marks a free slot.
        order = new int[indices.length];
        for (int i = 0; i < order.length; i++)
            order[i] = -1;

        order[0] = indices[0];

        for (int rem = 1; rem < indices.length; rem++) {
            // Picks the slot-th free position among the remaining ones; with 4 tracks, rem=1
            // chooses among 3 free slots.
            int slot = LcgRandom.nextByte() % (indices.length - rem);
            int count = -1;
            // Walks past filled entries so count lands on the (slot+1)-th free slot.
            for (int i = 0; i <= slot; i++) {
                count++;
                while (true) {
                    if (order[count] < 0) break;
                    count++;
                }
            }
            order[count] = indices[rem];
        }

        position = 0;
        currentIndex = -1;
    }
}
