package app.tables;

import app.storage.BfcFileReader;

/**
 * Sine and cosine for whole degrees 0 to 359, loaded once from a file and scaled by 4.
 */
public final class AngleTable {
    private static int[] sines;
    private static int[] cosines;

    public static int sine(int i) {
        // Valid only after initTables and for i in 0 to 359.
        return sines[i];
    }

    public static void initTables() {
        if (sines == null) {
            cosines = new int[360];
            sines = new int[360];
            BfcFileReader.openFile((short) 31687);
            for (int i = 0; i < 360; i++) {
                sines[i] = (BfcFileReader.readShort() << 2);
                // Cosine of d equals sine of d+90, so each sine value is stored 90 degrees on;
                // sine 90 lands at cosine 180.
                cosines[(i + 90) % 360] = sines[i];
            }
        }
    }

    public static int cosine(int i) {
        return cosines[i];
    }

    /**
     * The next initTables reloads from the file.
     */
    public static void clearTables() {
        cosines = null;
        sines = null;
    }
}
