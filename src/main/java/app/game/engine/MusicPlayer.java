/*
 * Plays background music from three track sets, splash, title and level, with fades and queued
 * track changes. play picks the set and creates one player per track. playTrack either starts a
 * track at once or queues it behind a fade. tick, called with the elapsed time, lowers the fade
 * level, pauses the old track and starts the queued one once its delay has run out. The output
 * level is the product of the caller's volume, a fixed base and the fade level, and music only
 * starts while musicEnabled, read from temp option flag 2.
 */
package app.game.engine;

import app.audio2.AudioEngine;
import app.audio2.MediaPool;
import app.tables.LcgRandom;
import game.minesweeper.OptionFlags;

public final class MusicPlayer {
    private static int volume;
    private static int[] trackHandles;
    private static boolean stopRequested;
    private static int currentIndex;
    private static int lastIndex;
    private static int crossfadeTimer;
    private static boolean crossfading;
    private static int nextIndex;
    private static int baseVolume;
    private static int fadeLevel;
    private static boolean musicEnabled;
    private static String[] splashTracks = {"Splash.mp3"};
    private static boolean[] splashLoops = {false};
    private static String[] titleTracks = {"Title.mp3"};
    private static boolean[] titleLoops = {true};
    private static String[] levelTracks = {"Level1.mp3", "Level2.mp3", "Level3.mp3"};
    private static boolean[] levelLoops = {false, false, false};

    /**
     * 0 before any set is loaded, 1 to 3 for the loaded set, and -1 after stopMusic; tick does
     * nothing at 0 or below.
     */
    private static int currentState = 0;

    public static void stopMusic() {
        if (trackHandles == null || currentState <= 0) return;
        for (int i = 0; i < trackHandles.length; i++) {
            MediaPool.pausePlayer(i);
        }
        MediaPool.releaseAll();
        currentState = 0;
        trackHandles = null;
        currentState = -1;
    }

    public static void tick(int elapsed) {
        if (currentState <= 0) return;
        if (crossfading || stopRequested) {
            // fade out the current track, then start the queued one once the delay has run out
            fadeLevel -= elapsed * 140;
            if(fadeLevel <= 0 || !isTrackActive(currentIndex)) {
                stopRequested = false;
                if(currentIndex >= 0) {
                    MediaPool.pausePlayer(trackHandles[currentIndex]);
                    currentIndex = -1;
                }

                // Only a queued change starts a new track, so a plain requestStop ends with
                // nothing playing; on later ticks fadeLevel stays at or below zero, so the timer
                // keeps counting down here.
                if(crossfading && (crossfadeTimer -= elapsed) < 0) {
                    // currentIndex is -1 at this point, so playTrack takes its immediate branch
                    // and starts the queued track from the beginning at full fade level.
                    playTrack(nextIndex, false);
                    applyVolume(nextIndex);
                }
            } else if(musicEnabled) {
                applyVolume(currentIndex);
            }
        }
    }

    public static void play(int state, int newVolume) {
        volume = newVolume;
        baseVolume = 65536;
        musicEnabled = OptionFlags.isTempFlag(2);
        // Reloads only on a change, so asking for the loaded set again keeps the current players
        // and refreshes just the volume and the enable flag.
        if (currentState != state) {
            currentIndex = -1;
            crossfading = false;
            stopRequested = false;
            switch(state) {
                case 1:
                    loadTracks(splashTracks, splashLoops);
                    break;
                case 2:
                    loadTracks(titleTracks, titleLoops);
                    break;
                case 3:
                    loadTracks(levelTracks, levelLoops);
            }

            currentState = state;
        }

    }

    public static void playTrack(int index, boolean crossfade) {
        // Queues instead of switching when a track is current or a crossfade is asked for,
        // provided music is enabled; the actual switch then happens in tick.
        if ((currentIndex >= 0 || crossfade) && (musicEnabled && (crossfade || isPlaying()))) {
            crossfading = true;
            // A crossfade to a track with a positive duration waits 1500 units after the fade and
            // plays one of two sound effects picked at random; otherwise the queued track starts
            // as soon as the fade ends.
            if(crossfade && MediaPool.getPlayerDuration(trackHandles[index]) > 0) {
                crossfadeTimer = 1500;
                if((LcgRandom.nextByte() & 1) == 0) {
                    AudioEngine.play(48, 80);
                } else {
                    AudioEngine.play(49, 80);
                }
            } else {
                crossfadeTimer = 0;
            }

            nextIndex = index;
        } else {
            crossfading = false;
            currentIndex = index;
            lastIndex = index;
            fadeLevel = 65536;
            if(musicEnabled) {
                MediaPool.rewindPlayer(trackHandles[currentIndex]);
                MediaPool.startPlayer(trackHandles[currentIndex]);
                applyVolume(currentIndex);
            }

        }
    }

    private static void loadTracks(String[] names, boolean[] loops) {
        trackHandles = new int[names.length];

        for(int i = 0; i < names.length; ++i) {
            // -1 is passed for tracks flagged to loop and 0 for the rest.
            int loopCount = loops[i] ? -1 : 0;
            trackHandles[i] = MediaPool.createPlayer("audio/music/" + names[i], loopCount);
        }

    }

    public static void onFeatureChanged() {
        if(OptionFlags.isTempFlag(2)) {
            if(!musicEnabled) {
                musicEnabled = true;
                if(lastIndex >= 0) {
                }
            }
        } else if(musicEnabled) {
            stopTrack();
            musicEnabled = false;
        }

    }

    private static void applyVolume(int index) {
        if(currentIndex >= 0) {
            // three 16.16 fixed-point factors combined
            int level = (int)((long)baseVolume * (long)fadeLevel * (long)volume >> 32);
            MediaPool.setPlayerVolume(trackHandles[index], level);
        }
    }

    public static void stopTrack() {
        if(currentIndex >= 0) {
            MediaPool.pausePlayer(trackHandles[currentIndex]);
            currentIndex = -1;
        }
    }

    private static boolean isTrackActive(int index) {
        // True only for the current track, with music enabled and its player reporting playback.
        return musicEnabled && currentIndex >= 0 && currentIndex == index?MediaPool.isPlayerPlaying(trackHandles[index]):false;
    }

    public static void requestStop() {
        stopRequested = true;
    }

    public static boolean isPlaying() {
        return currentIndex >= 0?isTrackActive(currentIndex):false;
    }

    public static boolean isCrossfading() {
        return crossfading;
    }
}
