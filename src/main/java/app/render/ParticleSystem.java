/*
 * Runs a fixed set of pooled 2D particle effects, each described by one int config made of eight
 * header values, a list of three-int timed steps and a run of sprite frame ids. init builds 25
 * slots over those configs, and game code adds particles through get(slot).addParticle. update
 * moves every live particle by the elapsed time and applies its steps, fades, scaling, rotation,
 * homing and drag. render draws the systems whose group matches the requested layer. Particles
 * live in parallel per-slot arrays guarded by alive[], and activeCount lets loops stop early; init
 * must run before update or render.
 */
package app.render;

import app.game.effects.Actor;
import app.game.effects.Camera;
import app.game.effects.PhysicsWorld;
import app.graphics.SpriteManager;
import app.game.FixedMath;
import app.math.RandomLcg;

public final class ParticleSystem {

    /**
     * Header layout as the constructor reads it: flags, render group, drag, accelX, accelY,
     * animation speed, fadeMode, and system lifetime (-1 for none). Here index 8 is already -1, so
     * there are no steps, and the frames 274 to 284 start at index 9, giving 11 frames.
     */
    private static final int[] configSpark = {0, 3, 600, 0, 0, 160, 0, -1, -1, 274, 275, 276, 277, 278, 279, 280, 281, 282, 283, 284, -1};

    /**
     * The step list starts at index 8 with {0, 0, 500}. Index 11 holds 7, which ends the list, so
     * frames begin at index 12 and run for nine entries.
     */
    private static final int[] configSmoke = {6, 3, 100, 0, 700000, 170, 0, -1, 0, 0, 500, 7, 288, 289, 290, 291, 292, 293, 294, 295, 288, -1};

    /**
     * One step {2, -32, 800} sets a falling alpha rate, then -1; the frames 285, 286, 287, 286
     * form a four-frame cycle.
     */
    private static final int[] configRing = {6, 3, 0, 0, 0, 200, 0, -1, 2, -32, 800, -1, 285, 286, 287, 286, -1};

    /**
     * Step trace: {1,0,0} sets alpha to 0, and {2,512,768} raises alpha by 512 per time unit for
     * 768 units, capped at 65536 by update. {2,-512,1048575} then lowers it by 512 per unit, so
     * alpha runs out after about 128 units and the particle is killed.
     */
    private static final int[] configBurst = {14, 3, 320, 0, 0, 0, 0, -1, 1, 0, 0, 2, 512, 768, 2, -512, 1048575, -1, 296, 297, 298, 299, 300, 301, -1};

    private static final int[] configFlare = {7, 3, 320, 0, 0, 0, 0, -1, 1, 0, 0, 4, 51, 0, 2, 512, 512, 4, 0, 0, 2, -512, 1048575, -1, 302, -1};

    private static final int[] configDrip = {0, 3, 300, 0, 0, 300, 2, -1, -1, 303, 304, 305, 306, 307, 308, 309, -1};

    private static final int[] configTrickle = {0, 3, 300, 0, 0, 300, 2, -1, -1, 310, 311, 312, 313, 314, 315, 316, -1};

    private static final int[] configSpiral = {14, 3, 170, 0, -33200, 0, 0, -1, 1, 0, 0, 4, 8, 0, 2, 128, 1536, 2, -256, 1048575, -1, 317, 318, 319, 320, -1};

    private static final int[] configStreamA = {15, 2, 0, 0, 0, 0, 0, -1, 1, 0, 0, 2, 640, 4096, 2, -32, 1048575, -1, 321, 322, 323, 324, -1};

    private static final int[] configStreamB = {15, 2, 0, 0, 0, 0, 0, -1, 1, 0, 0, 2, 640, 4096, 2, -32, 1048575, -1, 325, 326, 327, 328, -1};

    private static final int[] configPuff = {7, 1, 0, 0, 0, 0, 0, -1, 1, 0, 0, 2, 512, 256, 2, -128, 1048575, -1, 329, -1};

