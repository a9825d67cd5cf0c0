/*
 * Plays background music in three sets, loading one SoundPool handle per file when playState
 * switches set. playTrack either starts a track at once or, while one is audible, marks a
 * crossfade. update then fades the current track, stops it and, once crossfadeTimer runs out,
 * starts nextTrack. Volume is the product of masterVolume, fullVolume and the fade level, and
 * tracks start only while session flag 2 is set.
 */
package app.leaderboard;

import app.game.progress.ProgressFlags;
import app.tables2.LcgRandom;
import audio.sound.AudioManager;
import audio.sound.SoundPool;

// ═════════════════════════════════════════════════════════════════════════════
// MusicPlayer
// ═════════════════════════════════════════════════════════════════════════════

public final class MusicPlayer {

    private static String[] splashFiles  = { "Splash.mp3" };
    private static boolean[] splashLooping = { false };
    private static String[] titleFiles   = { "Title.mp3" };
    private static boolean[] titleLooping = { true };
    private static String[] levelFiles   = { "Level1.mp3", "Level2.mp3", "Level3.mp3" };
    private static boolean[] levelLooping = { false, false, false };

    /**
     * 0 means nothing is loaded, -1 follows unloadTracks, and 1 to 3 name the loaded set.
     */
    private static int currentState = 0;
    private static int[] trackHandles;
    private static boolean stopRequested;
    private static boolean crossfading;
    private static int masterVolume;
    private static int fadeRemaining;
    private static int fullVolume;
    private static boolean musicEnabled;
    private static int currentTrack;
    private static int lastTrack;

    private static int crossfadeTimer;
    private static int nextTrack;

    // ── Lifecycle ───────────────────────────────────────────────────────────

    public static void unloadTracks() {
        if (trackHandles != null && MusicPlayer.currentState > 0) {
            for (int i = 0; i < trackHandles.length; i++)
                SoundPool.pausePlayer(i);
            SoundPool.releaseAll();
            MusicPlayer.currentState = 0;
            trackHandles = null;
            // Ending at -1 keeps update idle and lets any later playState load afresh.
            MusicPlayer.currentState = -1;
        }
    }

    /** Handles the fade-out and cross-fade timers. */
    public static void update(int dtMs) {
        if (MusicPlayer.currentState <= 0) return;
        if (!crossfading && !stopRequested) return;

        // The fade level starts at 0x10000 and loses 140 per millisecond, so a full fade lasts
        // about 469 ms.
        fadeRemaining -= dtMs * 0x8c;
        if (fadeRemaining > 0 && isTrackPlaying(currentTrack)) {
            if (musicEnabled) applyVolume(currentTrack);
            return;
        }

        stopRequested = false;
        if (currentTrack >= 0) {
            SoundPool.pausePlayer(trackHandles[currentTrack]);
            currentTrack = -1;
        }
        if (crossfading) {
            crossfadeTimer -= dtMs;
            if (crossfadeTimer < 0) {
                // currentTrack is -1 here, so playTrack takes the immediate branch and clears
                // crossfading.
                playTrack(nextTrack, false);
                applyVolume(nextTrack);
            }
        }
    }

    // ── Public play methods ──────────────────────────────────────────────────

    public static void playState(int state, int volume) {
        MusicPlayer.masterVolume = volume;
        fullVolume = 0x10000;
        musicEnabled = ProgressFlags.hasSessionFlag(2);
        // Volume and the enabled flag are refreshed even when the set is unchanged; only the
        // reload is skipped.
        if (MusicPlayer.currentState == state) return;

        currentTrack = -1;
        crossfading = false;
        stopRequested = false;

        switch (state) {
            case 1: loadTracks(splashFiles, splashLooping); break;
            case 2: loadTracks(titleFiles,  titleLooping);  break;
            case 3: loadTracks(levelFiles,  levelLooping);  break;
        }
        MusicPlayer.currentState = state;
    }

    public static void playTrack(int trackIdx, boolean forceCrossfade) {
        // Crossfades when forced or when the current track is still audible; otherwise the new
        // track starts straight away.
        if ((MusicPlayer.currentTrack >= 0 || forceCrossfade) && musicEnabled
                && (forceCrossfade || isCurrentPlaying())) {
            // Start a crossfade to the new track
            crossfading = true;
            // A forced change to a track with a positive duration waits 1500 ms after the fade and
            // plays one of two sounds picked by a random bit.
            if (forceCrossfade && SoundPool.getDuration3(trackHandles[trackIdx]) > 0) {
                crossfadeTimer = 0x5dc;
                if ((LcgRandom.nextByte() & 1) == 0)
                    AudioManager.play(0x30, 0x50);
                else
                    AudioManager.play(0x31, 0x50);
            } else {
                crossfadeTimer = 0;
            }
            nextTrack = trackIdx;
        } else {
            // Immediately jump to new track
            crossfading = false;
            MusicPlayer.currentTrack = trackIdx;
            lastTrack = trackIdx;
            // Full fade level, so applyVolume gives masterVolume itself.
            fadeRemaining = 0x10000;
            if (musicEnabled) {
                SoundPool.rewind(trackHandles[MusicPlayer.currentTrack]);
                SoundPool.startPlayer(trackHandles[MusicPlayer.currentTrack]);
                applyVolume(MusicPlayer.currentTrack);
            }
        }
    }

    // ── Internal ────────────────────────────────────────────────────────────

    private static void loadTracks(String[] files, boolean[] looping) {
        trackHandles = new int[files.length];
        for (int i = 0; i < files.length; i++) {
            // -1 asks SoundPool to loop and 0 to play once.
            int loop = looping[i] ? -1 : 0;
            trackHandles[i] = SoundPool.play("audio/music/" + files[i], loop);
        }
    }

    public static void syncEnabled() {
        if (ProgressFlags.hasSessionFlag(2)) {
            if (!musicEnabled) {
                musicEnabled = true;
                if (lastTrack >= 0) {}
            }
        } else if (musicEnabled) {
            // Turning the session flag off stops the current track; turning it on does not restart
            // one.
            stopTrack();
            musicEnabled = false;
        }
    }

    private static void applyVolume(int trackIdx) {
        if (currentTrack >= 0) {
            // With fullVolume and fadeRemaining both 0x10000, the shift by 32 yields masterVolume;
            // at a fade level of 0x8000 the result is halved.
            int vol = (int) ((long) fullVolume * fadeRemaining * masterVolume >> 32);
            SoundPool.setVolume3(trackHandles[trackIdx], vol);
        }
    }

    public static void stopTrack() {
        if (currentTrack >= 0) {
            SoundPool.pausePlayer(trackHandles[currentTrack]);
            currentTrack = -1;
        }
    }

    /**
     * Only the current track can report playing, and only while music is enabled.
     */
    private static boolean isTrackPlaying(int trackIdx) {
        return musicEnabled && currentTrack >= 0 && currentTrack == trackIdx
                ? SoundPool.isPlaying3(trackHandles[trackIdx]) : false;
    }

    public static void requestStop()  { stopRequested = true; }

    public static boolean isCurrentPlaying() {
        return currentTrack >= 0 ? isTrackPlaying(currentTrack) : false;
    }

    public static boolean isCrossfading() { return crossfading; }
}
