/*
 * Tracks achievements as bits of unlocked, with saved as the last committed copy and backup as a
 * working copy that claimNext consumes. A fixed table holds four ints per achievement. unlock
 * raises a notice built from string 86 and the entry's third column, and countNew counts the bits
 * unlocked since the last commit().
 */
package a.a.a.b.flags;

import app.game.effects.Notice;
import app.math.StringTable;
import app.render.LeaderboardManager;

/*
 * Unlocks
 * <p> Handles achievements and its states
 */
public final class Unlocks {

    public static int unlocked;
    public static int saved;
    /**
     * Seeded from saved by saveState(); reset() leaves it unchanged.
     */
    private static int backup;
    private static final int[] table = new int[]{
        3,
        1,
        87,
        88,
        3,
        2,
        89,
        90,
        3,
        3,
        91,
        92,
        1,
        1,
        93,
        94,
        1,
        2,
        95,
        96,
        1,
        3,
        97,
        98,
        0,
        1,
        99,
        100,
        0,
        2,
        101,
        102,
        0,
        3,
        103,
        104,
        2,
        1,
        105,
        106,
        2,
        2,
        107,
        108,
        2,
        3,
        110,
        111
    };

    public static void reset() {
        unlocked = 0;
        saved = 0;
    }

    public static int getCount() {
        // 48 ints at four per entry give 12 entries.
        return table.length >> 2;
    }

    public static int getGroup(int Index) {
        return table[(Index << 2) + 0];
    }

    public static int getSlot(int Index) {
        return table[(Index << 2) + 1];
    }

    public static int getCost(int Index) {
        return table[(Index << 2) + 2];
    }

    public static int getRank(int Index) {
        return table[(Index << 2) + 3];
    }

    public static void commit() {
        saved = unlocked;
    }

    public static boolean isUnchanged() {
        return unlocked == saved;
    }

    public static int countNew() {
        int ret = 0;
        for (int i = 0; i < 32; i++) {
            if (isUnlocked(i)) {
                if ((saved & (1 << i)) != 0) {
                } else {
                    ret++;
                }
            }
        }
        return ret;
    }

    public static boolean isUnlocked(int Index) {
        return (unlocked & (1 << Index)) != 0;
    }

    public static void saveState() {
        backup = saved;
    }

    /**
     * Sets the bit without the notice and openUrl call that unlock makes.
     */
    public static void markUnlocked(int Index) {
        unlocked |= 1 << Index;
    }

    public static void unlock(int Index) {
        if (!isUnlocked(Index)) {
            unlocked |= 1 << Index;
            Notice.add(StringTable.getString(86) + StringTable.getString(getCost(Index)), 2, Index, 51);
            LeaderboardManager.openUrl(Index);
        }
    }

    /**
     * Returns the lowest index that is unlocked but not in backup, and adds it to backup so it is
     * returned only once. Example: with saved 0b001 and unlocked 0b101, after saveState() it
     * returns 2, then -1.
     */
    public static int claimNext() {
        for (int i = 0; i < 32; i++) {
            if (isUnlocked(i)) {
                if ((backup & (1 << i)) != 0) {
                } else {
                    backup |= 1 << i;
                    return i;
                }
            }
        }
        return -1;
    }
}
