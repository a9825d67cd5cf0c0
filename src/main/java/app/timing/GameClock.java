/*
 * Tracks frame timing in milliseconds from SystemTimer, keeping paused intervals out of it. pause
 * and resume record how long the game was paused, and tick, called once per frame by FrameLimiter,
 * keeps a smoothed frame time in 16.16 fixed point across delta, prevDelta and olderDelta.
 * getGameTime keeps its own offset, so any gap of more than one second between calls is dropped.
 */
package app.timing;

import app.leaderboard.service.ScoreSubmitter;

public final class GameClock {
   private static long lastTime = 0L;
   private static long cachedGameTime = -1L;
   private static long pausedAt = 0L;
   private static long totalPaused = 0L;
   private static long lastGameTime;
   /**
    * Total milliseconds that getGameTime has removed because of long gaps between its calls.
    */
   private static long pauseOffset;
   private static int delta;
   private static int prevDelta;
   private static int olderDelta;
   private static int defaultFrameTime;
   private static boolean paused;

   static {
      paused = false;
      // 16 shifted left 16 bits gives 1048576, which is 16 ms in 16.16 fixed point and is the
      // starting value for every smoothing slot.
      defaultFrameTime = Math.max(16, 16) << 16;
      prevDelta = defaultFrameTime;
      olderDelta = defaultFrameTime;
      delta = defaultFrameTime;
   }

   /**
    * Returns the time of the latest tick with all paused time removed, not the length of a frame.
    */
   public static long getFrameDelta() {
      return lastTime - totalPaused;
   }

   public static void tick() {
      if (paused) {
         // The first tick after a pause only resumes, which moves lastTime to now so the paused
         // interval never becomes a frame time.
         resume();
      } else {
         long now = SystemTimer.elapsedMillis();
         if (!paused) {
            // Frame time in 16.16 fixed point, capped and averaged with the three previous frames.
            long elapsed = lastTime - totalPaused;
            // This reduces to now minus lastTime. For example, lastTime 1000 and now 1016 give 16
            // << 16 = 1048576.
            long frameTime = (now - totalPaused - elapsed) << 16;
            int maxFrameTime = ScoreSubmitter.multiplyFixed(delta, 98304);
            // The cap comes from the current smoothed delta but never drops below the 16 ms
            // default.
            if (maxFrameTime < defaultFrameTime) {
               maxFrameTime = defaultFrameTime;
            }

            if (frameTime <= maxFrameTime) {
               maxFrameTime = (int)frameTime;
            }

            int sum = maxFrameTime + delta + prevDelta + olderDelta;
            int smoothed = ScoreSubmitter.divideFixed(sum, 262144);
            olderDelta = prevDelta;
            prevDelta = delta;
            delta = smoothed;
         }

         lastTime = now;
      }
   }

   public static void pause() {
      pausedAt = SystemTimer.elapsedMillis();
      paused = true;
   }

   public static void resume() {
      long now = SystemTimer.elapsedMillis();
      lastTime = now;
      // For example, pausing at 5000 and resuming at 8000 adds 3000 to totalPaused.
      totalPaused = totalPaused + (now - pausedAt);
      paused = false;
   }

   public static long now() {
      return SystemTimer.elapsedMillis();
   }

   public static long getGameTime() {
      long time;
      if (cachedGameTime == -1L) {
         time = -pauseOffset + SystemTimer.elapsedMillis();
         // After a jump of more than one second, the whole gap goes into pauseOffset, so the
         // returned time continues from lastGameTime. For example, if lastGameTime is 10000 and
         // time is 13000, the offset grows by 3000 and about 10000 is returned.
         if (time - 1000L > lastGameTime) {
            long offset = pauseOffset;
            long gap = time - lastGameTime;
            pauseOffset = gap + offset;
            time = SystemTimer.elapsedMillis() - pauseOffset;
         }

         lastGameTime = time;
      } else {
         time = cachedGameTime;
      }

      return time;
   }
}
