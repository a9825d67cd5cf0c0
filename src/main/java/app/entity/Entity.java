/*
 * Runs one game object whose behaviour is chosen by an integer type code: it moves, animates,
 * fires timed effects and events, and draws itself in several render passes. Positions,
 * velocities, timers and power use 16.16 fixed point, and angles use a 16-bit turn (65536 is a
 * full circle). Each tick, callers invoke update with the elapsed time, and they may also call
 * applyMotion to fold in collision results from the MotionTracker. draw then interpolates between
 * the previous and current position. Events go two ways: they are posted to EntityEvents and
 * passed to the registered Trigger handlers. initPatterns must run once before type 0 objects are
 * built or updated, because their state machine reads the shared animation curves.
 */
package app.entity;

import app.game.engine.LayoutUtils;
import app.game.engine.ParticleEmitter;
import app.game.engine.ParticlePool;
import app.game2.GameScene;
import app.graphics2.TextureStore;
import app.tables.AngleTable;
import app.tables.LcgRandom;
import app.timing.GameClock;
import game.minesweeper.AchievementRules;
import util.math.FixedMath;

/**
 * Holds one object of any type; the static tables and curves are shared, and all other state is
 * per instance.
 */
public final class Entity {

    /**
     * Animation curves shared by all type 0 objects; initPatterns fills them and setState or
     * update selects one of them.
     */
    private static Curve jumpPattern;
    private static Curve ringPattern;
    private static Curve ringPatternAlt;
    private static Curve fanPattern;
    private static Curve idlePattern;
    private static Curve walkPattern;
    private static Curve flickPattern;
    private static Curve spinPattern;
    private static Curve hitPattern;

    /**
     * Texture ids stored as pairs per kind: the even slot is the body drawn in pass 1, the odd
     * slot is the highlight drawn in pass 0, and -1 means there is no highlight.
     */
    private static final int[] smallFrames = new int[]{0xe, 0, 0xf, 0, 0x10, 1};
    /**
     * Same pair layout as smallFrames, with one pair for each kind value of type 1.
     */
    private static final int[] mediumFrames = new int[]{
            0x12, 8,
            0x13, 9,
            0x14, 7,
            0x15, 6,
            0x16, 5,
            0x17, 10,
            0x18, 10,
            0x19, 10,
            0x1a, 11,
            0x1b, 11,
            0x1c, 11,
            0x1d, 11,
            0x1e, 12,
            0x1f, 12,
            0x20, 12,
            0x21, 12,
            0x22, 6,
            0x23, 7,
            0x24, 9,
            0x25, 6,
            0x26, 7,
            0x27, 9,
            0x28, 6,
            0x29, 7,
            0x2a, 9,
            0x2b, 8,
            0x2c, 8,
            0x2d, 9,
            0x2e, 9
    };
    private static final int[] shadowFrames = new int[]{0x2f, 3};
    private static final int[] bombFrames = new int[]{0x46, 4, 0x4e, 1, 0x4f, 0, 0x50, 0, 0x51, 0, 0x52, 0};
    private static final int[] flashFrames = new int[]{0x3d, 0, 0x3e, 0, 0x3f, 0, 0x40, 0, 0x41, 0, 0x42, 0};
    /**
     * The highlight slots here are all -1, so pass 0 draws nothing for type 9 whatever the kind.
     */
    private static final int[] altFrames = new int[]{0x31, -1, 0x32, -1, 0x33, -1};
    /**
     * Type 11 is a flying type, so each kind uses four entries (an enabled pair, then a disabled
     * pair), and none of them has a highlight.
     */
    private static final int[] largeFrames = new int[]{
            0x53, -1,
            0x54, -1,
            0x55, -1,
            0x56, -1,
            0x57, -1,
            0x58, -1,
            0x59, -1,
            0x5a, -1,
            0x5b, -1,
            0x5c, -1,
            0x5d, -1,
            0x5e, -1,
            0x5f, -1,
            0x60, -1,
            0x61, -1,
            0x62, -1,
            0x63, -1,
            0x64, -1,
            0x65, -1,
            0x66, -1,
            0x67, -1,
            0x68, -1,
            0x69, -1,
            0x6a, -1,
            0x6b, -1,
            0x6c, -1,
            0x6d, -1,
            0x6e, -1,
            0x6f, -1,
            0x70, -1,
            0x71, -1,
            0x72, -1,
            0x73, -1,
            0x74, -1,
            0x75, -1,
            0x76, -1,
            0x77, -1,
            0x78, -1,
            0x79, -1,
            0x7a, -1
    };
    private static final int[] fireFrames = new int[]{0x8b, -1, 0x8c, -1};
    /**
     * Unlike the other tables, every highlight slot here holds a texture, so pass 0 always draws
     * something for type 15.
     */
    private static final int[] nitroFrames = new int[]{
            0x8d, 0x9c,
            0x8e, 0x9d,
            0x8f, 0x9e,
            0x90, 0x9f,
            0x91, 0xa0,
            0x92, 0xa1,
            0x93, 0xa2,
            0x94, 0xa3,
            0x95, 0xa4,
            0x96, 0xa5,
            0x97, 0xa6,
            0x98, 0xa7,
            0x99, 0xa8,
            0x9a, 0xa9,
            0x9b, 0xaa
    };
    /**
     * Indexed by type, covering 0 to 16; true for types 8, 10, 11 and 12. These types are drawn
     * even while disabled, and their frame tables hold four entries per kind.
     */
    private static final boolean[] flyingFlags = new boolean[]{
            false, false, false, false, false, false, false, false, true, false, true, true, true, false, false, false, false
    };
    /**
     * Indexed by type with the same true entries as flyingFlags; isSolid and isHovering read it.
     */
    private static final boolean[] hoverFlags = new boolean[]{
            false, false, false, false, false, false, false, false, true, false, true, true, true, false, false, false, false
    };
    private static final int[] explodeFrames = new int[]{
            0xdc, 0xdd, 0xde, 0xdf, 0xe0, 0xe1, 0xe2
    };
    /**
     * The sequence runs up to the middle frame and back down, so the wobble loops with no jump
     * when phase wraps.
     */
    private static final int[] wobbleFrames = new int[]{
            0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x3b, 0x3a, 0x39, 0x38, 0x37, 0x36, 0x35
    };
    private static final int[] stillFrame = new int[]{0xbc};
    private static final int[] walkFrames = new int[]{0xbc, 0xbd, 0xbe, 0xbf, 0xbe, 0xbd};
    private static final int[] turnFrames = new int[]{0xc0, 0xc1, 0xc2, 0xc1, 0xc0};
    private static final int[] spinFrames = new int[]{0xc3, 0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xc5, 0xc4, 0xc3};
    private static final int[] flipFrames = new int[]{0xcb, 0xca, 0xca, 0xca, 0xca, 0xca, 0xca, 0xca, 0xca, 0xcb, 0xcc, 0xcd, 0xce, 0xce, 0xce, 0xce, 0xce, 0xce, 0xce, 0xcd, 0xcc};
    private static final int[] burstFrames = new int[]{0xcf, 0xd0, 0xd1, 0xd2, 0xd3, 0xd2, 0xd3, 0xd1, 0xd3, 0xd2, 0xd1, 0xd0};
    private static final int[] deathFrames = new int[]{0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xdb};
    private static final int[] healFrames = new int[]{0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe6, 0xe5, 0xe4, 0xe3, 0xe8};


