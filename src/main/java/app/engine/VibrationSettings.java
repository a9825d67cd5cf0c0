/*
 * Global vibration toggle; loading the class also looks up the vibrator service.
 */
package app.engine;

import dk.torlatro.android.PMActivity;

public final class VibrationSettings
{	
	public static boolean vibrationEnabled = true;
    
	static 
	{
		PMActivity.instance.getSystemService("vibrator");
	}
	
}
