/*
 * Routes game events to sounds, particle bursts and two particle pools, all through static state
 * that initWorld binds. initWorld stores the world and builds the dust, splash and spark emitters
 * plus the two pools. Most other methods use those fields without a null check, so initWorld has
 * to run first. The three event handlers and playMovementSound return at once while the world is
 * absent or muted. The sprite and command handlers pass each code through handleFrameEvent before
 * their own switch, and scrollEffects steps the emitters and pools.
 */
package app.game.effects;

import app.engine.GameTimer;
import app.render.ParticleEmitter;
import app.render.ParticlePool;
import app.render.ParticleSystem;
import app.render.RandomSfx;
import app.render.SoundGroups;

/**
 * Triggers sounds and particle effects for game events.
 */
public final class EffectController {

    /**
     * Time of the last impact sound from GameTimer.now. playMovementSound compares against it to
     * space sounds out, and initWorld resets it to 0.
     */
    private static long lastSoundTime;
    /**
     * Set by world event 6 and cleared by initWorld.
     */
    private static boolean silenced;
    private static PhysicsWorld world;
    /**
     * Dust and spark emitters share particle system 0 and differ in spread offset and capacity.
     * Splash draws rings from system 14.
     */
    private static ParticleEmitter dustLayer;
    private static ParticleEmitter splashLayer;
    private static ParticleEmitter sparkLayer;
    /**
     * Pools built by initWorld with ids 31 and 32. Sprite events 0x11 to 0x14 start and stop the
     * spark pool, and emitParticles sets its intensity. Events 0xC and 0xD start and stop the dust
     * pool, and updateDustEmission sets its intensity.
     */
    private static ParticlePool sparkPool;
    private static ParticlePool dustPool;

    /** Clears both particle pools. */
    public static void clearPools() {
        // Both pools must already exist, so this is only valid after initWorld.
        sparkPool.clear();
        dustPool.clear();
    }

    /**
     * Handles world-level events.
     *
     * @param event the event code
     */
    public static void handleFrameEvent(int event) {
        // A muted world suppresses every handler here. SceneLoader keeps the world muted while it
        // builds the scene, so events raised during loading produce nothing.
        if (world == null || world.isMuted()) return;

        switch (event) {
            case 6:
                if (!silenced) {
                    silenced = true;
                }
                break;
            case 7:
                if (world.getStaticCount() > 1) {
                }
                break;
            case 8: // focus the camera on the world centre
                // Shifting right by one halves each dimension, e.g. a width of 0x1400000 gives a
                // centre x of 0xA00000.
                world.getCamera().focusOn(world.getWidth() >> 1, world.getHeight() >> 1, true);
                break;
            default:
                break;
        }
    }

