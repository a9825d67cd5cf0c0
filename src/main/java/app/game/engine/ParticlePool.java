/*
 * Simulates and draws fixed-size pools of sprite particles, one pool per slot in a static table,
 * each configured by an int template. initPool builds the pools and loads their textures; spawn
 * claims a free slot and resets its per-particle arrays. updateAll moves, animates and retires
 * live particles each tick, and renderAll draws the pools whose draw group matches. Per-particle
 * values are fixed point, with 0x10000 standing for one full phase, full alpha or unit scale.
 * Releasing a particle from a kind 1 pool spawns one into slot 2, and slot 14 feeds an emitter
 * built on slot 15.
 */
package app.game.engine;

import app.entity.Camera;
import app.entity.Entity;
import app.entity.SpriteWorld;
import app.graphics2.TextureStore;
import app.leaderboard.service.ScoreSubmitter;
import app.tables.LcgRandom;

public final class ParticlePool {

    // Template layout: flags, draw group, drag, accelX, accelY, fade rate, loop mode, period,
    // then step entries (opcode, value, timeout) up to -1 or 7, then frame ids up to -1.
    private static final int[] PTCL_TEMPLATE_BUBBLE = {0, 3, 600, 0, 0, 160, 0, -1, -1, 274, 275, 276, 277, 278, 279, 280, 281, 282, 283, 284, -1};
    /**
     * Parsing example: index 8 holds opcode 0, so the step scan moves to index 11, finds 7 and
     * puts the frame list at 12. Nine ids follow before -1, giving keyframeCount 9.
     */
    private static final int[] PTCL_TEMPLATE_FLAME = {6, 3, 100, 0, 700000, 170, 0, -1, 0, 0, 500, 7, 288, 289, 290, 291, 292, 293, 294, 295, 288, -1};
    private static final int[] PTCL_TEMPLATE_DUST = {6, 3, 0, 0, 0, 200, 0, -1, 2, -32, 800, -1, 285, 286, 287, 286, -1};
    private static final int[] PTCL_TEMPLATE_FOUNTAIN = {14, 3, 320, 0, 0, 0, 0, -1, 1, 0, 0, 2, 512, 768, 2, -512, 1048575, -1, 296, 297, 298, 299, 300, 301, -1};
    /**
     * Each zero-timeout step takes one tick: alpha is set to 0, then scale rate 51, then alpha
     * rate 512 for 512 time units, then scale rate 0, then alpha rate -512 until alpha drops below
     * 0 and the particle is released.
     */
    private static final int[] PTCL_TEMPLATE_SPARK = {7, 3, 320, 0, 0, 0, 0, -1, 1, 0, 0, 4, 51, 0, 2, 512, 512, 4, 0, 0, 2, -512, 1048575, -1, 302, -1};
    private static final int[] PTCL_TEMPLATE_RAIN = {0, 3, 300, 0, 0, 300, 2, -1, -1, 303, 304, 305, 306, 307, 308, 309, -1};
    private static final int[] PTCL_TEMPLATE_GLINT = {0, 3, 300, 0, 0, 300, 2, -1, -1, 310, 311, 312, 313, 314, 315, 316, -1};
    private static final int[] PTCL_TEMPLATE_PUFF = {14, 3, 170, 0, -33200, 0, 0, -1, 1, 0, 0, 4, 8, 0, 2, 128, 1536, 2, -256, 1048575, -1, 317, 318, 319, 320, -1};
    private static final int[] PTCL_TEMPLATE_BURST = {15, 2, 0, 0, 0, 0, 0, -1, 1, 0, 0, 2, 640, 4096, 2, -32, 1048575, -1, 321, 322, 323, 324, -1};
    private static final int[] PTCL_TEMPLATE_RING = {15, 2, 0, 0, 0, 0, 0, -1, 1, 0, 0, 2, 640, 4096, 2, -32, 1048575, -1, 325, 326, 327, 328, -1};
    private static final int[] PTCL_TEMPLATE_TRAIL = {7, 1, 0, 0, 0, 0, 0, -1, 1, 0, 0, 2, 512, 256, 2, -128, 1048575, -1, 329, -1};
    private static final int[] PTCL_TEMPLATE_ORB = {11, 3, 80, 0, 0, 0, 0, -1, -1, 331, 332, 333, -1};
    private static final int[] PTCL_TEMPLATE_SMOKE = {6, 3, 80, 0, 0, 0, 0, -1, 1, 0, 0, 4, 32, 0, 2, 512, 256, 2, -128, 1048575, -1, 334, -1};
    private static final int[] PTCL_TEMPLATE_CONFETTI = {6, 4, 80, 0, 0, 0, 0, -1, 1, 32768, 0, 4, 128, 256, 2, -128, 1048575, -1, 362, -1};
    /**
     * The only template here with a period (150). Flags 38 include bit 32, so its particles report
     * to the emitter set in initPool on each period wrap, and loop mode 1 repeats the frame cycle.
     */
    private static final int[] PTCL_TEMPLATE_COMBO = {38, 3, 20, 0, 0, 200, 1, 150, 1, 0, 0, 2, 512, 256, 2, -128, 8192, -1, 338, 339, 340, 341, -1};
    private static final int[] PTCL_TEMPLATE_STAR = {7, 3, 80, 0, 0, 0, 0, -1, 1, 0, 0, 2, 192, 256, 2, -192, 768, -1, 342, -1};
    private static final int[] PTCL_TEMPLATE_PULSE = {27, 3, 80, 64000, 1, 0, 0, -1, -1, 335, 336, 337, -1};
    private static final int[] PTCL_TEMPLATE_BOMB_FX = {5, 3, 40, -15000, -42400, 60, 1, -1, 6, -64, 0, 4, 7, 768, -1, 52, 53, 54, 55, 56, 57, 58, 59, 58, 57, 56, 55, 54, 53, 52, -1};
    private static final int[] PTCL_TEMPLATE_EXPLOSION = {6, 2, 40, -9000, -25440, 0, 1, -1, 2, -14, 0, 4, -1, 0, -1, 60, -1};
    private static final int[] PTCL_TEMPLATE_SHADE_DARK = {18, 2, 110, 64000, 32, 0, 0, -1, 1, 0, 0, 2, 576, 96, 2, -256, 288, -1, 345, -1};
    private static final int[] PTCL_TEMPLATE_SHADE_LIGHT = {18, 2, 110, -64000, 32, 0, 0, -1, 1, 0, 0, 2, 160, 288, 2, -368, 288, -1, 345, -1};
    private static final int[] PTCL_TEMPLATE_GLOW = {11, 1, 40, 0, 254400, 0, 0, -1, 1, 0, 0, 2, 672, 288, 2, -112, 288, -1, 616, 617, 618, -1};
    private static final int[] PTCL_TEMPLATE_AURA = {65, 0, 20, 0, 254400, 0, 0, -1, -1, 619, -1};
    private static final int[] PTCL_TEMPLATE_BEAM = {7, 0, 530, 0, 0, 0, 0, -1, -1, 620, -1};
    private static final int[] PTCL_TEMPLATE_HALO = {7, 1, 0, 0, 0, 0, 0, -1, 1, 0, 0, 2, 512, 256, 2, -128, 1048575, -1, 330, -1};

