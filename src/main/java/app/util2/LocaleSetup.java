/*
 * Selects the language of the string table. Only English exists, and detectLocale returns it for
 * every default locale; setMode resets StringTable when the mode changes.
 */
package app.util2;

import java.util.Locale;

public final class LocaleSetup {

    public final static int LOCALE_EN = 0;

    private static int current = -1;

    public static int detectLocale() {
        // every language falls back to the English table
        if (Locale.getDefault().getLanguage().startsWith("en")) { }
        return LOCALE_EN;
    }

    public static void setMode(int mode) {
        // current starts at -1, so the first setMode(LOCALE_EN) call resets the table.
        if (mode != current) {
            switch (mode) {
                case LOCALE_EN:
                    StringTable.reset();
                    current = mode;
                    break;
                default:
                    break;
            }
        }
    }
}
