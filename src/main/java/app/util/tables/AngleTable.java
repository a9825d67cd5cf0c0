package app.util.tables;

import app.storage3.AssetFileCache;

/**
 * Holds 360 sine and cosine values, one per whole degree, indexed 0 to 359.
 */
public final class AngleTable
{
    private static int[] sineTable;
    private static int[] cosineTable;

    // Look up a cached integer sine value.
    public static int getSine(int degree)
    {
        return sineTable[degree];
    }

    public static void initTables()
    {
        // Tables are loaded only once until they are released.
        if (sineTable == null) {
            cosineTable = new int[360];
            sineTable = new int[360];

            AssetFileCache.openFile((short)31687);

            for (int i = 0; i < 360; i++) {
                // Each stored short is multiplied by 4 by the left shift.
                int value = AssetFileCache.readShort() << 2;
                sineTable[i] = value;
                // The cosine at d is the stored value at d - 90 (the value at i goes to i + 90);
                // the slides and eases that read both tables are written for this.
                cosineTable[(i + 90) % 360] = value;
            }
        }
    }

    public static int getCosine(int degree)
    {
        return cosineTable[degree];
    }

    public static void releaseTables()
    {
        cosineTable = null;
        sineTable = null;
    }
}
