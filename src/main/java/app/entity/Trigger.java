/*
 * Scripted behaviour attached to an actor and selected by kind. update runs it only while the
 * trigger is enabled and its group matches the caller's group. The kinds ramp an actor's spin,
 * enable or re-mode other registered triggers by id, drive a back-and-forth path from phase, copy
 * an anchor's pose, or send an effect command. A static registry, sized by initRegistry and filled
 * by register, is what kinds 1 and 4 search. Enable changes and mode changes go to
 * EffectController as commands 4096–4098, and kind 6 sends 4099 on every run.
 */
package app.entity;

import app.tables.AngleTable;

public final class Trigger {

    /**
     * Selects the behaviour in update: 0 ramps spin, 1 enables by id, 2 runs the phase path, 3
     * enables the child, 4 sets mode by id, 5 copies the anchor and 6 sends an effect command;
     * other values do nothing.
     */
    private int kind;
    private int id;
    private boolean flag;
    private int value;
    private int mode;
    private int filterId;
    /**
     * 17-bit phase for kind 2: 0..0xFFFF is the first half and 0x10000..0x1FFFF the second, in
     * which velocity is negated.
     */
    private int phase;
    private int stepSize;
    private int targetValue;
    private int offsetX;
    private int offsetY;
    private int offsetZ;
    private int rate;
    private int curveShape;
    private int childParam;
    private int baseX;
    private int baseY;
    private boolean enabled;
    /**
     * For kind 2, true while the path is moving. setMode sets it, and update clears it when the
     * phase reaches the mode's rest point.
     */
    private boolean reverse;
    private boolean childFlag;
    private int group;
    private Actor anchor;
    private Actor child;
    /**
     * registryCapacity is the array length; slots past registeredCount stay null and the search
     * loops skip them.
     */
    private static int registryCapacity;
    private static Trigger[] registry;
    private static int registeredCount;

    /**
     * setMode(0) sends no command here, because kind 2 takes mode 2 with changed false and the
     * other kinds already hold mode 0.
     */
    public Trigger(int type) {
        kind = type;
        phase = 0;
        reverse = false;
        setMode(0);
    }

    /** Initialises registryCapacity. */
    public static void initRegistry(int capacity) {
        registryCapacity = capacity;
        registeredCount = 0;
        registry = new Trigger[capacity];
    }

    /** Register the given Trigger. */
    public static void register(Trigger trigger) {
        // initRegistry must run first, and at most capacity triggers fit; one more throws
        // ArrayIndexOutOfBoundsException.
        registry[registeredCount++] = trigger;
    }

    private void setMode(int mode) {
        boolean changed = true;
        switch (kind) {
            case 2: // Phase-locked motion
                // For kind 2, mode 0 resets to mode 2 without a command, values 1–4 are requests
                // and any other value is ignored.
                if (mode == 0) {
                    this.mode = 2;
                    changed = false;
                } else if (mode > 0 && mode <= 4) {
                    if (mode == 4) {
                        // 4 toggles between 2 and 3. From any other mode it stays 4 and is dropped
                        // below.
                        mode = this.mode == 2 ? 3 : this.mode == 3 ? 2 : mode;
                    }
                    // A toggle (4) only applies from mode 2 or 3
                    if (this.mode == mode || mode == 4) {
                        changed = false;
                    } else {
                        this.mode = mode;
                        // A change starts the motion. Mode 2 stops at phase 0 and mode 3 at
                        // 0x10000, while mode 1 matches neither stop test, so the phase keeps
                        // wrapping.
                        reverse = true;
                    }
                } else {
                    changed = false;
                }
                break;
            default:
                // Other kinds store any mode and report only a real change.
                changed = this.mode != mode;
                this.mode = mode;
        }
        if (changed) {
            EffectController.handleCommand(4098, this);
        }
    }

    /** Gets value. */
    public final int getValue() {
        return value;
    }

