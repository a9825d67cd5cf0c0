/*
 * Chooses the text language mode and reloads the string table on a change; getMode returns MODE_EN
 * on every branch, and setMode acts only on MODE_EN, resetting StringTable once per change since
 * currentMode starts at -1.
 */
package app.tables;

import java.util.Locale;

public final class LocaleMode {
    public static final int MODE_EN = 0;
    
    private static int currentMode = -1;
    
    public static int getMode() {
        // every language maps to English
        if (Locale.getDefault().getLanguage().startsWith("en")) return MODE_EN;
        else return MODE_EN;
    }
    
    public static void setMode(int mode) {
        if (mode != currentMode) {
            switch(mode) {
            case MODE_EN:
                StringTable.reset();
                currentMode = mode;
                break;
            default:
                break;
            }
            
        }
    }
}