    /**
     * Bit masks on config[0]. Step processing runs when any of the low three bits is set, so the 7
     * mask tests bits 1, 2 and 4 together.
     */
    private static final int PTCL_FLAG_ANIM_STEP   = 7;
    private static final int PTCL_FLAG_ALPHA_FADE  = 2;
    private static final int PTCL_FLAG_SCALE_CHG   = 4;
    private static final int PTCL_FLAG_HUE_SHIFT   = 1;
    private static final int PTCL_FLAG_LIFE_BOUND  = 8;
    private static final int PTCL_FLAG_MAGNET      = 16;
    private static final int PTCL_FLAG_CYCLE_REL  = 32;
    private static final int PTCL_FLAG_DEATH_CUT   = 64;

    /**
     * Step opcodes read from the template. -1 halts stepping for that particle and 7 releases it;
     * both also end the step list when the constructor scans for frames.
     */
    private static final int STEP_STOP   = -1;
    private static final int STEP_ALPHA  = 1;
    private static final int STEP_D_ALPHA= 2;
    private static final int STEP_SCALE  = 3;
    private static final int STEP_D_SCALE= 4;
    private static final int STEP_HUE    = 5;
    private static final int STEP_D_HUE  = 6;
    private static final int STEP_KILL   = 7;

    /**
     * loopMode bits decide what happens when phase passes 0x10000: 1 wraps it, 2 releases the
     * particle, and neither holds it at 0xFFFF, the last frame.
     */
    private static final int LOOP_REPEAT = 1;
    private static final int LOOP_ONCE   = 2;

