package game.progress2;

import app.effects.Leaderboard;
import app.physics.sim.Toast;
import app.util.tables.StringTable;

/** Achievement registry + earned-flag bitmask. Bit N = entry N. */
public final class AchievementSet {

    /** Achievement table — quad-int per row:
     *    [0] group
     *    [1] tier 1..3
     *    [2] titleLabelId : string-table id of the achievement name
     *    [3] second id of the entry */
    private static final int[] entryTable = {
         3, 1,  87,  88,
         3, 2,  89,  90,
         3, 3,  91,  92,
         1, 1,  93,  94,
         1, 2,  95,  96,
         1, 3,  97,  98,
         0, 1,  99, 100,
         0, 2, 101, 102,
         0, 3, 103, 104,
         2, 1, 105, 106,
         2, 2, 107, 108,
         2, 3, 110, 111 };
    
    /** Get the bit-N earned flag. */
    public static boolean isEarned(int idx) { return (earnedMask & (1 << idx)) != 0; }
    /** Set the bit-N earned flag (caller persists). */
    public static void    setEarned(int idx) { earnedMask |= (1 << idx); }
    /** True if nothing was earned since the last {@link #markReported}. */
    public static boolean hasUnreported() { return earnedMask == reportedMask; }
    /** Earned-flag bitmask. Bit N = achievement N (see {@link #entryTable}). */
    public static int   earnedMask;
    /** Bitmask of achievements that were already reported. */
    public static int   reportedMask;
    /** Snapshot of the reported mask, used by {@link #claimNextEarned}. */
    private static int   snapshotMask;

    /** Number of registered achievements in the static {@link #entryTable}. */
    public static int getEntryCount()   { return entryTable.length >> 2; }
    /** Achievement row [tier 1-3]. */
    public static int getEntryTier (int row) { return entryTable[(row << 2) + 1]; }
    /** Achievement row [titleLabelId — string-table id]. */
    public static int getEntryTitleId(int row) { return entryTable[(row << 2) + 2]; }
    /** Achievement row [column 3]. */
    public static int getEntryIconId(int row) { return entryTable[(row << 2) + 3]; }
    /** Achievement row [group]. */
    public static int getEntryGroup(int row) { return entryTable[(row << 2) + 0]; }

    /** Clear earned + reported masks. */
    public static void clearMasks() { earnedMask = 0; reportedMask = 0; }
    /** Mark all earned achievements as reported. */
    public static void markReported() { reportedMask = earnedMask; }
    /** Earned-bit count not yet present in reportedMask. */
    public static int countNewlyEarned() {
        // Scans all 32 bits of the int, not only the registered entries.
        int n = 0;
        for (int i = 0; i < 32; i++)
            if (isEarned(i) && ((reportedMask & (1 << i)) == 0)) n++;
        return n;
    }

    /** Snapshot the reported mask. */
    public static void  saveSnapshot() { snapshotMask  = reportedMask; }
    /** Return the next earned index not in the snapshot and add it there, or -1. */
    public static int claimNextEarned() {
        for (int i = 0; i < 32; i++)
            if (isEarned(i) && ((snapshotMask & (1 << i)) == 0)) {
                // Marking the bit before returning means repeated calls walk each earned entry
                // once, then return -1.
                snapshotMask |= (1 << i); return i; }
        return -1;
    }
    
    /** Award an achievement bit if not already earned. Shows a toast and
     *  submits it to the Leaderboard.
     *  @param idx entry index */
    public static void awardAchievement(int idx) {
        if(!isEarned(idx)) {
            // The bit is set before the toast and submit, so a re-entrant call cannot award twice.
            earnedMask |= 1 << idx;
            // String 86 is prefixed to the entry's title.
            Toast.show(StringTable.getString(86) + StringTable.getString(getEntryTitleId(idx)), 2, idx, 51 );
            Leaderboard.submit(idx);
        }
    }
}
