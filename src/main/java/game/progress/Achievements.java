/*
 * Keeps achievement unlocks as bits of one int, next to a static table of ids for each
 * achievement. saveSnapshot copies the unlocks into savedBits, and countNewUnlocks and
 * hasNoNewUnlocks measure later unlocks against that copy. markChecked copies the snapshot into
 * checkedBits, after which nextPending hands out each later unlock once, lowest index first.
 */
package game.progress;

import app.effect2.Toast;
import app.sound.LeaderboardManager;
import app.util2.StringTable;

public final class Achievements {
    public static int unlockedBits;
    public static int savedBits;
    private static int checkedBits;

    // four entries per achievement
    private static final int[] achievementData = {
            3, 1, 87, 88,
            3, 2, 89, 90,
            3, 3, 91, 92,
            1, 1, 93, 94,
            1, 2, 95, 96,
            1, 3, 97, 98,
            0, 1, 99, 100,
            0, 2, 101, 102,
            0, 3, 103, 104,
            2, 1, 105, 106,
            2, 2, 107, 108,
            2, 3, 110, 111
    };

    /**
     * Row index*4 holds the group, +1 the name value, +2 the StringTable id of the text and +3 the
     * score value; the table has 12 rows, so index must be 0..11.
     */
    public static int getAchievementGroup(int index) {
        return achievementData[index * 4 + 0];
    }

    public static void resetBits() {
        unlockedBits = 0;
        savedBits = 0;
    }

    public static int getAchievementCount() {
        return achievementData.length / 4;
    }

    public static int getAchievementName(int index) {
        return achievementData[index * 4 + 1];
    }

    public static int getAchievementText(int index) {
        return achievementData[index * 4 + 2];
    }

    public static int getAchievementScore(int index) {
        return achievementData[index * 4 + 3];
    }

    public static void saveSnapshot() {
        savedBits = unlockedBits;
    }

    public static int countNewUnlocks() {
        int count = 0;
        // Scans all 32 bits although the table has 12 rows, so bits set through unlock beyond 11
        // are counted too.
        for (int i = 0; i < 32; i++) {
            if (isUnlocked(i) && (savedBits & 1 << i) == 0) {
                count++;
            }
        }
        return count;
    }

    public static boolean isUnlocked(int bit) {
        return (unlockedBits & (1 << bit)) != 0;
    }

    public static boolean hasNoNewUnlocks() {
        return unlockedBits == savedBits;
    }

    public static void markChecked() {
        checkedBits = savedBits;
    }

    public static int nextPending() {
        // Each bit found is added to checkedBits, so when only bits 3 and 9 are pending,
        // successive calls return 3, then 9, then -1.
        for (int i = 0; i < 32; i++) {
            if (isUnlocked(i) && (checkedBits & 1 << i) == 0) {
                checkedBits |= 1 << i;
                return i;
            }
        }
        return -1;
    }

    public static void unlock(int bit) {
        unlockedBits |= 1 << bit;
    }

    /**
     * The message is string 86 followed by the achievement's text string; unlock, by contrast,
     * sets the bit without any notice.
     */
    public static void unlockAndNotify(int index) {
        if (!isUnlocked(index)) {
            unlockedBits |= 1 << index;
            String msg = StringTable.getString(86)
                    + StringTable.getString(getAchievementText(index));
            Toast.enqueue(msg, 2, index, 51);
            LeaderboardManager.showOverlay(index);
        }
    }
}