    /**
     * Length of instances; every loop over the pools walks all slots and skips empty ones.
     */
    private static final int MAX_GROUPS    = 25;
    private static final int SPAWN_NONE  = 0;

    private static ParticlePool[] instances;
    private int                   capacity;
    private int                   kind;
    /**
     * True for the tick in which timer ran below zero; read by the emitter hook in updateAll.
     */
    private boolean               wrapped;
    /**
     * Slot claimed by the last spawn; the next search starts just after it.
     */
    private int                   searchCursor;
    /**
     * Number of active slots; update and render stop scanning once they have seen this many.
     */
    private int                   liveCount;
    private ParticleEmitter       listener;
    private int                   groupId;
    /**
     * Emitter period, -1 meaning no timer; timer counts down from it.
     */
    private int                   period;
    private int                   timer;
    private int                   flags;
    private int                   loopMode;
    private int                   drag;
    private int                   accelX;
    private int                   accelY;
    private int                   fadeRate;
    /**
     * Index in config where the frame ids start, and how many come before the closing -1.
     */
    private int                   keyframeBase;
    private int                   keyframeCount;
    private int[]                 config;
    private boolean[]             active;
    /**
     * Time left on the current step entry; -1 stops stepping for that slot.
     */
    private int[]                 stepTimer;
    /**
     * Animation position from 0 to 0xFFFF, mapped to a frame in renderAll.
     */
    private int[]                 phase;
    private int[]                 alpha;
    private int[]                 alphaRate;
    private int[]                 scale;
    private int[]                 scaleRate;
    private int[]                 hue;
    private int[]                 hueRate;
    private int[]                 posX;
    private int[]                 posY;
    private int[]                 velX;
    private int[]                 velY;
    private int[]                 lifeLeft;
    private int[]                 tags;
    private int[]                 ownerIds;
    /**
     * Offset of the current step entry from config index 8, -1 before the first, advancing by 3.
     */
    private int[]                 keyframeIndex;
    /**
     * Kind 23 particles with flag 64 are released once their posY exceeds this.
     */
    private int                   cullY;
    /**
     * Copies the header from config[0..7], then finds the frame list. The step scan starts at
     * index 8 in strides of 3 and stops at the first opcode -1 or 7, so a template must end its
     * steps with one of them or keyframeBase stays 0.
     */
    private ParticlePool(int kind, int capacity, int[] config) {
        this.kind     = kind;
        this.capacity = capacity;
        this.config   = config;
        this.flags    = config[0];
        this.groupId   = config[1];
        this.drag      = config[2];
        this.accelX    = config[3];
        this.accelY    = config[4];
        this.fadeRate  = config[5];
        this.loopMode  = config[6];
        this.period    = config[7];
        this.timer     = this.period;
        this.listener  = null;
        for (int i = 8; i < this.config.length; i += 3) {
            if (this.config[i] == -1 || this.config[i] == 7) {
                this.keyframeBase = i + 1;
                break;
            }
        }
        // Frames run up to the next -1; for example, BUBBLE's base of 9 and its -1 at index 20
        // give 11 frames.
        for (int i = this.keyframeBase; i < this.config.length; i++) {
            if (this.config[i] == -1) {
                this.keyframeCount = i - this.keyframeBase;
                break;
            }
        }
        this.active        = new boolean[this.capacity];
        this.tags          = new int[this.capacity];
        this.keyframeIndex = new int[this.capacity];
        this.stepTimer     = new int[this.capacity];
        this.posX     = new int[this.capacity];
        this.posY     = new int[this.capacity];
        this.velX     = new int[this.capacity];
        this.velY     = new int[this.capacity];
        this.lifeLeft = new int[this.capacity];
        this.phase    = new int[this.capacity];
        this.hue      = new int[this.capacity];
        this.hueRate  = new int[this.capacity];
        this.alpha    = new int[this.capacity];
        this.alphaRate= new int[this.capacity];
        this.scale    = new int[this.capacity];
        this.scaleRate= new int[this.capacity];
        // Owner ids exist only for magnet pools; setOwner ignores calls on other pools.
        if ((this.flags & PTCL_FLAG_MAGNET) != 0) {
            this.ownerIds = new int[this.capacity];
        }
    }

