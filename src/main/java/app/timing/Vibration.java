package app.timing;

import dk.torlatro.android.PMActivity;

/**
 * Holds a vibration switch that starts enabled; the static initializer requests the vibrator
 * service, so PMActivity.instance must exist before first use.
 */
public final class Vibration {
   public static boolean vibrationEnabled;

   static {
      vibrationEnabled = true;
      PMActivity.instance.getSystemService("vibrator");
   }
}