    /**
     * Handles an event raised by a sprite.
     *
     * @param event the event code
     * @param sprite the sprite associated with this event
     */
    public static void handleSpriteEvent(int event, Actor sprite) {
        if (world == null || world.isMuted()) return;

        // Sprite codes run through the world-level switch first, so codes 6 and 8 also set the
        // flag or recentre the camera before the sprite switch below.
        handleFrameEvent(event);

        switch (event) {
            case 0:
                // A dying sprite stops attacking; a live one is left as it is.
                if (sprite.isDying()) {
                    sprite.setAttacking(false);
                }
                break;

            case 1:
                switch (sprite.getType()) {
                    case 6:
                        // Type 6 plays one sound, deactivates itself and bursts sparks at its
                        // position.
                        SoundGroups.play(0x3B);
                        sprite.setActive(false);
                        {
                            int cx = sprite.getX();
                            int cy = sprite.getY();
                            sparkLayer.startEmitter(100, cx, cy, 0, 0, 0);
                        }
                        break;
                    
                    case 3:
                        // Type 3 plays two sounds, bursts dust and draws a splash ring sized by
                        // the sprite width shifted left 16. It then adds two one-off particles
                        // before deactivating.
                        SoundGroups.play(0x0B);
                        SoundGroups.play(0x1A, 0x80);
                        dustLayer.startEmitter(200, sprite.getX(), sprite.getY(), 0, 0, 0);
                        splashLayer.emitRing(sprite.getX(), sprite.getY(), sprite.getWidth() << 16);
                        {
                            int cx = sprite.getX();
                            int cy = sprite.getY();
                            ParticleSystem.get(17).addParticle(cx, cy, 0, 0, 0, 0,
                                    0x10000, 0, 0, 0, 10000, 0);
                            // The second particle is moved by the same constant on both axes, so
                            // it sits diagonally from the first.
                            ParticleSystem.get(18).addParticle(
                                    cx + 0x66668, cy + 0x66668,
                                    0, 0, 0, 0, 0x10000, 0, 0x10000, 0, 10000, 0);
                        }
                        sprite.setActive(false);
                        break;
                    
                    default:
                        break;
                }
                break;

            case 5:
                if (sprite.getType() == 0) {
                    sprite.setActive(false);
                }
                break;
            
            case 10: // type 0 emits a particle depending on its mode, type 10 starts sparks
                if (sprite.getType() == 0) {
                    // Mode 0 selects particle system 6 and mode 1 selects system 7. Any other mode
                    // keeps -1 and emits nothing. The particle takes the sprite's velocity as its
                    // own.
                    int portalSound = -1;
                    if (sprite.getMode() == 0) portalSound = 6;
                    else if (sprite.getMode() == 1) portalSound = 7;

                    if (portalSound != -1) {
                        int cx = sprite.getX();
                        int cy = sprite.getY();
                        int w = sprite.getVelX();
                        int h = sprite.getVelY();
                        ParticleSystem.get(portalSound).addParticle(
                                cx, cy, w, h, 0, 0, 0, 0, 0, 0, 1000, 0);
                    }
                }
                if (sprite.getType() == 0xA) {
                    sparkLayer.startEmitter(100, sprite.getX(), sprite.getY(), 0, 0, 0);
                }
                break;

            case 0xB:
                if (sprite.getType() == 0xB) {
                    SoundGroups.play(0x35);
                }
                break;

            case 0xC: // start the dust pool
                if (sprite.getType() == 2) {
                    // Dust starts only for a positive turn rate, while event 0xD below stops it
                    // whatever the rate.
                    if (sprite.getTurnRate() > 0) dustPool.start();
                }
                break;

            case 0xD: // stop the dust pool
                if (sprite.getType() == 2) {
                    dustPool.stop();
                }
                break;

            case 0xE: // type 0 emits a particle depending on its mode
                // Same mode-to-system choice as event 10, without the spark branch.
                if (sprite.getType() == 0) {
                    int portalSound = -1;
                    if (sprite.getMode() == 0) portalSound = 6;
                    else if (sprite.getMode() == 1) portalSound = 7;
                    
                    if (portalSound != -1) {
                        ParticleSystem.get(portalSound).addParticle(
                                sprite.getX(), sprite.getY(), sprite.getVelX(), sprite.getVelY(), 0, 0, 0, 0, 0, 0, 1000, 0);
                    }
                }
                break;
            
            case 0x10:
                if (sprite.getType() == 0) {
                    ParticleSystem.get(3).addParticle(sprite.getX(), sprite.getY(), 0, 0, 0, 0, 0, 0, 0, 0, 800, 0);
                    SoundGroups.play(0x18);
                }
                break;

            case 0x11: // start the spark pool
            // Codes 0x11 and 0x13 share the start, and 0x12 and 0x14 share the stop, for a sprite
            // of any type.
            case 0x13:
                sparkPool.start();
                break;
            
            case 0x12: // stop the spark pool
            case 0x14:
                sparkPool.stop();
                break;

            default:
                break;
        }
    }

