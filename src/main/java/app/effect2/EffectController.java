/*
 * Turns world and creature events into particle bursts and sounds, keeping the current world,
 * three emitters and two sound handles in static fields. init must run first: it stores the world,
 * builds the emitters and handles, and centres the camera. stopAllSounds, resumeAllSounds,
 * updateMeter, updateHeat and setDetail then use those fields without null checks. The event entry
 * points return early while no world is set or while the world reports enabled, which WorldLoader
 * keeps true during loading. spawnSmoke rate-limits impact sounds through the shared frozen
 * timestamp.
 */
package app.effect2;

import app.sound.ParticleEmitter;
import app.sound.ParticleSystem;
import app.sound.RandomSound;
import app.sound.SoundEffects;
import app.sound.SoundHandle;
import app.timing2.GameClock;

public final class EffectController {
    /**
     * Set by init. When it is null, or its getEnabled() is true, onKeyEvent, applyEntityEvent,
     * dispatchEvent and spawnSmoke return immediately.
     */
    private static SpriteWorld world;

    private static ParticleEmitter bgLayer;
    private static ParticleEmitter overlayLayer;
    private static ParticleEmitter effectLayer;

    private static SoundHandle sfxPlayer;
    private static SoundHandle ambientPlayer;

    /**
     * Set by event 6 and reset to false by init.
     */
    private static boolean sceneReady = false;
    /**
     * Compared with GameClock.getRealTime in spawnSmoke, and updated only when a sound passes
     * every check there. init resets it to 0.
     */
    private static long frozen;           // time of the last impact sound

    public static void stopAllSounds() {
        sfxPlayer.stop();
        ambientPlayer.stop();
    }

    /**
     * Only codes 6 and 8 act here. applyEntityEvent and dispatchEvent call this first, so those
     * codes take effect through them as well.
     */
    public static void onKeyEvent(int event) {
        if (world == null || world.getEnabled()) {
            return;
        }
        switch (event) {
            case 6:
                if (!sceneReady) {
                    sceneReady = true;
                }
                break;
            case 7:
                if (world.getFixedCount() > 1) {
                }
                break;
            case 8:         // center camera
                // Halving with >>1 targets the centre, e.g. a 640 × 480 world gives 320, 240.
                world.getCamera().moveTo(world.getWidth() >> 1,
                                       world.getHeight() >> 1, true);
                break;
        }
    }

