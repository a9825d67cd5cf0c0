/*
 * Forwards getExternalFilesDir, present from API level 8, to the current activity.
 */
package dk.torlatro.android;

import java.io.File;

public class PMVersionAPI8 {
    
    public static File getExternalFilesDir(String specific) {
        return PMActivity.instance.getExternalFilesDir(specific);
    }  
}