    /**
     * Handles an event raised by an effect parameter.
     *
     * @param event the event code
     * @param command the parameter tied to this event
     */
    public static void handleCommand(int event, EffectParameter command) {
        if (world == null || world.isMuted()) return;

        handleFrameEvent(event);

        // Only code 0x1003 acts here. The command's pivot X picks the action and pivot Y carries
        // the amount; SceneLoader fills both from event records of type 6.
        switch (event) {
            case 0x1003:
                switch (command.getPivotX()) {
                    case 1:
                        world.addBudget(command.getPivotY());
                        break;

                    case 2:
                        world.triggerAll();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the spark pool intensity from the sprite's speed.
     *
     * @param sprite the sprite emitting particles
     */
    public static void emitParticles(Actor sprite) {
        // A command of -1 leaves the intensity untouched. Integer division by 0x100000 means a
        // speed of 0x300000 gives 3, and anything below 0x100000 gives 0.
        if (sprite.getCommand() != -1) {
            int speed = sprite.getSpeed() / 0x100000;
            sparkPool.setIntensity(speed);
        }
    }

    /**
     * Selects an impact sound based on the colliding sprites, at most once every 200 ms.
     *
     * @param sprite the moving sprite
     * @param other the sprite it collided with
     * @param velocity collision velocity
     */
    public static void playMovementSound(Actor sprite, Actor other, int velocity) {
        int speed = Math.abs(velocity);

        if (world == null || world.isMuted()) return;

        handleFrameEvent(0);

        if (sprite.getType() == 0) {
            // Volume is the speed shifted right 19 and capped at 256, e.g. a velocity of 0x2000000
            // gives 64. A volume of 32 or less, meaning a speed below 0x1080000, plays nothing.
            int vol = speed >> 0x13;
            if (vol > 0x100) vol = 0x100;
            if (vol <= 0x20) return;

            long currentTime = GameTimer.now();
            // Hits within 200 timer units of the last sound return before the timestamp moves, so
            // a burst of collisions yields one sound per window. The timestamp is set before the
            // other sprite's type is checked, so a hit that ends in the default case still uses up
            // the window.
            if (currentTime - lastSoundTime <= 0xC8) return;
            lastSoundTime = currentTime;

            // A mode-0 sprite faster than 0x100000 adds a pickup sound unless the other sprite is
            // type 8.
            if (sprite.getMode() == 0 && speed > 0x100000) {
                if (other.getType() != 8) RandomSfx.playPickup();
            }

            switch (other.getType()) {
                case 0:
                    if (sprite.getMode() == 0) {
                        if (other.getMode() == 0) RandomSfx.playJump(vol);
                        else RandomSfx.playLand(vol);
                    } else {
                        RandomSfx.playLand(vol);
                    }
                    break;
                    
                case 1:
                    RandomSfx.playFall(vol);
                    break;
                    
                case 2:
                    // Quieter hits play the step sound at double volume, so 0x50 becomes 0xA0.
                    // Volumes of 0x80 and above play the hurt sound.
                    if (vol < 0x80) RandomSfx.playStep(vol << 1);
                    else RandomSfx.playHurt(vol);
                    break;
                        
                case 0xF:
                    // The other sprite's level picks the sound: above 0xC000 the death sound,
                    // above 0x6000 the hurt sound, otherwise the step sound.
                    if (other.getLevel() > 0xC000) RandomSfx.playDeath(vol);
                    else if (other.getLevel() > 0x6000) RandomSfx.playHurt(vol);
                    else RandomSfx.playStep(vol);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Binds the world and allocates the particle emitters and pools.
     *
     * @param w the game world to associate with the emitters
     */
    public static void initWorld(PhysicsWorld w) {
        world = w;
        lastSoundTime = 0;
        silenced = false;
        {
            // Dust and spark emitters get the same angle range, speed and scale, but dust spreads
            // over twice the offset with twice the capacity.
            dustLayer = new ParticleEmitter(ParticleSystem.get(0), 1, 20);
            dustLayer.setOffset(0x400000, 0x400000);
            dustLayer.setAngleRange(0, 0x10000);
            dustLayer.setSpeed(0x4000000, 0x4000000);
            dustLayer.setScale(0x10000, 0, 0x40);
            
            splashLayer = new ParticleEmitter(ParticleSystem.get(14), 0, -1);
            splashLayer.setBaseLife(-1, 0);
            
            sparkLayer = new ParticleEmitter(ParticleSystem.get(0), 1, 10);
            sparkLayer.setOffset(0x200000, 0x200000);
            sparkLayer.setAngleRange(0, 0x10000);
            sparkLayer.setSpeed(0x4000000, 0x4000000);
            sparkLayer.setScale(0x10000, 0, 0x40);
        }
        // The pools are recreated on every call, replacing any from an earlier world.
        sparkPool = new ParticlePool(31);
        dustPool = new ParticlePool(32);
        // Event 8 centres the camera, but only if the bound world is not muted at this point.
        handleFrameEvent(8);
    }

    /** Pauses / resumes both particle pools. */
    public static void setPaused(boolean paused) {
        // The null checks let this run before initWorld, unlike clearPools and resumePools.
        if (sparkPool != null) sparkPool.setPaused(paused);
        if (dustPool != null) dustPool.setPaused(paused);
    }

    /** Resumes both particle pools. */
    public static void resumePools() {
        sparkPool.resume();
        dustPool.resume();
    }

    /**
     * Updates the emitters and advances the particle pools.
     *
     * @param viewX value passed to the emitters' update
     */
    public static void scrollEffects(int viewX) {
        // viewX goes only to the dust and spark emitters; the splash emitter is not updated here.
        dustLayer.update(viewX);
        sparkLayer.update(viewX);
        sparkPool.advance();
        dustPool.advance();
    }

    /**
     * Sets the dust pool intensity from the sprite's turn rate.
     *
     * @param sprite the sprite
     */
    public static void updateDustEmission(Actor sprite) {
        // The shift runs before abs, so a turn rate of -0x10000 becomes -128 and then 128. Results
        // above 256 are capped.
        int speed = Math.abs(sprite.getTurnRate() >> 9);
        if (speed > 0x100) speed = 0x100;
        dustPool.setIntensity(speed);
    }
}