    /**
     * In draw and applyMotion, only mode 0 enables the detailed type 0 rendering and the impact
     * scoring.
     */
    private int mode;
    private int score;
    private int kind;
    private boolean highlighted;
    /**
     * The facing angle last given through setHeading; afterwards angle may rotate away from it
     * while heading keeps the set value.
     */
    private int heading;
    private int startX;
    private int startY;
    private boolean moving;
    /**
     * Counts down for type 13 in the same units as dt; when it reaches zero or below, event 10
     * fires.
     */
    private int reloadTimer;
    private int reloadTime;
    private int reloadDelay;
    private boolean autoClose;
    private int damageBonus;
    private int scoreBonus;
    private int handlerCount;
    /**
     * How many handlers addHandler has stored so far; it is also the loop bound whenever handlers
     * are walked.
     */
    private int handlerIndex;
    private Trigger[] handlers;
    private Curve pattern;

    private int prevX;
    private int prevY;
    private int posX;
    private int posY;
    private int velX;
    private int velY;

    /**
     * Magnitude of the velocity from the last update, in 16.16. getSpeed reports 0 while cooldown
     * runs, and the effect timers drain in proportion to it.
     */
    private int speed;
    /**
     * Distance left before the next trail particle while an effect timer runs; it resets to 917504
     * (14.0) after each spawn.
     */
    private int trailTimer;
    private int maxShots;
    private int layer;
    private int groupId;

    private ParticleEmitter tailEmitter;

    private int intensity;
    private int sizeX;
    private int sizeY;
    private int sizeZ;

    /**
     * Defaults give radiusX and radiusY of 64 with radius 91, which is about the diagonal of 64 by
     * 64 (roughly 90.5).
     */
    private int baseRadius = 64;
    private int radiusX = 64;
    private int radiusY = 64;

    private int radius = 91;

    private int tint = 0;

    private int type;

    /**
     * Current rotation in a 16-bit turn; draw converts it to degrees with angle*360>>16, so for
     * example 16384 becomes 90.
     */
    private int angle;
    /**
     * Draw scale for types 5 and 16, where 65536 means 1.0.
     */
    private int scale;
    private int spin;

    // position within the current pattern, 16.16 fixed point
    private int frameCounter;

    /**
     * Running sum of impact points; applyMotion adds to it only for type 0 in mode 0.
     */
    private int impactScore;
    /**
     * Clock time of the last score popup; it limits popups to one per 100 clock units.
     */
    private long lastTick;
    private MotionTracker motion;

    /**
     * Remaining distance of effect 0, in 16.16; it is started by startEffect(0, n) as n<<16 and
     * drained in update by travelled distance, not by time.
     */
    private int fireTimerA;
    /**
     * Remaining distance of effect 1; it works like fireTimerA, and the two never run together
     * because starting one cancels the other.
     */
    private int fireTimerB;
    /**
     * Type 0 animation state: 0 idle, 1 fan sweep, 2 fast spin, 3 damped settle, 4 charging ring,
     * 5 boosted. setState swaps the curve on entry to 0, 1, 4 and 5.
     */
    private int state;
    /**
     * Shared counter whose meaning depends on type and state: idle wait time in state 0, sweep
     * progress in state 1, angular velocity in states 2 and 3, and a 16-bit animation cycle for
     * types 3 and 6.
     */
    private int phase;

    /**
     * 0 to 65536 charge level. Type 0 fills it in state 4; types 10 and 12 fill it while not held.
     * draw uses it as alpha or as a frame offset.
     */
    private int power;

    private int targetIndex;
    /**
     * Shots used out of maxShots; draw shows maxShots minus shotCount dots.
     */
    private int shotCount;
    /**
     * Starts at -1; arm sets it to 1. Nonzero values send type 0 back to idle or fan states, and
     * zero sends it to the charging state 4.
     */
    private int lockState;
    private int lastTarget;
    /**
     * Set by press for the current tick only; update copies it into firePrevious and clears it, so
     * a held input needs press called every tick.
     */
    private boolean firePressed;
    private boolean firePrevious;
    private int lastEvent;

    private ParticleEmitter headEmitter;

    private boolean enabled;

    /**
     * Remaining cooldown; while it is above zero, update only counts it down, draw skips the
     * object, and getSpeed returns 0.
     */
    private int cooldown;
    /**
     * Which effect (0 or 1) startEffect began, or -1; setEnabled(false) and the timers running out
     * reset it to -1.
     */
    private int pendingEvent;

    /**
     * Sets per-type defaults. Types 5, 13 and 16 get no MotionTracker, so getMotion returns null
     * for them and applyMotion must not be called on them.
     */
    public Entity(int type) {
        this.type = type;
        angle = 0;
        scale = 65536;
        spin = 0;
        frameCounter = 0;
        impactScore = 0;
        lastTick = 0L;
        // No MotionTracker is created for these three types.
        if (this.type != 5 && this.type != 13 && this.type != 16) {
            motion = new MotionTracker();
        }
        fireTimerA = 0;
        fireTimerB = 0;
        state = 0;
        // The pattern is assigned directly without setState, so state stays 0 and the first idle
        // tick plays stillFrame once before the random wait begins.
        if (this.type == 0) {
            setPattern(idlePattern);
        }
        // Gives each type 6 object a random start within its 16-bit animation cycle, so several
        // bombs do not pulse in step.
        if (this.type == 6) {
            phase = LcgRandom.nextByte() << 8 & 0xffff;
        } else {
            phase = 0;
        }
        power = 0;
        targetIndex = -1;
        shotCount = 0;
        lockState = -1;
        lastTarget = -1;
        firePressed = false;
        firePrevious = false;
        lastEvent = -1;
        headEmitter = null;
        // Type 7 starts disabled; update turns it off again once its head emitter stops running.
        if (this.type != 7) {
            enabled = true;
        } else {
            enabled = false;
        }
        cooldown = 0;
        pendingEvent = -1;
    }

