/*
 * Plays the intro as a chain of six cutscenes advanced in fixed 4 ms ticks under fade transitions.
 * The first key-1 press fades out and jumps to the last cutscene, and a press on the last one
 * fades out and sets finished. Once that fade ends, control passes to FrameController state 2. On
 * the last cutscene a counter fills and text slides up and blinks; start() must run before
 * update(), and stop() releases the cutscenes and textures.
 */
package app.scene2;

import app.anim2.Cutscene;
import app.effects.MusicPlayer;
import app.effects.Transition;
import e.a.a.a.timing.FrameClock;
import e.a.a.a.timing.FrameController;
import e.a.a.a.timing.FrameLimiter;
import gl.texture.FontTables;
import gl.texture.GraphicsRenderer;
import gl.texture.TextureCache;
import input2.KeyState;
import input2.TouchInput;
import app.util.tables.AngleTable;
import app.util.tables.StringTable;

public final class IntroScreen {
    private static long startTime;
    private static long accumulator;
    private static boolean finished;
    private static int frameIndex;
    private static int fadeLevel;
    /**
     * Raised by 4 per tick once the fade is full, and its bit 512 is used as a blink.
     */
    private static int flags;
    private static Cutscene[] frames;
    private static int[] introOps = {3, 0, 0, '\uffff', '\uffff', 1, 0};
    /**
     * Set by a skip request before the last frame. It holds the frame index until the fade-out
     * completes.
     */
    private static boolean paused;
    private static final short[] frameIds = {-9637, -26954, 12918, 31480, 30203, 16727};

    public IntroScreen() {
    }

    public static void start() {
        TouchInput.setRegions(0, introOps);
        frameIndex = -1;
        fadeLevel = 0;
        finished = false;
        TextureCache.loadRange(623, 41);
        MusicPlayer.changeState(1, 49152);
        frames = new Cutscene[frameIds.length];

        // Each cutscene's camera is switched off on load and switched back on in stop().
        for(int index = 0; index < frameIds.length; ++index) {
            frames[index] = Cutscene.load(frameIds[index]);
            frames[index].deactivateCamera();
        }

        Transition.start(1, 1, 100);
        paused = false;
        startTime = FrameClock.now();
        accumulator = 0L;
    }

    public static void stop() {
        MusicPlayer.stopTrack();
        MusicPlayer.stopAll();

        for(int index = 0; index < frameIds.length; ++index) {
            frames[index].activateCamera();
            frames[index] = null;
        }

        frames = null;
        TextureCache.unloadRange(623, 41);
        TouchInput.setRegions(-1, null);
    }

    public static void update() {
        long now = FrameClock.now();
        long delta = now - startTime;
        if (delta > 500L) {
            delta = 500L;
        }

        startTime = now;

        // Leftover milliseconds below 4 carry into the next frame, and the delta is capped at 500
        // ms.
        for(accumulator += delta; accumulator >= 4L; accumulator -= 4L) {
            Transition.tick(4);
            if (frameIndex == frames.length - 1) {
                // At 400 per tick the fill reaches 65536 after 164 ticks, about 656 ms.
                fadeLevel += 400;
                if (fadeLevel > 65536) {
                    fadeLevel = 65536;
                    flags += 4;
                }
            }

            if (!Transition.isActive() && !finished) {
                if (frameIndex >= 0) {
                    frames[frameIndex].advance(4);
                }

                // Starting from -1, the first move to frame 0 also starts music track 0. Later
                // moves wait for the current cutscene to finish and are held while a skip is
                // pending.
                if (frameIndex < 0 || frames[frameIndex].isFinished()) {
                    if (frameIndex < frameIds.length - 1) {
                        if (frameIndex < 0) {
                            MusicPlayer.playTrack(0, false);
                            ++frameIndex;
                        } else if (!paused) {
                            ++frameIndex;
                        }
                    }
                }

                // A skip request jumps to the last frame once the fade-out completes.
                if (paused && Transition.isFull()) {
                    paused = false;
                    frameIndex = frames.length - 1;
                    Transition.start(1, 1, 100);
                }
            }
        }

        GraphicsRenderer.setColor(0);
        GraphicsRenderer.fillScreen();
        if (frameIndex >= 0) {
            frames[frameIndex].centerSprites();
        }

        // Bit 512 flips every 128 ticks (512 ms), so the text blinks. Its height follows the
        // cosine of 0 to 90 degrees as the fill grows.
        if (fadeLevel > 0 && (flags & 512) > 0) {
            int textY = 752 - (AngleTable.getCosine(fadeLevel * 90 >> 16) * FontTables.ascent[1] >> 16);
            // The text is centered, since the shift applies to the difference: (1280 - width) >>
            // 1.
            GraphicsRenderer.drawText(1280 - FontTables.measureWidth(StringTable.getString(0), 1) >> 1, textY, StringTable.getString(0), 1);
        }

        Transition.render();
        if (!finished) {
            // A key-1 press on the last frame ends the intro. On earlier frames it only requests
            // the skip.
            if (!Transition.isActive() && KeyState.isPressed(1)) {
                MusicPlayer.requestStop();
                Transition.start(1, 2, 100);
                if (frameIndex == frames.length - 1) {
                    finished = true;
                } else {
                    paused = true;
                }
            }
        } else if (!Transition.isActive()) {
            // Control is handed over only after the final fade-out has finished.
            FrameController.setState(2, 0);
        }

        MusicPlayer.update((int)delta);
        FrameLimiter.limitFrame();
    }
}
