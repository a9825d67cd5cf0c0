/*
 * Plays a splash sequence of EffectPlayer animations, one loaded per entry of frameDelays, then
 * hands control to GameLoop state 2. start must run before update; it loads the sprites, music and
 * players. update steps in fixed 4 ms ticks each frame, moves to the next animation when the
 * current one finishes, and draws it. A press mid-sequence fades out and jumps to the last
 * animation, and a press on the last one fades out and ends the splash. stop fast-forwards and
 * drops every player and unloads the sprites.
 */
package app.scene;

import app.effect.EffectPlayer;
import app.input.touch.KeyState;
import app.input.touch.TouchInput;
import app.leaderboard.MusicPlayer;
import app.leaderboard.ScreenTransition;
import app.loop.FrameClock;
import app.loop.FrameLimiter;
import app.loop.GameLoop;
import app.render.sprite.BitmapFont;
import app.render.sprite.Renderer;
import app.render.sprite.SpriteManager;
import app.tables2.StringTable;
import app.tables2.TrigTable;

public final class SplashScreen {

    public static void start() {
        TouchInput.setRegions(0, configArray);
        // -1 means no animation has started; the first tick after the opening fade starts the
        // music and frame 0.
        currentFrame = -1;
        fadeLevel = 0;
        finished = false;
        SpriteManager.loadRange(623, 41);
        MusicPlayer.playState(1, 49152);

        frames = new EffectPlayer[frameDelays.length];

        for (int index = 0; index < frameDelays.length; ++index) {
            frames[index] = EffectPlayer.load(frameDelays[index]);
            frames[index].rewind();
        }

        ScreenTransition.start(1, 1, 100);
        advancePending = false;
        lastTime = FrameClock.getRealTime();
        accumulator = 0L;
        return;

    }

    public static void stop() {
        MusicPlayer.stopTrack();
        MusicPlayer.unloadTracks();

        for (int index = 0; index < frameDelays.length; ++index) {
            frames[index].fastForward();
            frames[index] = null;
        }

        frames = null;
        SpriteManager.unloadRange(623, 41);
        TouchInput.setRegions(-1, null);
        return;

    }

    public static void update() {
        long now = FrameClock.getRealTime();
        long elapsed = now - lastTime;
        if (elapsed > 500L) {
            elapsed = 500L;
        }

        lastTime = now;
        accumulator += elapsed;

        while (accumulator >= 4L) {
            ScreenTransition.tick(4);
            // On the last animation fadeLevel climbs 400 per step and caps at 65536 after 164
            // steps (about 656 ms). From then on flashFlags grows by 4 each step, so bit 0x200
            // flips every 128 steps, every 512 ms, which blinks the prompt.
            if (currentFrame == frames.length - 1) {
                fadeLevel += 400;
                if (fadeLevel > 65536) {
                    fadeLevel = 65536;
                    flashFlags += 4;
                }
            }

            if (!ScreenTransition.isActive() && !finished) {
                if (currentFrame >= 0) {
                    frames[currentFrame].advance(4);
                }

                // Moves to the next animation when the current one finishes, never past the last,
                // and not while a skip is pending.
                if ((currentFrame < 0 || frames[currentFrame].isFinished()) && currentFrame < frameDelays.length - 1) {
                    if (currentFrame < 0) {
                        MusicPlayer.playTrack(0, false);
                        ++currentFrame;
                    } else if (!advancePending) {
                        ++currentFrame;
                    }
                }

                // Once the skip's fade-out completes, jumps to the last animation and fades back
                // in.
                if (advancePending && ScreenTransition.isComplete()) {
                    advancePending = false;
                    currentFrame = frames.length - 1;
                    ScreenTransition.start(1, 1, 100);
                }
            }

            accumulator -= 4L;
        }

        Renderer.setColor(0);
        Renderer.fillScreen();

        if (currentFrame >= 0) {
            frames[currentFrame].centerNodes();
        }

        // Blinking prompt that slides up from the bottom edge as fadeLevel grows
        if (fadeLevel > 0 && (flashFlags & 0x200) > 0) {
            // fadeLevel * 90 >> 16 maps 0 to 65536 onto 0 to 90 for the cosine lookup, and (480 -
            // width) >> 1 centres the text.
            int textY = 320 - (TrigTable.getCos(fadeLevel * 90 >> 16) * BitmapFont.glyphHeight[1] >> 16);
            Renderer.drawText(480 - BitmapFont.textWidth(StringTable.getString(0), 1) >> 1, textY, StringTable.getString(0), 1);
        }

        ScreenTransition.render();
        if (!finished) {
            // A press is ignored during transitions. Otherwise it stops the music and fades out,
            // ending the splash on the last animation and marking a skip on any earlier one.
            if (!ScreenTransition.isActive() && KeyState.isJustPressed(1)) {
                MusicPlayer.requestStop();
                ScreenTransition.start(1, 2, 100);
                if (currentFrame == frames.length - 1) {
                    finished = true;
                } else {
                    advancePending = true;
                }
            }
        } else {
            if (!ScreenTransition.isActive()) {
                GameLoop.setState(2, 0);
            }
        }

        MusicPlayer.update((int)elapsed);
        FrameLimiter.limitFrameRate();
        return;

    }

    private static EffectPlayer[] frames;

    private static int currentFrame;
    private static int fadeLevel;
    private static int flashFlags;
    private static boolean advancePending;
    private static boolean finished;
    private static long lastTime;
    private static long accumulator;
    private static int[] configArray = new int[]{3, 0, 0, 65535, 65535, 1, 0};
    /**
     * One EffectPlayer is loaded per entry, so the array length sets how many animations play.
     */
    private static final short[] frameDelays = new short[]{-9637, -26954, 12918, 31480, 30203, 16727};

}