    /**
     * Loads the 72 textures from id 274 and fills the slot table. getInstance and release address
     * pools by slot index, while the first constructor argument sets kind, which release and the
     * cull test compare.
     */
    public static void initPool() {
        TextureStore.loadRange(274, 72);
        instances = new ParticlePool[MAX_GROUPS];
        instances[3] = new ParticlePool(3, 8, PTCL_TEMPLATE_BUBBLE);
        instances[1] = new ParticlePool(1, 8, PTCL_TEMPLATE_FLAME);
        instances[2] = new ParticlePool(2, 8, PTCL_TEMPLATE_DUST);
        instances[4] = new ParticlePool(4, 32, PTCL_TEMPLATE_SPARK);
        instances[0] = new ParticlePool(0, 128, PTCL_TEMPLATE_FOUNTAIN);
        instances[5] = new ParticlePool(5, 128, PTCL_TEMPLATE_ORB);
        instances[6] = new ParticlePool(6, 8, PTCL_TEMPLATE_RAIN);
        instances[7] = new ParticlePool(7, 8, PTCL_TEMPLATE_GLINT);
        instances[8] = new ParticlePool(8, 8, PTCL_TEMPLATE_PUFF);
        instances[9] = new ParticlePool(8, 256, PTCL_TEMPLATE_BURST);
        instances[10] = new ParticlePool(8, 256, PTCL_TEMPLATE_RING);
        instances[11] = new ParticlePool(11, 128, PTCL_TEMPLATE_TRAIL);
        instances[12] = new ParticlePool(12, 8, PTCL_TEMPLATE_SMOKE);
        instances[13] = new ParticlePool(13, 4, PTCL_TEMPLATE_CONFETTI);
        instances[14] = new ParticlePool(14, 64, PTCL_TEMPLATE_COMBO);
        instances[15] = new ParticlePool(15, 256, PTCL_TEMPLATE_STAR);
        instances[16] = new ParticlePool(16, 256, PTCL_TEMPLATE_PULSE);
        instances[17] = new ParticlePool(17, 1, PTCL_TEMPLATE_BOMB_FX);
        instances[18] = new ParticlePool(17, 1, PTCL_TEMPLATE_EXPLOSION);
        instances[19] = new ParticlePool(19, 256, PTCL_TEMPLATE_SHADE_DARK);
        instances[20] = new ParticlePool(20, 256, PTCL_TEMPLATE_SHADE_LIGHT);
        instances[21] = new ParticlePool(20, 32, PTCL_TEMPLATE_GLOW);
        instances[22] = new ParticlePool(22, 64, PTCL_TEMPLATE_BEAM);
        instances[23] = new ParticlePool(23, 8, PTCL_TEMPLATE_AURA);
        instances[24] = new ParticlePool(24, 8, PTCL_TEMPLATE_HALO);
        // The emitter is built on the slot 15 pool and attached to slot 14, whose flag 32 makes
        // its particles call it on period wraps.
        ParticleEmitter emitter = new ParticleEmitter(instances[15], SPAWN_NONE, -1);
        emitter.setAngle(0, 65536);
        emitter.setSpin(1048576, 16777216);
        emitter.setSize(0, 65536, -120, 240);
        emitter.setDepth(-1, 0);
        instances[14].listener = emitter;
    }

