/*
 * Checks achievement conditions against board and sprite state and passes the ones that are met to
 * AchievementTable.award, which ignores indices already unlocked, so each check can run
 * repeatedly. checkBoardRules scans every row of BoardState, onCellStep keeps a static step
 * counter, and onCellReveal inspects a SpriteWorld. setDisabled(true) turns all three into no-ops.
 */
package game.minesweeper;

import app.entity.Entity;
import app.entity.SpriteWorld;

public final class AchievementRules {
    /**
     * No method here resets it, so it accumulates across boards for as long as the class is
     * loaded.
     */
    private static int stepCount;
    private static boolean disabled;

    public static void checkBoardRules() {
        if (!disabled) {
            int row = 0;
            int fullRows = 0;
            int markedCount = 0;
            int longestRun = 0;
            while (row < BoardState.getRowCount()) {
                int run = 0;
                int rowMarks = 0;
                for (int col = 0; col < BoardState.getRowLength(row); col++) {
                    if (BoardState.hasMark(row, col)) {
                        rowMarks++;
                        markedCount++;
                    }
                    // A run counts consecutive cells whose count is 3. Any other value cuts it,
                    // and it never carries into the next row. Example: counts 3,3,0,3,3,3 give a
                    // longest run of 3.
                    if (BoardState.getCellCount(row, col) == 3) {
                        run++;
                    } else {
                        if (run > longestRun) {
                            longestRun = run;
                        }
                        run = 0;
                    }
                }
                // Rows that are empty or not loaded have length 0, so they never count as full.
                if (BoardState.getRowLength(row) > 0 && rowMarks == BoardState.getRowLength(row)) {
                    fullRows++;
                }
                row++;
                // Catches a run that reaches the end of the row, which the else branch never
                // records.
                longestRun = run > longestRun ? run : longestRun;
            }
            // Thresholds add up: a run of 24 awards indices 0, 1 and 2 in the same call.
            if (longestRun >= 3) {
                AchievementTable.award(0);
            }
            if (longestRun >= 9) {
                AchievementTable.award(1);
            }
            if (longestRun >= 24) {
                AchievementTable.award(2);
            }
            if (markedCount >= 16) {
                AchievementTable.award(3);
            }
            if (markedCount >= 40) {
                AchievementTable.award(4);
            }
            if (markedCount >= 60) {
                AchievementTable.award(5);
            }
            if (fullRows > 0) {
                AchievementTable.award(6);
            }
            if (fullRows >= 2) {
                AchievementTable.award(7);
            }
            if (fullRows >= 3) {
                AchievementTable.award(8);
            }
        }
    }

    public static void onCellStep(Entity entity) {
        if (!disabled) {
            // Only entities with type 0 and mode 0 are counted. Index 10 is awarded at the 2000th
            // such step.
            if (((0 == entity.getType()) && (0 == entity.getMode()))) {
                stepCount++;
                if (!AchievementTable.isUnlocked(10) && stepCount >= 2000) {
                    AchievementTable.award(10);
                }
            }
        }
    }

    public static void onCellReveal(SpriteWorld world, Entity entity) {
        if (!disabled) {
            // Index 9 needs at least two grounds, some bonus, and a push count of exactly 1.
            if (world.getGroundCount() >= 2 && world.getBonusTotal() > 0 && world.getPushCount() == 1) {
                AchievementTable.award(9);
            }
            // For index 11, every type 0, mode 0 sprite must stay within a speed limit: 4194304
            // for the given entity and four times that for the others. The first sprite over its
            // limit ends the scan.
            if (world.getGroundCount() > 1 && world.getBonusTotal() == 0) {
                boolean allowed = true;
                int spriteCount = world.getSpriteCount();
                int index = 0;
                while (index < spriteCount) {
                    Entity sprite = world.getSprite(index);
                    if ((0 == sprite.getType()) && (0 == sprite.getMode())) {
                        if (entity == sprite) {
                            if (sprite.getSpeedLimit() > 4194304) {
                                allowed = false;
                                break;
                            }
                        } else {
                            if (sprite.getSpeedLimit() > 16777216) {
                                allowed = false;
                                break;
                            }
                        }
                    }
                    index++;
                }
                if (allowed) {
                    AchievementTable.award(11);
                }
            }
        }
    }

    public static void setDisabled(boolean value) {
        disabled = value;
    }
}
