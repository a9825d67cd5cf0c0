/*
 * Turns research progress, idle time and world counts into achievements by comparing counts with
 * fixed thresholds and calling Unlocks.unlock with fixed indices 0 to 11. All checks share the
 * static disabled switch. Because unlock acts only on indices not yet unlocked, calling the checks
 * again raises no second notice.
 */
package a.a.a.b.flags;

import app.game.effects.Actor;
import app.game.effects.PhysicsWorld;

public final class AchievementChecker {

    /**
     * While true, every check returns without effect and idleCounter does not advance.
     */
    private static boolean disabled;
    /**
     * Counts checkIdle calls with a matching actor; nothing in this class resets it.
     */
    private static int idleCounter;

    /**
     * For each tech, counts marked entries and tracks the longest run of consecutive entries at
     * level 3. Runs do not cross techs, because the run counter restarts for each tech. Levels
     * 3,3,0,3,3,3 give a longest run of 3, which unlocks index 0.
     */
    public static void checkTechs() {
        if (!disabled) {
            int count = ResearchState.countNew();
            int contiguousBits = 0;
            int bits = 0;
            int fullTechs = 0;
            for (int t = 0; t < count; t++) {
                int tempContiguousBits = 0;
                int stateBits = 0;
                int i = 0;
                for (int size = ResearchState.sizeOf(t); i < size; i++) {
                    if (ResearchState.isMarked(t, i)) {
                        stateBits++;
                        bits++;
                    }
                    if (ResearchState.getLevel(t, i) == 3) {
                        tempContiguousBits++;
                    } else {
                        if (tempContiguousBits > contiguousBits) {
                            contiguousBits = tempContiguousBits;
                        }
                        tempContiguousBits = 0;
                    }
                }
                // A tech counts as full only if it has entries and every one of them is marked.
                if (ResearchState.sizeOf(t) > 0 && stateBits == ResearchState.sizeOf(t)) {
                    fullTechs++;
                }
                // A run that reaches the tech's last entry is compared only here.
                if (tempContiguousBits > contiguousBits) {
                    contiguousBits = tempContiguousBits;
                }
            }
            if (contiguousBits >= 3) {
                Unlocks.unlock(0);
            }
            if (contiguousBits >= 9) {
                Unlocks.unlock(1);
            }
            if (contiguousBits >= 24) {
                Unlocks.unlock(2);
            }
            if (bits >= 16) {
                Unlocks.unlock(3);
            }
            if (bits >= 40) {
                Unlocks.unlock(4);
            }
            if (bits >= 60) {
                Unlocks.unlock(5);
            }
            if (fullTechs > 0) {
                Unlocks.unlock(6);
                if (fullTechs >= 2) {
                    Unlocks.unlock(7);
                    if (fullTechs >= 3) {
                        Unlocks.unlock(8);
                    }
                }
            }
        }
    }

    public static void checkIdle(Actor actor) {
        // Each call with a type-0, mode-0 actor adds one, and the 2000th such call unlocks index
        // 10.
        if (!disabled && actor.getType() == 0 && actor.getMode() == 0) {
            idleCounter++;

            if (!Unlocks.isUnlocked(10) && idleCounter >= 2000) {
                Unlocks.unlock(10);
            }
        }
    }

    public static void setDisabled(boolean disabled) {
        AchievementChecker.disabled = disabled;
    }

    public static void checkCity(PhysicsWorld world, Actor skater) {
        if (!disabled) {
            if (world.getStaticCount() >= 2 && world.getTotalPoints() > 0 && world.getHits() == 1) {
                Unlocks.unlock(9);
            }
            // Index 11 needs every type-0, mode-0 actor to stay at or below its speed limit:
            // 64*64*1024 = 4,194,304 for skater and 256*256*256 = 16,777,216 for the others. The
            // first faster actor ends the scan.
            if (world.getStaticCount() > 1 && world.getTotalPoints() == 0) {
                int count = world.getSpriteCount();
                boolean stillPlayers = true;
                for (int i = 0; i < count; i++) {
                    Actor actor = world.getSprite(i);
                    if (actor.getType() == 0 && actor.getMode() == 0) {
                        if (skater == actor) {
                            if (actor.getSpeed() > 64 * 64 * 1024) {
                                stillPlayers = false;
                                break;
                            }
                        } else if (actor.getSpeed() > 256 * 256 * 256) {
                            stillPlayers = false;
                            break;
                        }
                    }
                }
                if (stillPlayers) {
                    Unlocks.unlock(11);
                }
            }
        }
    }
}
