/*
 * Scripted effect record whose kind, fixed at construction, selects what update does to an actor.
 * Depending on kind, it ramps the actor's spin, toggles or changes the mode of other registered
 * effects that share a trigger key, or drives the actor back and forth along an eased path. Other
 * kinds toggle one subject actor, copy a linked actor's pose, or post a message. All effects live
 * in one static registry, sized by setCapacity and filled by register, which kinds 1 and 4 scan.
 * Activation and mode changes are reported to EffectManager as messages 4096, 4097 and 4098.
 * update acts only while the effect is active and the caller's group matches.
 */
package app.physics.sim;

import app.util.tables.AngleTable;

public final class Effect {
    /**
     * Registry size. Scans run over every slot, and unfilled slots are null and skipped.
     */
    private static int capacity;
    private static int registered;
    private static Effect[] registry;

    private int mode;
    private boolean active;
    private int group;
    private int trigger;
    private int value;
    private int step;
    private int target;
    private int key;
    private boolean flag;
    private int dx;
    private int dy;
    private int rotation;
    private int rate;
    private int shape;
    private Actor subject;
    private boolean flagValue;
    private int param;
    private Actor linked;
    private int offsetX;
    private int offsetY;

    private int kind;
    private int phase;

    private boolean flipped;

    /**
     * Starting mode: kind 2 settles in mode 2 without a message. Other kinds keep mode 0, so they
     * send no message either.
     */
    public Effect(int a) {
        this.kind = a;
        this.phase = 0;
        this.flipped = false;
        this.setMode(0);
    }

    /**
     * Discards any previous registry, so it must run before register.
     */
    public static void setCapacity(int size) {
        capacity = size;
        registered = 0;
        registry = new Effect[capacity];
    }

    /**
     * Slots fill in call order. Registering more effects than capacity throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void register(Effect b) {
        registry[registered++] = b;
    }

    /**
     * For kind 2, request 0 quietly resets to mode 2, and 1..3 set the mode directly. Request 4
     * toggles between modes 2 and 3 and is ignored in other modes; values outside 0..4 are
     * ignored. Any real change sets flipped so update starts moving. Other kinds store the value
     * as given.
     */
    private void setMode(int next) {
        boolean changed;
        switch (this.kind) {
            case 2:
                if (next == 0) {
                    this.mode = 2;
                    changed = false;
                } else if (next > 0 && next <= 4) {

                    if (next == 4) {
                        if (this.mode == 2) {
                            next = 3;
                        } else {
                            if (this.mode != 3) {
                                changed = false;
                                break;
                            }

                            next = 2;
                        }
                    }

                    // Example: in mode 2, request 4 becomes 3. That differs from the current mode,
                    // so the mode becomes 3, motion restarts and 4098 is sent.
                    if (this.mode != next) {
                        this.mode = next;
                        this.flipped = true;
                        changed = true;
                        break;
                    }

                    changed = false;
                } else {
                    changed = false;
                }
                break;
            default:
                changed = this.mode != next;
                this.mode = next;
                break;
        }

        if (changed) {
            EffectManager.handleMessage(4098, this);
        }
    }

    public final int getValue() {
        return this.value;
    }

    public final void setSubject(Actor a) {
        this.subject = a;
    }

    /**
     * Messages fire only on a real change, so repeating the same value stays quiet.
     */
    public final void setActive(boolean a) {
        if (this.active != a) {
            if (a) {
                EffectManager.handleMessage(4096, this);
            } else {
                EffectManager.handleMessage(4097, this);
            }
        }
        this.active = a;
    }

    public final int getOffsetX() {
        return this.offsetX;
    }

    public final void setValue(int a) {
        this.value = a;
    }

    public final void setLinked(Actor a) {
        this.linked = a;
    }

    public final void setFlag(boolean a) {
        this.flag = a;
    }

    public final int getOffsetY() {
        return this.offsetY;
    }