    /** Updates the animation state. */
    public final void update(int ticks, int group, Actor actor) {
        if (enabled && this.group == group) {
            switch (kind) {
                case 0: // Linear ramp
                    if (actor.isEnabled()) {
                        // A stepSize of 0 snaps the spin to the target. Otherwise the spin moves
                        // by stepSize*ticks and is clamped: spin 100, target 250, step 20 and 5
                        // ticks give 200, then 250 instead of 300.
                        if (stepSize == 0) {
                            actor.setSpin(targetValue);
                        } else {
                            int speed = actor.getSpin();
                            if (speed != targetValue) {
                                int delta = stepSize * ticks;
                                if (speed < targetValue) {
                                    speed += delta;
                                    if (speed > targetValue) {
                                        speed = targetValue;
                                    }
                                } else {
                                    speed -= delta;
                                    if (speed < targetValue) {
                                        speed = targetValue;
                                    }
                                }
                                actor.setSpin(speed);
                            }
                        }
                    }
                    break;
                case 1: // Conditional toggle
                    // Applies flag to every registered trigger whose id equals filterId, on every
                    // run. setEnabled sends commands only on a real change, so the repeats are
                    // quiet.
                    for (int i = 0; i < registryCapacity; i++) {
                        if (registry[i] != null && registry[i].id == filterId) {
                            registry[i].setEnabled(flag);
                        }
                    }
                    break;
                case 2: // Phase-locked motion
                    int rateFlag;
                    if (rate != 0) {
                        // rateFlag records whether phase was in the first half before this step,
                        // so the stop tests can detect a crossing.
                        rateFlag = phase < 0x10000 ? 1 : 0;
                        // reversing holds the moving state from before the step, so the position
                        // is still written on the tick that stops the motion.
                        boolean reversing = reverse;
                        if (reverse) {
                            phase += rate * ticks;
                            // Masking to 17 bits wraps the phase, and a negative rate runs it
                            // backwards through the same range.
                            phase &= 0x1FFFF;
                            // Crossing from the second half into the first ends mode 2 at phase 0;
                            // crossing from the first into the second ends mode 3 at 0x10000. A
                            // non-zero offsetZ also zeroes the actor's spin.
                            if (phase < 0x10000 && rateFlag == 0 && mode == 2) {
                                phase = 0;
                                reverse = false;
                                if (offsetZ != 0) {
                                    actor.setSpin(0);
                                }
                            } else if (phase >= 0x10000 && rateFlag != 0 && mode == 3) {
                                phase = 0x10000;
                                reverse = false;
                                if (offsetZ != 0) {
                                    actor.setSpin(0);
                                }
                            }
                        }
                        if (reversing) {
                            int t = phase;
                            if (phase > 0x10000) {
                                // Folds the second half back as t = 0x20000 - phase: phase 0x18000
                                // gives t 0x8000, and t falls towards 0 as phase nears 0x20000.
                                t -= t - 0x10000 << 1;
                            }
                            int vx = 0;
                            int vy = 0;
                            // denom is the number of ticks per half (65536 / rate). |rate| must
                            // not exceed 65536, or denom is 0 and the divisions throw
                            // ArithmeticException.
                            int denom = 65536 / rate;
                            int cosVal;
                            switch (curveShape) {
                                case 0:
                                    vx = (int) (((long) offsetX << 12) / denom);
                                    vy = (int) (((long) offsetY << 12) / denom);
                                    break;
                                case 1:
                                    // (phase & 0xFFFF) * 89 >> 16 spans 0..88 degrees across each
                                    // half. t becomes 0x10000 - sine in the first half and the
                                    // sine itself in the second.
                                    cosVal = AngleTable.sine((phase & 0xFFFF) * 89 >> 16);
                                    int inv = 0x10000 - cosVal;
                                    t = phase < 65536 ? 65536 - cosVal : cosVal;
                                    vx = (int) ((((long) offsetX * (long) inv) >> 4) / denom);
                                    vy = (int) ((((long) offsetY * (long) inv) >> 4) / denom);
                                    break;
                                case 2:
                                    // Cosine variant: t is the cosine in the first half and
                                    // 0x10000 - cosine in the second, and the velocity scales with
                                    // the cosine.
                                    cosVal = AngleTable.cosine((phase & 0xFFFF) * 89 >> 16);
                                    t = phase < 0x10000 ? cosVal : 0x10000 - cosVal;
                                    vx = (int) ((((long) offsetX * (long) cosVal) >> 4) / denom);
                                    vy = (int) ((((long) offsetY * (long) cosVal) >> 4) / denom);
                                    break;
                                case 3:
                                    // S-curve: eased position from a sine of the folded phase
                                    int hold = 0x10000 - t;
                                    // hold falls from 0x10000 to 0 as t rises, giving angles 179
                                    // down to 0 degrees. Since the sine is not negative there, t =
                                    // s/2 + 0x8000 stays between 0x8000 and 0x10000.
                                    int s = AngleTable.sine((hold * 179) >> 16);
                                    t = (s >> 1) + 0x8000;
                                    cosVal = AngleTable.cosine((phase & 0xFFFF) * 179 >> 16);
                                    vx = (int) ((((long) offsetX * (long) cosVal) >> 4) / denom);
                                    vy = (int) ((((long) offsetY * (long) cosVal) >> 4) / denom);
                                    break;
                            }
                            // In the second half the velocity is negated so it points back along
                            // the path.
                            if (phase > 0x10000) {
                                vx = -vx;
                                vy = -vy;
                            }
                            // Position is the offset scaled by t plus the actor's start position.
                            // The angle is offsetZ scaled by t plus actor.getState(), and it is
                            // written only when offsetZ is non-zero.
                            int px = (int) (((long) offsetX * (long) t) >> 16);
                            int py = (int) (((long) offsetY * (long) t) >> 16);
                            int pz = (int) (((long) offsetZ * (long) t) >> 16);
                            int x = px + actor.getStartX();
                            int y = py + actor.getStartY();
                            int z = pz + actor.getState();
                            // With zero ticks the position is still set, but the velocity is left
                            // as it was.
                            if (ticks > 0) {
                                actor.setVel(vx, vy);
                            }
                            actor.setPos(x, y);
                            if (offsetZ != 0) {
                                actor.setAngle(z);
                            }
                        } else {
                            // A path that was not moving at the start of this run holds the actor
                            // still.
                            actor.setVel(0, 0);
                        }
                    }
                    break;
                case 3: // Enabled binding
                    if (child != null) {
                        child.setEnabled(childFlag);
                    }
                    break;
                case 4: // Mode binding
                    for (int i = 0; i < registryCapacity; i++) {
                        if (registry[i] != null && registry[i].id == filterId) {
                            // A childParam of 4 aimed at a kind-2 trigger in mode 2 or 3 flips
                            // that trigger on every run, because the toggle is applied again each
                            // time.
                            registry[i].setMode(childParam);
                        }
                    }
                    break;
                case 5: // Transform binding
                    // Copies the anchor's position, velocity, raw heading and spin on every run.
                    if (anchor != null) {
                        actor.setPos(anchor.getPosX(), anchor.getPosY());
                        actor.setVel(anchor.getAuxA(), anchor.getAuxB());
                        actor.setAngle(anchor.getHeadingRaw());
                        actor.setSpin(anchor.getSpin());
                    }
                    break;
                case 6: // Visual effect activation
                    EffectController.handleCommand(4099, this);
                    break;
            }
        }
    }

