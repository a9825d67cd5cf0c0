package e.a.a.a.timing;

import android.os.SystemClock;

import audio.SoundManager;
import gl.texture.GraphicsRenderer;
import input2.KeyState;

/**
 * Caps the main loop to roughly one frame per 16 ms and handles per-frame
 * housekeeping (audio update, input reset, GL flush, clock tick).
 */
public final class FrameLimiter {

    /** Timestamp of the last frame end (ms). */
    private static long lastFrameTime;

    /**
     * Call once per frame, after all update and render work has completed.
     * <p>
     * Performs:
     * <ol>
     *   <li>Audio resource update</li>
     *   <li>Key-state reset</li>
     *   <li>Sleeping until 16 ms have passed since the last frame</li>
     *   <li>GL command flush</li>
     *   <li>Frame-clock tick</li>
     * </ol>
     */
    public static void limitFrame() {
        SoundManager.updateAudio();
        KeyState.endFrame();

        long now = SystemClock.elapsedRealtime();
        // Example: 10 ms since the last frame leaves 6 ms, slept off in 1 ms steps until within 1
        // ms of the deadline.
        if (now - lastFrameTime < 16L) {
            long remaining = 16L - (now - lastFrameTime);
            long clockNow  = SystemClock.elapsedRealtime();
            long deadline  = clockNow + remaining;
            while (clockNow + 1 < deadline) {
                SystemClock.sleep(1L);
                clockNow = SystemClock.elapsedRealtime();
            }
        }

        // Taken after sleeping so the next frame measures from the real end of this one.
        lastFrameTime = SystemClock.elapsedRealtime();
        GraphicsRenderer.flush();
        FrameClock.tick();
    }

}
