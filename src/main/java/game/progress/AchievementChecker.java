/*
 * Compares game state with fixed thresholds and unlocks achievements through
 * Achievements.unlockAndNotify, which ignores indices already unlocked, so each check can run
 * repeatedly. One check scans every TileMap layer for runs of kind-3 tiles, for marked tiles and
 * for fully marked layers. Another inspects a SpriteWorld and a creature, and a third counts idle
 * ticks of a creature. A static disabled flag suppresses all three.
 */
package game.progress;

import app.effect2.Creature;
import app.effect2.SpriteWorld;

public final class AchievementChecker {
    /**
     * Shared across all creatures and calls; index 10 unlocks once it reaches 2000.
     */
    private static int counter;
    private static boolean disabled;

    public static void checkGridAchievements() {
        if (!disabled) {
            int longestRun = 0;
            int completedRows = 0;
            int totalLit = 0;

            for (int x = 0; x < TileMap.getTileCount(); x++) {
                int runLength = 0;
                int litInRow = 0;
                // Layers without a state array have length 0 and are skipped entirely.
                for (int i = 0; i < TileMap.getLayerLength(x); i++) {
                    if (TileMap.isMarked(x, i)) {
                        litInRow++;
                        totalLit++;
                    }
                    // getTileKind reports 0 for tiles that are neither revealed nor marked, so
                    // such tiles break a run.
                    if (TileMap.getTileKind(x, i) == 3) {
                        runLength++;
                    } else {
                        if (runLength > longestRun) {
                            longestRun = runLength;
                        }
                        runLength = 0;
                    }
                }
                if (TileMap.getLayerLength(x) > 0
                        && (litInRow == TileMap.getLayerLength(x))) {
                    completedRows++;
                }
                // A run that reaches the end of a layer is counted here; runs never carry into the
                // next layer. E.g. kinds 3,3,1,3,3,3 give runs of 2 then 3, so longestRun 3
                // unlocks index 0.
                if (runLength > longestRun) {
                    longestRun = runLength;
                }
            }

            if (longestRun >= 3) {
                Achievements.unlockAndNotify(0);
            }
            if (longestRun >= 9) {
                Achievements.unlockAndNotify(1);
            }
            if (longestRun >= 24) {
                Achievements.unlockAndNotify(2);
            }
            if (totalLit >= 16) {
                Achievements.unlockAndNotify(3);
            }
            if (totalLit >= 40) {
                Achievements.unlockAndNotify(4);
            }
            if (totalLit >= 60) {
                Achievements.unlockAndNotify(5);
            }
            if (completedRows > 0) {
                Achievements.unlockAndNotify(6);
            }
            if (completedRows >= 2) {
                Achievements.unlockAndNotify(7);
            }
            if (completedRows >= 3) {
                Achievements.unlockAndNotify(8);
            }
        }
    }

    public static void onIdleTick(Creature creature) {
        if (!disabled
                && creature.getState() == 0
                && creature.getFlags() == 0) {
            counter++;
            if (!Achievements.isUnlocked(10) && counter >= 2000) {
                Achievements.unlockAndNotify(10);
            }
        }
    }

    public static void setDisabled(boolean disabled) {
        AchievementChecker.disabled = disabled;
    }

    public static void checkChainAchievements(SpriteWorld world, Creature creature) {
        if (disabled) {
            return;
        }
        // Index 9 needs at least two fixed sprites, a positive bonus total and exactly one launch.
        if (world.getFixedCount() >= 2 && world.getBonusTotal() > 0
                && world.getLaunchCount() == 1) {
            Achievements.unlockAndNotify(9);
        }
        if (world.getFixedCount() <= 1 || world.getBonusTotal() != 0) {
            return;
        }

        // Reaching here means at least two fixed sprites and a zero bonus total. Among sprites
        // with state 0 and flags 0, the given creature must weigh at most 4194304 and every other
        // sprite at most 16777216 for index 11 to unlock.
        boolean allSettled = true;
        int spriteCount = world.getSpriteCount();
        for (int i = 0; i < spriteCount; i++) {
            Creature other = world.getSpriteAt(i);
            if (other.getState() == 0 && other.getFlags() == 0) {
                if (creature != other) {
                    if (other.getWeight() > 16777216) {
                        allSettled = false;
                        break;
                    }
                } else if (other.getWeight() > 4194304) {
                    allSettled = false;
                    break;
                }
            }
        }
        if (allSettled) {
            Achievements.unlockAndNotify(11);
        }
    }
}
