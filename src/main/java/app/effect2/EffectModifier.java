/*
 * Applies one of the behaviours chosen by kind (0 to 6) to an Actor, and only when the modifier is
 * enabled and apply is called on its channel. The behaviours are: easing spin toward a target,
 * enabling or re-moding other modifiers by tag, moving the actor out and back along an offset,
 * locking another actor, copying an anchor's pose, or raising an event. Kinds 1 and 4 search the
 * static pool filled by register, so group members must be registered first. Enable, disable and
 * mode changes are reported to EffectController as events 4096, 4097 and 4098.
 */
package app.effect2;

import app.util2.SinTable;

public final class EffectModifier {

    private static int poolSize;
    private static int poolCount;
    private static EffectModifier[] pool;

    private int kind;
    private boolean enabled;
    private int channel;
    private int tag;
    private int output;
    private int rate;
    private int targetValue;
    private int group;
    private boolean flagValue;
    private int offsetX;
    private int offsetY;
    private int offsetZ;
    private int speed;
    private int easing;
    private int phase;
    private Actor targetObject;
    private boolean locked;
    private int value;
    private Actor anchorObject;
    private int baseX;
    private int baseY;
    private int mode;
    private boolean running;

    public EffectModifier(int kind) {
        this.kind = kind;
        phase = 0;
        running = false;
        // For kind 2 this sets mode 2 without an event. For other kinds the mode is already 0, so
        // construction never dispatches.
        setMode(0);
    }

    public static void initPool(int size) {
        poolSize = size;
        poolCount = 0;
        pool = new EffectModifier[poolSize];
    }

    public static void register(EffectModifier mod) {
        pool[poolCount++] = mod;
    }

    private void setMode(int mode) {
        boolean changed = false;
        switch (kind) {
            case 2:
                // Mode 0 resets a kind-2 modifier to mode 2 silently and without starting it.
                // Modes 1 to 4 start it only when they change the mode, and other values are
                // ignored. For example, mode 3 followed by 4 gives mode 2 and sets running.
                if (mode == 0) {
                    this.mode = 2;
                } else if (mode > 0 && mode <= 4) {
                    // 4 toggles between modes 2 and 3 and is ignored otherwise
                    if (mode == 4) {
                        mode = this.mode == 2 ? 3 : (this.mode == 3 ? 2 : this.mode);
                    }
                    if (this.mode != mode) {
                        changed = true;
                        this.mode = mode;
                        running = true;
                    }
                }
                break;
            default:
                changed = this.mode != mode;
                this.mode = mode;
        }
        if (changed) {
            EffectController.dispatchEvent(4098, this);
        }
    }

    public final int getOutput() { return output; }
    public final void setTargetObject(Actor t) { targetObject = t; }

    public final void setEnabled(boolean enabled) {
        // Events fire only on a real change, so repeated calls with the same value are silent.
        if (this.enabled != enabled) {
            if (enabled) {
                EffectController.dispatchEvent(4096, this);
            } else {
                EffectController.dispatchEvent(4097, this);
            }
        }
        this.enabled = enabled;
    }

    public final int getBaseX() { return baseX; }
    public final void setAnchorObject(Actor a) { anchorObject = a; }
    public final void setFlagValue(boolean v) { flagValue = v; }
    public final void setOutput(int v) { output = v; }
    public final int getBaseY() { return baseY; }
    public final void setLocked(boolean v) { locked = v; }
    public final void setTag(int v) { tag = v; }
    public final void setChannel(int v) { channel = v; }
    public final void setTargetValue(int v) { targetValue = v; }
    public final void setRate(int v) { rate = v; }
    public final void setGroup(int v) { group = v; }
    public final void setOffsetX(int v) { offsetX = v; }
    public final void setOffsetY(int v) { offsetY = v; }
    public final void setOffsetZ(int v) { offsetZ = v; }
    public final void setSpeed(int v) { speed = v; }
    public final void setEasing(int v) { easing = v; }
    public final void setValue(int v) { value = v; }
    public final void setBaseX(int v) { baseX = v; }
    public final void setBaseY(int v) { baseY = v; }

