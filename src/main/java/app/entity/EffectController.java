/*
 * Turns game events into sound and particle feedback for one SpriteWorld held in static fields, so
 * every method shares the same emitters, the two looping SoundHandles and the impact throttle.
 * initialize must run first, because it builds the emitters and handles that the other methods
 * dereference. The event, actor, command and impact entry points act only while a world is set and
 * its isEnabled() is false. LevelLoader calls setEnabled(true) while it fills a world and
 * setEnabled(false) once loading is done. handleActorEvent and handleCommand first pass their code
 * to handleEvent, so codes 6 to 8 behave the same from any entry point.
 */
package app.entity;

import app.game.engine.ParticleEmitter;
import app.game.engine.ParticlePool;
import app.game.engine.RandomSoundPlayer;
import app.game.engine.SoundGroups;
import app.game.engine.SoundHandle;
import app.timing.GameClock;

public final class EffectController {
    /**
     * Time of the last impact sound, taken from GameClock.now() and shared by all actors, so one
     * throttle window covers every collision.
     */
    private static long lastUpdate;
    private static boolean soundFlag;
    private static SpriteWorld world;
    private static ParticleEmitter shadowEffects;
    private static ParticleEmitter waterEffects;
    private static ParticleEmitter dustEffects;
    /**
     * Sound handle acquired on actor codes 17 and 19 and released on 18 and 20;
     * updateHealthDisplay sets its volume.
     */
    private static SoundHandle leftPanel;
    /**
     * Sound handle tied to type 2 actors through codes 12 and 13; updateEnergyBar sets its volume.
     */
    private static SoundHandle rightPanel;

    public static void clearPanels() {
        // There is no null check here, so initialize must have run before this is called.
        leftPanel.stop();
        rightPanel.stop();
    }

    public static void handleEvent(int code) {
        if (EffectController.world != null && !EffectController.world.isEnabled()) {
            switch (code) {
                case 6:
                    if (!soundFlag) {
                        soundFlag = true;
                    }
                    break;
                case 7:
                    if (EffectController.world.getGroundCount() > 1) {

                    }
                    break;
                case 8:
                    // Centers the camera, since a shift right by one halves width and height; a
                    // width of 640 gives x 320.
                    EffectController.world.getCamera().moveTo(EffectController.world.getWidth() >> 1, EffectController.world.getHeight() >> 1, true);
                    break;
                default:
                    break;
            }
        }
    }

