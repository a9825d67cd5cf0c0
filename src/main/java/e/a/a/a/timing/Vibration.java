/*
 * Holds a global vibration flag; loading the class also fetches the vibrator system service.
 */
package e.a.a.a.timing;

import dk.torlatro.android.PMActivity;

public final class Vibration {

    /** Global vibration flag. */
    public static boolean vibrationEnabled = true;

    static {
        PMActivity.instance.getSystemService("vibrator");
    }
}
