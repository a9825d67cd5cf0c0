/*
 * Reports a locale flag and clears StringTable's cache when the applied flag changes to 0.
 * getLocaleFlag returns 0 whatever the default language is.
 */
package app.util.tables;

import java.util.Locale;

public final class LocaleGate
{
    /**
     * -1 means no flag has been applied yet, so the first setLocaleState(0) resets the string
     * table.
     */
    private static int currentLocaleFlag = -1;

    public static int getLocaleFlag()
    {
        if (Locale.getDefault().getLanguage().startsWith("en")) {
        }
        return 0;
    }

    public static void setLocaleState(int flag)
    {
        if (flag != currentLocaleFlag) {
            switch (flag) {
                case 0:
                    StringTable.reset();
                    currentLocaleFlag = flag;
                    break;
                default:
                    break;
            }
        }
    }
}
