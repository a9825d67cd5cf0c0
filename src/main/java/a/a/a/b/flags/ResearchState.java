/*
 * Keeps research progress for techs read from a bundle table of four shorts per tech. Column 0 of
 * a tech names a further short array that select() loads, and its length sets how many entries the
 * tech has. Each entry's progress is one byte in levels: bit 128 is set by markKnown, bit 16 by
 * claim, and the low three bits hold a level. Methods taking only an index act on the tech picked
 * by the last select(), so select() must come first; methods taking a tech index check the range
 * and return 0 or false for rows not yet built.
 */
package a.a.a.b.flags;

import app.bundle.BfcReader;
import app.bundle.DataWriter;

public final class ResearchState {

    private static short[] table;
    private static int count;
    /**
     * One byte per tech; bit 128 marks it known.
     */
    public static byte[] known;

    /**
     * An existing known array is kept, but every levels row is dropped and current is cleared, so
     * sizeOf reports 0 for a tech until it is selected again. In a new array only tech 0 starts
     * known.
     */
    public static void init() {
        table = BfcReader.readShortArray((short) -20398);
        // Shorts left over beyond a multiple of four are ignored.
        count = table.length / 4;
        if (known == null) {
            known = new byte[count];
            known[0] = (byte) (known[0] | 128);
        }
        levels = new byte[count][];
        current = -1;
    }

    public static int getCost(int Index) {
        if (Index < count) {
            return table[Index * 4 + 1];
        } else {
            return 0;
        }
    }

    public static int getRequired(int Index) {
        if (Index < count) {
            return table[Index * 4 + 2];
        } else {
            return 0;
        }
    }

    public static int getReward(int Index) {
        if (Index < count) {
            return table[Index * 4 + 3];
        } else {
            return 0;
        }
    }

    public static boolean isKnown(int Tech) {
        return (known[Tech] & 128) != 0;
    }

    public static void flush() {
        DataWriter.saveGameData();
    }

    public static int countNew() {
        return count;
    }

    /**
     * current is cleared first so select(0) is not skipped, and every row is null when its turn
     * comes, so select rebuilds it with only entry 0 marked. The last tech stays selected
     * afterwards.
     */
    public static void reset() {
        current = -1;
        for (int i = 0; i < count; i++) {
            known[i] = 0;
            levels[i] = null;
            select(i);
        }
        known[0] = (byte) (known[0] | 128);
        flush();
    }
    private static short[] values;
    public static byte[][] levels;
    private static int current;
    private static int entrySize;
    private static int offset;

    /**
     * Does nothing if idx is already selected. An existing row is kept, so progress survives
     * reselection; a new row gets 128 in entry 0 and 0 in the rest.
     */
    public static void select(int idx) {
        if (current != idx) {
            current = idx;
            offset = idx * 4;
            values = BfcReader.readShortArray(table[offset + 0]);
            entrySize = values.length / 1;

            if (levels[current] == null) {
                if (levels[current] == null) {
                    levels[current] = new byte[entrySize];
                }

                for (int i = 0; i < entrySize; i++) {
                    if (i <= 0) {
                        levels[current][i] = (byte) (levels[current][i] | 128);
                    } else {
                        levels[current][i] = 0;
                    }
                }
            }
        }
    }

    public static boolean isFlagSet(int index) {
        if ((levels[current][index * 1] & 128) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static void markKnown(int index) {
        int idx = index * 1;
        levels[current][idx] = (byte) (levels[current][idx] | 128);
    }

    public static void setLevel(int index, int level) {
        int idx = index * 1;

        // Clears the low three bits and ORs in level & 7, keeping bits 128 and 16, so level 9 is
        // stored as 1.
        levels[current][idx] = (byte) ((levels[current][idx] & -8) | level & 7);
    }

    public static int getLevel(int tech, int index) {
        if (tech >= count || levels[tech] == null || index >= levels[tech].length) {
            return 0;
        }
        // A level counts only if bit 128 or bit 16 (mask 144) is set.
        if ((levels[tech][index * 1] & 144) != 0) {
            return levels[tech][index * 1] & 7;
        }
        return 0;
    }

    /**
     * Sets bit 16 and returns true only if it was clear before, so only the first claim of an
     * entry succeeds.
     */
    public static boolean claim(int index) {
        int idx = index * 1;
        byte b = levels[current][idx];
        levels[current][idx] = (byte) (levels[current][idx] | 16);
        if ((b & 16) == 0) {
            return true;
        }
        return false;
    }

    public static boolean isMarked(int tech, int index) {
        if (tech >= count || levels[tech] == null || index >= levels[tech].length) {
            return false;
        }
        if ((levels[tech][index * 1] & 16) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isClaimed(int index) {
        if ((levels[current][index * 1] & 16) != 0) {
            return true;
        }
        return false;
    }

    public static int getCurrent() {
        return current;
    }

    public static int getTier(int index) {
        return levels[current][index * 1] & 7;
    }

    public static int countBits(int bit) {
        int ret = 0;
        if (bit >= count || levels[bit] == null) {
            return ret;
        }
        for (int i = 0; i < levels[bit].length; i++) {
            if ((levels[bit][i * 1] & 128) != 0) {
                ret++;
            }
        }
        return ret;
    }

    public static int sumLevels() {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            int ii = 0;
            while (ii < ResearchState.sizeOf(i)) {
                sum += ResearchState.getLevel(i, ii);
                ii++;
            }
        }
        return sum;
    }

    public static int sizeOf(int tech) {
        if (tech >= count || levels[tech] == null) {
            return 0;
        }
        return levels[tech].length;
    }

    public static int countKnown() {
        int ret = 0;
        for (int i = 0; i < count; i++) {
            if (ResearchState.isKnown(i)) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * Counts three levels per entry: techs with 4 and 5 entries give 27.
     */
    public static int totalLevels() {
        int ret = 0;
        for (int i = 0; i < count; i++) {
            ret += sizeOf(i);
        }
        return ret * 3;
    }

    /**
     * Reads the selected tech's values; gives 0 when none have been loaded or index is past the
     * end.
     */
    public static short getValue(int index) {
        short ret = 0;
        if (values != null && index < length()) {
            ret = values[index * 1];
        }
        return ret;
    }

    public static int length() {
        return values == null ? 0 : values.length;
    }
}