    private static final int[] configTrail = {11, 3, 80, 0, 0, 0, 0, -1, -1, 331, 332, 333, -1};

    private static final int[] configGlow = {6, 3, 80, 0, 0, 0, 0, -1, 1, 0, 0, 4, 32, 0, 2, 512, 256, 2, -128, 1048575, -1, 334, -1};

    private static final int[] configPulse = {6, 4, 80, 0, 0, 0, 0, -1, 1, 32768, 0, 4, 128, 256, 2, -128, 1048575, -1, 362, -1};

    /**
     * The only config with a system lifetime (150) and flag 0x20. Its particles feed the emitter
     * that init attaches to this slot on each update where that lifetime wraps.
     */
    private static final int[] configFountain = {38, 3, 20, 0, 0, 200, 1, 150, 1, 0, 0, 2, 512, 256, 2, -128, 8192, -1, 338, 339, 340, 341, -1};

    private static final int[] configSplash = {7, 3, 80, 0, 0, 0, 0, -1, 1, 0, 0, 2, 192, 256, 2, -192, 768, -1, 342, -1};

    /**
     * Flags 27 include 0x10, so particles home on their target actor. accelX is the pull, and
     * accelY, here 1, is the distance at which they are removed.
     */
    private static final int[] configWisp = {27, 3, 80, 64000, 1, 0, 0, -1, -1, 335, 336, 337, -1};

    private static final int[] configConfetti = {5, 3, 40, -15000, -42400, 60, 1, -1, 6, -64, 0, 4, 7, 768, -1, 52, 53, 54, 55, 56, 57, 58, 59, 58, 57, 56, 55, 54, 53, 52, -1};

    private static final int[] configSprinkle = {6, 2, 40, -9000, -25440, 0, 1, -1, 2, -14, 0, 4, -1, 0, -1, 60, -1};

    private static final int[] configRain = {18, 2, 110, 64000, 32, 0, 0, -1, 1, 0, 0, 2, 576, 96, 2, -256, 288, -1, 345, -1};

    /**
     * Same as configRain except for a negative accelX, so the homing step pushes particles away
     * from the target instead of towards it.
     */
    private static final int[] configSnow = {18, 2, 110, -64000, 32, 0, 0, -1, 1, 0, 0, 2, 160, 288, 2, -368, 288, -1, 345, -1};

    private static final int[] configOrb = {11, 1, 40, 0, 254400, 0, 0, -1, 1, 0, 0, 2, 672, 288, 2, -112, 288, -1, 616, 617, 618, -1};

    /**
     * Flags 65 set hue rotation and 0x40, the boundary check that update applies to type 23 only.
     */
    private static final int[] configStar = {65, 0, 20, 0, 254400, 0, 0, -1, -1, 619, -1};

    private static final int[] configBubble = {7, 0, 530, 0, 0, 0, 0, -1, -1, 620, -1};

    private static final int[] configDust = {7, 1, 0, 0, 0, 0, 0, -1, 1, 0, 0, 2, 512, 256, 2, -128, 1048575, -1, 330, -1};