    public static void handleActorEvent(int code, Actor actor) {
        if (EffectController.world != null && !EffectController.world.isEnabled()) {
            // Codes shared with plain events go through handleEvent before the actor-specific
            // cases below.
            handleEvent(code);
            switch (code) {
                case 0:
                    if (actor.isRinging()) {
                        actor.setTurning(false);
                    }
                    break;
                case 1:
                    // Code 1 removes the actor with an effect only for types 6 and 3; actors of
                    // other types are left unchanged.
                    if (actor.getType() == 6) {
                        SoundGroups.queryLevel(59);
                        actor.setEnabled(false);
                        dustEffects.start(100, actor.getPosX(), actor.getPosY(), 0, 0, 0);
                    } else if (actor.getType() == 3) {
                        SoundGroups.queryLevel(11);
                        SoundGroups.queryChannel(26, 128);
                        shadowEffects.start(200, actor.getPosX(), actor.getPosY(), 0, 0, 0);
                        // The radius is shifted into 16.16 fixed point for the emitted circle.
                        waterEffects.emitCircle(actor.getPosX(), actor.getPosY(), actor.getRadius() << 16);
                        int w = actor.getPosX();
                        int x = actor.getPosY();
                        ParticlePool.getInstance(17).spawn(w, x, 0, 0, 0, 0, 65536, 0, 0, 0, 10000, 0);
                        ParticlePool.getInstance(18).spawn(w + 419432, x + 419432, 0, 0, 0, 0, 65536, 0, 65536, 0, 10000, 0);
                        actor.setEnabled(false);
                    }
                    break;
                case 5:
                    if (actor.getType() == 0) {
                        actor.setEnabled(false);
                    }
                    break;
                case 10:
                    // Mode 0 spawns from pool 6 and mode 1 from pool 7; any other mode leaves the
                    // -1 sentinel and spawns nothing.
                    if (actor.getType() == 0) {
                        int effectIndex = -1;
                        if (actor.getMode() == 0) {
                            effectIndex = 6;
                        } else if (actor.getMode() == 1) {
                            effectIndex = 7;
                        }
                        if (effectIndex != -1) {
                            ParticlePool.getInstance(effectIndex).spawn(actor.getPosX(), actor.getPosY(), actor.getAuxA(), actor.getAuxB(), 0, 0, 0, 0, 0, 0, 1000, 0);
                        }
                    }
                    if (actor.getType() == 10) {
                        dustEffects.start(100, actor.getPosX(), actor.getPosY(), 0, 0, 0);
                    }
                    break;
                case 11:
                    if (actor.getType() == 11) {
                        SoundGroups.queryLevel(53);
                    }
                    break;
                case 12:
                    if (actor.getType() == 2) {
                        // The sound is acquired only for positive spin, while code 13 releases it
                        // whatever the spin is.
                        if (actor.getSpin() > 0) {
                            rightPanel.acquire();
                        }
                    }
                    break;
                case 13:
                    if (actor.getType() == 2) {
                        rightPanel.release();
                    }
                    break;
                case 14:
                    if (actor.getType() == 0) {
                        int effectIndex = -1;
                        if (actor.getMode() == 0) {
                            effectIndex = 6;
                        } else if (actor.getMode() == 1) {
                            effectIndex = 7;
                        }
                        if (effectIndex != -1) {
                            ParticlePool.getInstance(effectIndex).spawn(actor.getPosX(), actor.getPosY(), actor.getAuxA(), actor.getAuxB(), 0, 0, 0, 0, 0, 0, 1000, 0);
                        }
                    }
                    break;
                case 16:
                    if (actor.getType() == 0) {
                        ParticlePool.getInstance(3).spawn(actor.getPosX(), actor.getPosY(), 0, 0, 0, 0, 0, 0, 0, 0, 800, 0);
                        SoundGroups.queryLevel(24);
                    }
                    break;
                case 17:
                case 19:
                    leftPanel.acquire();
                    break;
                case 18:
                case 20:
                    leftPanel.release();
                    break;
            }
        }
    }

    public static void handleCommand(int code, Trigger trigger) {
        if (EffectController.world != null && !EffectController.world.isEnabled()) {
            handleEvent(code);
            switch (code) {
                case 4099:
                    // baseX selects the action and baseY is its argument; other baseX values, and
                    // every code other than 4099, get only the handleEvent step.
                    switch (trigger.getBaseX()) {
                        case 1:
                            EffectController.world.adjustZoom(trigger.getBaseY());
                            break;
                        case 2:
                            EffectController.world.triggerAll();
                            break;
                    }
                    break;
            }
        }
    }

    public static void updateHealthDisplay(Actor actor) {
        if (actor.getSizeX() != -1) {
            // Dividing by 1048576 (16 << 16) maps the speed limit to a volume, so 4194304 gives 4.
            // Actors whose sizeX is -1 leave the volume unchanged.
            int level = actor.getSpeedLimit() / 1048576;
            leftPanel.setVolume(level);
        }
    }

