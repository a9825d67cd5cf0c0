/*
 * Simulates and draws one game object whose behavior is chosen by an integer type fixed at
 * construction, holding its position, velocity, 16-bit angle, animation phase and timers. Each
 * simulation step, applyDamage(delta) does the work: it counts down a stun, drains the active
 * weapon timer, runs a per-type state machine, turns request flags into press and release actions,
 * ticks listeners, and moves the object and its particle trails. update() separately folds
 * averaged Tracker samples into the same position and velocity. draw() renders between the
 * previous and current position for one layer. playAction turns action codes into EffectManager
 * events and listener notifications.
 */
package app.physics.sim;

import app.effects.LayoutUtil;
import app.effects.ParticleEmitter;
import app.effects.ParticleSystem;
import app.leaderboard.service.FriendsCallback;
import app.scene2.GameEngine;
import app.util.tables.AngleTable;
import app.util.tables.SeedRandom;
import e.a.a.a.timing.FrameClock;
import game.progress2.AchievementChecker;
import gl.texture.TextureCache;

/**
 * Objects are mostly configured through setters after construction, with kind, stance and type
 * choosing frames and behavior in draw and applyDamage; initSequences must already have run for
 * type 0.
 */
public final class Actor {
    /**
     * Shared frame sequences built by initSequences; until it runs they are null, and a type 0
     * constructor or setState would store null as the current sequence.
     */
    private static LookupTable restSequence;
    private static LookupTable wakeSequence;
    private static LookupTable readySequence;
    private static LookupTable chargeSequence;
    private static LookupTable stretchSequence;
    private static LookupTable holdSequence;
    private static LookupTable twitchSequence;
    private static LookupTable glanceSequence;
    private static LookupTable fidgetSequence;

    // Frame ids per kind, two entries per kind (body, overlay); doubled again for types with inactive frames
    private static final int[] type0Frames = {14, 0, 15, 0, 16, 1};
    /**
     * Twenty-nine kinds, as body and overlay pairs; kind k uses indices 2k and 2k + 1.
     */
    private static final int[] type1Frames = {18, 8, 19, 9, 20, 7, 21, 6, 22, 5, 23, 10, 24, 10, 25, 10, 26, 11, 27, 11, 28, 11, 29, 11, 30, 12, 31, 12, 32, 12, 33, 12, 34, 6, 35, 7, 36, 9, 37, 6, 38, 7, 39, 9, 40, 6, 41, 7, 42, 9, 43, 8, 44, 8, 45, 9, 46, 9};
    private static final int[] type2Frames = {47, 3};
    private static final int[] type6Frames = {70, 4, 78, 1, 79, 0, 80, 0, 81, 0, 82, 0};
    private static final int[] type8Frames = {61, 0, 62, 0, 63, 0, 64, 0, 65, 0, 66, 0};
    /**
     * Overlay ids of -1 make the layer 0 pass skip the overlay for these types.
     */
    private static final int[] type9Frames = {49, -1, 50, -1, 51, -1};
    private static final int[] type11Frames = {83, -1, 84, -1, 85, -1, 86, -1, 87, -1, 88, -1, 89, -1, 90, -1, 91, -1, 92, -1, 93, -1, 94, -1, 95, -1, 96, -1, 97, -1, 98, -1, 99, -1, 100, -1, 101, -1, 102, -1, 103, -1, 104, -1, 105, -1, 106, -1, 107, -1, 108, -1, 109, -1, 110, -1, 111, -1, 112, -1, 113, -1, 114, -1, 115, -1, 116, -1, 117, -1, 118, -1, 119, -1, 120, -1, 121, -1, 122, -1};
    private static final int[] type14Frames = {139, -1, 140, -1};
    private static final int[] type15Frames = {141, 156, 142, 157, 143, 158, 144, 159, 145, 160, 146, 161, 147, 162, 148, 163, 149, 164, 150, 165, 151, 166, 152, 167, 153, 168, 154, 169, 155, 170};
    /**
     * Indexed by type, so valid types run from 0 to 16; true only for 8, 10, 11 and 12. For those
     * types a kind owns four entries (active body, active overlay, inactive body, inactive
     * overlay), and inactive objects stay drawable.
     */
    private static final boolean[] hasInactiveFrames = {false, false, false, false, false, false, false, false, true, false, true, true, true, false, false, false, false};
    /**
     * Same contents as hasInactiveFrames; isGrounded and isVisible read it, so these types count
     * as visible even when inactive.
     */
    private static final boolean[] groundedTypes = {false, false, false, false, false, false, false, false, true, false, true, true, true, false, false, false, false};
    private static final int[] wakeFrames = {220, 221, 222, 223, 224, 225, 226};

    /**
     * Ping-pong cycle 52 up to 59 and back; draw picks an entry with animTimer * 14 >> 16, so one
     * full animTimer cycle of 65536 plays all 14 entries.
     */
    private static final int[] type3Frames = {52, 53, 54, 55, 56, 57, 58, 59, 58, 57, 56, 55, 54, 53};
    /**
     * A single frame, so the rest sequence always shows frame 188 whatever its phase.
     */
    private static final int[] restFrames = {188};
    /**
     * Idle sequences are chosen at random by the state 0 branch of applyDamage after a wait and
     * replaced by the rest sequence once their phase reaches 65536.
     */
    private static final int[] fidgetFrames = {188, 189, 190, 191, 190, 189};
    private static final int[] glanceFrames = {192, 193, 194, 193, 192};
    private static final int[] stretchFrames = {195, 196, 197, 198, 199, 200, 201, 197, 196, 195};
    private static final int[] holdFrames = {203, 202, 202, 202, 202, 202, 202, 202, 202, 203, 204, 205, 206, 206, 206, 206, 206, 206, 206, 205, 204};
    private static final int[] twitchFrames = {207, 208, 209, 210, 211, 210, 211, 209, 211, 210, 209, 208};
    /**
     * Ready and charge frames drive states 4 and 5 of the type 0 state machine.
     */
    private static final int[] readyFrames = {212, 213, 214, 215, 216, 217, 218, 219};
    private static final int[] chargeFrames = {227, 228, 229, 230, 231, 230, 229, 228, 227, 232};