    /**
     * Indexed by slot, which is also what get takes; a slot's type can differ from its index.
     */
    private static ParticleSystem[] instances;
    /**
     * Checked by kill, where type 1 spawns a ring in slot 2, and by the 0x40 boundary test, which
     * applies to type 23.
     */
    private int type;
    private int capacity;
    /**
     * Count of live particles. update and render stop scanning once they have seen this many.
     */
    private int activeCount;
    /**
     * Slot last handed out; addParticle starts its search one past it.
     */
    private int lastIndex;
    private int[] config;
    /**
     * Bit 1 is hue rotation, 2 alpha fade and 4 scaling, and any of these three also enables
     * steps. Bit 8 gives a random start frame, 0x10 homing, 0x20 feeding the listener, and 0x40
     * boundary removal.
     */
    private int flags;
    /**
     * Layer number; render draws only systems whose group equals its layer argument.
     */
    private int group;
    /**
     * Fraction of velocity removed per time unit, in 1/65536 units.
     */
    private int drag;
    private int accelX;
    private int accelY;
    /**
     * Added to each particle's phase per time unit; a phase of 65536 is one pass through the
     * sprite frames.
     */
    private int damping;
    /**
     * Decides what happens at the end of the frame run for a particle with a non-zero delay: bit 1
     * loops, bit 2 kills, and neither holds the last frame.
     */
    private int fadeMode;
    /**
     * System-wide repeat period, or -1 to disable. When lifeLeft runs out, wrapped is true for
     * that update.
     */
    private int lifetime;
    private int lifeLeft;
    private boolean wrapped;
    private ParticleEmitter listener;
    private int boundaryY;
    /**
     * Index of the first sprite frame in config; dataStride counts the frames before the closing
     * -1.
     */
    private int dataOffset;
    private int dataStride;
    private boolean[] alive;
    private int[] seqIndex;
    private int[] posX;
    private int[] posY;
    private int[] velX;
    private int[] velY;
    /**
     * Per-particle countdown. Positive values count down and kill the particle at zero or below, 0
     * means die at the end of the frame run, and negative values never count down.
     */
    private int[] delay;
    /**
     * Animation position that picks the frame in render.
     */
    private int[] phase;
    /**
     * Rotation angle, where 65536 is a full turn.
     */
    private int[] hueAngle;
    private int[] hueStep;
    private int[] alpha;
    private int[] alphaStep;
    private int[] scale;
    private int[] scaleStep;
    /**
     * Offset of the current step from index 8, or -1 before the first one runs.
     */
    private int[] stepIndex;
    /**
     * Time left in the current step; -1 stops the step program.
     */
    private int[] stepTimer;
    /**
     * Actor id each homing particle chases; the array is allocated only when flag 0x10 is set.
     */
    private int[] target;

    private ParticleSystem(int type, int capacity, int[] config) {
        this.type = type;
        this.capacity = capacity;
        this.config = config;
        flags = config[0];
        group = config[1];
        drag = config[2];
        accelX = config[3];
        accelY = config[4];
        damping = config[5];
        fadeMode = config[6];
        lifetime = config[7];
        lifeLeft = lifetime;
        listener = null;
        // after the 8 header values come 3-int steps, ended by -1 or 7; the sprite frames follow
        for (int j = 8; j < this.config.length; j += 3) {
            // Only every third index is tested, so a 7 or -1 used as a step's value or duration
            // does not end the list.
            if (this.config[j] == -1 || this.config[j] == 7) {
                dataOffset = j + 1;
                break;
            }
        }

        // Counts the frames up to the next -1. For configRing the frames start at 12 and the -1
        // sits at 16, giving 4.
        for (int k = dataOffset; k < this.config.length; k++) {
            if (this.config[k] == -1) {
                dataStride = k - dataOffset;
                break;
            }
        }

        alive = new boolean[capacity];
        seqIndex = new int[capacity];
        stepIndex = new int[capacity];
        stepTimer = new int[capacity];
        posX = new int[capacity];
        posY = new int[capacity];
        velX = new int[capacity];
        velY = new int[capacity];
        delay = new int[capacity];
        phase = new int[capacity];
        hueAngle = new int[capacity];
        hueStep = new int[capacity];
        alpha = new int[capacity];
        alphaStep = new int[capacity];
        scale = new int[capacity];
        scaleStep = new int[capacity];
        // Only homing systems get a target array, which is why setTarget checks for null.
        if ((flags & 0x10) != 0) {
            target = new int[capacity];
        }
    }

