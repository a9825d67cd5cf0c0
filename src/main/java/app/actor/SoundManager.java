/*
 * Turns game events from one PhysicsWorld into sound, particle and camera reactions. After
 * initialize stores the world, the emitters and the two SoundSlots, each event handler first
 * returns if no world is held or the world reports isEnabled. Each handler then calls processTick
 * with its code and branches on the event code and actor type. The music slot is driven by events
 * 17 to 20 and by actor momentum, and the effects slot by type-2 actors through events 12 and 13
 * and through speed. Collision sounds are rate-limited by a shared timestamp. Every method except
 * setPaused uses the slots or emitters without a null check, so initialize must run first.
 */
package app.actor;

import app.leaderboard.Emitter;
import app.leaderboard.ParticleEmitter;
import app.leaderboard.RandomSounds;
import app.leaderboard.SoundGroups;
import app.leaderboard.SoundSlot;
import app.loop.FrameClock;

public final class SoundManager {

    /**
     * FrameClock.getRealTime value at the last collision sound; it is reset to 0 by initialize so
     * the first loud collision can play.
     */
    private static long lastUpdate;
    /**
     * Set on tick code 6 and cleared only by initialize.
     */
    private static boolean soundLocked;
    /**
     * World that all handlers check; null until initialize runs.
     */
    private static  PhysicsWorld player;
    private static Emitter jumpSound;
    private static Emitter ambientSound;
    private static Emitter hitSound;
    private static SoundSlot musicChannel;
    private static SoundSlot sfxChannel;

    /**
     * Stops both sound slots.
     */
    public static void halt() {
        // Both slots must exist, so this requires a prior initialize.
        musicChannel.forceStop();
        sfxChannel.forceStop();

    }

    /**
     * Handles the tick codes shared with the other handlers, which pass their own event code here
     * first; codes other than 6, 7 and 8 do nothing.
     */
    public static void processTick(int i) {
        if(player == null || player.isEnabled()) return;

        switch (i) {
            case 6:
                if (!soundLocked) {
                    soundLocked = true;
                }
                break;
            case 7:
                if (player.getSolidCount() > 1) {
                }
                break;
            case 8:
                // Moves the world's camera to the centre of the world, half its width and half its
                // height, with the flag set to true.
                player.getCamera().moveTo(player.getWidth() >> 1, player.getHeight() >> 1, true);
                break;
            default:
                break;
        }
    }