    /**
     * Zero selects the animated body path for type 0 in draw; any other value draws a plain frame
     * from type0Frames.
     */
    private int stance;
    private int phase;
    /**
     * Chooses the frame pair in the per-type tables and, for type 0, the variant branch in draw;
     * also picks emitters in createTrails.
     */
    private int kind;
    /**
     * Only enables the offset overlay pass on layer 0.
     */
    private boolean attackActive;
    private int baseAngle;
    private int spawnX;
    private int spawnY;
    /**
     * Tracks whether a non-type 0 object has reported starting to move, so actions 7 and 8 fire
     * once per start and stop.
     */
    private boolean moving;
    /**
     * Type 13 countdown: set from recoverTime, reduced by delta, refilled by recovery unless
     * looping.
     */
    private int recoverCountdown;
    private int recoverTime;
    private int recovery;
    /**
     * When true a type 13 object deactivates after its countdown fires once instead of rearming.
     */
    private boolean looping;
    private int energy;
    private int energyMax;
    /**
     * Size of the listener array set by allocListeners; addListener writes at listenerCount
     * without checking it.
     */
    private int listenerCapacity;
    private int listenerCount;
    private Effect[] listeners;
    /**
     * Current frame sequence for type 0; framePhase indexes into it through frameAt.
     */
    private LookupTable sequence;
    /**
     * Position at the start of the last step; draw interpolates from here to x, y.
     */
    private int prevX;
    private int prevY;
    private int x;
    private int y;
    private int velX;
    private int velY;
    /**
     * Velocity magnitude recorded at the end of each movement step; thresholds elsewhere compare
     * against it, e.g. 131072 (2 << 16) and 1048576 (16 << 16).
     */
    private int speed;
    /**
     * Reset to 917504 (14 << 16) whenever a weapon particle is emitted, so one particle comes out
     * per 14 << 16 of drained timer.
     */
    private int emitCountdown;
    /**
     * Number of chain markers drawn and the count at which tickCooldown starts returning true.
     */
    private int chainMax;
    /**
     * Only types 5 and 16 use this; each lane owns the two layers 2 * lane and 2 * lane + 1 in
     * draw.
     */
    private int lane;
    private int trailId;
    private ParticleEmitter secondTrail;
    /**
     * Passed to the trail emitters as their speed and, shifted right by 7, used as sprite size on
     * layer 2 for type 8.
     */
    private int scale;
    private int tint;
    private int depth;
    private int slot;
    private int baseWidth = 64;
    private int width = 64;
    private int height = 64;
    /**
     * Default radius 91 is about the diagonal of the default 64 by 64 size (sqrt(64 * 64 + 64 *
     * 64) is roughly 90.5).
     */
    private int radius = 91;
    /**
     * Set by setRadius and returned by getRange; unrelated to radius.
     */
    private int range = 0;
    private int type;
    /**
     * 16-bit turn: 65536 is a full circle, and draw converts with angle * 360 >> 16, so 16384
     * becomes 90 degrees.
     */
    private int angle;
    /**
     * 65536 means fully opaque; only types 5 and 16 pass it to the renderer.
     */
    private int opacity;
    /**
     * Added to angle each step as spin * delta >> 12 for every type except 0.
     */
    private int spin;
    /**
     * Position in the current animation, normally 0 to 65535; in the wake state it mirrors
     * animTimer and runs up to 262144.
     */
    private int framePhase;
    private int score;
    /**
     * Clock value of the last voice started by update(); peaks are sampled at most once per 100
     * clock units.
     */
    private long lastPeakTime;
    /**
     * Only types other than 5, 13 and 16 get a Tracker, and update() reads it without a check, so
     * only those types may call update().
     */
    private Tracker motion;
    /**
     * Weapon timers hold duration << 16 and are drained by applyDamage in proportion to speed; at
     * most one is nonzero after setWeapon.
     */
    private int primaryTimer;
    private int secondaryTimer;
    /**
     * Type 0 state: 0 rest with idle variations, 1 wake, 2 spinning with speed, 3 springing back
     * upright, 4 ready and charging up, 5 charge sequence with particles.
     */
    private int state;
    /**
     * Shared per-type timer: an idle wait in state 0, wake progress in state 1, the spring's
     * angular velocity in state 3, and a cyclic phase for types 3 and 6.
     */
    private int animTimer;
    /**
     * Kept between 0 and 65536 by applyDamage; draw uses it as overlay alpha for type 0 and to
     * pick frames for types 10 and 12.
     */
    private int charge;
    /**
     * -1 means no chain, which also hides the chain markers in draw.
     */
    private int chain;
    private int chainUsed;
    /**
     * Starts at -1; raiseFlag sets 1. Nonzero sends setCharging(false) and the spring state to
     * rest or wake, zero sends them to ready.
     */
    private int flag;
    private int targetId;
    /**
     * Edge detection for requests: applyDamage copies pending into held each step and clears
     * pending, so a request lasts only while it is renewed every step.
     */
    private boolean requestPending;
    private boolean requestHeld;
    private int lastDamage;
    private ParticleEmitter trail;
    private boolean active;
    /**
     * Set to 1000 by stun and reduced by delta; while positive the object is not drawn, reports
     * zero speed and skips all other per-step work.
     */
    private int stunTime;
    /**
     * -1 when no weapon timer is running, else the side last given to setWeapon (0 primary, 1
     * secondary).
     */
    private int pendingSide;

    /**
     * A type 7 object starts inactive; all others start active.
     */
    public Actor(int type) {
        this.type = type;
        this.angle = 0;
        this.opacity = 65536;
        this.spin = 0;
        this.framePhase = 0;
        this.score = 0;
        this.lastPeakTime = 0L;
        if ((this.type != 5) && (this.type != 13) && (this.type != 16))
            this.motion = new Tracker();
        this.primaryTimer = 0;
        this.secondaryTimer = 0;
        this.state = 0;
        if (this.type == 0)
            setFrames(restSequence);
        if (this.type == 6)
            this.animTimer = ((SeedRandom.nextByte() << 8 & 0xFFFF));
        else
            this.animTimer = 0;
        this.charge = 0;
        this.chain = -1;
        this.chainUsed = 0;
        this.flag = -1;
        this.targetId = -1;
        this.requestPending = false;
        this.requestHeld = false;
        this.lastDamage = -1;
        this.trail = null;
        if (this.type != 7)
            this.active = true;
        else
            this.active = false;
        this.stunTime = 0;
        this.pendingSide = -1;
    }

    /**
     * Only a real change of state switches sequences and restarts framePhase, so repeating a state
     * never restarts its animation. States 2 and 3 keep the old sequence because draw computes
     * their frame directly.
     */
    private void setState(int state) {
        if (this.state != state) {
            this.state = state;
            switch (this.state) {
                case 0:
                    setFrames(restSequence);
                    return;
                case 1:
                    setFrames(wakeSequence);
                    return;
                case 4:
                    setFrames(readySequence);
                    return;
                case 5:
                    setFrames(chargeSequence);
                    return;
            }
        }
    }

