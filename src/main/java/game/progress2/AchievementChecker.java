package game.progress2;

import app.physics.sim.Entity;
import app.physics.sim.PhysicsWorld;

/** Turns live game state into AchievementSet.awardAchievement(idx) calls. */
public final class AchievementChecker {

    /** While true, the three check methods do nothing. */
    private static boolean disabled;

    /** Counts calls where the checked entity had type 0 and stance 0. */
    private static int     idleTicks;

    /** Grant level-progress achievements based on revealed-tile counts,
     *  runs of kind-3 tiles and completed-level counts. Idempotent
     *  (awardAchievement guards via earnedMask). */
    public static void checkLevelAchievements() {
        if (disabled) return;
        // updatedLength holds the longest run of kind-3 tiles found in any single level.
        int level = 0, updatedLength = 0;
        int totalTouched = 0, completedCount = 0;

        while (level < TileMap.getLevelCount()) {
            int touchedCount = 0, tempUpdatedLength = 0;
            for (int j = 0; j < TileMap.getLevelLength(level); j++) {
                if (TileMap.isRevealed(level, j)) {
                    touchedCount++;
                    totalTouched++;
                }

                // Kind 3 only counts when the tile is flagged or revealed, because
                // getKnownTileKind returns 0 otherwise.
                if (TileMap.getKnownTileKind(level, j) == 3)
                    tempUpdatedLength++;
                else {
                    if (tempUpdatedLength > updatedLength)
                        updatedLength = tempUpdatedLength;
                    tempUpdatedLength = 0;
                }
            }

            // Empty or unloaded levels never count as completed.
            if (TileMap.getLevelLength(level) > 0 && touchedCount == TileMap.getLevelLength(level))
                completedCount++;
            // A run still open at the end of a level is closed here; runs do not carry over into
            // the next level.
            updatedLength = tempUpdatedLength > updatedLength ? tempUpdatedLength : updatedLength;
            level++;
        }

        // Thresholds are cumulative, so a run of 24 awards entries 0, 1 and 2 in one call.
        if (updatedLength >= 3)
            AchievementSet.awardAchievement(0);
        if (updatedLength >= 9)
            AchievementSet.awardAchievement(1);
        if (updatedLength >= 24)
            AchievementSet.awardAchievement(2);
        
        if (totalTouched >= 16)
            AchievementSet.awardAchievement(3);
        if (totalTouched >= 40)
            AchievementSet.awardAchievement(4);
        if (totalTouched >= 60)
            AchievementSet.awardAchievement(5);
        
        if (completedCount > 0)
            AchievementSet.awardAchievement(6);
        if (completedCount >= 2)
            AchievementSet.awardAchievement(7);
        if (completedCount >= 3)
            AchievementSet.awardAchievement(8);
    }

    /** Award achievement 10 once 2000 idle calls have been counted.
     *  Fires only once (gated by earnedMask). */
    public static void checkIdleAchievement(Entity player) {
        if (disabled) return;

        // Only calls with type 0 and stance 0 are counted; other calls leave the count unchanged
        // and never reset it.
        if (player.getType() == 0 && player.getStance() == 0) {
            idleTicks++;

            // The isEarned check keeps idleTicks from being compared after the award; the counter
            // still grows.
            if (!AchievementSet.isEarned(10) && idleTicks >= 2000) {
                AchievementSet.awardAchievement(10);
            }
        }
    }

    /** Grant achievement 9 from the world's counters, and achievement 11
     *  when no entity of type 0 / stance 0 moves faster than its limit. */
    public static void checkPlayerAchievements(PhysicsWorld world, Entity player) {
        if (disabled) return;

        if (world.getBaseCount() >= 2 && world.getPointsTotal() > 0 && world.getHits() == 1) {
            AchievementSet.awardAchievement(9);
        }
        // The two blocks need opposite point totals, so at most one of them can award on a given
        // call.
        if (world.getBaseCount() > 1 && world.getPointsTotal() == 0) {
            boolean zenMasterReady = true;
            for (int j = 0, max = world.getEntityCount(); j < max; j++) {
                Entity subject = world.getEntity(j);
                if (subject.getType() == 0 && subject.getStance() == 0) {
                    // The player gets the stricter limit, 0x400000, against 0x1000000 for others.
                    if (player == subject && subject.getSpeed() > 0x400000) {
                        zenMasterReady = false;
                        break;
                    }
                    if (player != subject && subject.getSpeed() > 0x1000000) {
                        zenMasterReady = false;
                        break;
                    }
                }
            }
            // Awarded also when no entity has type 0 and stance 0.
            if (zenMasterReady) {
                AchievementSet.awardAchievement(11);
            }
        }
    }
    
    /** Enable or disable all achievement checks. */
    public static void setDisabled(boolean value) { disabled = value; }
    
}