    /**
     * Loads the 72 sprites starting at 274, builds every slot with its capacity, and wires an
     * emitter over slot 15 to the fountain in slot 14. Slots 9 and 10 are built with type 8, slot
     * 18 with 17 and slot 21 with 20, so they share those types' kill and boundary handling.
     */
    public static void init() {
        SpriteManager.preloadRange(274, 72);
        instances = new ParticleSystem[25];
        instances[3] = new ParticleSystem(3, 8, configSpark);
        instances[1] = new ParticleSystem(1, 8, configSmoke);
        instances[2] = new ParticleSystem(2, 8, configRing);
        instances[4] = new ParticleSystem(4, 32, configFlare);
        instances[0] = new ParticleSystem(0, 128, configBurst);
        instances[5] = new ParticleSystem(5, 128, configTrail);
        instances[6] = new ParticleSystem(6, 8, configDrip);
        instances[7] = new ParticleSystem(7, 8, configTrickle);
        instances[8] = new ParticleSystem(8, 8, configSpiral);
        instances[9] = new ParticleSystem(8, 256, configStreamA);
        instances[10] = new ParticleSystem(8, 256, configStreamB);
        instances[11] = new ParticleSystem(11, 128, configPuff);
        instances[12] = new ParticleSystem(12, 8, configGlow);
        instances[13] = new ParticleSystem(13, 4, configPulse);
        instances[14] = new ParticleSystem(14, 64, configFountain);
        instances[15] = new ParticleSystem(15, 256, configSplash);
        instances[16] = new ParticleSystem(16, 256, configWisp);
        instances[17] = new ParticleSystem(17, 1, configConfetti);
        instances[18] = new ParticleSystem(17, 1, configSprinkle);
        instances[19] = new ParticleSystem(19, 256, configRain);
        instances[20] = new ParticleSystem(20, 256, configSnow);
        instances[21] = new ParticleSystem(20, 32, configOrb);
        instances[22] = new ParticleSystem(22, 64, configBubble);
        instances[23] = new ParticleSystem(23, 8, configStar);
        instances[24] = new ParticleSystem(24, 8, configDust);
        ParticleEmitter eject = new ParticleEmitter(instances[15], 0, -1);
        eject.setAngleRange(0, 65536);
        eject.setSpeed(1048576, 16777216);
        eject.setColor(0, 65536, -120, 240);
        eject.setBaseLife(-1, 0);
        // update calls this emitter for fountain particles when flag 0x20 is set and the system
        // lifetime has just wrapped.
        instances[14].listener = eject;
    }

