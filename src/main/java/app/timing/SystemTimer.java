/*
 * Gives milliseconds of wall-clock time since this class was loaded, which GameClock uses as its
 * time source.
 */
package app.timing;

public final class SystemTimer {
   private static long startTime = System.currentTimeMillis();

   public static long elapsedMillis() {
      return System.currentTimeMillis() - startTime;
   }
}