    /**
     * Plays an impact sound chosen by the target's type, at most once every 200 ms.
     */
    public static void updateEffects(Actor actor, Actor target, int force) {
        // Only type 0 actors make impact sounds. The target's type then picks the sound, and
        // targets of types other than 0, 1, 2 and 15 get at most the explosion.
        int abs = Math.abs(force);
        if (EffectController.world != null && !EffectController.world.isEnabled()) {
            handleEvent(0);
            if (actor.getType() == 0) {
                // level is |force| >> 19, capped at 256. Force 33554432 gives 64 and plays;
                // 8388608 gives 16 and stays silent, because only levels above 32 (|force| of at
                // least 17301504) get past the check below.
                int level = abs >> 19;
                if (level > 256) {
                    level = 256;
                }
                if (level > 32) {
                    long now = GameClock.now();
                    // Impacts inside the 200 window after the last sound are dropped, not queued.
                    // lastUpdate moves only when a sound may play, so quiet impacts never extend
                    // the window.
                    if (now - lastUpdate > 200) {
                        lastUpdate = now;
                        // The explosion plays in addition to the type-specific sound below, except
                        // when the target is type 8.
                        if (actor.getMode() == 0 && abs > 1048576 && target.getType() != 8) {
                            RandomSoundPlayer.playRandomExplosion();
                        }
                        int type = target.getType();
                        switch (type) {
                            case 0:
                                if (actor.getMode() == 0) {
                                    if (target.getMode() == 0) {
                                        RandomSoundPlayer.playRandomJump(level);
                                        break;
                                    } else {
                                        RandomSoundPlayer.playRandomShoot(level);
                                        break;
                                    }
                                } else {
                                    RandomSoundPlayer.playRandomShoot(level);
                                    break;
                                }
                            case 1:
                                RandomSoundPlayer.playPickupDefault(level);
                                break;
                            case 2:
                                // Lighter hits on type 2 double the level, so 100 becomes 200;
                                // below the 128 switch point the result stays at or under 254.
                                if (level < 128) {
                                    RandomSoundPlayer.playRandomLand(level << 1);
                                } else {
                                    RandomSoundPlayer.playRandomPickup(level);
                                }
                                break;
                            case 15:
                                // radiusAll is in 16.16, so the thresholds are 0.75 and 0.375
                                // units: large targets play the coin sound, mid-size ones the
                                // pickup sound and small ones the land sound.
                                if (target.getRadiusAll() > 49152) {
                                    RandomSoundPlayer.playRandomCoin(level);
                                } else if (target.getRadiusAll() > 24576) {
                                    RandomSoundPlayer.playRandomPickup(level);
                                } else {
                                    RandomSoundPlayer.playRandomLand(level);
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    public static void initialize(SpriteWorld world) {
        // Resets the throttle and flag, then builds the emitters. Shadow and dust both draw on
        // pool 0 with the same full-turn angle range, spin and scale. They differ only in capacity
        // (20 against 10) and velocity (4194304 against 2097152).
        EffectController.world = world;
        lastUpdate = 0;
        soundFlag = false;
        shadowEffects = new ParticleEmitter(ParticlePool.getInstance(0), 1, 20);
        shadowEffects.setVelocity(4194304, 4194304);
        shadowEffects.setAngle(0, 65536);
        shadowEffects.setSpin(67108864, 67108864);
        shadowEffects.setScale(65536, 0, 64);
        waterEffects = new ParticleEmitter(ParticlePool.getInstance(14), 0, -1);
        waterEffects.setDepth(-1, 0);
        dustEffects = new ParticleEmitter(ParticlePool.getInstance(0), 1, 10);
        dustEffects.setVelocity(2097152, 2097152);
        dustEffects.setAngle(0, 65536);
        dustEffects.setSpin(67108864, 67108864);
        dustEffects.setScale(65536, 0, 64);
        leftPanel = new SoundHandle(31);
        rightPanel = new SoundHandle(32);
        // Centers the camera on the new world, but only if that world is not currently enabled.
        handleEvent(8);
    }

    public static void setPanelsVisible(boolean visible) {
        // The null checks let this run before initialize. The flag goes unchanged to setMuted.
        if (leftPanel != null) {
            leftPanel.setMuted(visible);
        }
        if (rightPanel != null) {
            rightPanel.setMuted(visible);
        }
    }

    public static void resetPanels() {
        leftPanel.reset();
        rightPanel.reset();
    }

    public static void applyVolume(int level) {
        // Advances the shadow and dust emitters by level and refreshes both sound handles.
        shadowEffects.update(level);
        dustEffects.update(level);

        leftPanel.refresh();
        rightPanel.refresh();
    }

    public static void updateEnergyBar(Actor actor) {
        // Spin is shifted right by 9, made absolute and capped at 256, so a spin of -65536 gives
        // volume 128.
        int abs = Math.abs(actor.getSpin() >> 9);
        if (abs > 256) {
            abs = 256;
        }
        rightPanel.setVolume(abs);
    }
}
