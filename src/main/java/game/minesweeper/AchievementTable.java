/*
 * Keeps achievement progress as int bit masks, one bit per index, beside a table of four ints per
 * entry. award sets a bit and announces it once. Comparing unlockedBits with completedBits shows
 * which unlocks are new, and commitPending folds them in. stagePending and takePending walk the
 * new bits one at a time without changing either mask.
 */
package game.minesweeper;

import app.entity.Notice;
import app.game.engine.LeaderboardManager;
import app.tables.StringTable;

public final class AchievementTable {
    public static int unlockedBits;
    public static int completedBits;
    private static int pendingBits;

    /**
     * Forty-eight ints, giving 12 entries of four. Entry i spans ENTRIES[4i] to ENTRIES[4i+3],
     * read by getAchievementId and getEntryA/B/C.
     */
    private static final int[] ENTRIES = {
        3, 1, 87, 88, 3, 2, 89, 90, 3, 3, 91, 92,
        1, 1, 93, 94, 1, 2, 95, 96, 1, 3, 97, 98,
        0, 1, 99, 100, 0, 2, 101, 102, 0, 3, 103, 104,
        2, 1, 105, 106, 2, 2, 107, 108, 2, 3, 110, 111
    };

    public static int getAchievementId(int index) {
        return ENTRIES[(index << 2) + 0];
    }

    public static void reset() {
        unlockedBits = 0;
        completedBits = 0;
    }

    public static int getCount() {
        return ENTRIES.length >> 2;
    }

    public static int getEntryA(int index) {
        return ENTRIES[(index << 2) + 1];
    }

    public static boolean isSynced() {
        return unlockedBits == completedBits;
    }

    public static int getEntryB(int index) {
        return ENTRIES[(index << 2) + 2];
    }

    public static void commitPending() {
        completedBits = unlockedBits;
    }

    public static int getEntryC(int index) {
        return ENTRIES[(index << 2) + 3];
    }

    public static int countNewlyUnlocked() {
        int count = 0;
        for (int bit = 0; bit < 32; bit++) {
            // Counts bits set in unlockedBits but clear in completedBits.
            if (isUnlocked(bit) && ((completedBits & (1 << bit)) != 0 ? 1 : 0) == 0) {
                count++;
            }
        }
        return count;
    }

    public static boolean isUnlocked(int bit) {
        return (unlockedBits & (1 << bit)) != 0;
    }

    public static void stagePending() {
        pendingBits = completedBits;
    }

    public static void unlock(int bit) {
        // Sets the bit without the notice and leaderboard call that award makes.
        unlockedBits |= 1 << bit;
    }

    public static int takePending() {
        // Returns the lowest unlocked bit not yet taken and marks it in pendingBits. After
        // stagePending, repeated calls return each such bit once in ascending order, then -1.
        int bit = 0;
        while (bit < 32) {
            if (isUnlocked(bit) && (pendingBits & (1 << bit)) == 0) {
                pendingBits |= 1 << bit;
                return bit;
            }
            bit++;
        }
        return -1;
    }

    public static void award(int index) {
        // The index is both the bit and the table entry; the entry's third int picks the string
        // appended to string 86 in the notice.
        if (!isUnlocked(index)) {
            unlockedBits |= 1 << index;
            Notice.spawn(StringTable.getString(86) + StringTable.getString(getEntryB(index)), 2, index, 51);
            LeaderboardManager.showAchievement(index);
        }
    }
}