    /**
     * Must run once before any type 0 object is constructed or changes state, since those paths
     * copy these static fields. getRate is read from each table in applyDamage to advance
     * framePhase.
     */
    public static void initSequences() {
        restSequence = new LookupTable(restFrames, 256, false);
        fidgetSequence = new LookupTable(fidgetFrames, 256, false);
        glanceSequence = new LookupTable(glanceFrames, 96, false);
        stretchSequence = new LookupTable(stretchFrames, 96, false);
        holdSequence = new LookupTable(holdFrames, 32, false);
        twitchSequence = new LookupTable(twitchFrames, 53, false);
        readySequence = new LookupTable(readyFrames, 256, true);
        chargeSequence = new LookupTable(chargeFrames, 48, true);
        wakeSequence = new LookupTable(wakeFrames, 128, true);
    }

    /**
     * Trails take their speed from this object's scale; the layer comes from the caller.
     */
    private void configureTrail(ParticleEmitter emitter, int layer) {
        emitter.setSpeed(this.scale);
        emitter.setLayer(layer);
    }

    /**
     * Every sequence change restarts from phase 0.
     */
    private void setFrames(LookupTable sequence) {
        this.sequence = sequence;
        this.framePhase = 0;
    }

    public final int getBaseAngle() {
        return this.baseAngle;
    }

    /**
     * Maps an action code to an EffectManager event id and a listener event number; the two do not
     * match one to one. For example, action 3 sends event 5 to the manager and 4 to listeners, and
     * action 12 sends 17 and 12. Action 9 notifies only the manager, and codes outside 0 to 16 do
     * nothing.
     */
    public final void playAction(int action) {
        int event = 1;
        switch (action) {
            case 0:
                EffectManager.handleActorEvent(0, this);
                break;
            case 1:
                event = 2;
                EffectManager.handleActorEvent(1, this);
                break;
            case 2:
                event = 3;
                EffectManager.handleActorEvent(2, this);
                break;
            case 3:
                event = 4;
                EffectManager.handleActorEvent(5, this);
                break;
            case 4:
                EffectManager.handleActorEvent(9, this);
                event = 5;
                break;
            case 5:
                event = 6;
                EffectManager.handleActorEvent(10, this);
                break;
            case 6:
                event = 7;
                EffectManager.handleActorEvent(11, this);
                break;
            case 7:
                event = 8;
                EffectManager.handleActorEvent(12, this);
                break;
            case 8:
                event = 9;
                EffectManager.handleActorEvent(13, this);
                break;
            case 9:
                EffectManager.handleActorEvent(14, this);
                event = -1;
                break;
            case 10:
                event = 10;
                EffectManager.handleActorEvent(15, this);
                break;
            case 11:
                event = 11;
                EffectManager.handleActorEvent(16, this);
                break;
            case 12:
                event = 12;
                EffectManager.handleActorEvent(17, this);
                break;
            case 13:
                event = 13;
                EffectManager.handleActorEvent(18, this);
                break;
            case 14:
                event = 14;
                EffectManager.handleActorEvent(19, this);
                break;
            case 15:
                event = 15;
                EffectManager.handleActorEvent(20, this);
                break;
            case 16:
                event = 16;
                EffectManager.handleActorEvent(21, this);
                break;
            default:
                return;
        }
        // Listeners receive a delta of 0 with the event, which tells these calls apart from the
        // per-step ticks that pass event 0.
        if ((this.listeners != null) && (event != -1))
            for (int index = 0; index < this.listenerCount; index++)
                this.listeners[index].update(0, event, this);
    }

    public final int getVelX() {
        return this.velX;
    }

    /**
     * Only type 8 has trails configured here; other types ignore the call.
     */
    public final void emitTrails(int layer) {
        if (this.type == 8) {
            if (this.trail != null)
                configureTrail(this.trail, layer);
            if (this.secondTrail != null)
                configureTrail(this.secondTrail, layer);
        }
    }

    public final int getVelY() {
        return this.velY;
    }

    public final int getAngle() {
        return this.angle;
    }

    public final int getSpin() {
        return this.spin;
    }

    public final int getSpeed() {
        return isStunned() ? 0 : this.speed;
    }

    public final int getScale() {
        return this.scale;
    }

    public final int getTint() {
        return this.tint;
    }

    public final int getDepth() {
        return this.depth;
    }

    public final int getSlot() {
        return this.slot;
    }

    public final int getLastDamage() {
        return this.lastDamage;
    }

    public final int getTargetId() {
        return this.targetId;
    }

    public final int getEnergy() {
        return this.energy;
    }

    public final int getEnergyMax() {
        return this.energyMax;
    }

    public final boolean isCharging() {
        return this.state == 5;
    }

    public final int getChain() {
        return this.chain;
    }

    /**
     * Increments before comparing, so with chainMax 3 successive calls return false, false, true
     * and then keep returning true.
     */
    public final boolean tickCooldown() {
        return ++this.chainUsed >= this.chainMax;
    }

    public final int getFlag() {
        return this.flag;
    }

    public final void raiseFlag() {
        this.flag = 1;
    }

    public final void requestJump() {
        this.requestPending = true;
    }

    /**
     * Setting both flags makes pending equal held on the next step, so types 4 and 9 get no press
     * action, while types 10 and 12 start draining charge.
     */
    public final void requestSpecial() {
        this.requestPending = true;
        this.requestHeld = true;
    }

    public final boolean hasRequest() {
        return (this.requestPending | this.requestHeld);
    }

    public final void setPhase(int phase) {
        this.phase = phase;
    }

    /**
     * Starting one side ends the other's timer with its end action (13 for primary, 15 for
     * secondary). The start action (12 or 14) plays only if that side's timer was zero, so calling
     * again on a running side just refills it. For example, duration 5 stores 327680.
     */
    public final void setWeapon(int side, int duration) {
        switch (side) {
            case 0:
                if (this.secondaryTimer > 0) {
                    this.secondaryTimer = 0;
                    playAction(15);
                }
                if (this.primaryTimer == 0) {
                    playAction(12);
                }
                this.primaryTimer = (duration << 16);
                break;
            case 1:
                if (this.primaryTimer > 0) {
                    this.primaryTimer = 0;
                    playAction(13);
                }
                if (this.secondaryTimer == 0) {
                    playAction(14);
                }
                this.secondaryTimer = (duration << 16);
        }
        this.pendingSide = side;
    }

    public final void setTrail(ParticleEmitter trail) {
        this.trail = trail;
    }

