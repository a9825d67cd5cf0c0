/*
 * Checks game state for achievement conditions and awards them through Achievements, which ignores
 * awards already unlocked. checkTravel inspects a PhysicsWorld and the player, checkPlayerStep
 * counts resting steps, and checkMapProgress scans TileMap sectors for reveal and tile-type
 * counts. A single static flag turns off every check.
 */
package app.game.progress;

import app.actor.Actor;
import app.actor.PhysicsWorld;

public final class AchievementChecker {
    /**
     * When true, all three checks return at once, so no awards happen and stepCount does not grow.
     */
    private static boolean disabled;
    /**
     * Counts checkPlayerStep calls with the player at rest; nothing in this class resets it.
     */
    private static int stepCount;

    public static void setDisabled(final boolean value) {
        disabled = value;
    }

    public static void checkTravel(final PhysicsWorld world, final Actor player) {
        if (disabled) return;

        // Achievement 9 needs at least two solids, a positive total value and exactly one move.
        if (world.getSolidCount() >= 2 && world.getTotalValue() > 0
                && world.getMoveCount() == 1) {
            Achievements.awardAchievement(9);
        }

        // Achievement 11: every resting actor stays within its limit (the player's is lower)
        if (world.getSolidCount() > 1 && world.getTotalValue() == 0) {
            final int count = world.getSpriteCount();
            boolean allBelow = true;
            for (int i = 0; i < count; i++) {
                final Actor actor = world.getSprite(i);
                if (actor.getVelocityX() == 0 && actor.getVelocityY() == 0) {
                    if (player == actor) {
                        // The player's limit is a quarter of the limit for other resting actors;
                        // moving actors are not checked.
                        if (actor.getDistance() > 4194304) {
                            allBelow = false;
                            break;
                        }
                    } else if (actor.getDistance() > 16777216) {
                        allBelow = false;
                        break;
                    }
                }
            }
            if (allBelow) {
                Achievements.awardAchievement(11);
            }
        }
    }

    public static void checkPlayerStep(final Actor player) {
        if (disabled) return;

        if (player.getVelocityX() == 0 && player.getVelocityY() == 0) {
            stepCount++;
            // The unlocked check only skips the call; awardAchievement would also ignore a repeat.
            if (!Achievements.isUnlocked(10) && stepCount >= 2000) {
                Achievements.awardAchievement(10);
            }
        }
    }

    public static void checkMapProgress() {
        if (disabled) return;

        int longestRun = 0;
        int totalTiles = 0;
        int fullySeenSectors = 0;

        // getTileCount returns the number of sectors in TileMap, so s indexes sectors and t
        // indexes tiles within one.
        for (int s = 0; s < TileMap.getTileCount(); s++) {
            int run = 0;
            int sectorTiles = 0;
            for (int t = 0; t < TileMap.getSectorTileCount(s); t++) {
                if (TileMap.isRevealed(s, t)) {
                    sectorTiles++;
                    totalTiles++;
                }
                // Unrevealed and unmarked tiles read as type 0 and break a run. For example, types
                // 3,3,0,3,3,3 give a longest run of 3.
                if (TileMap.getTileType(s, t) == 3) {
                    run++;
                } else {
                    if (run > longestRun) {
                        longestRun = run;
                    }
                    run = 0;
                }
            }
            // Empty sectors never count as fully revealed, even though zero of zero tiles match.
            if (TileMap.getSectorTileCount(s) > 0
                    && sectorTiles == TileMap.getSectorTileCount(s)) {
                fullySeenSectors++;
            }
            // A run that reaches the end of a sector is counted here, and run restarts at 0 for
            // the next sector.
            if (run > longestRun) {
                longestRun = run;
            }
        }

        // Longest run of type-3 tiles within one sector: 3, 9, 24
        if (longestRun >= 3) {
            Achievements.awardAchievement(0);
        }
        if (longestRun >= 9) {
            Achievements.awardAchievement(1);
        }
        if (longestRun >= 24) {
            Achievements.awardAchievement(2);
        }

        // Revealed tiles over all sectors: 16, 40, 60
        if (totalTiles >= 16) {
            Achievements.awardAchievement(3);
        }
        if (totalTiles >= 40) {
            Achievements.awardAchievement(4);
        }
        if (totalTiles >= 60) {
            Achievements.awardAchievement(5);
        }

        // Fully revealed sectors: 1, 2, 3
        if (fullySeenSectors > 0) {
            Achievements.awardAchievement(6);
        }
        if (fullySeenSectors >= 2) {
            Achievements.awardAchievement(7);
        }
        if (fullySeenSectors >= 3) {
            Achievements.awardAchievement(8);
        }
    }
}