    public static void handleActorSound(int value, Actor actor) {
        if(player == null || player.isEnabled()) return;

        // Running processTick first means actor events 6, 7 and 8 also perform their tick actions
        // before the switch below.
        processTick(value);
        switch (value) {
            case 0:
                // clear actor
                if (actor.isActive()) {
                    actor.setActive(false);
                }
                break;
            case 1:
                // A type-6 actor gets sound group 59, has its flag cleared and places hitSound at
                // its position; hitSound is created with 100 as the first bounds argument, while
                // jumpSound uses 200.
                if (actor.getType() == 6) {
                    SoundGroups.getVolume(59);
                    // and clear actor
                    actor.setFlag(false);
                    // emit collect effect
                    hitSound.setBounds(100, actor.getX(), actor.getY(), 0, 0, 0);
                } else if (actor.getType() == 3) {
                    SoundGroups.getVolume(11);
                    SoundGroups.play(26, 128);
                    jumpSound.setBounds(200, actor.getX(), actor.getY(), 0, 0, 0);
                    ambientSound.emitRing(actor.getX(), actor.getY(), actor.getRadius() << 16);
                    // spawn particle
                    int x = actor.getX();
                    int y = actor.getY();
                    ParticleEmitter.getEmitter(17).spawn(x, y, 0, 0, 0, 0, 65536, 0, 0, 0, 10000, 0);
                    // The second burst is offset by 262144, which is 4 units in 16.16, on both
                    // axes from the first one.
                    ParticleEmitter.getEmitter(18).spawn(x + 262144, y + 262144, 0, 0, 0, 0, 65536, 0, 65536, 0, 10000, 0);

                    // and clear actor
                    actor.setFlag(false);
                }
                break;
            case 5:
                if (actor.getType() == 0) {
                    // clear actor
                    actor.setFlag(false);
                }
                break;
            case 10:
                if (actor.getType() == 0) {
                    // Variant 0 picks emitter 6 and variant 1 picks emitter 7; any other variant
                    // spawns nothing.
                    int emitterIndex = -1;
                    if (actor.getVariant() == 0) {
                        emitterIndex = 6;
                    } else if (actor.getVariant() == 1) {
                        emitterIndex = 7;
                    }
                    if (emitterIndex != -1) {
                        ParticleEmitter.getEmitter(emitterIndex).spawn(actor.getX(), actor.getY(), actor.getHalfWidth(), actor.getHalfHeight(), 0, 0, 0, 0, 0, 0, 1000, 0);
                    }
                }
                if (actor.getType() == 10) {
                    hitSound.setBounds(100, actor.getX(), actor.getY(), 0, 0, 0);
                }
                break;
            case 11:
                if (actor.getType() == 11) {
                    SoundGroups.getVolume(53);
                }
                break;
            case 12:
                // The effects slot is acquired only for type-2 actors that are moving forward
                // (speed above zero), and event 13 releases it again.
                if (actor.getType() == 2 && actor.getSpeed() > 0) {
                    sfxChannel.acquire();
                }
                break;
            case 13:
                if (actor.getType() == 2) {
                    sfxChannel.release();
                }
                break;
            case 14:
                if (actor.getType() == 0) {
                    int emitterIndex = -1;
                    if (actor.getVariant() == 0) {
                        emitterIndex = 6;
                    } else if (actor.getVariant() == 1) {
                        emitterIndex = 7;
                    }
                    if (emitterIndex != -1) {
                        ParticleEmitter.getEmitter(emitterIndex).spawn(actor.getX(), actor.getY(), actor.getHalfWidth(), actor.getHalfHeight(), 0, 0, 0, 0, 0, 0, 1000, 0);
                    }
                }
                break;
            case 16:
                if (actor.getType() == 0) {
                    ParticleEmitter.getEmitter(3).spawn(actor.getX(), actor.getY(), 0, 0, 0, 0, 0, 0, 0, 0, 800, 0);
                    SoundGroups.getVolume(24);
                }
                break;
            case 17:
            case 19:
                // Events 17 and 19 acquire the music slot, and 18 and 20 release it, so these
                // codes are expected in pairs.
                musicChannel.acquire();
                break;
            case 18:
            case 20:
                musicChannel.release();
                break;
        }

    }

    public static void handleCommand(int value, EventTrigger trigger) {
        if (player == null || player.isEnabled()) return;
        processTick(value);
        switch (value) {
            // For command 4099, the trigger's Y picks the action: 1 adds Z to the world's limit,
            // and 2 calls triggerAll.
            case 4099:
                switch (trigger.getY()) {
                    case 1:
                       player.addLimit(trigger.getZ());
                        break;
                    case 2:
                       player.triggerAll();
                        break;
                }
                break;
        }
    }

    public static void updateActorSound(Actor actor) {
        // Only actors with a target id change the music level; momentum is divided by 16 units in
        // 16.16, so 5242880 gives level 5.
        if (actor.getTargetId() != -1) {
            int tvol = actor.getMomentum();
            int amt = tvol / 1048576;
            musicChannel.setLevel(amt);
        }
    }