    /**
     * The effect depends on both the event code and entity.getKind(). Any pair not listed below
     * does nothing beyond onKeyEvent.
     */
    public static void applyEntityEvent(int event, Creature entity) {
        if (world == null || world.getEnabled()) {
            return;
        }
        onKeyEvent(event);
        switch (event) {
            case 0:         // unlock entity
                if (entity.isLocked()) {
                    entity.setLocked(false);
                }
                break;
            case 1:         // explosion effect
                // Kind 6 hides the entity and starts effectLayer at its position. Kind 3 plays two
                // sounds, starts bgLayer, bursts overlayLayer with the entity scale shifted to
                // 16.16, and spawns from emitters 17 and 18, the second at an offset position.
                if (entity.getKind() == 6) {
                    SoundEffects.playDefault(59);
                    entity.setVisible(false);
                    effectLayer.start(100, entity.getPosX(), entity.getPosY(), 0, 0, 0);
                } else if (entity.getKind() == 3) {
                    SoundEffects.playDefault(11);
                    SoundEffects.playSound(26, 128);
                    bgLayer.start(200, entity.getPosX(), entity.getPosY(), 0, 0, 0);
                    overlayLayer.burst(entity.getPosX(), entity.getPosY(), entity.getScale() << 16);

                    int px = entity.getPosX();
                    int py = entity.getPosY();
                    ParticleSystem.getEmitter(17).spawn(px, py, 0, 0, 0, 0, 65536, 0, 0, 0, 10000, 0);
                    ParticleSystem.getEmitter(18).spawn(px + 419432, py + 419432, 0, 0, 0, 0, 65536, 0, 65536, 0, 10000, 0);
                    entity.setVisible(false);
                }
                break;
            case 5:         // hide
                if (entity.getKind() == 0) {
                    entity.setVisible(false);
                }
                break;
            case 16:
                if (entity.getKind() == 0) {
                    ParticleSystem.getEmitter(3).spawn(entity.getPosX(), entity.getPosY(), 0, 0, 0, 0, 0, 0, 0, 0, 800, 0);
                    SoundEffects.playDefault(24);
                }
                break;
            case 10:
            case 14:
                if (entity.getKind() == 0) {
                    int emitterIndex = -1;
                    // Only modes 0 and 1 map to an emitter (6 and 7). Any other mode leaves -1,
                    // and nothing spawns.
                    if (entity.getMode() == 0) {
                        emitterIndex = 6;
                    } else if (entity.getMode() == 1) {
                        emitterIndex = 7;
                    }
                    if (emitterIndex != -1) {
                        ParticleSystem.getEmitter(emitterIndex).spawn(entity.getPosX(), entity.getPosY(), entity.getVelocityX(), entity.getVelocityY(), 0, 0, 0, 0, 0, 0, 1000, 0);
                    }
                }

                // Independent of the kind-0 branch above, and only for event 10, not 14.
                if (event == 10 && entity.getKind() == 10) {
                    effectLayer.start(100, entity.getPosX(), entity.getPosY(), 0, 0, 0);
                }
                break;
            case 11:
                if (entity.getKind() == 11) {
                    SoundEffects.playDefault(53);
                }
                break;

            case 12:
                // Events 12/13 and 17–20 pair acquire with release on the two sound handles. Event
                // 12 acquires only while heat is positive, but event 13 releases for any kind-2
                // entity.
                if (entity.getKind() == 2 && entity.getHeat() > 0) {
                    ambientPlayer.acquire();
                }
                break;
            case 13:
                if (entity.getKind() == 2) {
                    ambientPlayer.release();
                }
                break;
            case 17:
            case 19:
                sfxPlayer.acquire();
                break;
            case 18:
            case 20:
                sfxPlayer.release();
                break;

        }
    }

    /**
     * Only event 4099 does more than onKeyEvent. baseX and baseY come from type-6 modifiers read
     * by WorldLoader: baseX 1 adds baseY to the world budget, baseX 2 launches the fixed sprites,
     * and any other value does nothing.
     */
    public static void dispatchEvent(int event, EffectModifier modifier) {
        if (world == null || world.getEnabled()) {
            return;
        }
        onKeyEvent(event);
        switch (event) {
            case 4099:
                switch (modifier.getBaseX()) {
                    case 1:
                        world.addBudget(modifier.getBaseY());
                        break;
                    case 2:
                        world.launchFixedSprites();
                        break;
                }
                break;
        }
    }

    public static void updateMeter(Creature entity) {
        // A slot of -1 leaves the sound volume unchanged.
        if (entity.getSlot() == -1) {
            return;
        }
        // Integer division by 2^20: a meter of 0x4000000 gives volume 64, and any meter below
        // 1048576 gives 0.
        int volume = entity.getMeter() / 1048576;
        sfxPlayer.setVolume(volume);
    }

