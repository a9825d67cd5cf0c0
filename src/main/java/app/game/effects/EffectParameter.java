/*
 * Drives one configurable effect per instance, chosen by its type id: ramping an actor's turn
 * rate, switching or re-moding every registered parameter whose tag matches this one's group,
 * playing a two-way positional swing, passing a flag to a listener actor, copying a source actor's
 * motion, or sending a command. Instances are set up through setters and added to a shared static
 * registry, which initRegistry must create first. They are then ticked through update, which does
 * nothing unless the parameter is active and the call's channel matches its own. Changes of
 * activity and of swing mode are reported to EffectController as command codes.
 */
package app.game.effects;

import app.math.TrigTable;

public final class EffectParameter {
    private static int registered;

    private static int capacity;

    /**
     * Shared by all instances; initRegistry replaces it with an empty array, so parameters
     * registered before that call no longer take part in the group broadcasts of types 1 and 4.
     */
    private static EffectParameter[] registry;

    private int offsetX;

    private int offsetY;

    private int type;

    /**
     * For type 2, mode 2 stops the swing back at phase 0 and mode 3 stops it at phase 65536; any
     * other mode lets it keep cycling.
     */
    private int mode;

    private int pivotX;

    private int pivotY;

    private boolean flag;

    private int group;

    private boolean active;

    private int tag;

    private int delay;

    private int channel;

    private int offsetZ;

    private int step;

    private int target;

    private int rate;

    private int curve;

    /**
     * Type 2 swing position, kept in 0 to 131071: values below 65536 are the outward half, and
     * values from 65536 up are the return half.
     */
    private int phase;

    private boolean looping;

    private int value;

    private boolean running;

    private Actor listener;

    private Actor source;

    /**
     * Must be called before register or any type 1 or 4 update, because both index the array.
     */
    public static void initRegistry(int size) {
        capacity = size;
        registered = 0;
        registry = new EffectParameter[capacity];
    }

    public static void register(EffectParameter param) {
        registry[registered++] = param;
    }

    public EffectParameter() {}

    /**
     * setMode(0) puts a type 2 parameter in mode 2 at phase 0, at rest and without sending a
     * command; for other types mode stays 0 and nothing is reported.
     */
    public EffectParameter(int typeId) {
        type = typeId;
        phase = 0;
        running = false;
        setMode(0);
    }

    private void setMode(int newMode) {
        boolean changed;
        switch (type) {
        case 2:
            if (newMode == 0) {
                mode = 2;
                changed = false;
            } else if (newMode > 0 && newMode <= 4) {
                // Mode 4 toggles between 2 and 3 and leaves other modes as they are; for example,
                // mode 3 becomes 2, which restarts the swing back toward phase 0.
                if (newMode == 4) {
                    newMode = mode == 2 ? 3 : (mode == 3 ? 2 : mode);
                }
                if (mode != newMode) {
                    mode = newMode;
                    running = true;
                    changed = true;
                } else {
                    changed = false;
                }
            } else {
                changed = false;
            }
            break;

        default:
            changed = mode != newMode;
            mode = newMode;
            break;
        }

        if (changed) {
            EffectController.handleCommand(4098, this);
        }
    }

    public final void setActive(boolean flag) {
        // The command goes out only on a real change and before the field is set, so
        // EffectController still sees the old state while handling it.
        if (active != flag) {
            if (flag) {
                EffectController.handleCommand(4096, this);
            } else {
                EffectController.handleCommand(4097, this);
            }
        }
        active = flag;
    }

