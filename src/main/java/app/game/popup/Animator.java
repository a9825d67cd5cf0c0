/*
 * Animates one on-screen sprite, with position, scale, spin and a tracked value, in fixed point
 * where 65536 is one unit for the >>16 shifts. update(dt) moves all animation state forward and
 * draw(camera) renders it. Callers place the sprite with setPosition, then ease it toward a target
 * with moveTo or launch it with setVelocity. setScaleTarget eases the scale, and animateValueTo
 * interpolates a value that also drives the volume of a looping sound. update and draw do nothing
 * until setActive(true).
 */
package app.game.popup;

import app.actor.Camera;
import app.leaderboard.SoundGroups;
import app.render.sprite.SpriteManager;
import app.tables2.TrigTable;
import audio.sound.AudioManager;

public final class Animator {
    private int posX;
    private int posY;
    private int targetX;
    private int targetY;
    private boolean hasTarget;
    /**
     * Shared by moveTo position easing and setScaleTarget scale easing, so setting one changes the
     * speed of the other.
     */
    private int easeRate;
    private int velX;
    private int velY;
    private int spinAccel;
    private boolean ballistic;
    private int spin;
    private int targetScale;
    private int scale;
    private int wobbleAngle;
    private int phase;
    private boolean active;
    /**
     * -1 means no sound is playing; update starts and stops the sound as value leaves and returns
     * to 0.
     */
    private int soundHandle;
    private int startValue;
    private int targetValue;
    private int lastValue;
    private int value;
    /**
     * Runs from 0 to 65536, the interpolation fraction between startValue and targetValue.
     */
    private int progress;
    private int progressRate;

    public Animator() {
        reset();
    }

    public void reset() {
        wobbleAngle = 0;
        spin = 0;
        // 65536 is unit scale under the >>16 fixed-point convention used throughout update.
        scale = 65536;
        targetScale = 65536;
        hasTarget = false;
        ballistic = false;
        active = false;
        soundHandle = -1;
        value = 0;
        lastValue = 0;
        targetValue = 0;
        startValue = 0;
        progress = 0;
        progressRate = 0;
    }

    public void setActive(final boolean b) {
        active = b;
    }

    public void setValueImmediate(final int v) {
        value = v;
        targetValue = v;
        startValue = v;
    }

    public void setPosition(final int x, final int y) {
        posX = x;
        posY = y;
    }

    public void moveTo(final int x, final int y, final int rate) {
        easeRate = rate;
        targetX = x;
        targetY = y;
        hasTarget = true;
    }

    public void draw(final Camera camera) {
        if (active) {
            // phase spans 0..65535, so phase*360>>16 gives 0..359 degrees; the lookup times 4
            // becomes a vertical bob added to posY before projection.
            final int wobble = (TrigTable.getCos(phase * 360 >> 16) * 4);
            final int screenX = camera.toScreenX(posX);
            final int screenY = camera.toScreenY(wobble + posY);
            // wobbleAngle*15>>16 is 0..14, so the sprite id cycles through 600..614 as wobbleAngle
            // wraps.
            final int sprId = 600 + (wobbleAngle * 15 >> 16);
            SpriteManager.drawSprite(sprId, screenX, screenY, (spin & 0xFFFF) * 360 >> 16, 255, scale);
        }
    }

    public void update(final int dt) {
        if (active) {
            wobbleAngle += dt * 40;
            // Masking wraps the angle at 65536 so the frame index and degree conversions stay in
            // range.
            wobbleAngle &= 0xFFFF;
            phase += dt * 140;
            phase &= 0xFFFF;

            if (hasTarget) {
                final int dx = targetX - posX;
                final int dy = targetY - posY;
                // Easing stops once both axes are within 65536; the remaining gap is left as is,
                // with no snap to the target.
                if (Math.abs(dx) < 65536 && Math.abs(dy) < 65536) {
                    hasTarget = false;
                } else {
                    // Each step moves a fraction easeRate*dt/65536 of the remaining gap. For
                    // example, easeRate 1024 and dt 16 with dx 655360 give ox = 163840, a quarter
                    // of the way.
                    final int ox = (int) ((long) dx * easeRate * dt >> 16);
                    final int oy = (int) ((long) dy * easeRate * dt >> 16);
                    posX += ox;
                    posY += oy;
                }
            }

            if (scale != targetScale) {
                // Approaches targetScale by the same proportional step as the position, so it
                // slows as the gap shrinks.
                scale += (int) ((long) (targetScale - scale) * easeRate * dt >> 16);
            }

            if (ballistic) {
                // Velocity is shifted by 10 rather than 16, and 40000*dt is added to velY each
                // step as a constant downward pull.
                posX += (int) ((long) velX * dt >> 10);
                posY += (int) ((long) velY * dt >> 10);
                velY += 40000 * dt;
                spin += spinAccel * dt;
            }

            if (value != targetValue) {
                progress += progressRate * dt;
                // Clamping keeps value from overshooting targetValue once progress passes one full
                // unit.
                if (progress > 65536) {
                    progress = 65536;
                }
                // For example, start 0, target 200 and rate 100 with dt 16 add 1600 progress per
                // update, so the first update gives 200*1600>>16 = 4, and about 41 updates reach
                // 200.
                value = startValue + ((targetValue - startValue) * progress >> 16);
            }

            if (value != lastValue) {
                // The sound starts only when value rises from 0 and nothing is playing, using
                // sound group 56 with value as its level.
                if (lastValue == 0 && soundHandle < 0) {
                    soundHandle = SoundGroups.play(56, value);
                } else if (value == 0) {
                    SoundGroups.stop(soundHandle);
                    soundHandle = -1;
                    lastValue = 0;
                }
                // lastValue moves only while a handle above 0 exists, or back to 0 when the sound
                // stops. With no sound the start is tried again on the next update.
                if (soundHandle > 0) {
                    AudioManager.setVolume(soundHandle, value);
                    lastValue = value;
                }
            }
        }
    }

    public void setScaleTarget(final int s, final int rate) {
        targetScale = s;
        // A rate of zero or below changes only the target and keeps the current easeRate.
        if (rate > 0) {
            easeRate = rate;
        }
    }

    public void setVelocity(final int vx, final int vy, final int sa) {
        // Launching cancels any moveTo target. The ballistic flag stays on until reset, so gravity
        // keeps acting.
        ballistic = true;
        hasTarget = false;
        velX = vx;
        velY = vy;
        spinAccel = sa;
    }

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    public void animateValueTo(final int target, final int rate) {
        // Interpolation restarts from the current value, so retargeting mid-animation continues
        // smoothly from where it is.
        startValue = value;
        targetValue = target;
        progress = 0;
        progressRate = rate;
    }

    public int getScale() {
        return scale;
    }
}
