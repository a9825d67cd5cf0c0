/*
 * Picks a language code and loads the string table for it.
 */
package app.tables2;

import java.util.Locale;

public final class LanguageSetup {

    public static int getLanguageCode() {
        String language = Locale.getDefault().getLanguage();

        // Only one language table exists, so every locale maps to 0.
        if (language.startsWith("en")) {}
            return 0;

    }

    /**
     * -1 matches no code, so the first setLanguage(0) resets StringTable and later ones skip it;
     * other codes change nothing.
     */
    private static int lastSetting = -1;

    public static void setLanguage(int lang) {
        if (lang != lastSetting) {
            switch (lang) {
            case 0:
                StringTable.reset();
                lastSetting = lang;
                break;
            }
        }
    }

}
