package app.util2;

import d.a.a.a.storage.AssetArchive;

/**
 * Fixed-point sine and cosine tables indexed by whole degrees 0 to 359; other indexes throw.
 */
public final class SinTable {

    private static int[] sinTable;
    private static int[] cosTable;

    public static int sin(int degree) {
        return sinTable[degree];
    }

    public static void init() {
        // Loads only once, until clear() is called.
        if (sinTable == null) {
            cosTable = new int[360];
            sinTable = new int[360];
            AssetArchive.openFile((short) 31687);

            for (int i = 0; i < 360; i++) {
                // Stored values are shifted left by 2, i.e. multiplied by 4.
                sinTable[i] = AssetArchive.readShort() << 2;
                // The cosine at d is the stored value at d - 90 (the value at i goes to i + 90);
                // the slides and eases that read both tables are written for this.
                cosTable[(i + 90) % 360] = sinTable[i];
            }
        }
    }

    public static int cos(int degree) {
        return cosTable[degree];
    }

    public static void clear() {
        cosTable = null;
        sinTable = null;
    }
}
