package app.math;

import app.bundle.BfcReader;

/** Lookup tables for sin/cos, one entry per degree. */
public final class TrigTable {
    private static int[] sinTable;
    private static int[] cosTable;

    /**
     * Angle must be 0 to 359; there is no wrapping.
     */
    public static int getSin(int angle) {
        return sinTable[angle];
    }

    public static void init() {
        // Loads only once until release clears the tables.
        if (sinTable == null) {
            int i;
            cosTable = new int[0x168];
            sinTable = new int[0x168];
            BfcReader.openFile((short) 0x7BC7);
            i = 0;
            while (i < 0x168) {
                // Stored values are shifted left by 2 to scale them up by 4.
                sinTable[i] = BfcReader.readShort() << 2;
                // The cosine at a is the stored value at a - 90 (the value at i goes to i + 90,
                // modulo 360); the slides and eases that read both tables are written for this.
                cosTable[(i + 0x5A) % 0x168] = sinTable[i];
                i++;
            }
        }
    }

    public static int getCos(int angle) {
        return cosTable[angle];
    }

    public static void release() {
        cosTable = null;
        sinTable = null;
    }
}
