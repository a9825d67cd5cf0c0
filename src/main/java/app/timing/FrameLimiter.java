/*
 * Ends each frame by updating audio and key state, waiting until 16 ms have passed since the
 * previous frame ended, then flushing graphics and ticking GameClock.
 */
package app.timing;

import android.os.SystemClock;

import app.audio2.AudioEngine;
import app.graphics2.GraphicsBridge;
import app.input2.KeyState;

public final class FrameLimiter {
   private static long lastFrameTime = 0L;

   // Waits until at least 16 ms have passed since the previous frame.
   public static void limitFrameRate() {
      AudioEngine.update();
      KeyState.advanceFrame();
      long now = SystemClock.elapsedRealtime();
      if (now - lastFrameTime < 16L) {
         long remaining = 16L - (now - lastFrameTime);
         long current = SystemClock.elapsedRealtime();
         long deadline = remaining + current;
         // Sleeps 1 ms at a time until within 1 ms of the deadline. For example, if the last frame
         // ended at 100 and now is 110, remaining is 6 and the loop stops once current reaches
         // 115.
         for(; current + 1L < deadline; current = SystemClock.elapsedRealtime()) {
            SystemClock.sleep(1L);
         }
      }

      // This is measured after the wait, so the next frame's 16 ms budget starts here.
      lastFrameTime = SystemClock.elapsedRealtime();
      GraphicsBridge.flushFrame();
      GameClock.tick();
   }
}