    /**
     * Must follow initPool, because instances is read without a null check. In each pool, the
     * period timer is stepped first so that every particle sees the same wrapped value for this
     * tick.
     */
    public static void updateAll(int dt, SpriteWorld entityRegistry) {
        for (int g = 0; g < MAX_GROUPS; g++) {
            if (instances[g] == null) {
                continue;
            }
            ParticlePool pool = instances[g];
            // Example with period 150 and dt 40: the timer goes 150, 110, 70, 30, then -10, which
            // sets wrapped and lifts it to 140. A dt larger than the period clamps it to 0.
            if (pool.period >= 0) {
                pool.timer -= dt;
                if (pool.timer < 0) {
                    pool.wrapped = true;
                    pool.timer += pool.period;
                    if (pool.timer < 0) {
                        pool.timer = 0;
                    }
                } else {
                    pool.wrapped = false;
                }
            }
            int processed = 0;
            // Released slots do not add to processed, but liveCount drops with them, so the scan
            // still ends after the remaining live slots.
            for (int i = 0; i < pool.capacity && processed < pool.liveCount; i++) {
                if (!pool.active[i]) {
                    continue;
                }
                // A positive life counts down and releases the slot at 0. Life 0 means no
                // countdown and release at the end of the first frame cycle; a negative life never
                // expires, leaving the cycle end to loopMode.
                if (pool.lifeLeft[i] > 0 && (pool.lifeLeft[i] -= dt) <= 0) {
                    pool.release(i);
                    continue;
                }
                // Velocity is scaled by dt and shifted 12 bits; for example, velX 4096 with dt 16
                // moves posX by 16.
                pool.posX[i]     += (pool.velX[i] * dt) >> 12;
                pool.posY[i]     += (pool.velY[i] * dt) >> 12;
                // Example: fadeRate 160 and dt 33 add 5280 per tick, so one cycle of 0x10000 takes
                // 13 ticks.
                pool.phase[i]       += pool.fadeRate * dt;
                if (pool.phase[i] >= 0x10000) {
                    if (pool.lifeLeft[i] == 0) {
                        pool.release(i);
                        continue;
                    }
                    if ((pool.loopMode & LOOP_REPEAT) != 0) {
                        pool.phase[i] &= 0xFFFF;
                    } else if ((pool.loopMode & LOOP_ONCE) != 0) {
                        pool.release(i);
                        continue;
                    } else {
                        pool.phase[i] = 0xFFFF;
                    }
                }
                if (pool.flags != 0) {
                    int opcode;
                    int timeout;
                    int [] cfgCursor;
                    // Advance to the next (opcode, value, timeout) step entry once the current one expires
                    if ((pool.flags & PTCL_FLAG_ANIM_STEP) != 0 && pool.stepTimer[i] >= 0) {
                        pool.stepTimer[i] -= dt;
                        if (pool.stepTimer[i] < 0) {
                            // Spawn sets the index to -1 and the timer to 0, so the first tick
                            // reads entry 0 at config index 8; at most one entry is applied per
                            // tick.
                            if (pool.keyframeIndex[i] == -1) {
                                pool.keyframeIndex[i] = 0;
                            } else {
                                pool.keyframeIndex[i] += 3;
                            }
                            cfgCursor = pool.config;
                            int entryBase = pool.keyframeIndex[i] + 8;
                            timeout = cfgCursor[entryBase + 2];
                            int val     = cfgCursor[entryBase + 1];
                            // The new timeout is stored before the opcode is acted on, so STOP
                            // overwrites it with -1, and a zero timeout lets the next entry run on
                            // the following tick.
                            pool.stepTimer[i] = timeout;
                            opcode    = cfgCursor[entryBase];
                            switch (opcode) {
                                case STEP_KILL:
                                    pool.release(i);
                                    // continue inside the switch moves to the next particle and
                                    // skips the rest of this one's update.
                                    continue;
                                case STEP_STOP:
                                    pool.stepTimer[i] = -1;
                                    break;
                                case STEP_ALPHA:
                                    pool.alpha[i] = val;
                                    break;
                                case STEP_SCALE:
                                    pool.scale[i] = val;
                                    break;
                                case STEP_HUE:
                                    pool.hue[i] = val;
                                    break;
                                case STEP_D_ALPHA:
                                    pool.alphaRate[i] = val;
                                    break;
                                case STEP_D_SCALE:
                                    pool.scaleRate[i] = val;
                                    break;
                                case STEP_D_HUE:
                                    pool.hueRate[i] = val;
                                    break;
                            }
                        }
                    }
                    // Alpha runs from 0 to 0x10000: dropping below 0 releases the particle, and
                    // rising past the top is clamped.
                    if ((pool.flags & PTCL_FLAG_ALPHA_FADE) != 0) {
                        pool.alpha[i] += pool.alphaRate[i] * dt;
                        if (pool.alpha[i] < 0) {
                            pool.release(i);
                            continue;
                        }
                        if (pool.alpha[i] > 0x10000) {
                            pool.alpha[i] = 0x10000;
                        }
                    }
                    if ((pool.flags & PTCL_FLAG_SCALE_CHG) != 0) {
                        pool.scale[i] += pool.scaleRate[i] * dt;
                        if (pool.scale[i] <= 0) {
                            pool.release(i);
                            continue;
                        }
                    }
                    // Hue wraps within 16 bits instead of stopping.
                    if ((pool.flags & PTCL_FLAG_HUE_SHIFT) != 0) {
                        cfgCursor = pool.hue;
                        cfgCursor[i] += pool.hueRate[i] * dt;
                        pool.hue[i] &= 0xFFFF;
                    }
                }
                if ((pool.flags & PTCL_FLAG_MAGNET) != 0) {
                    // Home in on the owning entity; released once closer than accelY
                    if (entityRegistry != null) {
                        Entity target = entityRegistry.getSprite(pool.ownerIds[i]);
                        if (target != null) {
                            int dist;
                            long dirX = target.getPosX() - pool.posX[i];
                            long dirY = target.getPosY() - pool.posY[i];
                            // dist is handled as 16.16 fixed point: its whole part is compared
                            // with accelY, which magnet pools use as a capture radius rather than
                            // a vertical acceleration.
                            dist      = ScoreSubmitter.magnitudeFixed((int) dirX, (int) dirY);
                            if ((dist >> 16) < pool.accelY) {
                                pool.release(i);
                                continue;
                            }
                            // The direction is normalized to 16.16 and multiplied by accelX, so
                            // accelX sets the pull toward the owner; a missing owner leaves the
                            // velocity unchanged.
                            dirX     = (dirX << 16) / dist;
                            dirY     = (dirY << 16) / dist;
                            int accX    = (int) ((dirX * pool.accelX * dt) >> 16);
                            int accY    = (int) ((pool.accelX * dirY * dt) >> 16);
                            pool.velX[i] += accX;
                            pool.velY[i] += accY;
                        }
                    }
                } else {
                    // Non-magnet pools apply accelX and accelY as constant acceleration per time
                    // unit.
                    if (pool.accelX != 0) {
                        pool.velX[i] += pool.accelX * dt;
                    }
                    if (pool.accelY != 0) {
                        pool.velY[i] += pool.accelY * dt;
                    }
                }
                // Each tick removes velocity * drag * dt / 65536, computed in long; with drag 600
                // and dt 33, about 30 percent of the velocity goes.
                if (pool.drag > 0) {
                    pool.velX[i] -= (int) (((long) pool.velX[i] * pool.drag * dt) >> 16);
                    pool.velY[i] -= (int) (((long) pool.velY[i] * pool.drag * dt) >> 16);
                }
                // Fires only on wrapped ticks, so the listener gets one call per live particle per
                // period.
                if ((pool.flags & PTCL_FLAG_CYCLE_REL) != 0 && pool.listener != null && pool.wrapped) {
                    pool.listener.update(pool.posX[i], pool.posY[i], pool.velX[i], pool.velY[i]);
                }
                // Only pool kind 23 is culled this way, against the y given to setCullY.
                if ((pool.flags & PTCL_FLAG_DEATH_CUT) != 0 && pool.kind == 23 && pool.posY[i] > pool.cullY) {
                    pool.release(i);
                }
                processed++;
            }
        }
    }

