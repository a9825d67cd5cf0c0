package app.ui.menu;

import app.effects.SoundEffects;
import app.physics.sim.Camera;
import app.util.tables.AngleTable;

/** Animated sprite: cycles through frames 600..614, sways vertically,
 *  moves toward a target or along a ballistic path, lerps its scale and
 *  ramps the volume of a looping sound. */
public final class Mover {

    /** Current X. */
    private int x;
    /** Current Y. */
    private int y;
    /** Velocity-X for the ballistic path. */
    private int velX;
    /** Velocity-Y for the ballistic path. */
    private int velY;

    /** Frame animation phase (0..65535). */
    private int animPhase;
    /** Current rotation angle (0..65535 = 0..360°). */
    private int rotation;
    /** Per-tick rotation speed on the ballistic path. */
    private int spinRate;
    /** Active flag — update and draw do nothing until true. */
    private boolean active;

    /** Current scale. */
    private int scale;
    /** Target scale the animation lerps toward. */
    private int targetScale;
    /** Sway angle — drives cosine-driven vertical sway. */
    private int sway;

    /** Per-tick volume ramp rate. */
    private int fadeRate;
    /** Current sound volume. */
    private int alpha;
    /** Volume last sent to the sound. */
    private int lastAlpha;
    /** Target value for the volume ramp. */
    private int targetAlpha;
    /** Start value of the volume ramp. */
    private int fadeFrom;
    /** Progress 0..64K of {@link #fadeFrom} → {@link #targetAlpha}. */
    private int fadeProgress;

    /** Handle of the playing sound, or -1. */
    private int soundHandle;

    /** Whether the object has a position target. */
    private boolean hasTarget;
    /** Whether the ballistic path is active. */
    private boolean hasVelocity;

    /** Move and scale lerp speed. */
    private int moveSpeed;
    /** Target move position. */
    private int targetX, targetY;

    /** Construct an instance in its default idle state. */
    public Mover() { reset(); }

    /** Reset animation, scale, motion flags and sound state to defaults. */
    public final void reset() {
        animPhase = 0;
        rotation = 0;
        scale = 0x10000;
        targetScale = 0x10000;
        hasTarget = false;
        hasVelocity = false;
        alpha = 0;
        lastAlpha = 0;
        targetAlpha = 0;
        fadeFrom = 0;
        fadeProgress = 0;
        fadeRate = 0;
        active = false;
        soundHandle = -1;
    }

    /** Set absolute position. */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Set the volume immediately (no ramp). */
    public final void setAlphaImmediate(int value) {
        alpha = value;
        targetAlpha = value;
        fadeFrom = value;
    }

    /** Set the position target the object moves towards. */
    public final void moveTo(int targetX, int targetY, int speed) {
        moveSpeed = speed;
        this.targetX = targetX;
        this.targetY = targetY;
        hasTarget = true;
    }

    /** Start the ballistic path with the given velocity and spin;
     *  cancels any position target. */
    public final void setVelocity(int vx, int vy, int vRot) {
        velX = vx;
        velY = vy;
        spinRate = vRot;
        hasVelocity = true;
        hasTarget = false;
    }

    /** Switch visibility. */
    public final void setActive(boolean on) {
        active = on;
    }

    /** Ramp the volume from its current value to target at
     *  `rate` per tick. */
    public final void fadeTo(int target, int rate) {
        fadeFrom = alpha;
        targetAlpha = target;
        fadeProgress = 0;
        fadeRate = rate;
    }

    /** Set scale target — update lerps the current scale towards
     *  it. Speed override when &gt; 0. */
    public final void setScaleTarget(int target, int speed) {
        targetScale = target;
        if (speed > 0)
            moveSpeed = speed;
    }

    /** Advance animation, motion, scale, volume and sound by dt ticks. */
    public final void update(int dt) {
        if (!active) return;

        // -- Frame animation --
        animPhase += 40 * dt;
        animPhase &= 0xFFFF;

        // -- Sway (cosine) --
        sway += 140 * dt;
        sway &= 0xFFFF;

        // -- Position integration --
        if (hasTarget) {
            int dx = targetX - x;
            int dy = targetY - y;
            // Arrival threshold is one unit of 0x10000 on each axis, so it settles within one
            // whole unit.
            if (Math.abs(dx) < 0x10000 && Math.abs(dy) < 0x10000) {
                hasTarget = false;
            } else {
                // The move is proportional to the remaining distance, so the approach eases out.
                // The long math avoids int overflow.
                int mvx = (int) (((long) dx * moveSpeed * dt) >> 16);
                int mvy = (int) (((long) dy * moveSpeed * dt) >> 16);
                x += mvx;
                y += mvy;
            }
        }

        // -- Scale lerp interpolation --
        if (scale != targetScale) {
            int sd = targetScale - scale;
            // The scale eases toward its target at moveSpeed, and a step that rounds to 0 can
            // leave it short of the target for good.
            int sm = (int) (((long) sd * moveSpeed * dt) >> 16);
            scale += sm;
        }

        // -- Ballistic motion with gravity --
        if (hasVelocity) {
            // Positions scale velocity by dt/1024.
            x += (int) ((long) velX * dt >> 10);
            y += (int) ((long) velY * dt >> 10);
            velY += 40000 * dt;
            rotation += spinRate * dt;
        }

        // -- Volume ramp --
        if (alpha != targetAlpha) {
            fadeProgress += fadeRate * dt;
            // The clamp stops at exactly targetAlpha once progress reaches 65536.
            if (fadeProgress > 65536) fadeProgress = 65536;
            int remaining = targetAlpha - fadeFrom;
            // An int product: a span of 40000 times 65536 overflows.
            remaining *= (fadeProgress);
            remaining >>= 16;
            alpha = fadeFrom + remaining;
        }

        // -- Sound start / stop / volume edges --
        if (alpha != lastAlpha) {
            // The sound starts only when rising from silence with no handle held.
            if (lastAlpha == 0 && soundHandle < 0) {
                // volume rose from zero — start the sound
                soundHandle = SoundEffects.startSound(56, alpha);
            }
            else if (alpha == 0) {
                // volume reached zero — stop the sound
                SoundEffects.stopSound(soundHandle);
                soundHandle = -1;
                lastAlpha = 0;
            }
            // A handle of 0 is not treated as active, so lastAlpha is not updated for it.
            if(soundHandle > 0) {
                // apply the volume to the active handle
                audio.SoundManager.setVolume(soundHandle, alpha);
                lastAlpha = alpha;
            }
        }
    }

    /** Draw frame 600 + animation phase at the camera position with a
     *  4-pixel cosine sway, the current rotation, full alpha (255) and the
     *  current scale. */
    public final void draw(Camera cam) {
        if (!active) return;
        // The cosine is in 1/65536 units, so this gives up to 4 units of sway in world space
        // before toScreenY.
        int swayPx = (4 * AngleTable.getCosine((sway * 360) >> 16));
        int S_X = cam.toScreenX(x);
        int S_Y = cam.toScreenY(y + swayPx);
        // Example: phase 32768 gives frame (32768 * 15) >> 16 = 7, which is sprite 607.
        gl.texture.TextureCache.draw(((animPhase * 15) >> 16) + 600, S_X, S_Y, ((rotation & 0xFFFF) * 360) >> 16,
            255, scale);
    }

    /** Current X. */
    public final int getX() { return x; }
    /** Current Y. */
    public final int getY() { return y; }
    
    /** Current scale. */
    public final int getScale() { return scale; }

}