    public final void update(int deltaTime, int channelId, Actor actor) {
        if (!active || channel != channelId) {
            return;
        }

        switch (type) {
        case 0: {
            if (actor.isActive()) {
                // A step of 0 snaps to the target; otherwise the rate moves by step per time unit
                // and is clamped there, e.g. current 100, target 500, step 3 and deltaTime 50 give
                // 250, then 400, then 500.
                if (step == 0) {
                    actor.setTurnRate(target);
                } else {
                    int current = actor.getTurnRate();
                    if (current != target) {
                        int delta = step * deltaTime;
                        int result = current;
                        if (current < target) {
                            result = current + delta;
                            if (result > target) {
                                result = target;
                            }
                        } else {
                            result = current - delta;
                            if (result < target) {
                                result = target;
                            }
                        }
                        actor.setTurnRate(result);
                    }
                }
            }
            break;
        }

        case 1: {
            // Turns every registered member of this group on or off according to looping,
            // including this parameter if its own tag matches.
            for (int i = 0; i < registered; i++) {
                if (registry[i] != null && registry[i].tag == group) {
                    registry[i].setActive(looping);
                }
            }
            break;
        }

        case 2: {
            if (rate != 0) {
                // The half before the step is compared with the half after it to detect a
                // crossing; wasRunning is also read first, so the step that hits a stop still
                // places the actor on the stop point.
                boolean forward = phase < 65536;
                boolean wasRunning = running;
                if (running) {
                    phase += rate * deltaTime;
                    // Wraps at 131072, e.g. 130000 plus 2000 becomes 928, which in mode 2 counts
                    // as passing 0 and snaps to 0.
                    phase &= 131071;
                    if (phase < 65536 && !forward && mode == 2) {
                        phase = 0;
                        running = false;
                        if (offsetZ != 0) {
                            actor.setTurnRate(0);
                        }
                    } else if (phase >= 65536 && forward && mode == 3) {
                        phase = 65536;
                        running = false;
                        if (offsetZ != 0) {
                            actor.setTurnRate(0);
                        }
                    }
                }
                if (wasRunning) {
                    int p = phase;
                    // Folds the phase into a triangle that rises from 0 to 65536 and falls back,
                    // e.g. phase 98304 gives 32768, half the offset.
                    if (p > 65536) {
                        p = 131072 - phase;
                    }
                    // Time units for half a swing; dividing by it turns the scaled offset into a
                    // velocity, e.g. rate 256 gives 256.
                    int velDiv = 65536 / rate;
                    int velX;
                    int velY;
                    // Curve 0 is linear; curves 1 to 3 reshape p and the velocity with table
                    // values at an angle taken from the phase within its half, up to 88 for curves
                    // 1 and 2 and up to 179 for curve 3.
                    switch (curve) {
                    case 0:
                        velX = (int)(((long)offsetX << 12) / velDiv);
                        velY = (int)(((long)offsetY << 12) / velDiv);
                        break;
                    case 1: {
                        int sinVal = TrigTable.getSin((phase & 0xFFFF) * 89 >> 16);
                        int scale = 65536 - sinVal;
                        p = phase < 65536 ? scale : sinVal;
                        velX = (int)(((long)offsetX * scale >> 4) / velDiv);
                        velY = (int)(((long)offsetY * scale >> 4) / velDiv);
                        break;
                    }
                    case 2: {
                        int cosVal = TrigTable.getCos((phase & 0xFFFF) * 89 >> 16);
                        p = phase < 65536 ? cosVal : 65536 - cosVal;
                        velX = (int)(((long)offsetX * cosVal >> 4) / velDiv);
                        velY = (int)(((long)offsetY * cosVal >> 4) / velDiv);
                        break;
                    }
                    case 3: {
                        int ep = p;
                        int cosVal = TrigTable.getSin((65536 - ep) * 179 >> 16) >> 1;
                        p = cosVal + 32768;
                        cosVal = TrigTable.getCos((phase & 0xFFFF) * 179 >> 16);
                        velX = (int)(((long)offsetX * cosVal >> 4) / velDiv);
                        velY = (int)(((long)offsetY * cosVal >> 4) / velDiv);
                        break;
                    }
                    default:
                        velX = 0;
                        velY = 0;
                        break;
                    }

                    if (phase > 65536) {
                        velX = -velX;
                        velY = -velY;
                    }

                    // Offsets are scaled by p in 16.16 and added to the base pose, so p 65536
                    // gives the full offset.
                    int px = (int)((long)offsetX * p >> 16);
                    int py = (int)((long)offsetY * p >> 16);
                    int pa = (int)((long)offsetZ * p >> 16);
                    int norm = deltaTime;
                    px += actor.getBaseX();
                    py += actor.getBaseY();
                    pa += actor.getBaseAngle();
                    // Velocity is written only for a positive deltaTime, the target position on
                    // every running step, and the angle only when offsetZ is nonzero.
                    if (norm > 0) {
                        actor.setVelocity(velX, velY);
                    }
                    actor.setTargetPos(px, py);
                    if (offsetZ != 0) {
                        actor.setAngle(pa);
                    }
                } else {
                    actor.setVelocity(0, 0);
                }
            }
            break;
        }

        case 3: {
            if (listener != null) {
                listener.setActive(flag);
            }
            break;
        }

        case 4: {
            for (int i = 0; i < registered; i++) {
                if (registry[i] != null && registry[i].tag == group) {
                    // Uses delay as the new mode for each group member, so a value of 4 flips
                    // every 2/3 swing in the group.
                    registry[i].setMode(delay);
                }
            }
            break;
        }

        case 5: {
            if (source != null) {
                actor.setTargetPos(source.getX(), source.getY());
                actor.setVelocity(source.getVelX(), source.getVelY());
                actor.setAngle(source.getAngle());
                actor.setTurnRate(source.getTurnRate());
            }
            break;
        }

        case 6: {
            EffectController.handleCommand(4099, this);
            break;
        }

        default:
            break;
        }
    }

    public final void setValue(int val) {
        value = val;
    }

    public final int getValue() {
        return value;
    }

    public final void setSource(Actor actor) {
        source = actor;
    }

    public final void setListener(Actor handler) {
        listener = handler;
    }

    public final void setLooping(boolean flag) {
        looping = flag;
    }

    public final void setGroup(int grp) {
        group = grp;
    }

    public final void setTag(int value) {
        tag = value;
    }

    public final void setTarget(int value) {
        target = value;
    }

    public final void setDelay(int value) {
        delay = value;
    }

    public final void setStep(int value) {
        step = value;
    }

    public final void setChannel(int ch) {
        channel = ch;
    }

    public final void setFlag(boolean val) {
        flag = val;
    }

    public final void setRate(int rt) {
        rate = rt;
    }

    public final void setCurve(int crv) {
        curve = crv;
    }

    public final void setOffsetX(int ox) {
        offsetX = ox;
    }

    public final void setOffsetY(int oy) {
        offsetY = oy;
    }

    public final void setOffsetZ(int oz) {
        offsetZ = oz;
    }

    public final int getPivotX() {
        return pivotX;
    }

    public final void setPivotX(int pivotX) {
        this.pivotX = pivotX;
    }

    public final int getPivotY() {
        return pivotY;
    }

    public final void setPivotY(int pivotY) {
        this.pivotY = pivotY;
    }
}