    /**
     * Draws each pool whose config[1] group equals group. displayAlpha, displayHue and
     * displayScale are overwritten only when the pool has the matching flag bit, so pools without
     * it draw at 0xFF, 0 and 0x10000.
     */
    public static void renderAll(Camera camera, int group) {
        int sx;
        int sy;
        for (int g = 0; g < MAX_GROUPS; g++) {
            if (instances[g] == null || instances[g].groupId != group) {
                continue;
            }
            ParticlePool pool = instances[g];
            if (pool.liveCount <= 0) {
                continue;
            }
            int displayAlpha = 0xFF;
            int displayHue   = 0;
            int displayScale = 0x10000;
            int drawn        = 0;
            for (int i = 0; i < pool.capacity && drawn < pool.liveCount; i++) {
                if (!pool.active[i]) {
                    continue;
                }
                drawn++;
                // Phase picks the frame: with 11 frames and phase 0x8000, (0x8000 * 11) >> 16 is
                // 5, so config[keyframeBase + 5] is drawn; phase 0xFFFF gives the last frame.
                int kfIndex = (pool.phase[i] * pool.keyframeCount) >> 16;
                int frame   = pool.config[kfIndex + pool.keyframeBase];
                // Without a camera, the static Camera helpers convert positions instead of the
                // camera's own mapping.
                if (camera != null) {
                    sx = camera.fixedToScreenX(pool.posX[i]);
                    sy = camera.fixedToScreenY(pool.posY[i]);
                } else {
                    sx = Camera.fixedToPixels(pool.posX[i]);
                    sy = Camera.fixedToPixelsAlt(pool.posY[i]);
                }
                // Pools with no flags draw plain sprites and skip hue, alpha and scale.
                if (pool.flags == 0) {
                    TextureStore.drawSprite(frame, sx, sy);
                    continue;
                }
                if ((pool.flags & PTCL_FLAG_ALPHA_FADE) != 0) {
                    // Example conversions: alpha 0x8000 gives 127 of 255, and hue 0x4000 gives 90
                    // degrees.
                    displayAlpha = (pool.alpha[i] * 255) >> 16;
                }
                if ((pool.flags & PTCL_FLAG_HUE_SHIFT) != 0) {
                    displayHue = ((pool.hue[i] & 0xFFFF) * 360) >> 16;
                }
                if ((pool.flags & PTCL_FLAG_SCALE_CHG) != 0) {
                    displayScale = pool.scale[i];
                }
                TextureStore.drawSpriteScaled(frame, sx, sy, displayHue, displayAlpha, displayScale);
            }
        }
    }