    /**
     * Advances every system by dt. For the fountain's lifetime of 150, with lifeLeft 10 and dt 16,
     * lifeLeft becomes -6, wrapped is set, and lifeLeft goes back to 144.
     */
    public static void update(int dt, PhysicsWorld phy) {
        for (int bi = 0; bi < 25; bi++) {
            if (instances[bi] == null) {
                continue;
            }
            ParticleSystem ps = instances[bi];
            if (ps.lifetime >= 0) {
                ps.lifeLeft -= dt;
                if (ps.lifeLeft < 0) {
                    ps.wrapped = true;
                    ps.lifeLeft += ps.lifetime;
                    // Floors at 0 when dt exceeds a full period, so at most one wrap is reported
                    // per update.
                    if (ps.lifeLeft < 0) {
                        ps.lifeLeft = 0;
                    }
                } else {
                    ps.wrapped = false;
                }
            }
            int active = 0;
            // Stops once activeCount live particles have been handled, so sparse pools near the
            // start cost little.
            for (int i = 0; i < ps.capacity && active < ps.activeCount; i++) {
                if (!ps.alive[i]) {
                    continue;
                }
                if (ps.delay[i] > 0) {
                    ps.delay[i] -= dt;
                    if (ps.delay[i] <= 0) {
                        ps.kill(i);
                        continue;
                    }
                }
                // Velocity is scaled by 4096: velX 8192 with dt 16 gives 131072 >> 12, or 32 units
                // of movement.
                ps.posX[i] += (ps.velX[i] * dt) >> 12;
                ps.posY[i] += (ps.velY[i] * dt) >> 12;
                // With the spark's speed of 160 and dt 16, phase grows by 2560 per update and
                // passes 65536 after 26 updates.
                ps.phase[i] += ps.damping * dt;
                if (ps.phase[i] >= 65536) {
                    // Particles without a delay end with their animation; the others follow
                    // fadeMode.
                    if (ps.delay[i] == 0) {
                        ps.kill(i);
                        continue;
                    }
                    if ((ps.fadeMode & 1) != 0) {
                        // Keeps the remainder, so the animation restarts from the first frame
                        // without losing the overshoot.
                        ps.phase[i] &= 0xffff;
                    } else if ((ps.fadeMode & 2) != 0) {
                        ps.kill(i);
                        continue;
                    } else {
                        ps.phase[i] = 65535;
                    }
                }
                if (ps.flags != 0) {
                    // Steps run only for systems with flag bits 1, 2 or 4. stepTimer starts at 0
                    // in addParticle, so the first update runs step 0 at once, and at most one
                    // step starts per update.
                    if ((ps.flags & 7) != 0 && ps.stepTimer[i] >= 0) {
                        ps.stepTimer[i] -= dt;
                        if (ps.stepTimer[i] < 0) {
                            if (ps.stepIndex[i] == -1) {
                                ps.stepIndex[i] = 0;
                            } else {
                                ps.stepIndex[i] += 3;
                            }
                            // each step is {command, value, duration}
                            int s = ps.stepIndex[i] + 8;
                            int count = ps.config[s + 2];
                            int value = ps.config[s + 1];
                            // The duration is stored before the command runs, so a -1 command can
                            // overwrite it to stop further steps.
                            ps.stepTimer[i] = count;
                            switch (ps.config[s]) {
                                case 1:
                                    ps.alpha[i] = value;
                                    break;
                                case 2:
                                    ps.alphaStep[i] = value;
                                    break;
                                case 3:
                                    ps.scale[i] = value;
                                    break;
                                case 4:
                                    ps.scaleStep[i] = value;
                                    break;
                                case 5:
                                    ps.hueAngle[i] = value;
                                    break;
                                case 6:
                                    ps.hueStep[i] = value;
                                    break;
                                case 7:
                                    ps.kill(i);
                                    // continue here moves on to the next particle, skipping the
                                    // rest of this one's update.
                                    continue;
                                case -1:
                                    ps.stepTimer[i] = -1;
                                    break;
                            }
                        }
                    }
                    if ((ps.flags & 2) != 0) {
                        // Alpha is 16.16 and capped at 65536, fully opaque. Dropping below zero
                        // removes the particle, which is how fades end.
                        ps.alpha[i] += ps.alphaStep[i] * dt;
                        if (ps.alpha[i] < 0) {
                            ps.kill(i);
                            continue;
                        }
                        if (ps.alpha[i] > 65536) {
                            ps.alpha[i] = 65536;
                        }
                    }
                    if ((ps.flags & 4) != 0) {
                        // A scale that shrinks to zero or below removes the particle.
                        ps.scale[i] += ps.scaleStep[i] * dt;
                        if (ps.scale[i] <= 0) {
                            ps.kill(i);
                            continue;
                        }
                    }
                    if ((ps.flags & 1) != 0) {
                        ps.hueAngle[i] += ps.hueStep[i] * dt;
                        // Masked to 16 bits so the angle wraps around.
                        ps.hueAngle[i] &= 0xffff;
                    }
                }
                if ((ps.flags & 0x10) != 0) {
                    // homing: accelerate towards the target actor, die when within range
                    if (phy != null) {
                        Actor sprite = phy.getSprite(ps.target[i]);
                        if (sprite != null) {
                            long dx = sprite.getX() - ps.posX[i];
                            long dy = sprite.getY() - ps.posY[i];
                            int dist = FixedMath.hypotFixed((int) dx, (int) dy);
                            // In homing mode accelY is the capture radius in whole units. dist is
                            // 16.16, so the particle is removed when it is closer than accelY.
                            if ((dist >> 16) < ps.accelY) {
                                ps.kill(i);
                                continue;
                            }
                            // dx and dy become a unit direction in 16.16 form; the long type keeps
                            // the shift from overflowing.
                            dx <<= 16;
                            dx /= dist;
                            dy <<= 16;
                            dy /= dist;
                            // accelX is the pull strength, so a negative value, as in configSnow,
                            // pushes particles away from the target.
                            int nx = (int) ((dx * ps.accelX * dt) >> 16);
                            int ny = (int) ((ps.accelX * dy * dt) >> 16);
                            ps.velX[i] += nx;
                            ps.velY[i] += ny;
                        }
                    }
                } else {
                    // Outside homing mode, accelX and accelY are plain constant accelerations per
                    // time unit.
                    if (ps.accelX != 0) {
                        ps.velX[i] += ps.accelX * dt;
                    }
                    if (ps.accelY != 0) {
                        ps.velY[i] += ps.accelY * dt;
                    }
                }
                if (ps.drag > 0) {
                    // Removes drag/65536 of the velocity per time unit: drag 600 with dt 16 takes
                    // off about 14.6% each update.
                    ps.velX[i] -= (int) (((long) ps.velX[i] * ps.drag * dt) >> 16);
                    ps.velY[i] -= (int) (((long) ps.velY[i] * ps.drag * dt) >> 16);
                }
                if ((ps.flags & 0x20) != 0) {
                    // Each live particle spawns one listener particle on the update where the
                    // system lifetime wrapped.
                    if (ps.listener != null && ps.wrapped) {
                        ps.listener.spawnParticle(ps.posX[i], ps.posY[i], ps.velX[i], ps.velY[i]);
                    }
                }
                if ((ps.flags & 0x40) != 0) {
                    // Only type 23 uses the boundary; particles below boundaryY, meaning larger y,
                    // are removed.
                    if (ps.type == 23 && ps.posY[i] > ps.boundaryY) {
                        ps.kill(i);
                    }
                }
                active++;
            }
        }
    }