    /**
     * Draws one layer: 0 is an offset overlay, 1 the body and its extras, 2 the type 8 orbiting
     * sprites. Types 4 and 7 are never drawn, and inactive objects are drawn only when their type
     * has inactive frames.
     */
    public final void draw(Camera camera, int layer) {
        if (this.stunTime > 0)
            return;
        if ((!this.active) && (!hasInactiveFrames[this.type]))
            return;
        if ((this.type == 4) || (this.type == 7))
            return;
        // interpolate between the previous and the current position
        int dx = this.x - this.prevX;
        int dy = this.y - this.prevY;
        // GameEngine.progress acts as a fraction out of 256: with prevX 100, x 140 and progress
        // 128, drawX is 120.
        int drawX = this.prevX + ((dx * GameEngine.progress) >> 8);
        int drawY = this.prevY + ((dy * GameEngine.progress) >> 8);
        int screenX = camera.toScreenX(drawX);
        int screenY = camera.toScreenY(drawY);
        int variant = this.kind;
        int frameIndex;
        if ((this.type == 5) || (this.type == 16)) {
            // Lane objects draw only on their lane's two layers and remap them to 0 and 1; for
            // lane 1, layer 3 becomes 1 and layers 0 and 1 are skipped.
            if (layer >> 1 != this.lane)
                return;
            layer -= (this.lane << 1);
        }
        switch (layer) {
            case 0:
                if (this.attackActive) {
                    if (this.type != 4) {
                        // Body index is kind * 2, or kind * 4 with 2 added when inactive for types
                        // with inactive frames. For example, type 8 kind 2 inactive gives 10, and
                        // the overlay is the next entry.
                        frameIndex = this.kind << 1;
                        if (hasInactiveFrames[this.type]) {
                            frameIndex <<= 1;
                            if (!this.active)
                                frameIndex += 2;
                        }
                        // The overlay sits 8 pixels right and down from the body and uses the odd
                        // entry of the pair.
                        screenX += 8;
                        screenY += 8;
                        frameIndex++;
                        switch (this.type) {
                            case 0:
                                if (type0Frames[frameIndex] != -1)
                                    TextureCache.draw(type0Frames[frameIndex], screenX, screenY);
                                break;
                            case 1:
                                if (type1Frames[frameIndex] != -1)
                                    TextureCache.draw(type1Frames[frameIndex], screenX, screenY, this.angle * 360 >> 16);
                                break;
                            case 2:
                                if (type2Frames[frameIndex] != -1)
                                    TextureCache.draw(type2Frames[frameIndex], screenX, screenY, this.angle * 360 >> 16);
                                break;
                            case 3:
                                // Type 3 always overlays frame 60, whatever its kind.
                                TextureCache.draw(60, screenX, screenY);
                                break;
                            case 6:
                                if (type6Frames[frameIndex] != -1)
                                    TextureCache.draw(type6Frames[frameIndex], screenX, screenY);
                                break;
                            case 8:
                                if (type8Frames[frameIndex] != -1)
                                    TextureCache.draw(type8Frames[frameIndex], screenX, screenY);
                                break;
                            case 9:
                                if (type9Frames[frameIndex] != -1)
                                    TextureCache.draw(type9Frames[frameIndex], screenX, screenY, this.angle * 360 >> 16);
                                break;
                            case 11:
                                if (type11Frames[frameIndex] != -1)
                                    TextureCache.draw(type11Frames[frameIndex], screenX, screenY);
                                break;
                            case 15:
                                if (type15Frames[frameIndex] != -1)
                                    TextureCache.draw(type15Frames[frameIndex], screenX, screenY, this.angle * 360 >> 16);
                                break;
                        }
                    }
                }
                break;
            case 1:
                if (this.type != 4) {
                    frameIndex = this.kind << 1;
                    if (hasInactiveFrames[this.type]) {
                        frameIndex <<= 1;
                        if (!this.active)
                            frameIndex += 2;
                    }
                    switch (this.type) {
                        case 0:
                            if (this.stance == 0) {
                                if (variant == 0) {
                                    switch (this.state) {
                                        case 0:
                                        case 1:
                                        case 4:
                                        case 5:
                                            if (this.sequence != null)
                                                TextureCache.draw(this.sequence.frameAt(this.framePhase), screenX, screenY, this.angle * 360 >> 16);
                                            break;
                                        case 2:
                                        case 3:
                                            // Spinning and springing states draw one of 16 frames
                                            // from 172 chosen by phase: framePhase 32768 gives
                                            // frame 180.
                                            TextureCache.draw((this.framePhase * 16 >> 16) + 172, screenX, screenY, this.angle * 360 >> 16);
                                    }
                                    if (this.charge > 0)
                                        TextureCache.draw(17, screenX, screenY, 0, this.charge * 255 >> 16);
                                }
                                if (variant == 0) {
                                    if (this.flag > 0)
                                        TextureCache.draw(14, screenX, screenY);
                                    else
                                        TextureCache.draw(13, screenX, screenY);
                                } else
                                    TextureCache.draw(variant + 14, screenX, screenY);
                                // remaining chain markers on an arc around the body
                                if ((variant == 0) && (this.chain != -1) && (this.chainMax > 0)) {
                                    // Markers sit 25 degrees apart, centred on 90 degrees, at
                                    // 104/256 of frame 14's width. With chainMax 3 they start at
                                    // 65 and fall at 65, 90 and 115, and only chainMax - chainUsed
                                    // of them are drawn, so used links vanish from the start of
                                    // the arc.
                                    int markerRadius = TextureCache.getFrameWidth(14) * 104 >> 8;
                                    int startDegrees = 90 - ((this.chainMax - 1) * 25 >> 1);
                                    // A long chain can push the start below zero; wrapping keeps
                                    // the degree value in 0 to 359 for the angle table.
                                    int degrees = startDegrees < 0 ? startDegrees + 360 : startDegrees;
                                    for (int marker = 0; marker < this.chainMax - this.chainUsed; marker++) {
                                        TextureCache.draw(171, (AngleTable.getSine(degrees) * markerRadius >> 16) + screenX, (AngleTable.getCosine(degrees) * markerRadius >> 16) + screenY);
                                        degrees += 25;
                                        if (degrees >= 360)
                                            degrees -= 360;
                                    }
                                }
                                break;
                            }
                            // Non-zero stance skips the animated body and draws only the plain
                            // frame for the kind.
                            TextureCache.draw(type0Frames[frameIndex], screenX, screenY);
                            break;
                        case 5:
                            TextureCache.draw(this.kind + 233, screenX, screenY, this.angle * 360 >> 16, 255, this.opacity);
                            break;
                        case 1:
                            TextureCache.draw(type1Frames[frameIndex], screenX, screenY, this.angle * 360 >> 16);
                            break;
                        case 2:
                            TextureCache.draw(type2Frames[frameIndex], screenX, screenY, this.angle * 360 >> 16);
                            TextureCache.draw(48, screenX, screenY);
                            break;
                        case 9:
                            TextureCache.draw(type9Frames[frameIndex], screenX, screenY, this.angle * 360 >> 16);
                            break;
                        case 6:
                            if (this.kind == 0)
                                TextureCache.draw(type6Frames[frameIndex] + (this.animTimer * 8 >> 16), screenX, screenY);
                            else
                                TextureCache.draw(type6Frames[frameIndex], screenX, screenY);
                            break;
                        case 10:
                            // Charge picks one of seven frames: 0 gives 123, 65536 gives 129.
                            TextureCache.draw((this.charge * 6 >> 16) + 123, screenX, screenY);
                            break;
                        case 3:
                            TextureCache.draw(type3Frames[(this.animTimer * type3Frames.length >> 16)], screenX, screenY, this.angle * 360 >> 16);
                            break;
                        case 12:
                            // Charge picks frames 130 to 138; full charge gives 138.
                            TextureCache.draw((this.charge * 8 >> 16) + 130, screenX, screenY);
                            break;
                        case 11:
                            TextureCache.draw(type11Frames[frameIndex], screenX, screenY);
                            break;
                        case 8:
                            TextureCache.draw(type8Frames[frameIndex], screenX, screenY, this.angle * 360 >> 16);
                            break;
                        case 15:
                            TextureCache.draw(type15Frames[frameIndex], screenX, screenY, this.angle * 360 >> 16);
                            break;
                        case 14:
                            TextureCache.draw(type14Frames[frameIndex], screenX, screenY);
                            break;
                        case 16:
                            TextureCache.draw(this.kind + 258, screenX, screenY, this.angle * 360 >> 16, 255, this.opacity);
                    }
                }
                break;
            case 2:
                if ((this.type == 8) && (this.active)) {
                    int now = (int) FrameClock.now();
                    // The offsets wobble with the clock at different rates on x and y, and each
                    // pair of sprites is drawn at plus and minus the offset, so the four sprites
                    // orbit symmetrically about the centre.
                    int offsetX = Camera.fixedToPixels(AngleTable.getSine((now << 6 & 0xFFFF) * 360 >> 16) * 6);
                    int offsetY = Camera.fixedToPixelsAlt(AngleTable.getCosine((now << 5 & 0xFFFF) * 360 >> 16) * 6);
                    // Sprite size is scale >> 7: a scale of 32768 gives 256.
                    int size = this.scale >> 7;
                    int frontFrame;
                    int backFrame;
                    if (variant == 1) {
                        frontFrame = 1;
                        backFrame = 1;
                    } else if (variant == 2) {
                        frontFrame = 0;
                        backFrame = 0;
                    } else {
                        frontFrame = 0;
                        backFrame = 1;
                    }
                    // Each back sprite is turned half a circle from the front one; variant 1 uses
                    // frame 68 for both, variant 2 uses 67 for both, and others mix 67 and 68.
                    int rotation = (this.angle * 360 >> 16) + 270;
                    TextureCache.draw(frontFrame + 67, screenX + offsetX, screenY + offsetY, rotation, 128, size);
                    TextureCache.draw(backFrame + 67, screenX + offsetX, screenY + offsetY, rotation + 180, 128, size);
                    TextureCache.draw(frontFrame + 67, screenX - offsetX, screenY - offsetY, rotation, 128, size);
                    TextureCache.draw(backFrame + 67, screenX - offsetX, screenY - offsetY, rotation + 180, 128, size);
                }
                break;
        }
    }

