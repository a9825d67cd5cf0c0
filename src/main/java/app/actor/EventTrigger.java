/*
 * Scripted triggers that act on an actor during update, with the behaviour fixed by kind at
 * construction. Kind 0 eases the actor's weight toward targetValue; kinds 1 and 4 set the enabled
 * flag or the mode of registered triggers whose type equals level. Kind 2 drives an out-and-back
 * motion along (x, y) with rotation z; kind 3 sets the target's active flag; kind 5 copies
 * targetObject's state onto the actor; kind 6 sends a command to SoundManager. The static registry
 * must be sized with setCapacity before register is called. Changes to the enabled state and to
 * the mode are reported through SoundManager.handleCommand.
 */
package app.actor;

import app.tables2.TrigTable;

public final class EventTrigger {
    /**
     * Size of the static registry; kinds 1 and 4 walk every slot and skip the null ones.
     */
    private static int capacity;
    /**
     * Next free registry slot; register past capacity throws ArrayIndexOutOfBoundsException.
     */
    private static int registered;
    private static EventTrigger[] instances;

    private int group;
    private int type;
    private int result;
    private int level;
    private int targetValue;
    private int speed;
    /**
     * x, y and z are the full motion offsets and rotation for kind 2; a non-zero z also means the
     * actor's weight is set to 0 when the motion stops.
     */
    private int x;
    private int y;
    private int z;
    private boolean enabled;
    private boolean flag;
    private boolean groupFlag;
    private boolean running;
    private int width;
    private Actor target;
    private int kind;
    /**
     * 16.16 phase in 0..131071: below 65536 is the outbound half, above it is the return.
     */
    private int progress;
    /**
     * For kind 2, modes 2 and 3 are the two resting ends; mode 1 keeps cycling.
     */
    private int mode;
    /**
     * Phase advance per unit of delta; 0 disables kind 2 entirely.
     */
    private int length;
    private Actor targetObject;
    private int style;
    private int valueY;
    private int valueZ;

    /**
     * For kind 2, setMode(0) sets mode 2 without notifying. For other kinds the mode is already 0,
     * so no notification is sent either.
     */
    public EventTrigger(int kind) {
        this.kind = kind;
        progress = 0;
        running = false;
        setMode(0);
    }

    /**
     * Replaces the registry, dropping every previously registered trigger.
     */
    public static void setCapacity(int size) {
        capacity = size;
        registered = 0;
        instances = new EventTrigger[capacity];
    }

    public static void register(EventTrigger trigger) {
        instances[registered++] = trigger;
    }