    /**
     * Draws the systems whose group equals layer. a, rot and scl start as opaque, unrotated and
     * 65536 scale, and are overwritten only for the bits the system's flags set.
     */
    public static void render(Camera cam, int layer) {
        for (int bi = 0; bi < 25; bi++) {
            if (instances[bi] == null || instances[bi].group != layer) {
                continue;
            }
            ParticleSystem ps = instances[bi];
            if (ps.activeCount <= 0) {
                continue;
            }
            int a = 255;
            int rot = 0;
            int scl = 65536;
            int active = 0;
            for (int i = 0; i < ps.capacity && active < ps.activeCount; i++) {
                if (!ps.alive[i]) {
                    continue;
                }
                active++;
                // Maps phase onto the frame run: with 11 frames and a phase of 32768, frame is 5.
                int frame = (ps.phase[i] * ps.dataStride) >> 16;
                int spriteId = ps.config[frame + ps.dataOffset];
                int sx;
                int sy;
                // Without a camera, the static Camera conversions place the particle.
                if (cam != null) {
                    sx = cam.toScreenX(ps.posX[i]);
                    sy = cam.toScreenY(ps.posY[i]);
                } else {
                    sx = Camera.toPixel(ps.posX[i]);
                    sy = Camera.toPixelScaled(ps.posY[i]);
                }
                // Systems with no flags draw plain sprites, with no alpha, rotation or scaling.
                if (ps.flags == 0) {
                    SpriteManager.drawSprite(spriteId, sx, sy);
                    continue;
                }
                if ((ps.flags & 2) != 0) {
                    // Alpha 65536 maps to 255, and 32768 maps to 127.
                    a = (ps.alpha[i] * 255) >> 16;
                }
                if ((ps.flags & 1) != 0) {
                    int h = ps.hueAngle[i] & 0xffff;
                    // The 16-bit angle becomes degrees: 16384 gives 90.
                    rot = (h * 360) >> 16;
                }
                if ((ps.flags & 4) != 0) {
                    scl = ps.scale[i];
                }
                SpriteManager.drawSprite(spriteId, sx, sy, rot, a, scl);
            }
        }
    }

