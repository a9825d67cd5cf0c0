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
                // The cosine at d is the stored value at d - 90 (each value is stored 90 degrees
                // on); the slides and eases that read both tables are written for this.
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