    /**
     * Plays at most one impact sound per call. Its level comes from |axisScore| >> 19, clamped to
     * 256. The call returns silently when the entity is not kind 0, when the level is 32 or less,
     * or within 200 clock units of the last sound.
     */
    public static void spawnSmoke(Creature entity, Creature other, int axisScore) {
        // Math.abs(Integer.MIN_VALUE) stays negative, which makes emitterDir negative and ends the
        // call at the threshold check.
        int emitterIndex = Math.abs(axisScore);
        if (world == null || world.getEnabled()) {
            return;
        }
        onKeyEvent(0);

        if (entity.getKind() != 0) {
            return;
        }

        // axisScore 0x2000000 gives 64 and passes. Anything below 33 << 19 = 17301504 gives at
        // most 32 and returns. 0x8000000 or more clamps to 256.
        int emitterDir = emitterIndex >> 19;
        if (emitterDir > 256) {
            emitterDir = 256;
        }

        if (emitterDir <= 32) {
            return;
        }

        long now = GameClock.getRealTime();
        // A call rejected here does not move the timestamp, so it does not lengthen the quiet
        // period.
        if (now - frozen <= 200) {
            return;
        }
        frozen = now;

        // Large impact effect
        if (entity.getMode() == 0 && emitterIndex > 1048576 && other.getKind() != 8) {
            RandomSound.playRandomExplosion();
        }

        int kindString = other.getKind();
        // Only kinds 0, 1, 2 and 15 add a sound here; other kinds add nothing.
        switch (kindString) {
            case 0: {
                if (entity.getMode() == 0) {
                    if (other.getMode() == 0) {
                        RandomSound.playRandomJump(emitterDir);
                    } else {
                        RandomSound.playRandomCoin(emitterDir);
                    }
                } else {
                    RandomSound.playRandomCoin(emitterDir);
                }
                break;
            }
            case 1: {
                RandomSound.playRandomDeathDefault(emitterDir);
                break;
            }
            case 2: {
                if (emitterDir < 128) {
                    // Quiet impacts are doubled, so level 100 plays the land sound at 200. From
                    // 128 upward, the death sound plays at the unchanged level.
                    RandomSound.playRandomLand(emitterDir << 1);
                } else {
                    RandomSound.playRandomDeath(emitterDir);
                }
                break;
            }
            case 15: {
                // Weight-based selection
                if (other.getWeight() > 49152) {
                    RandomSound.playRandomPickup(emitterDir);
                } else if (other.getWeight() > 24576) {
                    RandomSound.playRandomDeath(emitterDir);
                } else {
                    RandomSound.playRandomLand(emitterDir);
                }
                break;
            }
        }
    }

    /**
     * Each call rebuilds every emitter and sound handle and clears the rate limit and sceneReady.
     * bgLayer and effectLayer are set up identically except for velocity (0x400000 against
     * 0x200000) and the third constructor argument (20 against 10).
     */
    public static void init (SpriteWorld world) {
        EffectController.world = world;
        frozen = 0;
        sceneReady = false;

        bgLayer = new ParticleEmitter(ParticleSystem.getEmitter(0), 1, 20);
        bgLayer.setVelocity(0x400000, 0x400000);
        bgLayer.setOrigin(0, 0x10000);
        bgLayer.setRadialPush(0x4000000, 0x4000000);
        bgLayer.setScale(0x10000, 0, 64);

        overlayLayer = new ParticleEmitter(ParticleSystem.getEmitter(14), 0, -1);
        overlayLayer.setEmitPosition(-1, 0);

        effectLayer = new ParticleEmitter(ParticleSystem.getEmitter(0), 1, 10);
        effectLayer.setVelocity(0x200000, 0x200000);
        effectLayer.setOrigin(0, 0x10000);
        effectLayer.setRadialPush(0x4000000, 0x4000000);
        effectLayer.setScale(0x10000, 0, 64);

        sfxPlayer = new SoundHandle(31);
        ambientPlayer = new SoundHandle(32);
        // Centres the camera through onKeyEvent. That only acts when the world is not enabled,
        // which holds for a world returned by WorldLoader.loadWorld.
        onKeyEvent(8);
    }

    public static void setMuted(boolean muted) {
        // The null checks let this run before init.
        if (sfxPlayer != null) {
            sfxPlayer.setPaused(muted);
        }
        if (ambientPlayer != null) {
            ambientPlayer.setPaused(muted);
        }
    }

    public static void resumeAllSounds() {
        sfxPlayer.resetVolume();
        ambientPlayer.resetVolume();
    }

    public static void updateHeat(Creature entity) {
        // abs is applied after the shift: heat 0x10000 and -0x10000 both give 128, and 0x40000
        // gives 512, which is clamped to 256.
        int volume = Math.abs(entity.getHeat() >> 9);
        if (volume > 256) {
            volume = 256;
        }
        ambientPlayer.setVolume(volume);
    }

    public static void setDetail(int detail) {
        // Only bgLayer and effectLayer receive the detail value; overlayLayer is not updated here.
        bgLayer.update(detail);
        effectLayer.update(detail);
        sfxPlayer.update();
        ambientPlayer.update();
    }
}
