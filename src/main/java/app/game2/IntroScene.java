/*
 * Plays the intro animations one after another, and under the last one fades in blinking text,
 * then waits for key 1 to leave to game loop state 2. load and unload pair the textures, music,
 * touch region and camera-track changes. update advances in fixed 4 ms steps, then draws. Pressing
 * key 1 during an earlier animation fades out and jumps to the last animation; pressing it on the
 * last one fades out and ends the intro.
 */
package app.game2;

import app.anim.Animation;
import app.game.engine.MusicPlayer;
import app.game.engine.SlideTransition;
import app.graphics2.FontData;
import app.graphics2.GraphicsBridge;
import app.graphics2.TextureStore;
import app.input2.KeyState;
import app.input2.TouchInput;
import app.timing.FrameLimiter;
import app.timing.GameClock;
import app.timing.GameLoop;
import app.tables.AngleTable;
import app.tables.StringTable;

/**
 * Intro sequence.
 *
 * Plays the intro animations at startup, including timing,
 * skip handling, and return to the main flow after the
 * animation ends.
 */
public final class IntroScene
{
    // Loads intro animations and sounds.
    public static void load()
    {
        TouchInput.setRegions(0, touchRegions);

        step = -1;
        textFade = 0;
        finished = false;

        TextureStore.loadRange(623, 41);

        MusicPlayer.play(1, 49152);

        // The array parallels animationIds. Each animation gets its inverse camera track applied
        // here, and unload applies the forward track again.
        animations = new Animation[animationIds.length];

        for (int i = 0; i < animationIds.length; i++)
        {
            animations[i] = Animation.load(animationIds[i]);
            animations[i].applyCameraTrackInverse();
        }

        SlideTransition.start(1, 1, 100);

        skipRequested = false;

        // Resetting the clock here keeps the loading time from being simulated.
        lastTime = GameClock.now();
        timeAccumulator = 0L;
    }

    // Releases intro resources.
    public static void unload()
    {
        MusicPlayer.stopTrack();
        MusicPlayer.stopMusic();

        for (int i = 0; i < animationIds.length; i++)
        {
            animations[i].applyCameraTrack();
            animations[i] = null;
        }

        animations = null;

        TextureStore.unloadRange(623, 41);
        TouchInput.setRegions(-1, null);
    }

    // Intro loop.
    public static void update()
    {
        long now = GameClock.now();
        long timeDelta = now - lastTime;

        // Clamps long stalls to 500 ms, at most 125 steps of 4 ms.
        if (timeDelta > 500L)
        {
            timeDelta = 500L;
        }

        lastTime = now;
        timeAccumulator += timeDelta;

        while (timeAccumulator >= 4L)
        {
            SlideTransition.update(4);

            if (step == animations.length - 1)
            {
                // The text fades in by 400 per step, so it reaches 65536 after 164 steps (about
                // 656 ms). Only after that does the blink counter start running.
                textFade += 400;

                if (textFade > 65536)
                {
                    textFade = 65536;
                    blinkTimer += 4;
                }
            }

            if (!SlideTransition.isActive() && !finished)
            {
                if (step >= 0)
                {
                    animations[step].update(4);
                }

                // From -1, the first step starts the music track and shows animation 0. Later
                // steps advance only when the current animation has finished and no skip is
                // pending.
                if ((step < 0 || animations[step].isFinished()) && step < (animationIds.length - 1))
                {
                    if (step < 0)
                    {
                        MusicPlayer.playTrack(0, false);

                        step++;
                    }
                    else
                    {
                        if (!skipRequested)
                        {
                            step++;
                        }
                    }
                }

                // After a skip, jump to the last animation once faded out.
                if (skipRequested && SlideTransition.isComplete())
                {
                    skipRequested = false;
                    step = animations.length - 1;

                    SlideTransition.start(1, 1, 100);
                }
            }

            timeAccumulator -= 4L;
        }

        GraphicsBridge.setColor(0);
        GraphicsBridge.fillScreen();

        if (step >= 0)
        {
            animations[step].centerSprites();
        }

        if (textFade > 0)
        {
            // The counter grows by 4 per 4 ms step, so bit 512 keeps the text hidden and then
            // shown for about 512 ms each.
            if ((blinkTimer & 512) > 0)
            {
                // textFade maps to an angle of 0 to 90 (65536 * 90 >> 16 = 90), and its cosine
                // times the line height sets how far above 480 the text sits.
                int textY = 480 - (AngleTable.cosine((textFade * 90) >> 16) * FontData.lineHeight[1] >> 16);

                // The text is centred: a width of 300 gives (854 - 300) >> 1 = 277.
                int textX = 854 - FontData.measureText(StringTable.getString(0), 1);

                GraphicsBridge.drawText(textX >> 1, textY, StringTable.getString(0), 1);
            }
        }

        SlideTransition.draw();

        if (!finished)
        {
            // Skip logic begins here.
            if (!SlideTransition.isActive())
            {
                if (KeyState.isPressedThisFrame(1))
                {
                    // Skip requested.
                    MusicPlayer.requestStop();

                    SlideTransition.start(1, 2, 100);

                    // On the last animation, a skip ends the intro; on earlier ones, it fades out
                    // and then jumps to the last animation in the step loop.
                    if (step == animations.length - 1)
                    {
                        finished = true;
                    }
                    else
                    {
                        skipRequested = true;
                    }
                }
            }
        }
        else
        {
            if (!SlideTransition.isActive())
            {
                // Leaves only after the closing fade-out has finished.
                GameLoop.setState(2, 0);
            }
        }

        MusicPlayer.tick((int)timeDelta);

        FrameLimiter.limitFrameRate();
    }

    /**
     * GameClock reading taken at the previous update, used for the frame delta.
     */
    private static long lastTime;

    // Time not yet simulated, in ms.
    private static long timeAccumulator;

    // Set when the intro is leaving.
    private static boolean finished;

    // Index of the animation playing; -1 before the first.
    private static int step;

    // Fade-in of the text under the last animation, 0 to 65536.
    private static int textFade;

    // Blink counter for the text.
    private static int blinkTimer;

    // Set when a skip waits for the fade-out.
    private static boolean skipRequested;

    /**
     * Loaded animations indexed like animationIds; null outside load and unload.
     */
    private static Animation[] animations;

    // Touch region record.
    private static int[] touchRegions = {3, 0, 0, 65535, 65535, 1, 0};

    // Ids of the intro animations.
    private static final short[] animationIds =
    {
        -9637,
        -26954,
        12918,
        31480,
        30203,
        16727
    };
}