    /**
     * Kind 2 accepts stages 0 to 4: stage 0 silently rests at mode 2, stages 1 to 4 change the
     * mode and set running, and stage 4 is ignored unless the mode is 2 or 3. Any other kind
     * stores the stage as it is. A change sends code 4098.
     */
    private void setMode(int stage) {
        boolean changed;
        switch (kind) {
            case 2:
                if (stage == 0) {
                    mode = 2;
                    changed = false;
                } else if (stage > 0 && stage <= 4) {
                    // stage 4 toggles between the two end stages
                    if (stage == 4) {
                        if (mode == 2) {
                            stage = 3;
                        } else if (mode == 3) {
                            stage = 2;
                        } else {
                            changed = false;
                            break;
                        }
                    }
                    // Only running is set; progress keeps its value, so the motion resumes from
                    // the current phase.
                    if (mode != stage) {
                        mode = stage;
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
                changed = mode != stage;
                mode = stage;
        }
        if (changed) SoundManager.handleCommand(4098, this);
    }

    public final int getResult() {
        return result;
    }

    public final void update(int delta, int group, Actor actor) {
        if (!enabled || this.group != group) return;
        switch (kind) {
            case 0:
                if (!actor.isWeighted()) return;
                // A speed of 0 snaps to the target. Otherwise the weight steps by speed*delta and
                // is clamped so it never overshoots: weight 100, target 130, speed 2 and delta 20
                // give a step of 40, clamped to 130.
                if (speed == 0) {
                    actor.setWeight(targetValue);
                } else {
                    int weight = actor.getWeight();
                    if (weight != targetValue) {
                        int step = speed * delta;
                        if (weight < targetValue) {
                            weight += step;
                            if (weight > targetValue) weight = targetValue;
                        } else {
                            weight -= step;
                            if (weight < targetValue) weight = targetValue;
                        }
                        actor.setWeight(weight);
                    }
                }
                return;

            case 1:
                // Every matching trigger, possibly this one, gets groupFlag as its enabled state.
                for (int i = 0; i < capacity; i++) {
                    if (instances[i] != null && instances[i].type == level) {
                        instances[i].setEnabled(groupFlag);
                    }
                }
                return;

            case 2:
                if (length == 0) {
                    return;
                }
                // fwd is the half before this step, so a crossing between halves can be detected
                // after progress advances.
                boolean fwd = progress < 65536;
                boolean run = running;
                if (running) {
                    // progress runs over 0..2 in 16.16 fixed point; the second half is the way back
                    progress += length * delta;
                    // The mask wraps the phase from 131071 back to 0, starting a new out-and-back
                    // cycle.
                    progress &= 131071;
                    // Mode 2 stops when the phase wraps back into the outbound half and rests at
                    // 0. Mode 3 stops on crossing 65536 and rests at the far end.
                    if (progress < 65536 && !fwd && mode == 2) {
                        progress = 0;
                        running = false;
                        if (z != 0) actor.setWeight(0);
                    } else if (progress >= 65536 && fwd && mode == 3) {
                        progress = 65536;
                        running = false;
                        if (z != 0) actor.setWeight(0);
                    }
                }
                // run holds the state before this step, so the step that stops the motion still
                // places the actor.
                if (run) {
                    int eased = progress;
                    // This folds the phase into a triangle 0..1..0; for example, progress 98304
                    // (1.5) gives 32768.
                    if (eased > 65536) eased = 0x20000 - progress;
                    int period = 65536 / length;
                    int velX = 0;
                    int velY = 0;
                    switch (style) {
                        case 0:
                            velX = (int) (((long) this.x << 12) / period);
                            velY = (int) (((long) this.y << 12) / period);
                            break;

                        case 1:
                            // (progress & 65535)*89 >> 16 maps each half onto angles 0 to 88. The
                            // eased value follows the sine, and the velocity is scaled by one
                            // minus the sine.
                            int sine = TrigTable.getSin((progress & 65535) * 89 >> 16);
                            int inverse = 65536 - sine;
                            if (progress < 65536) sine = 65536 - sine;
                            eased = sine;
                            velX = (int) (((long) this.x * inverse >> 4) / period);
                            velY = (int) (((long) this.y * inverse >> 4) / period);
                            break;

                        case 2:
                            // Eases with the cosine over the same 0 to 88 range, falling on the
                            // way out and rising on the way back.
                            int cosine = TrigTable.getCos((progress & 65535) * 89 >> 16);
                            if (progress < 65536) {
                                eased = cosine;
                            } else {
                                eased = 65536 - cosine;
                            }
                            velX = (int) (((long) this.x * cosine >> 4) / period);
                            velY = (int) (((long) this.y * cosine >> 4) / period);
                            break;

                        case 3:
                            // The folded phase is mapped to angles 0 to 179, then halved and
                            // raised by 0.5, giving a value in the range 0.5 to 1.
                            eased = (TrigTable.getSin((65536 - eased) * 179 >> 16) >> 1) + 32768;
                            int waveCos = TrigTable.getCos((progress & 65535) * 179 >> 16);
                            velX = (int) (((long) this.x * waveCos >> 4) / period);
                            velY = (int) (((long) this.y * waveCos >> 4) / period);
                            break;
                    }
                    // In the return half the velocity is reversed.
                    if (progress > 65536) {
                        velX = -velX;
                        velY = -velY;
                    }
                    // The position is the actor's base plus the scaled offset. The rotation is
                    // added to the actor's current rotation on each call.
                    int posX = (int) ((long) this.x * eased >> 16);
                    int posY = (int) ((long) this.y * eased >> 16);
                    int rotation = (int) ((long) this.z * eased >> 16);
                    posX += actor.getBaseX();
                    posY += actor.getBaseY();
                    rotation += actor.getRotation();
                    // A zero delta moves the actor but leaves its velocity unchanged.
                    if (delta > 0) {
                        actor.setVelocity(velX, velY);
                    }
                    actor.setPosition(posX, posY);
                    if (z != 0) {
                        actor.setRotation(rotation);
                    }
                } else {
                    actor.setVelocity(0, 0);
                }
                return;

            case 3:
                if (target != null) {
                    target.setActive(flag);
                }
                return;

            case 4:
                for (int i = 0; i < capacity; i++) {
                    if (instances[i] != null && instances[i].type == level) {
                        // width is sent as the stage to setMode of each matching trigger.
                        instances[i].setMode(width);
                    }
                }
                return;

            case 5:
                if (targetObject != null) {
                    actor.setPosition(targetObject.getX(), targetObject.getY());
                    actor.setVelocity(targetObject.getVelX(), targetObject.getVelY());
                    actor.setRotation(targetObject.getAngle());
                    actor.setWeight(targetObject.getWeight());
                }
                return;

            case 6:
                SoundManager.handleCommand(4099, this);
                return;
        }
    }

    public final void setTarget(Actor newTarget) {
        target = newTarget;
    }

    /**
     * Sends code 4096 when turning on and 4097 when turning off, and only when the state actually
     * changes.
     */
    public final void setEnabled(boolean flag) {
        if (enabled != flag) {
            if (flag) {
                SoundManager.handleCommand(4096, this);
            } else {
                SoundManager.handleCommand(4097, this);
            }
        }
        enabled = flag;
    }

    public final int getY() {
        return valueY;
    }

    public final void setResult(int newResult) {
        result = newResult;
    }

    public final void setTargetObject(Actor actor) {
        targetObject = actor;
    }

    public final void setGroupFlag(boolean flag) {
        groupFlag = flag;
    }

    public final int getZ() {
        return valueZ;
    }

    public final void setFlag(boolean flag) {
        this.flag = flag;
    }

    public final void setType(int i) {
        type = i;
    }

    public final void setGroup(int group) {
        this.group = group;
    }

    public final void setTargetValue(int i) {
        targetValue = i;
    }

    public final void setSpeed(int i) {
        speed = i;
    }

    public final void setLevel(int i) {
        level = i;
    }

    /**
     * Sets x, the horizontal motion offset for kind 2.
     */
    public final void setOffset(int i) {
        x = i;
    }

    /**
     * Sets y, the vertical motion offset, which is separate from valueY.
     */
    public final void setPhase(int i) {
        y = i;
    }

    /**
     * Sets z, the rotation amount; a non-zero z also clears the weight when the motion stops.
     */
    public final void setAmount(int i) {
        z = i;
    }

    /**
     * Sets length, the phase speed for kind 2.
     */
    public final void setRange(int i) {
        length = i;
    }

    public final void setStyle(int i) {
        style = i;
    }

    public final void setWidth(int newWidth) {
        width = newWidth;
    }

    public final void setY(int newY) {
        valueY = newY;
    }

    public final void setZ(int newZ) {
        valueZ = newZ;
    }
}