    /**
     * Switches the type 0 state and restarts the animation. Calling it again with the current
     * state does nothing, so the running curve is not reset every tick.
     */
    private void setState(int state) {
        if (this.state != state) {
            this.state = state;
            switch (this.state) {
                case 0:
                    setPattern(idlePattern);
                    break;
                case 1:
                    setPattern(fanPattern);
                    break;
                case 4:
                    setPattern(ringPattern);
                    break;
                case 5:
                    setPattern(ringPatternAlt);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the shared curves from the frame tables, each with a speed value that update
     * multiplies by dt to advance frameCounter. It must run before any type 0 object is
     * constructed, or idlePattern is still null when the constructor assigns it.
     */
    public static void initPatterns() {
        idlePattern = new Curve(stillFrame, 256, false);
        walkPattern = new Curve(walkFrames, 256, false);
        flickPattern = new Curve(turnFrames, 96, false);
        spinPattern = new Curve(spinFrames, 96, false);
        hitPattern = new Curve(flipFrames, 32, false);
        jumpPattern = new Curve(burstFrames, 53, false);
        ringPattern = new Curve(deathFrames, 256, true);
        ringPatternAlt = new Curve(healFrames, 48, true);
        fanPattern = new Curve(explodeFrames, 128, true);
    }

    /**
     * Copies this object's intensity to the emitter along with the given rate.
     */
    private void updateEmitter(ParticleEmitter emitter, int rate) {
        emitter.setIntensity(intensity);
        emitter.setRate(rate);
    }

    /**
     * Every change of curve rewinds frameCounter, so a new pattern always starts from its first
     * frame.
     */
    private void setPattern(Curve pattern) {
        this.pattern = pattern;
        frameCounter = 0;
    }

    public final int getHeading() {
        return heading;
    }

    /**
     * Translates an entity event code into two codes: one posted to EntityEvents and one passed to
     * each handler. For example, event 3 posts 5 and hands 4 to the handlers. Event 9 posts 14 but
     * skips the handlers, and codes outside 0 to 16 do nothing.
     */
    public final void fireEvent(int event) {
        // Handler code 0 is never produced here, because update uses 0 for its per-tick call to
        // handlers.
        int handlerEvent = 1;
        switch (event) {
            case 0:
                EntityEvents.post(0, this);
                break;
            case 1:
                EntityEvents.post(1, this);
                handlerEvent = 2;
                break;
            case 2:
                handlerEvent = 3;
                EntityEvents.post(2, this);
                break;
            case 3:
                handlerEvent = 4;
                EntityEvents.post(5, this);
                break;
            case 4:
                EntityEvents.post(9, this);
                handlerEvent = 5;
                break;
            case 5:
                handlerEvent = 6;
                EntityEvents.post(10, this);
                break;
            case 6:
                handlerEvent = 7;
                EntityEvents.post(11, this);
                break;
            case 7:
                handlerEvent = 8;
                EntityEvents.post(12, this);
                break;
            case 8:
                handlerEvent = 9;
                EntityEvents.post(13, this);
                break;
            case 9:
                EntityEvents.post(14, this);
                handlerEvent = -1;
                break;
            case 10:
                handlerEvent = 10;
                EntityEvents.post(15, this);
                break;
            case 11:
                handlerEvent = 11;
                EntityEvents.post(16, this);
                break;
            case 12:
                handlerEvent = 12;
                EntityEvents.post(17, this);
                break;
            case 13:
                handlerEvent = 13;
                EntityEvents.post(18, this);
                break;
            case 14:
                handlerEvent = 14;
                EntityEvents.post(19, this);
                break;
            case 15:
                handlerEvent = 15;
                EntityEvents.post(20, this);
                break;
            case 16:
                handlerEvent = 16;
                EntityEvents.post(21, this);
                break;
            default:
                return;
        }
        // Only the first handlerIndex slots, the ones filled through addHandler, are walked.
        if (handlers != null && handlerEvent != -1) {
            for (int n = 0; n < handlerIndex; n++) {
                handlers[n].handle(0, handlerEvent, this);
            }
        }
    }

    public final int getVelX() {
        return velX;
    }

    /**
     * Only type 8 forwards the rate, and its intensity too, to whichever emitters initEmitters
     * created.
     */
    public final void setEmitterRate(int rate) {
        if (type == 8) {
            if (headEmitter != null) {
                updateEmitter(headEmitter, rate);
            }
            if (tailEmitter != null) {
                updateEmitter(tailEmitter, rate);
            }
        }
    }

    public final int getVelY() {
        return velY;
    }

    public final int getAngle() {
        return angle;
    }

    public final int getSpin() {
        return spin;
    }

    /**
     * Cooling objects report a speed of zero, so other code treats them as stopped while the
     * stored speed is kept.
     */
    public final int getSpeed() {
        return !isCoolingDown() ? speed : 0;
    }

    public final int getIntensity() {
        return intensity;
    }

    public final int getSizeX() {
        return sizeX;
    }

    public final int getSizeY() {
        return sizeY;
    }

    public final int getSizeZ() {
        return sizeZ;
    }

    public final int getLastEvent() {
        return lastEvent;
    }

    public final int getLastTarget() {
        return lastTarget;
    }

    public final int getDamageBonus() {
        return damageBonus;
    }

    public final int getScoreBonus() {
        return scoreBonus;
    }

    /**
     * True only in state 5, which setBoosted(true) enters.
     */
    public final boolean isBoosted() {
        return state == 5;
    }

    public final int getTargetIndex() {
        return targetIndex;
    }

    /**
     * Counts one shot and returns true once the count reaches maxShots. For example, with maxShots
     * 3 the third call returns true, and so does every later call.
     */
    public final boolean consumeShot() {
        shotCount++;
        return shotCount >= maxShots;
    }

    public final int getLockState() {
        return lockState;
    }

    public final void arm() {
        lockState = 1;
    }

    public final void press() {
        firePressed = true;
    }

    /**
     * Setting both flags keeps update from seeing a change between ticks, so no press event (1)
     * fires; it marks the input as already held.
     */
    public final void pressHeld() {
        firePressed = true;
        firePrevious = true;
    }

    /**
     * True if the input is pressed this tick or was pressed at the last update.
     */
    public final boolean isPressed() {
        return firePressed | firePrevious;
    }

    public final void setScore(int score) {
        this.score = score;
    }

    /**
     * Starts effect 0 or 1 for duration units of travel. A running opposite effect is ended first
     * with its stop event (15 for effect 1, 13 for effect 0). The start event (12 or 14) fires
     * only if this effect was not already running, so calling again only extends it. For example,
     * startEffect(0, 5) while effect 1 runs fires 15, then 12, and sets fireTimerA to 327680.
     */
    public final void startEffect(int pendingEvent, int duration) {
        switch (pendingEvent) {
            case 0:
                if (fireTimerB > 0) {
                    fireTimerB = 0;
                    fireEvent(15);
                }
                if (fireTimerA == 0) {
                    fireEvent(12);
                }
                fireTimerA = duration << 16;
                break;
            case 1:
                if (fireTimerA > 0) {
                    fireTimerA = 0;
                    fireEvent(13);
                }
                if (fireTimerB == 0) {
                    fireEvent(14);
                }
                fireTimerB = duration << 16;
                break;
            default:
                break;
        }
        // pendingEvent is recorded even for codes other than 0 and 1, although then no timer
        // starts.
        this.pendingEvent = pendingEvent;
    }

    public final void setHeadEmitter(ParticleEmitter headEmitter) {
        this.headEmitter = headEmitter;
    }

    /**
     * Draws one render pass at the interpolated position. Pass 0 draws highlights offset by 6
     * pixels, pass 1 draws the body, and pass 2 draws the type 8 propeller overlay. Cooling
     * objects and types 4 and 7 are never drawn, and disabled objects are drawn only for flying
     * types.
     */
    public final void draw(Camera camera, int pass) {
        if (cooldown <= 0 && (enabled || flyingFlags[type]) && type != 4 && type != 7) {
            int dx = posX - prevX;
            int dy = posY - prevY;
            // interpolate between the previous and current position
            int drawX = (dx * GameScene.interpolation >> 8) + prevX;
            int drawY = prevY + (dy * GameScene.interpolation >> 8);
            int screenX = camera.toScreenX(drawX);
            int screenY = camera.toScreenY(drawY);
            int variant = kind;
            // Types 5 and 16 are drawn in the pair of passes picked by their layer: layer L uses
            // passes 2L and 2L+1, which are shifted down to 0 and 1. For example, layer 2 draws in
            // passes 4 and 5.
            if (type == 5 || type == 16) {
                if (pass >> 1 != layer) {
                    return;
                }
                pass -= layer << 1;
            }
            switch (pass) {
                case 0:
                    if (highlighted && type != 4) {
                        // Picks the slot in a frame table: each kind takes two entries, or four
                        // for flying types, where disabled objects use the second pair. For
                        // example, type 8, kind 1, disabled gives 2, then 4, then 6, and the +1
                        // below makes 7.
                        int index = kind << 1;
                        if (flyingFlags[type]) {
                            index <<= 1;
                            if (!enabled) {
                                index += 2;
                            }
                        }
                        // Shifts the highlight 6 pixels down and right, so it sits offset from the
                        // body drawn in pass 1.
                        screenX += 6;
                        screenY += 6;
                        // The odd slot of each pair is the highlight texture.
                        index++;
                        switch (type) {
                            case 0:
                                if (smallFrames[index] != -1) {
                                    TextureStore.draw(smallFrames[index], screenX, screenY);
                                }
                                break;
                            case 1:
                                if (mediumFrames[index] != -1) {
                                    TextureStore.draw(mediumFrames[index], screenX, screenY, angle * 360 >> 16);
                                }
                                break;
                            case 2:
                                if (shadowFrames[index] != -1) {
                                    TextureStore.draw(shadowFrames[index], screenX, screenY, angle * 360 >> 16);
                                }
                                break;
                            case 3:
                                // Type 3 uses one fixed highlight texture instead of a table.
                                TextureStore.draw(60, screenX, screenY);
                                break;
                            case 6:
                                if (bombFrames[index] != -1) {
                                    TextureStore.draw(bombFrames[index], screenX, screenY);
                                }
                                break;
                            case 8:
                                if (flashFrames[index] != -1) {
                                    TextureStore.draw(flashFrames[index], screenX, screenY);
                                }
                                break;
                            case 9:
                                if (altFrames[index] != -1) {
                                    TextureStore.draw(altFrames[index], screenX, screenY, angle * 360 >> 16);
                                }
                                break;
                            case 11:
                                if (largeFrames[index] != -1) {
                                    TextureStore.draw(largeFrames[index], screenX, screenY);
                                }
                                break;
                            case 15:
                                if (nitroFrames[index] != -1) {
                                    TextureStore.draw(nitroFrames[index], screenX, screenY, angle * 360 >> 16);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 1:
                    if (type != 4) {
                        int index = kind << 1;
                        if (flyingFlags[type]) {
                            index <<= 1;
                            if (!enabled) {
                                index += 2;
                            }
                        }
                        switch (type) {
                            case 0:
                                // Detailed rendering is used only in mode 0; in any other mode
                                // type 0 falls through to the plain small frame after this block.
                                if (mode == 0) {
                                    if (variant == 0) {
                                        switch (state) {
                                            case 0:
                                            case 1:
                                            case 4:
                                            case 5:
                                                if (pattern != null) {
                                                    TextureStore.draw(pattern.frameAt(frameCounter), screenX, screenY, angle * 360 >> 16);
                                                }
                                                break;
                                            case 2:
                                            case 3:
                                                // The spin states pick one of 16 textures from 172
                                                // upward by scaling the 16-bit frameCounter; for
                                                // example, 32768 gives frame 180.
                                                TextureStore.draw((frameCounter * 16 >> 16) + 172, screenX, screenY, angle * 360 >> 16);
                                                break;
                                            default:
                                                break;
                                        }
                                        if (power > 0) {
                                            // Overlays the charge texture with alpha set by power;
                                            // full power 65536 gives alpha 255.
                                            TextureStore.draw(17, screenX, screenY, 0, power * 255 >> 16);
                                        }
                                    }
                                    if (variant == 0) {
                                        if (lockState > 0) {
                                            TextureStore.draw(14, screenX, screenY);
                                        } else {
                                            TextureStore.draw(13, screenX, screenY);
                                        }
                                    } else {
                                        // Kinds other than 0 draw a single texture offset by kind,
                                        // starting at 15.
                                        TextureStore.draw(variant + 14, screenX, screenY);
                                    }
                                    // remaining shots, spread 25 degrees apart around the body
                                    if (variant == 0 && targetIndex != -1 && maxShots > 0) {
                                        // Places the shot dots at about 0.41 of the body texture's
                                        // width from the centre (104/256).
                                        int orbit = TextureStore.width(14) * 104 >> 8;
                                        // Centres the fan of dots on 90 degrees. For example,
                                        // maxShots 3 gives start 65, so the dots sit at 65, 90 and
                                        // 115 degrees.
                                        int start = 90 - ((maxShots - 1) * 25 >> 1);
                                        // A large maxShots can push start below zero; adding 360
                                        // keeps it a valid table angle.
                                        int degrees = start < 0 ? start + 360 : start;
                                        // Dots are drawn from the start angle, so spent shots
                                        // vanish from the high-angle end of the fan.
                                        for (int n = 0; n < maxShots - shotCount; n++) {
                                            TextureStore.draw(171, (AngleTable.cos(degrees) * orbit >> 16) + screenX,
                                                    (AngleTable.sin(degrees) * orbit >> 16) + screenY);
                                            degrees += 25;
                                            if (degrees >= 360) {
                                                degrees -= 360;
                                            }
                                        }
                                    }
                                    break;
                                }
                                TextureStore.draw(smallFrames[index], screenX, screenY);
                                break;
                            case 1:
                                TextureStore.draw(mediumFrames[index], screenX, screenY, angle * 360 >> 16);
                                break;
                            case 2:
                                TextureStore.draw(shadowFrames[index], screenX, screenY, angle * 360 >> 16);
                                TextureStore.draw(48, screenX, screenY);
                                break;
                            case 3:
                                // Maps the 16-bit phase onto the 14 wobble frames; for example,
                                // phase 32768 gives index 7.
                                TextureStore.draw(wobbleFrames[phase * wobbleFrames.length >> 16], screenX, screenY, angle * 360 >> 16);
                                break;
                            case 5:
                                TextureStore.draw(kind + 233, screenX, screenY, angle * 360 >> 16, 255, scale);
                                break;
                            case 6:
                                if (kind == 0) {
                                    // Kind 0 bombs run through 8 consecutive textures as phase
                                    // goes round its cycle.
                                    TextureStore.draw(bombFrames[index] + (phase * 8 >> 16), screenX, screenY);
                                    break;
                                }
                                TextureStore.draw(bombFrames[index], screenX, screenY);
                                break;
                            case 8:
                                TextureStore.draw(flashFrames[index], screenX, screenY, angle * 360 >> 16);
                                break;
                            case 9:
                                TextureStore.draw(altFrames[index], screenX, screenY, angle * 360 >> 16);
                                break;
                            case 10:
                                // Shows one of 7 textures from 123 to 129 by charge; full power
                                // 65536 gives 6, which is texture 129.
                                TextureStore.draw((power * 6 >> 16) + 123, screenX, screenY);
                                break;
                            case 11:
                                TextureStore.draw(largeFrames[index], screenX, screenY);
                                break;
                            case 12:
                                // Same idea with 9 textures from 130 to 138.
                                TextureStore.draw((power * 8 >> 16) + 130, screenX, screenY);
                                break;
                            case 14:
                                TextureStore.draw(fireFrames[index], screenX, screenY);
                                break;
                            case 15:
                                TextureStore.draw(nitroFrames[index], screenX, screenY, angle * 360 >> 16);
                                break;
                            case 16:
                                TextureStore.draw(kind + 258, screenX, screenY, angle * 360 >> 16, 255, scale);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 2:
                    if (type == 8 && enabled) {
                        // The clock drives an offset that bobs both rotor sprites: the x offset
                        // repeats every 1024 clock units and the y offset every 2048.
                        int time = (int) GameClock.now();
                        int offsetX = Camera.fixedToPixels(AngleTable.cos((time << 6 & 0xffff) * 360 >> 16) * 6);
                        int offsetY = Camera.fixedToPixelsAlt(AngleTable.sin((time << 5 & 0xffff) * 360 >> 16) * 6);
                        // The sprite size grows with intensity, which setEmitterRate and
                        // setIntensity provide.
                        int size = intensity >> 7;
                        int frontFrame;
                        int backFrame;
                        // Kind 1 draws texture 68 on both sides, kind 2 draws 67 on both sides,
                        // and other kinds draw 67 at the front and 68 at the back.
                        if (variant == 1) {
                            frontFrame = 1;
                            backFrame = 1;
                        } else if (variant == 2) {
                            backFrame = 0;
                            frontFrame = 0;
                        } else {
                            backFrame = 1;
                            frontFrame = 0;
                        }
                        // Adds 270 degrees to line the rotor art up with the heading; each side is
                        // drawn once at this angle and once turned 180 degrees.
                        int degrees = (angle * 360 >> 16) + 270;
                        // Two mirrored positions (plus and minus the offset), each with a front
                        // and back sprite at half alpha (128), give four draws in all.
                        TextureStore.draw(frontFrame + 67, screenX + offsetX, screenY + offsetY, degrees, 128, size);
                        TextureStore.draw(backFrame + 67, screenX + offsetX, screenY + offsetY, degrees + 180, 128, size);
                        TextureStore.draw(frontFrame + 67, screenX - offsetX, screenY - offsetY, degrees, 128, size);
                        TextureStore.draw(backFrame + 67, screenX - offsetX, screenY - offsetY, degrees + 180, 128, size);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * allocHandlers must have run first. Each call fills the next slot, and calls beyond the
     * allocated count throw ArrayIndexOutOfBoundsException.
     */
    public final void addHandler(Trigger handler) {
        handlers[handlerIndex] = handler;
        handlerIndex++;
    }

    /**
     * Acts only on an actual change of the flag. Enabling posts event 3, restarts the type 13
     * reload, and starts the emitters. Disabling stops a fast object (speed above 2.0) with event
     * 8, posts 4, ends any running effect with its stop event, and stops the emitters.
     */
    public final void setEnabled(boolean enable) {
        if (enabled != enable) {
            if (enable) {
                EntityEvents.post(3, this);
                if (type == 13) {
                    // Re-enabling a type 13 object restarts its full reload period instead of
                    // continuing the old countdown.
                    reloadTimer = reloadTime;
                }
            } else {
                // 131072 is 2.0 in 16.16, the same threshold update uses to decide that a
                // non-type-0 object is moving.
                if (speed > 131072) {
                    fireEvent(8);
                }
                EntityEvents.post(4, this);
                // Clearing both timers here keeps update from firing a second stop event for the
                // same effect.
                if (pendingEvent != -1) {
                    switch (pendingEvent) {
                        case 0:
                            fireEvent(13);
                            break;
                        case 1:
                            fireEvent(15);
                            break;
                        default:
                            break;
                    }
                    pendingEvent = -1;
                    fireTimerB = 0;
                    fireTimerA = 0;
                }
            }
            if (headEmitter != null) {
                if (enable) {
                    headEmitter.start(groupId, posX, posY, velX, velY, angle);
                } else {
                    headEmitter.stop();
                }
            }
            if (tailEmitter != null) {
                if (enable) {
                    tailEmitter.start(groupId, posX, posY, velX, velY, angle);
                } else {
                    tailEmitter.stop();
                }
            }
        }
        // Assigned even without a change, so repeated calls are harmless.
        enabled = enable;
    }

    /**
     * Only type 8 gets emitters. Kind 0 gets both head and tail with a 180 degree arc, kind 2 gets
     * only a head, and kind 1 gets only a tail, both with a full 360 degree arc.
     */
    public final void initEmitters() {
        if (type == 8) {
            groupId = -1;
            int arc = 360;
            if (kind == 0) {
                arc = 180;
            }
            if (kind == 0 || kind == 2) {
                headEmitter = new ParticleEmitter(ParticlePool.get(19), 2, 50);
                headEmitter.setArc(arc);
            }
            if (kind == 1 || kind == 0) {
                tailEmitter = new ParticleEmitter(ParticlePool.get(20), 2, 50);
                tailEmitter.setArc(arc);
            }
            // Forcing the flag off first makes setEnabled(true) see a change, so event 3 is posted
            // and the new emitters are started.
            enabled = false;
            setEnabled(true);
        }
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Updates the box half-sizes and derives radius as their diagonal length through
     * FixedMath.sqrt; the sum is shifted down by 16 before the root.
     */
    public final void setRadii(int radiusX, int radiusY) {
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        // The squares are computed in long so values near the int range do not overflow before the
        // shift.
        radius = (int) FixedMath.sqrt((long) this.radiusX * this.radiusX + (long) this.radiusY * this.radiusY >> 16);
    }

    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public final int getScore() {
        return score;
    }

    /**
     * Allocates the handler array only once. Later calls, or a count of 0 or less, leave the
     * existing handlers untouched.
     */
    public final void allocHandlers(int handlerCount) {
        if (handlers == null && handlerCount > 0) {
            this.handlerCount = handlerCount;
            handlerIndex = 0;
            handlers = new Trigger[handlerCount];
        }
    }

    /**
     * Records the spawn point and snaps both current and previous positions to it, so the first
     * draw does not interpolate from an older position.
     */
    public final void setStart(int x, int y) {
        startX = x;
        startY = y;
        posX = x;
        posY = y;
        prevX = x;
        prevY = y;
    }

    public final void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public final MotionTracker getMotion() {
        return motion;
    }

    public final void setTint(int tint) {
        this.tint = tint;
    }

    /**
     * Changes only the current position, so the next draw still interpolates from the previous
     * one; placeAt teleports without interpolation.
     */
    public final void moveTo(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    /**
     * Boosting enters state 5. Ending the boost returns to idle if lockState is nonzero (including
     * the initial -1), or to the charging state 4 when lockState is 0.
     */
    public final void setBoosted(boolean boosted) {
        if (boosted) {
            setState(5);
        } else if (lockState != 0) {
            setState(0);
        } else {
            setState(4);
        }
    }

    /**
     * Applies the deltas the MotionTracker collected since the last reset, then resets it so no
     * delta is applied twice. For type 0 it also reports collisions, scores impacts, and breaks
     * the object apart when a hit removes most of its speed.
     */
    public final void applyMotion() {
        if (motion.hasUpdate()) {
            posX += motion.deltaX();
            posY += motion.deltaY();
            velX += motion.deltaVelX();
            velY += motion.deltaVelY();
            spin += motion.deltaSpin();
            if (type == 0) {
                if (motion.collided()) {
                    AchievementRules.check(this);
                }
                // Length of this update's velocity change, compared below with the speed before
                // the hit.
                int change = FixedMath.length(motion.deltaVelX(), motion.deltaVelY());
                if (mode == 0) {
                    long now = GameClock.now();
                    // Points count only if more than 100 clock units have passed since the last
                    // popup. lastTick moves only when points are shown, so points arriving inside
                    // that window are neither shown nor added to impactScore.
                    if (now - lastTick > 100L) {
                        int points = motion.impactPoints();
                        if (points > 0) {
                            ScorePopups.show(posX, posY, points);
                            lastTick = now;
                        }
                        impactScore += points;
                    }
                }
                // If the change is under a quarter of the earlier speed, the object shatters. For
                // example, an earlier speed of 400 gives a threshold of 100. It then fires event
                // 11, disables itself, and sprays 64 debris particles.
                if (change < FixedMath.length(motion.previousVelX(), motion.previousVelY()) >> 2) {
                    fireEvent(11);
                    setEnabled(false);
                    ParticlePool pool = ParticlePool.get(5);
                    for (int n = 0; n < 64; n++) {
                        // Offsets are centred by subtracting 128 and scaled to three quarters of
                        // radiusX (192/256), then divided by 256.
                        int offsetX = (LcgRandom.nextByte() - 128) * (radiusX * 192 >> 8) >> 8;
                        int offsetY = (LcgRandom.nextByte() - 128) * (radiusX * 192 >> 8) >> 8;
                        pool.spawn(offsetX + posX, offsetY + posY, LcgRandom.nextShort() - 32768 << 9, LcgRandom.nextShort() - 32768 << 9,
                                LcgRandom.nextShort(), LcgRandom.nextShort() - 32768 >> 7, 0, 0, 65536,
                                -(LcgRandom.nextByte() + 128 >> 1), -1, 0);
                    }
                }
            }
            // Reset happens only after an update was applied, so an idle tracker is left as it is.
            motion.reset();
        }
    }

    public final void setKind(int kind) {
        this.kind = kind;
    }

    public final void placeAt(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
        prevX = posX;
        prevY = posY;
    }

    public final int getImpactScore() {
        return impactScore;
    }

    /**
     * Sets the circular radius directly and makes both half-extents twice that value, replacing
     * what setRadii derived.
     */
    public final void setBaseRadius(int baseRadius) {
        this.baseRadius = baseRadius;
        radius = baseRadius;
        radiusX = baseRadius << 1;
        radiusY = baseRadius << 1;
    }

    public final void setVelocity(int velX, int velY) {
        this.velX = velX;
        this.velY = velY;
    }

    public final int getType() {
        return type;
    }

    /**
     * Sets the stored heading and the current draw angle together.
     */
    public final void setHeading(int heading) {
        this.heading = heading;
        angle = heading;
    }

    public final void addVelocity(int dx, int dy) {
        velX += dx;
        velY += dy;
    }

    public final int getMode() {
        return mode;
    }

    public final void setAngle(int angle) {
        this.angle = angle;
    }

    public final void setSpin(int spin) {
        this.spin = spin;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Starts a cooldown of 1000 in dt units, during which update skips everything except counting
     * down.
     */
    public final void startCooldown() {
        cooldown = 1000;
    }

    public final void setScale(int scale) {
        this.scale = scale;
    }

    public final void setLayer(int layer) {
        this.layer = layer;
    }

    public final boolean isCoolingDown() {
        return cooldown > 0;
    }

    public final int getPower() {
        return power;
    }

    public final void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * Returns a tint code for the running effect; effect 1 wins if both timers are somehow set,
     * and 36 means no effect is running.
     */
    public final int getEffectTint() {
        return fireTimerB > 0 ? 117 : fireTimerA > 0 ? 5 : 36;
    }

    public final void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public final int getPendingEvent() {
        return pendingEvent;
    }

    public final void setSizeX(int sizeX) {
        this.sizeX = sizeX;
    }

    public final void setSizeY(int sizeY) {
        this.sizeY = sizeY;
    }

    /**
     * Enabled objects are always solid; disabled ones stay solid only for the hover types 8, 10,
     * 11 and 12.
     */
    public final boolean isSolid() {
        return enabled ? true : hoverFlags[type];
    }

    public final void setSizeZ(int sizeZ) {
        this.sizeZ = sizeZ;
    }

    public final boolean isHovering() {
        return hoverFlags[type];
    }

    public final int getTint() {
        return tint;
    }

    public final void setLastEvent(int lastEvent) {
        this.lastEvent = lastEvent;
    }

    public final int getKind() {
        return kind;
    }

    public final void setLastTarget(int lastTarget) {
        this.lastTarget = lastTarget;
    }

    public final int getBaseRadius() {
        return baseRadius;
    }

    public final void setReloadDelay(int reloadDelay) {
        this.reloadDelay = reloadDelay;
    }

    public final int getRadiusX() {
        return radiusX;
    }

    /**
     * Also restarts the countdown at once, so the first fire comes after one full reloadTime.
     */
    public final void setReloadTime(int reloadTime) {
        this.reloadTime = reloadTime;
        reloadTimer = reloadTime;
    }

    public final int getRadiusY() {
        return radiusY;
    }

    public final void setDamageBonus(int damageBonus) {
        this.damageBonus = damageBonus;
    }

    public final int getRadius() {
        return radius;
    }

    public final void setScoreBonus(int scoreBonus) {
        this.scoreBonus = scoreBonus;
    }

    public final int getX() {
        return posX;
    }

    public final void setTargetIndex(int targetIndex) {
        this.targetIndex = targetIndex;
    }

    public final int getY() {
        return posY;
    }

    public final void setMaxShots(int maxShots) {
        this.maxShots = maxShots;
    }

    public final int getStartX() {
        return startX;
    }

    public final void setLockState(int lockState) {
        this.lockState = lockState;
    }

    public final int getStartY() {
        return startY;
    }

    /**
     * Advances the object by dt. During cooldown it only counts down. Otherwise it drains effect
     * timers, runs the per-type logic, turns input changes into events, saves the previous
     * position for interpolation, ticks the handlers, and then integrates motion and steers the
     * emitters. The order matters: prevX and prevY are saved before the new position is computed,
     * so draw can blend between the two.
     */
    public final void update(int dt) {
        if (cooldown > 0) {
            cooldown -= dt;
            if (cooldown < 0) {
                cooldown = 0;
            }
            // A pending effect stays visible to listeners through refresh while the object is
            // frozen.
            if (pendingEvent != -1) {
                EntityEvents.refresh(this);
            }
        } else {
            if (fireTimerB > 0 || fireTimerA > 0) {
                // Drain is speed times dt divided by 4096, so an effect lasts a distance, not a
                // time. A stopped object keeps its effect indefinitely.
                int drain = (int) ((long) speed * dt >> 12);
                if (fireTimerB > 0) {
                    fireTimerB -= drain;
                    if (fireTimerB <= 0) {
                        fireTimerB = 0;
                        fireEvent(15);
                        pendingEvent = -1;
                    } else {
                        EntityEvents.refresh(this);
                        trailTimer -= drain;
                        // Spawns a trail particle every 14.0 units of drain, and only while the
                        // object is moving.
                        if (trailTimer <= 0 && speed > 0) {
                            trailTimer = 917504;
                            ParticlePool.get(10)
                                    .spawn(posX, posY, 0, 0, LcgRandom.nextShort(), 0, 57344 + (LcgRandom.nextShort() >> 2), 0, 0, 0,
                                    -1, 0);
                        }
                    }
                } else if (fireTimerA > 0) {
                    fireTimerA -= drain;
                    if (fireTimerA <= 0) {
                        fireTimerA = 0;
                        fireEvent(13);
                        pendingEvent = -1;
                    } else {
                        EntityEvents.refresh(this);
                        trailTimer -= drain;
                        if (trailTimer <= 0 && speed > 0) {
                            trailTimer = 917504;
                            ParticlePool.get(9)
                                    .spawn(posX, posY, 0, 0, LcgRandom.nextShort(), 0, 57344 + (LcgRandom.nextShort() >> 2), 0, 0, 0,
                                    -1, 0);
                        }
                    }
                }
            }
            // The labelled break lets inner states leave the whole type switch, which skips the
            // frameCounter mask at the end of the type 0 block.
            typeSwitch: switch (type) {
                case 0:
                    if (enabled) {
                        // Above 240.0 (15728640) any type 0 state switches to the fast spin state
                        // 2.
                        if (state != 2 && speed > 15728640) {
                            setState(2);
                        }
                        // Charge fills at 40 per dt unit, so it takes about 1639 units from empty;
                        // in any other state it drains at 60 per unit, in about 1093.
                        if (state == 4) {
                            if (power < 65536) {
                                power += dt * 40;
                                if (power > 65536) {
                                    power = 65536;
                                }
                            }
                        } else if (power > 0) {
                            power -= dt * 60;
                            if (power < 0) {
                                power = 0;
                            }
                        }
                        switch (state) {
                            case 0:
                                // While the wait counts down, frameCounter is held at 0. When the
                                // wait runs out, a random short scaled into 16 buckets picks the
                                // next fidget: buckets 0 to 3 choose walk, spin, hit or jump, and
                                // every other bucket the flick.
                                if (phase > 0) {
                                    phase -= dt;
                                    if (phase <= 0) {
                                        switch (LcgRandom.nextShort() * 16 >> 16) {
                                            case 0:
                                                setPattern(walkPattern);
                                                break;
                                            case 1:
                                                setPattern(spinPattern);
                                                break;
                                            case 2:
                                                setPattern(hitPattern);
                                                break;
                                            case 3:
                                                setPattern(jumpPattern);
                                                break;
                                            default:
                                                setPattern(flickPattern);
                                                break;
                                        }
                                    }
                                }
                                // With no wait left, the current pattern plays. When frameCounter
                                // passes 65536 the pattern ends, and a new wait of 100 plus up to
                                // 400 units starts; for example, a random value of 32768 gives
                                // 300.
                                if (phase <= 0) {
                                    frameCounter += pattern.speed() * dt;
                                    if (frameCounter >= 65536) {
                                        frameCounter = 0;
                                        phase = (LcgRandom.nextShort() * 400 >> 16) + 100;
                                        setPattern(idlePattern);
                                    }
                                    break typeSwitch;
                                }
                                frameCounter = 0;
                                break typeSwitch;
                            case 1:
                                // The fan sweep runs its curve four times (262144 is 4 times
                                // 65536) and then returns to idle; frameCounter takes phase, and
                                // the mask below wraps it.
                                phase += pattern.speed() * dt;
                                if (phase > 262144) {
                                    phase = 0;
                                    setState(0);
                                }
                                frameCounter = phase;
                                break typeSwitch;
                            case 2:
                                // Spin frames step backwards at a rate proportional to speed.
                                frameCounter -= speed * dt >> 18;
                                frameCounter &= 0xffff;
                                if (speed < 15728640) {
                                    // When speed falls below 240.0, the spin hands its motion to
                                    // the settle state as a starting angular velocity in phase.
                                    phase = -speed;
                                    setState(3);
                                }
                                break typeSwitch;
                            case 3:
                                {
                                    // damped swing back towards the rest frame
                                    int offset = frameCounter;
                                    // Treats the frame position as signed around the rest frame,
                                    // from -32768 to 32767, so the swing returns by the shorter
                                    // way.
                                    if (offset >= 32768) {
                                        offset -= 65536;
                                    }
                                    // Settles once it is within 2048 of rest and moving slower
                                    // than 80.0. It then goes to the fan sweep if lockState is
                                    // nonzero, or to the charging state otherwise.
                                    if (Math.abs(offset) < 2048 && Math.abs(phase) < 5242880) {
                                        frameCounter = 0;
                                        phase = 0;
                                        if (lockState != 0) {
                                            setState(1);
                                            break typeSwitch;
                                        }
                                        setState(4);
                                        break typeSwitch;
                                    }
                                    // Pulls the swing back towards rest in proportion to the
                                    // offset, like a spring.
                                    phase -= offset << 5;
                                    // Damps the velocity by 65296/65536, about 0.9963, each tick,
                                    // so the swing dies out over time.
                                    phase = (int) (phase * 65296L >> 16);
                                    // This case ends with a plain break, so the mask below wraps
                                    // frameCounter into 0 to 65535.
                                    frameCounter += phase * dt >> 18;
                                    break;
                                }
                            case 4:
                                if (pattern != null) {
                                    frameCounter += pattern.speed() * dt;
                                }
                                break typeSwitch;
                            case 5:
                                // In the boosted state the cycle takes about 1366 dt units
                                // (65536/48). A particle is spawned on the tick it wraps, and then
                                // the mask below folds it back.
                                frameCounter += dt * 48;
                                if (frameCounter >= 65536) {
                                    ParticlePool.get(8)
                                            .spawn(posX, posY, velX + (LcgRandom.nextShort() - 32768 << 10), velY, 0, 0,
                                            32768 + (LcgRandom.nextShort() >> 1), 0, 0, 0, 0, 0);
                                }
                                break;
                            default:
                                break typeSwitch;
                        }
                        frameCounter &= 0xffff;
                    }
                    break;
                case 3:
                    if (enabled) {
                        // Type 3 turns slowly backwards and runs its wobble cycle at 60 per dt
                        // unit, both wrapped to 16 bits.
                        angle += dt * -16;
                        angle &= 0xffff;
                        phase += dt * 60;
                        phase &= 0xffff;
                    }
                    break;
                case 6:
                    if (enabled) {
                        phase += dt * 190;
                        phase &= 0xffff;
                    }
                    break;
                case 7:
                    // Type 7 needs a head emitter set through setHeadEmitter; it turns itself off
                    // once that emitter stops.
                    if (!headEmitter.isRunning() && enabled) {
                        setEnabled(false);
                    }
                    break;
                case 10:
                case 12:
                    // Charges at 160 per dt unit (full after about 410 units) while enabled and
                    // not held. It drains at the same rate while held or disabled, clamped to 0 to
                    // 65536.
                    if (enabled && !firePrevious) {
                        if (power < 65536) {
                            power += dt * 160;
                        }
                        if (power > 65536) {
                            power = 65536;
                        }
                        break;
                    }
                    if (power > 0) {
                        power -= dt * 160;
                    }
                    if (power < 0) {
                        power = 0;
                    }
                    break;
                case 13:
                    if (enabled) {
                        // Leftover time is kept when reloading, so the period does not drift. For
                        // example, a timer at -5 with a delay of 100 resumes at 95.
                        reloadTimer -= dt;
                        if (reloadTimer <= 0) {
                            fireEvent(10);
                            // With autoClose the object fires once and then disables itself.
                            if (autoClose) {
                                reloadTimer = 0;
                                setEnabled(false);
                                break;
                            }
                            reloadTimer += reloadDelay;
                        }
                    }
                    break;
                default:
                    break;
            }
            if (enabled) {
                // For types 4 and 9, a change between this tick's press and the previous one fires
                // event 1 on press and event 2 on release.
                if ((type == 4 || type == 9) && firePressed != firePrevious) {
                    if (firePressed) {
                        fireEvent(1);
                    } else {
                        fireEvent(2);
                    }
                }
                // The press flag lasts one tick; press must be called again on the next tick for
                // the input to stay held.
                firePrevious = firePressed;
                firePressed = false;
                // Releasing the input forgets the last target.
                if (!firePrevious) {
                    lastTarget = -1;
                }
            }
            // The position saved here becomes the start point for draw's interpolation of this
            // tick's movement.
            prevX = posX;
            prevY = posY;
            // Handlers get a tick call with dt and code 0 after the per-type logic and before
            // movement.
            if (handlers != null) {
                for (int n = 0; n < handlerIndex; n++) {
                    handlers[n].handle(dt, 0, this);
                }
            }
            if (enabled) {
                if (type != 0) {
                    // Types other than 0 turn by spin; their position changes only through moveTo,
                    // placeAt, setStart or applyMotion.
                    angle += spin * dt >> 12;
                    angle &= 0xffff;
                }
                if (type == 0) {
                    // Velocity is in 16.16 units per 4096 dt units; for example, velX 65536 with
                    // dt 16 moves 256.
                    posX += velX * dt >> 12;
                    posY += velY * dt >> 12;
                    int newSpeed = FixedMath.length(velX, velY);
                    // Crossing above 16.0 fires the start event 7 once and steers the body towards
                    // its direction of travel.
                    if (newSpeed > 1048576) {
                        if (speed <= 1048576) {
                            fireEvent(7);
                        }
                        // turn the body towards the direction of travel
                        int turn = (LayoutUtils.angleOf(velX, velY) + 16384 & 0xffff) - angle & 0xffff;
                        // Turns by one sixteenth of the difference, the shorter way round. For
                        // example, angle 0 with a target of 8192 turns by 512, and a target of
                        // 57344 turns by -512.
                        if ((0xffff & turn) < 32768) {
                            angle = (turn * 16 >> 8) + angle;
                        } else {
                            angle -= (65536 - turn) * 16 >> 8;
                        }
                    } else if (speed >= 1048576) {
                        fireEvent(8);
                        velX = 0;
                        velY = 0;
                        speed = 0;
                    }
                    speed = newSpeed;
                } else {
                    int newSpeed = 0;
                    // A non-type-0 object counts as stopped only with no velocity and a spin of at
                    // most 768. Start and stop events fire only when the moving flag changes.
                    if (velX == 0 && velY == 0 && Math.abs(spin) <= 768) {
                        if (moving) {
                            moving = false;
                            fireEvent(8);
                        }
                    } else {
                        if (velX != 0 || velY != 0) {
                            newSpeed = FixedMath.length(velX, velY);
                        }
                        if ((newSpeed > 131072 || Math.abs(spin) > 768) && !moving) {
                            moving = true;
                            fireEvent(7);
                        }
                        // Speeds of 2.0 or less are snapped to zero, so slow drift ends in a full
                        // stop.
                        if (newSpeed <= 131072) {
                            newSpeed = 0;
                            velX = 0;
                            velY = 0;
                        }
                    }
                    speed = newSpeed;
                }
                if (headEmitter != null) {
                    headEmitter.setPosition(posX, posY);
                    headEmitter.setVelocity(velX, velY);
                    if (type == 8) {
                        // Type 8 aims its head emitter a quarter turn from angle; the tail is
                        // always three quarters of a turn off, so the two emit on opposite sides.
                        headEmitter.setDirection(angle + 16384);
                    } else {
                        headEmitter.setDirection(angle);
                    }
                    headEmitter.advance(dt);
                }
                if (tailEmitter != null) {
                    tailEmitter.setPosition(posX, posY);
                    tailEmitter.setVelocity(velX, velY);
                    tailEmitter.setDirection(angle + 49152);
                    tailEmitter.advance(dt);
                }
            }
        }
    }
}
