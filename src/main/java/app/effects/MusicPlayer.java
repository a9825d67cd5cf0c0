/*
 * Plays background music from three fixed track sets, a splash set, a title set and a level set,
 * which changeState loads through MediaPlayerPool when it switches to state 1, 2 or 3. playTrack
 * either starts a track at once or arms a pending switch. update, called with the elapsed time,
 * then fades the current track's volume down, stops it and, once fadeTimer runs out, starts the
 * pending track. The volume is a fixed-point product of volume, volumeScale and fadeRemaining, and
 * local flag 2 decides whether anything sounds at all.
 */
package app.effects;

import audio.MediaPlayerPool;
import audio.SoundManager;
import game.progress2.FlagBits;
import app.util.tables.SeedRandom;

public final class MusicPlayer {
    private static int volume;
    private static int[] trackHandles;
    private static boolean stopRequested;
    private static int currentTrack;
    private static int lastTrack;
    private static int fadeTimer;
    private static boolean fading;
    private static int pendingTrack;
    private static int volumeScale;
    private static int fadeRemaining;
    private static boolean musicEnabled;
    private static String[] splashFiles = {"Splash.mp3"};
    private static boolean[] splashLoop = {false};
    private static String[] titleFiles = {"Title.mp3"};
    private static boolean[] titleLoop = {true};
    private static String[] levelFiles = {"Level1.mp3", "Level2.mp3", "Level3.mp3"};
    private static boolean[] levelLoop = {false, false, false};
    /**
     * 0 means no set is loaded, 1 to 3 name the loaded set, and stopAll leaves -1; update and
     * stopAll act only while it is positive.
     */
    private static int state = 0;

    public static void stopAll() {
        if (trackHandles != null && state > 0) {
            for (int i = 0; i < trackHandles.length; i++) {
                MediaPlayerPool.stop(i);
            }
            MediaPlayerPool.releaseAll();
            state = 0;
            trackHandles = null;
            currentTrack = -1;
            state = -1;
        }
    }

    public static void update(int dt) {
        if (state > 0 && (fading || stopRequested)) {
            // fadeRemaining starts at 65536 (full) and drops by 140 per unit of dt, so with dt 16
            // it loses 2240 per call and reaches zero after 30 calls. While it is still positive
            // and the current track is still playing, only the volume is lowered.
            if ((fadeRemaining -= dt * 140) > 0 && isPlayingTrack(currentTrack)) {
                if (musicEnabled) {
                    applyVolume(currentTrack);
                }
            } else {
                // Once the fade has run out or the track has stopped by itself, the track is
                // stopped, and any pending switch then waits until fadeTimer drops below zero.
                stopRequested = false;
                if (currentTrack >= 0) {
                    MediaPlayerPool.stop(trackHandles[currentTrack]);
                    currentTrack = -1;
                }
                if (fading && (fadeTimer -= dt) < 0) {
                    // With currentTrack now -1 and fade false, playTrack takes its immediate
                    // branch, so this starts the pending track rather than arming another fade.
                    playTrack(pendingTrack, false);
                    applyVolume(pendingTrack);
                }
            }
        }
    }

    public static void changeState(int newState, int vol) {
        volume = vol;
        // 65536 is 1.0 in the 16.16 fixed point shared by volumeScale and fadeRemaining.
        volumeScale = 65536;
        // Music enablement is read again from local flag 2 on every call, even when the state does
        // not change.
        musicEnabled = FlagBits.isLocalFlag(2);
        if (state != newState) {
            // Forgets the current track and any pending fade before the new set's handles replace
            // the old ones.
            currentTrack = -1;
            fading = false;
            stopRequested = false;
            switch (newState) {
                case 1:
                    loadTracks(splashFiles, splashLoop);
                    break;
                case 2:
                    loadTracks(titleFiles, titleLoop);
                    break;
                case 3:
                    loadTracks(levelFiles, levelLoop);
                    break;
            }
            state = newState;
        }
    }

    public static void playTrack(int track, boolean fade) {
        // The immediate branch runs when nothing is current and no fade was asked for, when music
        // is disabled (then only bookkeeping happens), or when no fade was asked for and nothing
        // is audibly playing. In every other case the switch is deferred to update.
        if ((currentTrack < 0 && !fade) || !musicEnabled || (!fade && !isTrackPlaying())) {
            fading = false;
            currentTrack = track;
            lastTrack = track;
            fadeRemaining = 65536;
            if (musicEnabled) {
                MediaPlayerPool.rewind(trackHandles[currentTrack]);
                MediaPlayerPool.start(trackHandles[currentTrack]);
                applyVolume(currentTrack);
            }
        } else {
            fading = true;
            // A fade into a track with positive duration waits 1500 units of dt after the old
            // track stops, and plays one of two sounds picked by the low bit of a random byte.
            // With a wait of 0, the new track starts on the first update with a positive dt after
            // the old one stops.
            if (fade && MediaPlayerPool.getDuration(trackHandles[track]) > 0) {
                fadeTimer = 1500;
                if ((SeedRandom.nextByte() & 1) == 0) {
                    SoundManager.playSound(48, 80);
                } else {
                    SoundManager.playSound(49, 80);
                }
            } else {
                fadeTimer = 0;
            }
            pendingTrack = track;
        }
    }

    public static void resumeIfEnabled() {
        if (FlagBits.isLocalFlag(2)) {
            if (!musicEnabled) {
                musicEnabled = true;
                if (lastTrack >= 0) {}
            }
        } else if (musicEnabled) {
            // Turning music off stops the current track but keeps lastTrack.
            stopTrack();
            musicEnabled = false;
        }
    }

    private static void loadTracks(String[] files, boolean[] loop) {
        // trackHandles[i] holds the pool handle for files[i], so track numbers given to playTrack
        // index into whichever set was loaded last.
        trackHandles = new int[files.length];
        for (int i = 0; i < files.length; i++) {
            // A looping track passes flags -1 and a one-shot track passes 0.
            int flags = loop[i] ? -1 : 0;
            trackHandles[i] = MediaPlayerPool.acquireAndLoad("audio/music/" + files[i], flags);
        }
    }

    private static void applyVolume(int track) {
        if (currentTrack >= 0) {
            // With volumeScale 65536, fadeRemaining 32768 (halfway through a fade) and volume 200,
            // the product is 2^31 * 200, and shifting it right by 32 gives 100.
            int vol = (int) (((long) volumeScale * fadeRemaining * volume) >> 32);
            MediaPlayerPool.setVolume(trackHandles[track], vol);
        }
    }

    public static void stopTrack() {
        if (currentTrack >= 0) {
            MediaPlayerPool.stop(trackHandles[currentTrack]);
            currentTrack = -1;
        }
    }

    private static boolean isPlayingTrack(int track) {
        // Returns false without asking the pool whenever music is disabled or track is not the
        // current track.
        return musicEnabled && currentTrack >= 0 && currentTrack == track
            ? MediaPlayerPool.isPlaying(trackHandles[track]) : false;
    }

    public static void requestStop() {
        stopRequested = true;
    }

    public static boolean isTrackPlaying() {
        return currentTrack >= 0 ? isPlayingTrack(currentTrack) : false;
    }

    public static boolean isFading() {
        return fading;
    }
}
