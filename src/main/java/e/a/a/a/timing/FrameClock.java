package e.a.a.a.timing;

import app.achievement.fixedpoint.FixedMath;

/** Frame timing and simulation time management. */
public final class FrameClock {

    private static boolean paused = false;
    private static long pauseStart = 0;
    private static long lastTick = 0;
    private static long totalPaused = 0;
    private static long lastSimTime;
    private static long simOffset;
    /**
     * 16 ms in 16.16 fixed point is 16 << 16 = 1048576.
     */
    private static int minStep = Math.max(16, 16) << 16;   // 16.16 fixed; minimum dt
    private static int prevDelta;
    private static int olderDelta;
    private static int recentDelta;

    static {
        prevDelta = minStep;
        olderDelta = minStep;
        recentDelta = minStep;
    }

    /** Returns elapsed active time minus pauses. */
    public static long getActiveTime() {
        return lastTick - totalPaused;
    }

    /**
     * Call once per frame. Advances the clock and recomputes a smoothed
     * 4-sample frame delta; if paused, resumes instead.
     */
    public static void tick() {
        if (paused) {
            // The first tick after a pause only resumes, so the paused span never enters the delta
            // average.
            resume();
            return;
        }
        long elapsed = Stopwatch.elapsedMillis();
        long frameStart = lastTick - totalPaused;
        long baseDelta = (elapsed - totalPaused - frameStart) << 16;   // 16.16

        // 98304 is 1.5 in 16.16; the new sample is clamped to 1.5 times the last average, but not
        // below 16 ms.
        int baseFactor = FixedMath.multiply(recentDelta, 98304);   // ×1.5 in 16.16
        if (baseFactor < minStep) {
            baseFactor = minStep;
        }
        // Example: averages of 16 ms and a 100 ms spike clamp to 24 ms, giving (24+16+16+16)/4 =
        // 18 ms.
        int deltaFixed2 = baseDelta > baseFactor ? baseFactor : (int) baseDelta;
        deltaFixed2 += recentDelta + prevDelta + olderDelta;
        int avgDelta = FixedMath.divide(deltaFixed2, 262144);   // ÷4 in 16.16

        olderDelta = prevDelta;
        prevDelta = recentDelta;
        recentDelta = avgDelta;
        lastTick = elapsed;
    }

    /** Pauses the clock. The pause start timestamp is recorded. */
    public static void pause() {
        pauseStart = Stopwatch.elapsedMillis();
        paused = true;
    }

    /** Resumes the clock from pause, adding the paused duration to the total. */
    public static void resume() {
        lastTick = Stopwatch.elapsedMillis();
        totalPaused += lastTick - pauseStart;
        paused = false;
    }

    /** Returns raw elapsed milliseconds from {@link Stopwatch}. */
    public static long now() {
        return Stopwatch.elapsedMillis();
    }

    private static long cachedSimTime = -1L;

    /**
     * Returns simulation time in milliseconds.
     *
     * <p>If the time has moved more than one second past the previous result,
     * the excess is added to the offset so the simulation time does not jump.
     *
     * @return simulation time in milliseconds
     */
    public static long getSimTime() {
        // Once cached is set it is returned unchanged; in this code it stays -1, so time is always
        // recomputed.
        if (cachedSimTime != -1L) {
            return cachedSimTime;
        }
        long t = Stopwatch.elapsedMillis() - simOffset;
        // Example: last result 500, now 2600 gives an excess over one second, so the offset grows
        // by 2100 and time continues from 500.
        if (t - 1000L > lastSimTime) {
            simOffset += t - lastSimTime;
            t = Stopwatch.elapsedMillis() - simOffset;
        }
        lastSimTime = t;
        return t;
    }
}
