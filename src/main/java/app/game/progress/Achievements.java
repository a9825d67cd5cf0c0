/*
 * Keeps achievement unlocks as bits in an int mask and describes each achievement through a packed
 * int table. unlockedMask holds every unlock so far, and committedMask is the set last confirmed
 * by commitUnlocks; their difference is what countNewUnlocks and isSynced report. awardAchievement
 * unlocks with a popup and leaderboard action, while unlock sets the bit silently. nextNewUnlock
 * walks unlocks not yet in snapshotMask, which saveSnapshot seeds from committedMask.
 */
package app.game.progress;

import app.actor.Popup;
import app.leaderboard.LeaderboardManager;
import app.tables2.StringTable;

public final class Achievements {
    /**
     * Four ints per achievement: category, threshold, reward string id and icon id. There are 12
     * entries, so the getters accept indices 0 to 11.
     */
    private static final int[] table = new int[] {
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

    public static int committedMask;
    public static int unlockedMask;

    /**
     * Marks unlocks already handed out by nextNewUnlock; reset leaves it unchanged.
     */
    private static int snapshotMask;

    public static void reset() {
        committedMask = 0;
        unlockedMask = 0;
    }

    public static void commitUnlocks() {
        committedMask = unlockedMask;
    }

    public static void awardAchievement(final int idx) {
        // An achievement already unlocked is skipped entirely, so repeated checks show no second
        // popup and call no second leaderboard action.
        if (!isUnlocked(idx)) {
            unlockedMask |= 1 << idx;
            // Popup text is string 86 followed by the achievement's reward string from column 2 of
            // the table.
            final String text = StringTable.getString(86)
                    + StringTable.getString(getRewardId(idx));
            Popup.show(text, 2, idx, 51);
            LeaderboardManager.performAction(idx);
        }
    }

    public static boolean isUnlocked(final int idx) {
        return (unlockedMask & (1 << idx)) != 0;
    }

    public static int countNewUnlocks() {
        int count = 0;
        for (int i = 0; i < 32; i++) {
            // Counts bits set in unlockedMask but not in committedMask, across all 32 bit
            // positions.
            if (isUnlocked(i) && ((committedMask & (1 << i)) != 0) == false) {
                count++;
            }
        }
        return count;
    }

    public static int getCount() {
        return table.length >> 2;
    }

    public static int getRewardId(final int idx) {
        return table[(idx << 2) + 2];
    }

    public static int getCategory(final int idx) {
        return table[(idx << 2) + 0];
    }

    public static int getIconId(final int idx) {
        return table[(idx << 2) + 3];
    }

    public static int getThreshold(final int idx) {
        return table[(idx << 2) + 1];
    }

    public static boolean isSynced() {
        return unlockedMask == committedMask;
    }

    public static void unlock(final int idx) {
        unlockedMask |= 1 << idx;
    }

    public static int nextNewUnlock() {
        for (int i = 0; i < 32; i++) {
            // Each call returns the lowest index not returned before and records it, then -1 once
            // none are left.
            if (isUnlocked(i) && (snapshotMask & (1 << i)) == 0) {
                snapshotMask |= 1 << i;
                return i;
            }
        }
        return -1;
    }

    public static void saveSnapshot() {
        snapshotMask = committedMask;
    }
}