    /**
     * allocListeners must have run first; the array is fixed and this writes at the next free
     * slot.
     */
    public final void addListener(Effect listener) {
        this.listeners[this.listenerCount] = listener;
        this.listenerCount += 1;
    }

    /**
     * Side effects run only on a real change, but the flag is assigned either way. Deactivating
     * while faster than 131072 first fires action 8, then ends any running weapon with its end
     * action and clears both timers. Type 13 rearms its countdown on activation.
     */
    public final void setActive(boolean active) {
        if (this.active != active) {
            if (active) {
                EffectManager.handleActorEvent(3, this);
                if (this.type == 13)
                    this.recoverCountdown = this.recoverTime;
            } else {
                if (this.speed > 131072)
                    playAction(8);
                EffectManager.handleActorEvent(4, this);
                if (this.pendingSide != -1) {
                    switch (this.pendingSide) {
                        case 0:
                            playAction(13);
                            break;
                        case 1:
                            playAction(15);
                    }
                    this.pendingSide = -1;
                    this.secondaryTimer = 0;
                    this.primaryTimer = 0;
                }
            }
            // Trails are restarted from the current position, velocity and angle on activation and
            // stopped on deactivation.
            if (this.trail != null)
                if (active)
                    this.trail.spawn(this.trailId, this.x, this.y, this.velX, this.velY, this.angle);
                else
                    this.trail.stop();
            if (this.secondTrail != null)
                if (active)
                    this.secondTrail.spawn(this.trailId, this.x, this.y, this.velX, this.velY, this.angle);
                else
                    this.secondTrail.stop();
        }
        this.active = active;
    }

    /**
     * Type 8 only. Kind 0 gets both emitters over a 180 arc, kind 2 only the first and kind 1 only
     * the second, each over 360. Forcing active to false before setActive(true) makes the change
     * path run, so the new emitters spawn at once with trail id -1.
     */
    public final void createTrails() {
        if (this.type == 8) {
            this.trailId = -1;
            int arc = 360;
            if (this.kind == 0)
                arc = 180;
            if ((this.kind == 0) || (this.kind == 2)) {
                this.trail = new ParticleEmitter(ParticleSystem.get(19), 2, 50);
                this.trail.setAngularSpeed(arc);
            }
            if ((this.kind == 1) || (this.kind == 0)) {
                this.secondTrail = new ParticleEmitter(ParticleSystem.get(20), 2, 50);
                this.secondTrail.setAngularSpeed(arc);
            }
            this.active = false;
            setActive(true);
        }
    }

    public final void setStance(int stance) {
        this.stance = stance;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Squares are summed as long so large sizes cannot overflow int, then shifted right 16
        // before FriendsCallback.fixedSqrt gives the new radius.
        this.radius = (int) FriendsCallback.fixedSqrt((long) this.width * this.width + (long) this.height * this.height >> 16);
    }

    public final void setAttackActive(boolean attackActive) {
        this.attackActive = attackActive;
    }