    public static void updateCameraSound(Actor camera, Actor actor, int soundAmount) {
        // The sign of the contact strength is discarded before the world check, so hits in either
        // direction count the same.
        int snd = Math.abs(soundAmount);
        if (player == null || player.isEnabled()) {
            return;
        }
        // Code 0 falls to processTick's default case.
        processTick(0);
        if (camera.getType() == 0) {
            // camera sound volume
            int cvol = snd >> 19;
            if (cvol > 256) {
                cvol = 256;
            }
            // only play sounds if volume is above limit
            if (cvol > 32) {

                long tick = FrameClock.getRealTime();
                // At most one collision sound plays per interval of more than 200 in
                // FrameClock.getRealTime's units, across all actors.
                if (tick - lastUpdate > 200L) {
                    lastUpdate = tick;
                    // Play bounce sound
                    if (camera.getVariant() == 0 && snd > 65536 << 4) {
                        if (actor.getType() != 8) {
                            RandomSounds.playRandomBounce();
                        }
                    }
                    // Play collision sound
                    switch (actor.getType()) {
                        case 0:
                            if (camera.getVariant() == 0) {
                                if (actor.getVariant() == 0) {
                                    RandomSounds.playRandomCoin(cvol);
                                } else {
                                    RandomSounds.playRandomJump(cvol);
                                }
                            } else {
                                RandomSounds.playRandomJump(cvol);
                            }
                            break;
                        case 1:
                            RandomSounds.playRandomSplash(cvol);
                            break;
                        case 2:
                            // For type 2, quiet hits play a swipe at double volume (cvol 100 plays
                            // at 200), and louder hits play a block sound.
                            if (cvol < 128) {
                                RandomSounds.playRandomSwipe(cvol << 1);
                            } else {
                                RandomSounds.playRandomBlock(cvol);
                            }
                            break;
                        case 15:
                            // The weight bands are above 49152 (0.75 in 16.16) for pop, above
                            // 24576 (0.375) for block, and otherwise swipe.
                            if (actor.getWeight() > ((32768 + 16384))) {
                                // heavy object pop sound
                                RandomSounds.playRandomPop(cvol);
                            } else if (actor.getWeight() > ((16384 + 8192))) {
                                // medium object block sound
                                RandomSounds.playRandomBlock(cvol);
                            } else {
                                // lightweight object swipe sound
                                RandomSounds.playRandomSwipe(cvol);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Resets the shared state and rebuilds all emitters and slots for the given world; call this
     * before any other method except setPaused.
     */
    public static void initialize(PhysicsWorld tileLayer) {
         player = tileLayer;
        lastUpdate = 0L;
        soundLocked = false;
        // jumpSound and hitSound share settings except for their count and spin: 20 with 64 units,
        // against 10 with 32 units.
        jumpSound = new Emitter(ParticleEmitter.getEmitter(0), 1, 20);
        jumpSound.setSpin(4194304, 4194304);
        jumpSound.setRotationJitter(0, 65536);
        jumpSound.setAlpha(67108864, 67108864);
        jumpSound.setVelocity(65536, 0, 64);
        // The ambient emitter is built with count -1 and is fired with emitRing rather than
        // setBounds.
        ambientSound = new Emitter(ParticleEmitter.getEmitter(14), 0, -1);
        ambientSound.setGravity(-1, 0);
        hitSound = new Emitter(ParticleEmitter.getEmitter(0), 1, 10);
        hitSound.setSpin(2097152, 2097152);
        hitSound.setRotationJitter(0, 65536);
        hitSound.setAlpha(67108864, 67108864);
        hitSound.setVelocity(65536, 0, 64);
        musicChannel = new SoundSlot(31);
        sfxChannel = new SoundSlot(32);
        // The camera is centred only if the world is not enabled when this runs, because
        // processTick returns early otherwise.
        processTick(8);
    }

    public static void setPaused(boolean pause) {
        // Both slots are null-checked, so this can be called before initialize.
        if (musicChannel != null) {
            musicChannel.setMuted(pause);
        }
        if (sfxChannel != null) {
            sfxChannel.setMuted(pause);
        }
    }

    public static void resume() {
        musicChannel.resetLevel();
        sfxChannel.resetLevel();
    }

    /**
     * Passes the amount to both burst emitters and flushes both slots.
     */
    public static void setVolume(int amt) {
        jumpSound.update(amt);
        hitSound.update(amt);
        musicChannel.flush();
        sfxChannel.flush();
    }

    public static void updateIntensity(Actor actor) {
        // Speed is divided by 512 before taking the absolute value and clamped to 256; a speed of
        // 65536 (1 unit) gives 128.
        int vol = Math.abs((actor.getSpeed()) >> 9);
        if (vol > 256) {
            vol = 256;
        }
        sfxChannel.setLevel(vol);
    }
}
