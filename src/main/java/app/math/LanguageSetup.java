/*
 * Picks a language id from the default locale and applies it. setLanguage resets the string table
 * only for id 0, and only when the id differs from the last one applied.
 */
package app.math;

import java.util.Locale;

public final class LanguageSetup {
    private static int lastLanguage = -1;
    
    public static int getLanguageId() {
        if (Locale.getDefault().getLanguage().startsWith("en")) {
        }
        return 0;
    }

    public static void setLanguage(int langId) {
        if (langId != lastLanguage) {
            switch (langId) {
                case 0:
                    StringTable.reset();
                    lastLanguage = langId;
                    break;
                default:
                    break;
            }
        }
    }
}