    public final int getPhase() {
        return this.phase;
    }

    /**
     * Only the first call with a positive capacity allocates; later calls are ignored. Without an
     * array, playAction and applyDamage skip listener work.
     */
    public final void allocListeners(int capacity) {
        if ((this.listeners == null) && (capacity > 0)) {
            this.listenerCapacity = capacity;
            this.listenerCount = 0;
            this.listeners = new Effect[capacity];
        }
    }

    /**
     * Also records the spawn point and resets prevX and prevY, so the next draw shows no
     * interpolated slide.
     */
    public final void setSpawnPosition(int x, int y) {
        this.spawnX = x;
        this.spawnY = y;
        this.x = x;
        this.y = y;
        this.prevX = x;
        this.prevY = y;
    }

    public final void setLooping(boolean looping) {
        this.looping = looping;
    }

    public final Tracker getMotion() {
        return this.motion;
    }

    /**
     * Despite its name this stores range; radius is left unchanged.
     */
    public final void setRadius(int range) {
        this.range = range;
    }

    /**
     * Leaves prevX and prevY alone, so draw still interpolates across the jump until the next
     * step.
     */
    public final void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The flag picks where charging ends: with the initial flag of -1 it returns to rest, and with
     * flag 0 it goes to ready.
     */
    public final void setCharging(boolean charging) {
        if (charging)
            setState(5);
        else if (this.flag != 0)
            setState(0);
        else
            setState(4);
    }

    /**
     * Consumes the Tracker's samples once: adds their averages to position, velocity and spin,
     * then resets the tracker. Without samples nothing changes.
     */
    public final void update() {
        if (this.motion.hasSamples()) {
            this.x += this.motion.averageX();
            this.y += this.motion.averageY();
            this.velX += this.motion.averageDx();
            this.velY += this.motion.averageDy();
            this.spin += this.motion.averageRotation();
            if (this.type == 0) {
                if (this.motion.isFlagged())
                    AchievementChecker.checkIdleAchievement(this);
                int magnitude = FriendsCallback.fixedMagnitude(this.motion.averageDx(), this.motion.averageDy());
                if (this.stance == 0) {
                    long now = FrameClock.now();
                    // At most one peak sample per 100 clock units; the peak adds to the score even
                    // when zero, but only a positive peak starts a voice and restarts the wait.
                    if (now - this.lastPeakTime > 100L) {
                        int peak = this.motion.getPeak();
                        if (peak > 0) {
                            DigitVoice.startVoice(this.x, this.y, peak);
                            this.lastPeakTime = now;
                        }
                        this.score += peak;
                    }
                }
                // net movement far below the absolute movement: burst apart
                if (magnitude < FriendsCallback.fixedMagnitude(this.motion.averageAbsDx(), this.motion.averageAbsDy()) >> 2) {
                    playAction(11);
                    setActive(false);
                    ParticleSystem burst = ParticleSystem.get(5);
                    for (int count = 0; count < 64; count++) {
                        // Offsets span about plus or minus 0.375 of the width: with width 64,
                        // width * 192 >> 8 is 48, so offsets run from -24 to 23.
                        int offsetX = (SeedRandom.nextByte() - 128) * (this.width * 192 >> 8) >> 8;
                        int offsetY = (SeedRandom.nextByte() - 128) * (this.width * 192 >> 8) >> 8;
                        burst.spawn(offsetX + this.x, offsetY + this.y,
                                SeedRandom.nextWord() - 32768 << 9, SeedRandom.nextWord() - 32768 << 9,
                                SeedRandom.nextWord(), SeedRandom.nextWord() - 32768 >> 7, 0, 0, 65536,
                                -(SeedRandom.nextByte() + 128 >> 1), -1, 0);
                    }
                }
            }
            this.motion.reset();
        }
    }

    public final void setKind(int kind) {
        this.kind = kind;
    }

    /**
     * Unlike moveTo this also resets the previous position, so the object appears at the new place
     * without interpolation.
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        this.prevX = x;
        this.prevY = y;
    }

    public final int getScore() {
        return this.score;
    }

    /**
     * Size is taken as a half width: size 32 sets radius 32 and a 64 by 64 box.
     */
    public final void setBaseSize(int size) {
        this.baseWidth = size;
        this.radius = size;
        this.width = size << 1;
        this.height = size << 1;
    }

    public final void setVelocity(int velX, int velY) {
        this.velX = velX;
        this.velY = velY;
    }

    public final int getType() {
        return this.type;
    }

    /**
     * Sets the reference angle and also the current angle, so rotation starts from it.
     */
    public final void setBaseAngle(int angle) {
        this.baseAngle = angle;
        this.angle = angle;
    }

    public final void addVelocity(int dx, int dy) {
        this.velX += dx;
        this.velY += dy;
    }

    public final int getStance() {
        return this.stance;
    }

    public final void setAngle(int angle) {
        this.angle = angle;
    }