    public final void setTrigger(int a) {
        this.trigger = a;
    }

    public final void setFlagValue(boolean a) {
        this.flagValue = a;
    }

    public final void setGroup(int a) {
        this.group = a;
    }

    public final void setTarget(int a) {
        this.target = a;
    }

    public final void setStep(int a) {
        this.step = a;
    }

    public final void setKey(int a) {
        this.key = a;
    }

    public final void setDx(int a) {
        this.dx = a;
    }

    public final void setDy(int a) {
        this.dy = a;
    }

    public final void setRotation(int a) {
        this.rotation = a;
    }

    public final void setRate(int a) {
        this.rate = a;
    }

    public final void setShape(int a) {
        this.shape = a;
    }

    public final void setParam(int a) {
        this.param = a;
    }

    public final void setOffsetX(int a) {
        this.offsetX = a;
    }

    public final void setOffsetY(int a) {
        this.offsetY = a;
    }

    public final void update(int dt, int a, Actor b) {
        // group acts as a channel: an update for another group leaves this effect untouched.
        if (this.active && this.group == a) {

            switch (this.kind) {
                case 0:
                    if (b.isActive()) {
                        // Step 0 snaps spin to the target. Otherwise spin moves step per unit of
                        // dt toward it. Example: spin 100, target 250, step 10 and dt 16 give 260,
                        // clamped to 250.
                        if (this.step == 0) {
                            b.setSpin(this.target);
                        } else {
                            int spin = b.getSpin();
                            if (spin != this.target) {

                                int delta = this.step * dt;
                                if (spin < this.target) {
                                    spin += delta;
                                    if (spin > this.target) {
                                        spin = this.target;
                                    }
                                } else {
                                    spin -= delta;
                                    if (spin < this.target) {
                                        spin = this.target;
                                    }
                                }

                                b.setSpin(spin);
                            }
                        }
                    }
                    break;
                case 1:
                    // Sets every registered effect whose trigger equals this key active or
                    // inactive, including this one if it matches.
                    for (int i = 0; i < capacity; i++) {
                        if (registry[i] != null && registry[i].trigger == this.key) {
                            registry[i].setActive(this.flag);
                        }
                    }
                    break;
                case 2:
                    // phase runs over 0..0x1ffff. In the first half the actor moves from its spawn
                    // toward spawn plus (dx, dy); in the second half it comes back. Rate 0 freezes
                    // it.
                    if (this.rate != 0) {
                        boolean firstHalf = this.phase < 65536;
                        // wasFlipped is read before stepping, so the frame on which motion stops
                        // still places the actor at its end point.
                        boolean wasFlipped = this.flipped;

                        if (this.flipped) {
                            this.phase += this.rate * dt;
                            this.phase &= 0x1ffff;

                            // Mode 2 stops at the start once phase wraps from the second half back
                            // into the first. Mode 3 stops at the far end once phase crosses into
                            // the second half. Spin is cleared at the stop when the path rotates.
                            if (this.phase < 65536 && !firstHalf && this.mode == 2) {
                                this.phase = 0;
                                this.flipped = false;

                                if (this.rotation != 0) {
                                    b.setSpin(0);
                                }
                            } else if (this.phase >= 65536 && firstHalf && this.mode == 3) {
                                this.phase = 65536;
                                this.flipped = false;

                                if (this.rotation != 0) {
                                    b.setSpin(0);
                                }
                            }
                        }

                        if (wasFlipped) {
                            int fx = this.phase;
                            int velX;
                            int velY;
                            int sin;

                            // fx is progress from 0 to 65536, mirrored in the second half: phase
                            // 98304 gives 32768, halfway back.
                            if (fx > 65536) {
                                fx = 131072 - this.phase;
                            }

                            // Ticks per half cycle, used to turn the path length into a velocity.
                            int lengthScale = 65536 / this.rate;

                            // shape selects the easing: 0 is linear. Shapes 1 to 3 use sine or
                            // cosine curves over table indices 0..88 or 0..178 across each half,
                            // recomputing fx and a matching velocity.
                            switch (this.shape) {
                                case 0:
                                    velX = (int) (((long) this.dx << 12) / lengthScale);
                                    velY = (int) (((long) this.dy << 12) / lengthScale);
                                    break;
                                case 1:
                                    sin = AngleTable.getSine((this.phase & 65535) * 89 >> 16);
                                    sin = 65536 - sin;

                                    fx = this.phase < 65536 ? sin : 65536 - sin;

                                    velX = (int) (((long) this.dx * (long) sin >> 4) / lengthScale);
                                    velY = (int) (((long) this.dy * (long) sin >> 4) / lengthScale);
                                    break;
                                case 2:
                                    sin = AngleTable.getCosine((this.phase & 65535) * 89 >> 16);

                                    if (this.phase < 65536) {
                                        fx = sin;
                                    } else {
                                        fx = 65536 - sin;
                                    }

                                    velX = (int) (((long) this.dx * (long) sin >> 4) / lengthScale);
                                    velY = (int) (((long) this.dy * (long) sin >> 4) / lengthScale);
                                    break;
                                case 3:
                                    fx = 65536 - fx;
                                    fx = AngleTable.getSine(fx * 179 >> 16);
                                    fx = (fx >> 1) + 32768;

                                    sin = AngleTable.getCosine((this.phase & 65535) * 179 >> 16);
                                    velX = (int) (((long) this.dx * (long) sin >> 4) / lengthScale);
                                    velY = (int) (((long) this.dy * (long) sin >> 4) / lengthScale);
                                    break;
                                default:
                                    velX = 0;
                                    velY = 0;
                                    break;
                            }

                            // Velocity reverses on the way back.
                            if (this.phase > 65536) {
                                velX = -velX;
                                velY = -velY;
                            }

                            // Position, and angle when rotation is set, are the spawn or base
                            // value plus the path scaled by progress. Example: dx 1000 at fx 32768
                            // puts x at spawn plus 500.
                            int newX = (int) ((long) this.dx * (long) fx >> 16);
                            newX += b.getSpawnX();

                            int newY = (int) ((long) this.dy * (long) fx >> 16);
                            newY += b.getSpawnY();

                            int newAngle = (int) ((long) this.rotation * (long) fx >> 16);
                            newAngle += b.getBaseAngle();

                            // A zero dt moves the actor without giving it a velocity.
                            if (dt > 0) {
                                b.setVelocity(velX, velY);
                            }
                            b.moveTo(newX, newY);

                            if (this.rotation != 0) {
                                b.setAngle(newAngle);
                            }
                        } else {
                            // A parked effect holds the actor still.
                            b.setVelocity(0, 0);
                        }
                    }
                    break;
                case 3:
                    if (this.subject != null) {
                        // Switches one subject actor on or off; with no subject nothing happens.
                        this.subject.setActive(this.flagValue);
                    }
                    break;
                case 4:
                    // Requests mode param on every registered effect whose trigger matches key,
                    // which drives kind 2 effects between their ends.
                    for (int i = 0; i < capacity; i++) {
                        if (registry[i] != null && registry[i].trigger == this.key) {
                            registry[i].setMode(this.param);
                        }
                    }
                    break;
                case 5:
                    if (this.linked != null) {
                        // Makes b follow the linked actor's position, velocity, angle and spin on
                        // each update.
                        b.moveTo(this.linked.getX(), this.linked.getY());
                        b.setVelocity(this.linked.getVelX(), this.linked.getVelY());
                        b.setAngle(this.linked.getAngle());
                        b.setSpin(this.linked.getSpin());
                    }
                    break;
                case 6:
                    EffectManager.handleMessage(4099, this);
                    break;
                default:
                    break;
            }
        }
    }
}
