/*
 * Stores the API level parsed from Build.VERSION.SDK and checks whether the product name is sdk.
 */
package dk.torlatro.android;

import android.os.Build;

public class PMOS {

	public static int API_LEVEL = 0;

	public static void determineAPI() {
		API_LEVEL = Integer.parseInt( Build.VERSION.SDK );
	}

	public static boolean isEmulator() {
		return "sdk".equals( Build.PRODUCT );
	}
}