    public final void setSpin(int spin) {
        this.spin = spin;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void stun() {
        this.stunTime = 1000;
    }

    public final void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public final void setLane(int lane) {
        this.lane = lane;
    }

    public final boolean isStunned() {
        return this.stunTime > 0;
    }

    public final int getCharge() {
        return this.charge;
    }

    public final void setTrailId(int trailId) {
        this.trailId = trailId;
    }

    public final int getColorIndex() {
        // Secondary takes priority over primary when both timers are positive.
        return this.secondaryTimer > 0 ? 117 : this.primaryTimer > 0 ? 5 : 36;
    }

    public final void setScale(int scale) {
        this.scale = scale;
    }

    public final int getPendingSide() {
        return this.pendingSide;
    }

    public final void setTint(int tint) {
        this.tint = tint;
    }

    public final void setDepth(int depth) {
        this.depth = depth;
    }

    public final boolean isVisible() {
        return this.active ? true : groundedTypes[this.type];
    }

    public final void setSlot(int slot) {
        this.slot = slot;
    }

    public final boolean isGrounded() {
        return groundedTypes[this.type];
    }

    public final int getRange() {
        return this.range;
    }

    public final void setLastDamage(int lastDamage) {
        this.lastDamage = lastDamage;
    }

    public final int getKind() {
        return this.kind;
    }

    public final void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public final int getBaseWidth() {
        return this.baseWidth;
    }

    public final void setRecovery(int recovery) {
        this.recovery = recovery;
    }

    public final int getWidth() {
        return this.width;
    }

    /**
     * Also restarts the countdown, so a changed time takes effect at once.
     */
    public final void setRecoverTime(int recoverTime) {
        this.recoverTime = recoverTime;
        this.recoverCountdown = recoverTime;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setEnergy(int energy) {
        this.energy = energy;
    }

    public final int getRadius() {
        return this.radius;
    }

    public final void setEnergyMax(int energyMax) {
        this.energyMax = energyMax;
    }

    public final int getX() {
        return this.x;
    }

    public final void setChain(int chain) {
        this.chain = chain;
    }

    public final int getY() {
        return this.y;
    }

    public final void setChainMax(int chainMax) {
        this.chainMax = chainMax;
    }

    public final int getSpawnX() {
        return this.spawnX;
    }

    public final void setFlag(int flag) {
        this.flag = flag;
    }

    public final int getSpawnY() {
        return this.spawnY;
    }

    /**
     * Advances the object by delta. A stunned object only counts its stun down (clamped at 0) and
     * skips everything else, including prevX, listeners and movement.
     */
    public final void applyDamage(int delta) {
        if (this.stunTime > 0) {
            this.stunTime -= delta;
            if (this.stunTime < 0)
                this.stunTime = 0;
            if (this.pendingSide != -1)
                EffectManager.updateLayerScroll(this);
        } else {
            if ((this.secondaryTimer > 0) || (this.primaryTimer > 0)) {
                // Drain grows with speed: speed 131072 and delta 16 give 512 per step, so a
                // duration of 5 (327680) lasts 640 such steps. The product is taken in long to
                // avoid overflow.
                int drain = (int) ((long) this.speed * delta >> 12);
                // Only the secondary timer drains when both are positive; running out fires its
                // end action and clears pendingSide.
                if (this.secondaryTimer > 0) {
                    this.secondaryTimer -= drain;
                    if (this.secondaryTimer <= 0) {
                        this.secondaryTimer = 0;
                        playAction(15);
                        this.pendingSide = -1;
                    } else {
                        EffectManager.updateLayerScroll(this);
                        this.emitCountdown -= drain;
                        // Particles are emitted only while moving, once per 917504 of drain.
                        if ((this.emitCountdown <= 0) && (this.speed > 0)) {
                            this.emitCountdown = 917504;
                            ParticleSystem.get(10).spawn(this.x, this.y, 0, 0, SeedRandom.nextWord(), 0, 57344 + (SeedRandom.nextWord() >> 2), 0, 0, 0, -1, 0);
                        }
                    }
                } else if (this.primaryTimer > 0) {
                    this.primaryTimer -= drain;
                    if (this.primaryTimer <= 0) {
                        this.primaryTimer = 0;
                        playAction(13);
                        this.pendingSide = -1;
                    } else {
                        EffectManager.updateLayerScroll(this);
                        this.emitCountdown -= drain;
                        if ((this.emitCountdown <= 0) && (this.speed > 0)) {
                            this.emitCountdown = 917504;
                            ParticleSystem.get(9).spawn(this.x, this.y, 0, 0, SeedRandom.nextWord(), 0, 57344 + (SeedRandom.nextWord() >> 2), 0, 0, 0, -1, 0);
                        }
                    }
                }
            }
            switch (this.type) {
                case 0:
                    if (this.active) {
                        // Speeds above 15728640 (240 << 16) switch to spinning from any state,
                        // including while charging.
                        if ((this.state != 2) && (this.speed > 15728640))
                            setState(2);
                        if (this.state == 4) {
                            if (this.charge < 65536) {
                                // Charge rises 40 per delta unit in the ready state and falls 60
                                // per delta unit in other states: at delta 16 a full charge takes
                                // about 103 steps to build.
                                this.charge += delta * 40;
                                if (this.charge > 65536)
                                    this.charge = 65536;
                            }
                        } else if (this.charge > 0) {
                            this.charge -= delta * 60;
                            if (this.charge < 0)
                                this.charge = 0;
                        }
                        switch (this.state) {
                            case 0:
                                // idle: wait, then play a randomly chosen idle sequence
                                if (this.animTimer > 0) {
                                    this.animTimer -= delta;
                                    if (this.animTimer <= 0)
                                        switch ((SeedRandom.nextWord() * 16 >> 16)) {
                                            case 0:
                                                setFrames(fidgetSequence);
                                                break;
                                            case 1:
                                                setFrames(stretchSequence);
                                                break;
                                            case 2:
                                                setFrames(holdSequence);
                                                break;
                                            case 3:
                                                setFrames(twitchSequence);
                                                break;
                                            default:
                                                setFrames(glanceSequence);
                                        }
                                }
                                // While waiting the rest frame is held at phase 0. Once a sequence
                                // completes, a new wait from 100 to 499 is drawn and the rest
                                // sequence returns.
                                if (this.animTimer > 0) {
                                    this.framePhase = 0;
                                } else {
                                    this.framePhase += this.sequence.getRate() * delta;
                                    if (this.framePhase >= 65536) {
                                        this.framePhase = 0;
                                        this.animTimer = ((SeedRandom.nextWord() * 400 >> 16) + 100);
                                        setFrames(restSequence);
                                    }
                                }
                                break;
                            case 1:
                                // Wake runs until animTimer passes 262144 and then drops to rest;
                                // framePhase follows animTimer over that whole range.
                                this.animTimer += this.sequence.getRate() * delta;
                                if (this.animTimer > 262144) {
                                    this.animTimer = 0;
                                    setState(0);
                                }
                                this.framePhase = this.animTimer;
                                break;
                            case 2:
                                // The spin frame turns backwards in proportion to speed and wraps
                                // at 65536. When speed falls below 240 << 16 the spring starts
                                // with an angular velocity of minus the last speed.
                                this.framePhase -= this.speed * delta >> 18;
                                this.framePhase &= 65535;
                                if (this.speed < 15728640) {
                                    this.animTimer = -this.speed;
                                    setState(3);
                                }
                                break;
                            case 3:
                                // damped spring back to the upright frame
                                int offset = this.framePhase;
                                // Phase is read as a signed offset from upright, so 60000 becomes
                                // -5536.
                                if (offset >= 32768)
                                    offset -= 65536;
                                // Settles when within 2048 of upright and slower than 5242880 (80
                                // << 16), then wakes or readies by flag.
                                if ((Math.abs(offset) < 2048) && (Math.abs(this.animTimer) < 5242880)) {
                                    this.framePhase = 0;
                                    this.animTimer = 0;
                                    if (this.flag != 0)
                                        setState(1);
                                    else
                                        setState(4);
                                } else {
                                    // Spring pull of 32 times the offset, then damping by
                                    // 65296/65536, about 0.9963 per step, so the motion dies out
                                    // over a few hundred steps.
                                    this.animTimer -= (offset << 5);
                                    this.animTimer = ((int) (this.animTimer * 65296L >> 16));
                                    this.framePhase += (this.animTimer * delta >> 18);
                                    this.framePhase &= 65535;
                                }
                                break;
                            case 4:
                                if (this.sequence != null)
                                    this.framePhase += this.sequence.getRate() * delta;
                                break;
                            case 5:
                                // Each wrap of the phase, every 65536 / 48 delta units, emits one
                                // particle with a random sideways spread around the object's
                                // velocity.
                                this.framePhase += delta * 48;
                                if (this.framePhase >= 65536)
                                    ParticleSystem.get(8).spawn(this.x, this.y, this.velX + (SeedRandom.nextWord() - 32768 << 10), this.velY, 0, 0, 32768 + (SeedRandom.nextWord() >> 1), 0, 0, 0, 0, 0);
                                this.framePhase &= 65535;
                                break;
                        }
                    }
                    break;
                case 3:
                    if (this.active) {
                        // Type 3 turns steadily negative and cycles its frame phase while active;
                        // both wrap at 65536.
                        this.angle += delta * -16;
                        this.angle &= 65535;
                        this.animTimer += delta * 60;
                        this.animTimer &= 65535;
                    }
                    break;
                case 6:
                    if (this.active) {
                        this.animTimer += delta * 190;
                        this.animTimer &= 65535;
                    }
                    break;
                case 7:
                    // Needs a trail set before stepping; deactivates once the trail has died.
                    if ((!this.trail.isAlive()) && (this.active))
                        setActive(false);
                    break;
                case 10:
                case 12:
                    // Types 10 and 12 charge at 160 per delta unit while active and not held, and
                    // otherwise discharge at the same rate, clamped to 0 through 65536.
                    if ((this.active) && (!this.requestHeld)) {
                        if (this.charge < 65536)
                            this.charge += delta * 160;
                        if (this.charge > 65536)
                            this.charge = 65536;
                    } else {
                        if (this.charge > 0)
                            this.charge -= delta * 160;
                        if (this.charge < 0)
                            this.charge = 0;
                    }
                    break;
                case 13:
                    if (this.active) {
                        // Firing adds recovery to the overshoot, so an overshoot of -3 with
                        // recovery 50 leaves 47 and the period does not drift.
                        this.recoverCountdown -= delta;
                        if (this.recoverCountdown <= 0) {
                            playAction(10);
                            if (this.looping) {
                                this.recoverCountdown = 0;
                                setActive(false);
                            } else {
                                this.recoverCountdown += this.recovery;
                            }
                        }
                    }
                    break;
            }
            if (this.active) {
                // Pending differs from held only on the step a request starts or stops, so types 4
                // and 9 get action 1 on press and 2 on release.
                if ((this.type == 4) || (this.type == 9))
                    if (this.requestPending != this.requestHeld)
                        if (this.requestPending)
                            playAction(1);
                        else
                            playAction(2);
                this.requestHeld = this.requestPending;
                this.requestPending = false;
                // The target is dropped as soon as requests stop.
                if (!this.requestHeld) {
                    this.targetId = -1;
                }
            }
            // Previous position is saved before movement so draw interpolates across this step's
            // motion.
            this.prevX = this.x;
            this.prevY = this.y;
            // Each listener gets a per-step tick with event 0, before the movement below.
            if (this.listeners != null)
                for (int index = 0; index < this.listenerCount; index++)
                    this.listeners[index].update(delta, 0, this);
            if (this.active) {
                if (this.type != 0) {
                    this.angle += this.spin * delta >> 12;
                    this.angle &= 65535;
                }
                if (this.type == 0) {
                    // Type 0 moves by velocity * delta >> 12; the other types are moved by
                    // something outside this method and only spin here.
                    this.x += this.velX * delta >> 12;
                    this.y += this.velY * delta >> 12;
                    int magnitude = FriendsCallback.fixedMagnitude(this.velX, this.velY);
                    // Above 1048576 (16 << 16) the body turns toward its direction of travel plus
                    // a quarter turn, by one sixteenth of the remaining difference per step (a
                    // difference of 8192 turns 512). Below it, a body that was moving fires action
                    // 8 and stops.
                    if (magnitude > 1048576) {
                        if (this.speed <= 1048576)
                            playAction(7);
                        // turn towards the direction of travel
                        int turn = (LayoutUtil.angleOf(this.velX, this.velY) + 16384 & 0xFFFF) - this.angle & 0xFFFF;
                        // Differences under half a circle turn positively, others turn negatively
                        // the shorter way.
                        if ((turn & 0xFFFF) < 32768)
                            this.angle = (turn * 16 >> 8) + this.angle;
                        else
                            this.angle -= ((65536 - turn) * 16 >> 8);
                    } else if (this.speed >= 1048576) {
                        playAction(8);
                        this.velX = (this.velY = this.speed = 0);
                    }
                    this.speed = magnitude;
                } else {
                    int magnitude = 0;
                    // Other types count as at rest with zero velocity and spin of 768 or less;
                    // actions 8 and 7 fire once each on stop and start.
                    if ((this.velX == 0) && (this.velY == 0) && (Math.abs(this.spin) <= 768)) {
                        if (this.moving) {
                            this.moving = false;
                            playAction(8);
                        }
                    } else {
                        if ((this.velX != 0) || (this.velY != 0))
                            magnitude = FriendsCallback.fixedMagnitude(this.velX, this.velY);
                        if (((magnitude > 131072) || (Math.abs(this.spin) > 768)) && (!this.moving)) {
                            this.moving = true;
                            playAction(7);
                        }
                        // Velocities with magnitude of 131072 (2 << 16) or less are snapped to
                        // zero, so slow drift does not count as movement.
                        if (magnitude <= 131072)
                            magnitude = this.velX = this.velY = 0;
                    }
                    this.speed = magnitude;
                }
                // Trails follow the object each step; for type 8 the two emitters point a quarter
                // and three quarters of a turn from the body's angle, on opposite sides.
                if (this.trail != null) {
                    this.trail.setSpawnPosition(this.x, this.y);
                    this.trail.setSpawnVelocity(this.velX, this.velY);
                    if (this.type == 8)
                        this.trail.setAngle(this.angle + 16384);
                    else
                        this.trail.setAngle(this.angle);
                    this.trail.update(delta);
                }
                if (this.secondTrail != null) {
                    this.secondTrail.setSpawnPosition(this.x, this.y);
                    this.secondTrail.setSpawnVelocity(this.velX, this.velY);
                    this.secondTrail.setAngle(this.angle + 49152);
                    this.secondTrail.update(delta);
                }
            }
        }
    }
}
