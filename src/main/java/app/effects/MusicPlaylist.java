/*
 * Keeps a shuffled play order of track numbers and, while enabled, passes the next one to
 * MusicPlayer.playTrack with fading whenever the player is neither fading nor playing.
 * shuffleTracks must run first to build order, and advance then cycles through it, wrapping to the
 * start.
 */
package app.effects;

import app.util.tables.SeedRandom;

public final class MusicPlaylist {
    private static boolean enabled;
    private static int index;
    private static int currentTrack;
    private static int[] order;

    public static void advance() {
        // Nothing advances while a fade is pending or a track is still playing, so calling this
        // every frame moves on only after a track ends.
        if (enabled && order != null && (index < 0 || (!MusicPlayer.isFading() && !MusicPlayer.isTrackPlaying()))) {
            currentTrack = order[index++];
            if (index >= order.length) {
                index = 0;
            }
            MusicPlayer.playTrack(currentTrack, true);
        }
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void shuffleTracks(int[] tracks) {
        order = new int[tracks.length];

        int j;
        int slot;
        for (j = 0; j < order.length; j++) {
            order[j] = -1;
        }

        // The first track stays first; the others go into random free slots.
        order[0] = tracks[0];
        int skip = 0;

        for (j = 1; j < tracks.length; j++) {
            // skip selects the skip-th free slot. With 4 tracks and j = 1 the free slots are 1, 2
            // and 3, and a random byte mod 3 chooses among them; the inner loop steps over every
            // filled slot along the way.
            skip = SeedRandom.nextByte() % (tracks.length - j);
            slot = -1;

            for (int k = 0; k <= skip; k++) {
                slot++;

                while (order[slot] >= 0) {
                    slot++;
                }
            }

            order[slot] = tracks[j];
        }

        index = 0;
        currentTrack = -1;
    }
}
