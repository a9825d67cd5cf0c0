/*
 * Plays the title sequence. init loads the six SCENE_IDS timelines and starts the fade-in, update
 * steps them in fixed 4 ms slices and draws the current one, and release undoes init. Scenes play
 * one after another up to the last, where a blinking prompt appears. Pressing key 1 earlier fades
 * out and jumps to the last scene, while pressing it on the last scene fades out and hands over to
 * GameController state 2.
 */
package app.game.loop;

import app.engine.FrameLimiter;
import app.engine.GameController;
import app.engine.GameTimer;
import app.graphics.BitmapFont;
import app.graphics.GlGraphics;
import app.graphics.SpriteManager;
import app.input.KeyState;
import app.input.TouchInput;
import app.math.StringTable;
import app.math.TrigTable;
import app.render.Countdown;
import app.render.MusicPlayer;
import timeline.Timeline;

public final class TitleScene {
    private static long lastTime;
    private static long accumulator;
    private static boolean exiting;
    private static int sceneIndex;
    private static int promptRise;
    private static int blinkTimer;
    private static boolean skipRequested;
    private static Timeline[] scenes;
    private static int[] touchLayout = new int[] {3, 0, 0, 65535, 65535, 1, 0};
    /**
     * Each id is passed to Timeline.load to build one scene; their order is the play order.
     */
    private static final short[] SCENE_IDS = new short[] {-9637, -26954, 12918, 31480, 30203, 16727};

    public static void init() {
        TouchInput.setLayout(0, touchLayout);
        sceneIndex = -1;
        promptRise = 0;
        exiting = false;
        SpriteManager.preloadRange(623, 41);
        MusicPlayer.setState(1, 49152);
        scenes = new Timeline[SCENE_IDS.length];

        for(int index = 0; index < SCENE_IDS.length; ++index) {
            scenes[index] = Timeline.load(SCENE_IDS[index]);
            scenes[index].applyCameraFixed();
        }

        Countdown.start(1, 1, 100);
        skipRequested = false;
        lastTime = GameTimer.now();
        accumulator = 0L;
    }

    public static void release() {
        MusicPlayer.stopTrack();
        MusicPlayer.unloadTracks();

        for(int index = 0; index < SCENE_IDS.length; ++index) {
            scenes[index].applyCameraPixels();
            scenes[index] = null;
        }

        scenes = null;
        SpriteManager.unloadRange(623, 41);
        TouchInput.setLayout(-1, (int[])null);
    }

    public static void update() {
        long now = GameTimer.now();
        long elapsed = now - lastTime;
        if (elapsed > 500L) {
            elapsed = 500L;
        }

        lastTime = now;
        accumulator += elapsed;

        while (accumulator >= 4L) {
            Countdown.tick(4);
            // once the last scene is reached the prompt slides in, then blinks
            if (sceneIndex == scenes.length - 1 && (promptRise += 400) > 65536) {
                promptRise = 65536;
                blinkTimer += 4;
            }

            if (!Countdown.isRunning() && !exiting) {
                if (sceneIndex >= 0) {
                    scenes[sceneIndex].advance(4);
                }

                // A new scene starts when none is shown yet or the current one has finished, but
                // never past the last; the first step also starts the music. A pending skip holds
                // the index where it is.
                if ((sceneIndex < 0 || scenes[sceneIndex].isFinished()) && sceneIndex < SCENE_IDS.length - 1) {
                    if (sceneIndex < 0) {
                        MusicPlayer.playTrack(0, false);
                        ++sceneIndex;
                    } else if (!skipRequested) {
                        ++sceneIndex;
                    }
                }

                // Once the skip's fade-out completes, play jumps to the last scene and fades back
                // in.
                if (skipRequested && Countdown.isFull()) {
                    skipRequested = false;
                    sceneIndex = scenes.length - 1;
                    Countdown.start(1, 1, 100);
                }
            }

            accumulator -= 4L;
        }

        GlGraphics.setColor(0);
        GlGraphics.fillScreen();
        if (sceneIndex >= 0) {
            scenes[sceneIndex].centerSprites();
        }

        // Bit 512 of blinkTimer shows the prompt for 512 ms out of every 1024.
        if (promptRise > 0 && (blinkTimer & 512) > 0) {
            int y = 480 - (TrigTable.getCos(promptRise * 90 >> 16) * BitmapFont.lineHeight[1] >> 16);
            GlGraphics.drawText((800 - BitmapFont.textWidth(StringTable.getString(0), 1)) >> 1, y, StringTable.getString(0), 1);
        }

        Countdown.draw();
        // Key 1 is read only when no fade is running, and while exiting the scene waits for the
        // fade before changing state.
        if (!exiting) {
            if (!Countdown.isRunning() && KeyState.isPressed(1)) {
                MusicPlayer.requestStop();
                Countdown.start(1, 2, 100);
                if (sceneIndex == scenes.length - 1) {
                    exiting = true;
                } else {
                    skipRequested = true;
                }
            }
        } else if (!Countdown.isRunning()) {
            GameController.setState(2, 0);
        }

        MusicPlayer.update((int)elapsed);
        FrameLimiter.limitFrameRate();
    }
}