    public final void apply(int dt, int channel, Actor target) {
        if (!enabled || this.channel != channel) return;
        int i;
        switch (kind) {
            case 0:
                // Moves spin toward targetValue by at most rate*dt per call, without overshooting.
                // For example, spin 10, target 50, rate 3 and dt 5 give 25. Rate 0 snaps straight
                // to the target.
                if (!target.isRotatable()) break;
                if (rate == 0) {
                    target.setSpin(targetValue);
                    break;
                }
                i = target.getSpin();
                if (i != targetValue) {
                    int from;
                    if (i < targetValue) {
                        from = i + rate * dt;
                        if (from > targetValue) from = targetValue;
                    } else {
                        from = i - rate * dt;
                        if (from < targetValue) from = targetValue;
                    }
                    target.setSpin(from);
                }
                break;
            case 1:
                // Scans the whole pool, so this modifier toggles itself too if its own tag equals
                // group.
                for (i = 0; i < poolSize; i++) {
                    if (pool[i] == null || pool[i].tag != group) continue;
                    pool[i].setEnabled(flagValue);
                }
                break;
            case 2:
                // phase runs over 0..131071; the upper half plays the motion backwards
                int prevPhase;
                boolean wasRunning;
                if (speed == 0) break;
                // i records whether the phase started this call in the first half, so a crossing
                // of 65536 or of the wrap can be detected after the step.
                i = phase < 65536 ? 1 : 0;
                wasRunning = running;
                if (running) {
                    phase += speed * dt;
                    phase &= 131071;
                    // Mode 2 parks at phase 0 when the phase wraps back into the first half, and
                    // mode 3 parks at 65536 when it crosses into the second half. Any other mode
                    // keeps cycling. A parked motion clears the spin when it rotates the actor.
                    if (phase < 65536 && i == 0 && mode == 2) {
                        phase = 0;
                        running = false;
                        if (offsetZ != 0) target.setSpin(0);
                    } else if (phase >= 65536 && i != 0 && mode == 3) {
                        phase = 65536;
                        running = false;
                        if (offsetZ != 0) target.setSpin(0);
                    }
                }
                // wasRunning is taken before stopping, so the step that parks still places the
                // actor at the clamped phase.
                if (wasRunning) {
                    // Folds the phase into a 0..65536 extent (for example, 98304 gives 32768), so
                    // the position goes out and back along the offset. Half a cycle lasts
                    // 65536/speed time units, which the velocities divide by.
                    prevPhase = phase > 65536 ? 131072 - phase : phase;
                    int totalSteps = 65536 / speed;
                    int fx = 0;
                    int fy = 0;
                    int sinVal;
                    switch (easing) {
                        case 0:
                            // Linear: a constant speed over the half cycle, scaled by 4096. The
                            // curved cases scale by sinVal >> 4, which equals that at sinVal
                            // 65536.
                            fx = (int) (((long) offsetX << 12) / totalSteps);
                            fy = (int) (((long) offsetY << 12) / totalSteps);
                            break;
                        case 1:
                            // The table argument spans 0..88 over each half. Case 1 uses 65536
                            // minus the sine as the extent in the first half and the sine in the
                            // second. Case 2 uses the cosine and its complement. Case 3 uses a
                            // half-sine over 0..179 centred on 32768.
                            sinVal = SinTable.sin((phase & 65535) * 89 >> 16);
                            int inverseSin = 65536 - sinVal;
                            prevPhase = phase < 65536 ? inverseSin : sinVal;
                            fx = (int) (((long) offsetX * inverseSin >> 4) / totalSteps);
                            fy = (int) (((long) offsetY * inverseSin >> 4) / totalSteps);
                            break;
                        case 2:
                            sinVal = SinTable.cos((phase & 65535) * 89 >> 16);
                            prevPhase = phase < 65536 ? sinVal : 65536 - sinVal;
                            fx = (int) (((long) offsetX * sinVal >> 4) / totalSteps);
                            fy = (int) (((long) offsetY * sinVal >> 4) / totalSteps);
                            break;
                        case 3:
                            prevPhase = 32768 + (SinTable.sin((65536 - prevPhase) * 179 >> 16) >> 1);
                            sinVal = SinTable.cos((phase & 65535) * 179 >> 16);
                            fx = (int) (((long) offsetX * sinVal >> 4) / totalSteps);
                            fy = (int) (((long) offsetY * sinVal >> 4) / totalSteps);
                    }
                    // Past the midpoint the motion runs back, so the velocity flips; exactly 65536
                    // keeps the forward sign.
                    if (phase > 65536) {
                        fx = -fx;
                        fy = -fy;
                    }
                    int targetX = (int) ((long) offsetX * prevPhase >> 16) + target.getBaseX();
                    int targetY = (int) ((long) offsetY * prevPhase >> 16) + target.getBaseY();
                    int targetZ = (int) ((long) offsetZ * prevPhase >> 16) + target.getBaseAngle();
                    if (dt > 0) target.setVelocity(fx, fy);
                    target.setPosition(targetX, targetY);
                    if (offsetZ != 0) target.setAngle(targetZ);
                } else {
                    target.setVelocity(0, 0);
                }
                break;
            case 3:
                if (targetObject != null) {
                    targetObject.setLocked(locked);
                }
                break;
            case 4:
                for (i = 0; i < poolSize; i++) {
                    if (pool[i] == null || pool[i].tag != group) continue;
                    // Re-modes every group member, which for kind-2 members restarts motion
                    // whenever the mode actually changes.
                    pool[i].setMode(value);
                }
                break;
            case 5:
                if (anchorObject != null) {
                    // Copies the anchor's position, velocity, angle and spin onto the target on
                    // each call.
                    target.setPosition(anchorObject.getX(), anchorObject.getY());
                    target.setVelocity(anchorObject.getVelocityX(), anchorObject.getVelocityY());
                    target.setAngle(anchorObject.getAngle());
                    target.setSpin(anchorObject.getSpin());
                }
                break;
            case 6:
                // Raises event 4099 on every apply while enabled and on channel.
                EffectController.dispatchEvent(4099, this);
        }
    }
}