    /**
     * Looks up by slot index in the table built by initPool, not by draw group.
     */
    public static ParticlePool getInstance(int groupId) {
        return instances[groupId];
    }

    /**
     * After this, initPool must run again before updateAll, renderAll or getInstance, which all
     * read instances directly.
     */
    public static void destroyPool() {
        TextureStore.unloadRange(274, 72);
        instances = null;
    }

    /**
     * Marks every slot free without calling release, so no follow-up particles are spawned;
     * returns at once when no table exists.
     */
    public static void clearAll() {
        if (instances == null) {
            return;
        }
        for (int g = 0; g < MAX_GROUPS; g++) {
            if (instances[g] == null) {
                continue;
            }
            ParticlePool pool = instances[g];
            for (int i = 0; i < pool.capacity; i++) {
                pool.active[i] = false;
            }
            pool.liveCount = 0;
        }
    }

    /**
     * Releasing from a kind 1 pool spawns one particle in slot 2 at the same spot, with full alpha
     * and scale, life 20000 and tag 1. If that pool is full, the spawn returns -1 and nothing else
     * happens.
     */
    private void release(int slot) {
        if (this.kind == 1) {
            instances[2].spawn(this.posX[slot], this.posY[slot], 0, 0, 0, 0, 65536, 0, 65536, 0, 20000, 1);
        }
        this.active[slot] = false;
        this.liveCount--;
    }