    /** Sets child. */
    public final void setChild(Actor child) {
        this.child = child;
    }

    /** Sets enabled. */
    public final void setEnabled(boolean enabled) {
        // Commands 4096 and 4097 are sent only on a real change, but the field is written either
        // way.
        if (this.enabled != enabled) {
            if (enabled) {
                EffectController.handleCommand(4096, this);
            } else {
                EffectController.handleCommand(4097, this);
            }
        }
        this.enabled = enabled;
    }

    /** Gets base X. */
    public final int getBaseX() {
        return baseX;
    }

    /** Sets anchor. */
    public final void setAnchor(Actor anchor) {
        this.anchor = anchor;
    }

    /** Sets flag. */
    public final void setFlag(boolean flag) {
        this.flag = flag;
    }

    /** Sets value. */
    public final void setValue(int value) {
        this.value = value;
    }

    /** Gets base Y. */
    public final int getBaseY() {
        return baseY;
    }

    /** Sets child flag. */
    public final void setChildFlag(boolean childFlag) {
        this.childFlag = childFlag;
    }

    /** Sets id. */
    public final void setId(int id) {
        this.id = id;
    }

    /** Sets group. */
    public final void setGroup(int group) {
        this.group = group;
    }

    /** Sets target value. */
    public final void setTargetValue(int targetValue) {
        this.targetValue = targetValue;
    }

    /** Sets step size. */
    public final void setStepSize(int stepSize) {
        this.stepSize = stepSize;
    }

    /** Sets filter id. */
    public final void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    /** Sets offset X. */
    public final void setOffsetX(int dx) {
        this.offsetX = dx;
    }

    /** Sets offset Y. */
    public final void setOffsetY(int dy) {
        this.offsetY = dy;
    }

    /** Sets offset Z. */
    public final void setOffsetZ(int dz) {
        this.offsetZ = dz;
    }

    /** Sets rate. */
    public final void setRate(int rate) {
        this.rate = rate;
    }

    /** Sets curve shape. */
    public final void setCurveShape(int curveShape) {
        this.curveShape = curveShape;
    }

    /** Sets child param. */
    public final void setChildParam(int childParam) {
        this.childParam = childParam;
    }

    /** Sets base X. */
    public final void setBaseX(int baseX) {
        this.baseX = baseX;
    }

    /** Sets base Y. */
    public final void setBaseY(int baseY) {
        this.baseY = baseY;
    }
}
