/*
 * Tracks game time from the monotonic clock minus the time spent paused, and keeps a smoothed
 * frame delta in 16.16 fixed point. tick runs once per frame. While paused it only resumes;
 * otherwise it averages the new step with the three previous deltas. getTime separately hides long
 * stalls between its calls.
 */
package app.engine;

import app.game.FixedMath;

/** Game timer with pause support and a smoothed frame delta. */
public final class GameTimer {
    private static final long LAG_THRESHOLD = 1000;
    private static final long MAX_FRAME_STEP = 16;
    private static final int FRAME_CAP_Q16 = (int) MAX_FRAME_STEP << 16;
    private static final long CACHED = -1;

    private static boolean paused;
    private static long pauseStart;
    private static long lastTick;
    private static long pausedTotal;

    private static int prevDelta1 = FRAME_CAP_Q16;
    private static int prevDelta2 = FRAME_CAP_Q16;
    private static int lastDelta = FRAME_CAP_Q16;

    private static long elapsedOffset;
    private static long cachedTime = CACHED;
    private static long lastElapsed;

    public static long getUnpausedTime() {
        return lastTick - pausedTotal;
    }

    public static void tick() {
        if (paused) {
            resume();
        } else {
            long now = ElapsedClock.elapsedMillis();

            if (!paused) {
                long framePrev = lastTick - pausedTotal;
                long frameNow = now - pausedTotal;

                // pausedTotal cancels out, so this is now minus lastTick, shifted into 16.16.
                long stepQ = (frameNow - framePrev) << 16;
                // In 16.16, 98304 is 1.5 and 262144 is 4. The step is capped at 1.5 times the last
                // delta (never below 16 ms) and then averaged with three earlier deltas. With all
                // deltas at 16 ms and a 100 ms step, the cap is 24 ms and the result is
                // (16+16+16+24)/4 = 18 ms.
                int single = FixedMath.multiplyFixed(lastDelta, 98304);

                if (single < FRAME_CAP_Q16) {
                    single = FRAME_CAP_Q16;
                }

                int clamped = stepQ > single ? single : (int) stepQ;
                int total = lastDelta + prevDelta1 + prevDelta2 + clamped;
                int smooth = FixedMath.divideFixed(total, 262144);

                prevDelta2 = prevDelta1;
                prevDelta1 = lastDelta;
                lastDelta = smooth;
            }

            lastTick = now;
        }
    }

    public static void pause() {
        pauseStart = ElapsedClock.elapsedMillis();
        paused = true;
    }

    public static void resume() {
        lastTick = ElapsedClock.elapsedMillis();
        pausedTotal = pausedTotal + (lastTick - pauseStart);
        paused = false;
    }

    public static long now() {
        return ElapsedClock.elapsedMillis();
    }

    public static long getTime() {
        long t;
        if (cachedTime == CACHED) {
            t = ElapsedClock.elapsedMillis() - elapsedOffset;
            // A gap over 1000 ms is folded into the offset so that time resumes near lastElapsed.
            // For example, lastElapsed 5000 and t 7500 shift the offset by 2500, giving about
            // 5000.
            if (t - LAG_THRESHOLD > lastElapsed) {
                elapsedOffset = elapsedOffset + (t - lastElapsed);
                t = ElapsedClock.elapsedMillis() - elapsedOffset;
            }
            lastElapsed = t;
        } else {
            t = cachedTime;
        }
        return t;
    }
}