    /**
     * Searches circularly from one past searchCursor, checks at most capacity slots, and returns
     * -1 when all are active. With capacity 8 and cursor 6, slots 7, 0, 1 and onward are tried in
     * that order. The returned index can go straight to setOwner.
     */
    public final int spawn(int x, int y, int velX, int velY, int hue, int hueRate, int scale, int scaleRate, int alpha, int alphaRate, int life, int tag) {
        int i = this.searchCursor + 1;
        int scanned = 0;
        while (true) {
            if (scanned < this.capacity) {
                if (i >= this.capacity) {
                    i = 0;
                }
                if (!this.active[i]) {
                    break;
                }
                scanned++;
                i++;
            } else {
                i = -1;
                break;
            }
        }
        if (i != -1) {
            this.searchCursor                = i;
            this.active[i]        = true;
            this.tags[i]          = tag;
            this.posX[i]     = x;
            this.posY[i]     = y;
            this.velX[i]     = velX;
            this.velY[i]     = velY;
            this.lifeLeft[i] = life;
            this.alpha[i]    = alpha;
            this.alphaRate[i]= alphaRate;
            // These two values make the first update tick start the step list from its first
            // entry.
            this.keyframeIndex[i] = -1;
            this.stepTimer[i] = 0;
            this.hue[i]      = hue;
            this.hueRate[i]  = hueRate;
            this.scale[i]    = scale;
            this.scaleRate[i]= scaleRate;
            // With flag 8 and at least one frame, the start phase comes from LcgRandom.nextShort
            // instead of 0; requiring a frame also guards the division.
            if ((this.flags & PTCL_FLAG_LIFE_BOUND) != 0 && this.keyframeCount != 0) {
                this.phase[i] = (this.keyframeCount * LcgRandom.nextShort()) / this.keyframeCount;
            } else {
                this.phase[i] = 0;
            }
            this.liveCount++;
        }
        return i;
    }

    public final void setCullY(int y) {
        this.cullY = y;
    }

    /**
     * Ignores a -1 slot from a failed spawn and pools without owner ids; updateAll looks the id up
     * through SpriteWorld.getSprite on each tick.
     */
    public final void setOwner(int slot, int entityId) {
        if (slot >= 0 && this.ownerIds != null) {
            this.ownerIds[slot] = entityId;
        }
    }
}