    /**
     * Takes a slot index into instances, not a type value.
     */
    public static ParticleSystem get(int type) {
        return instances[type];
    }

    /**
     * After this, update and render index a null instances array, so they must wait until init
     * runs again; clear checks for null.
     */
    public static void release() {
        SpriteManager.unloadRange(274, 72);
        instances = null;
    }

    /**
     * Marks every particle dead and zeroes the counts, but keeps sprites, pools and emitter
     * wiring.
     */
    public static void clear() {
        if (instances != null) {
            for (int bi = 0; bi < 25; bi++) {
                if (instances[bi] != null) {
                    ParticleSystem ps = instances[bi];
                    for (int i = 0; i < ps.capacity; i++) {
                        ps.alive[i] = false;
                    }
                    ps.activeCount = 0;
                }
            }
        }
    }

    /**
     * A dying type 1 particle leaves a particle in slot 2 at the same spot, at full scale and
     * alpha with a delay of 20000. That slot's type is 2, so this does not chain.
     */
    private void kill(int idx) {
        if (type == 1) {
            instances[2].addParticle(posX[idx], posY[idx], 0, 0, 0, 0, 65536, 0, 65536, 0, 20000, 1);
        }
        alive[idx] = false;
        activeCount--;
    }

    /**
     * Finds a free slot, starting one past lastIndex and wrapping to 0, and fills it. Returns the
     * slot, or -1 after scanning capacity live slots when the pool is full. The phase and step
     * arguments set the rotation angle and its rate, not the animation phase, which starts at 0
     * unless flag 8 is set.
     */
    public final int addParticle(int x, int y, int velX, int velY,
                                 int phase, int step, int scale,
                                 int scaleStep, int alpha, int alphaStep,
                                 int delay, int seqIdx) {
        int idx = lastIndex + 1;
        int scanned = 0;
        while (scanned < capacity) {
            if (idx >= capacity) {
                idx = 0;
            }
            if (alive[idx]) {
                scanned++;
                idx++;
            } else {
                lastIndex = idx;
                alive[idx] = true;
                seqIndex[idx] = seqIdx;
                posX[idx] = x;
                posY[idx] = y;
                this.velX[idx] = velX;
                this.velY[idx] = velY;
                this.delay[idx] = delay;
                this.alpha[idx] = alpha;
                this.alphaStep[idx] = alphaStep;
                // stepIndex -1 with stepTimer 0 makes the next update start the first step.
                stepIndex[idx] = -1;
                stepTimer[idx] = 0;
                hueAngle[idx] = phase;
                hueStep[idx] = step;
                this.scale[idx] = scale;
                this.scaleStep[idx] = scaleStep;
                // The dataStride check keeps the division defined; the start phase comes from
                // RandomLcg.nextShort.
                if ((flags & 8) != 0 && dataStride != 0) {
                    int rnd = RandomLcg.nextShort();
                    this.phase[idx] = (dataStride * rnd) / dataStride;
                } else {
                    this.phase[idx] = 0;
                }
                activeCount++;
                return idx;
            }
        }
        return -1;
    }

    public final void setBoundary(int y) {
        boundaryY = y;
    }

    /**
     * Ignores a negative index, such as the -1 addParticle returns when full, and systems without
     * homing.
     */
    public final void setTarget(int idx, int val) {
        if (idx >= 0 && target != null) {
            target[idx] = val;
        }
    }
}
