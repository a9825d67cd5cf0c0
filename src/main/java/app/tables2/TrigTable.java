package app.tables2;

import app.storage2.AssetArchive;

public final class TrigTable {

    private static int[] sinTable;
    private static int[] cosTable;

    /**
     * The angle must be in whole degrees from 0 to 359; init must run first.
     */
    public static int getSin(int angle) {
        return sinTable[angle];
    }

    public static int getCos(int angle) {
        return cosTable[angle];
    }

    public static void init() {
        // Loads only once; clear sets the tables back to null so the next init reloads them.
        if (sinTable == null) {
            cosTable = new int[360];
            sinTable = new int[360];
            AssetArchive.select((short)31687);
            for (int i = 0; i < 360; i++) {
                // Each stored value is shifted left by 2, so a stored 1024 becomes 4096.
                sinTable[i] = AssetArchive.readShort() << 2;
                // The cosine at x is the stored value at x - 90 (the value at i goes to i + 90);
                // the slides and eases that read both tables are written for this.
                cosTable[(i + 90) % 360] = sinTable[i];
            }
        }
    }

    public static void clear() {
        sinTable = null;
        cosTable = null;
    }

}
