/*
 * Animates one sprite in 16.16 fixed point. step advances the frame and bob phases, eases position
 * and scale toward targets, applies velocity with a constant downward gain and spin, and fades a
 * level that sets a sound channel's volume. draw renders the result through a Camera. Both step
 * and draw do nothing until setActive(true). setVelocity cancels any target set by setTarget.
 */
package app.game.screen;

import app.audio2.AudioEngine;
import app.entity.Camera;
import app.game.engine.SoundGroups;
import app.graphics2.TextureStore;
import app.tables.AngleTable;

public final class SpriteMotion {
    private boolean active;
    private int angle;
    private int phase;
    private int x;
    private int y;
    private int velocityX;
    private int velocityY;
    private int spin;
    private int spinRate;
    private int scale;
    private int targetScale;
    private boolean moving;
    private boolean hasTarget;
    private int easeRate;
    private int targetX;
    private int targetY;
    private int soundId;
    /**
     * level is the current value and lastLevel the value last sent to the channel. startLevel,
     * targetLevel, progress and rate drive a linear fade between them.
     */
    private int level;
    private int lastLevel;
    private int targetLevel;
    private int startLevel;
    private int progress;
    private int rate;

    public SpriteMotion() {
        reset();
    }

    public final void reset() {
        // Position, phase, velocities and spinRate keep their values. Only the scale is put back
        // to 65536, along with the flags and the fade.
        angle = 0;
        spin = 0;
        scale = 65536;
        targetScale = 65536;
        hasTarget = false;
        moving = false;
        active = false;
        soundId = -1;
        level = 0;
        lastLevel = 0;
        targetLevel = 0;
        startLevel = 0;
        progress = 0;
        rate = 0;
    }

    public final void setLevel(int level) {
        // Jumps to the level with no fade, because start and target equal it. step then only
        // updates the sound.
        this.level = level;
        targetLevel = level;
        startLevel = level;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setTarget(int tx, int ty, int ease) {
        easeRate = ease;
        targetX = tx;
        targetY = ty;
        hasTarget = true;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void draw(Camera camera) {
        if (active) {
            // phase * 360 >> 16 turns the 16-bit phase into degrees. Four times its cosine is
            // added to y, so the sprite bobs vertically.
            int offset = AngleTable.cosine(phase * 360 >> 16) * 4;
            int screenX = camera.fixedToScreenX(x);
            int screenY = camera.fixedToScreenY(offset + y);
            int angleDeg = (spin & 65535) * 360 >> 16;
            // angle * 15 >> 16 picks one of 15 frames, 600 to 614, as angle wraps through 0 to
            // 65535.
            TextureStore.drawSpriteScaled((angle * 15 >> 16) + 600, screenX, screenY, angleDeg, 255, scale);
        }
    }

    public final void step(int delta) {
        if (!active) {
            return;
        }
        angle += delta * 40;
        angle &= 65535;
        phase += delta * 140;
        phase &= 65535;
        if (hasTarget) {
            int i1 = targetX - x;
            int i2 = targetY - y;
            // Easing stops once both axes are within 65536. Otherwise each step covers easeRate *
            // delta / 65536 of the gap. Example: 655360 away with easeRate 2048 and delta 16 gives
            // 655360 * 32768 >> 16 = 327680, half the gap.
            if (Math.abs(i1) < 65536 && Math.abs(i2) < 65536) {
                hasTarget = false;
            } else {
                int i3 = (int) ((long) i1 * easeRate * delta >> 16);
                int i4 = (int) ((long) i2 * easeRate * delta >> 16);
                x += i3;
                y += i4;
            }
        }
        if (scale != targetScale) {
            // Scale shares easeRate with position, so setTarget and setScale change each other's
            // speed.
            scale += (int) ((long) (targetScale - scale) * easeRate * delta >> 16);
        }
        if (moving) {
            // Velocity is applied per 1024 time units. velocityY then gains 40000 per delta unit,
            // so a moving sprite curves downward in y.
            x += (int) ((long) velocityX * delta >> 10);
            y += (int) ((long) velocityY * delta >> 10);
            velocityY += 40000 * delta;
            spin += spinRate * delta;
        }
        if (level != targetLevel) {
            progress += rate * delta;
            if (progress > 65536) {
                progress = 65536;
            }
            // Linear fade: start 0, target 200 and progress 32768 give 100. Clamping progress to
            // 65536 lands level exactly on the target, which stops the fade.
            level = (targetLevel - startLevel) * progress >> 16;
            level += startLevel;
        }
        if (level != lastLevel) {
            // A channel is requested only when the level leaves zero and none is held. Reaching
            // zero stops the channel and forgets it.
            if (lastLevel == 0 && soundId < 0) {
                soundId = SoundGroups.queryChannel(56, level);
            } else if (level == 0) {
                SoundGroups.stopSound(soundId);
                soundId = -1;
                lastLevel = 0;
            }
            // Apart from the stop above, lastLevel is updated only while a channel with an id
            // above 0 is held. Otherwise the start is attempted again on the next step.
            if (soundId > 0) {
                AudioEngine.setVolume(soundId, level);
                lastLevel = level;
            }
        }
    }

    public final void setScale(int scale, int ease) {
        targetScale = scale;
        if (ease > 0) {
            easeRate = ease;
        }
    }

    public final void setVelocity(int vx, int vy, int spinStep) {
        moving = true;
        hasTarget = false;
        velocityX = vx;
        velocityY = vy;
        spinRate = spinStep;
    }

    public final int getY() {
        return y;
    }

    /**
     * A speed of 0 leaves progress at 0, so the level holds still until another call.
     */
    public final void startFade(int target, int speed) {
        startLevel = level;
        targetLevel = target;
        progress = 0;
        rate = speed;
    }

    public final int getX() {
        return x;
    }

    public final int getScale() {
        return scale;
    }
}
