/*
 * Animates a drawable object whose position, scale, rotation and looping sound volume move on with
 * each update while it is active. Position either eases toward a target set by moveTo or follows
 * free motion with constant vertical acceleration set by setVelocity, which cancels the easing.
 * Scale eases toward its target at the same moveSpeed that moveTo uses. A level fades linearly
 * toward a target; rising from zero starts sound group 56, dropping to zero stops it, and the
 * level otherwise sets that sound's volume. draw renders one of 15 frames with a cosine bob.
 */
package app.screen;

import app.audio.AudioManager;
import app.game.effects.Camera;
import app.graphics.SpriteManager;
import app.math.TrigTable;
import app.render.SoundGroups;

public final class Spinner {
    private int rotation;
    private int framePhase;
    private boolean moving;
    private int y;
    private boolean interpolating;
    private int targetX;
    private int targetLevel;
    private int spinSpeed;
    private int fadeStartLevel;
    private int targetScale;
    private int velocityY;
    private boolean active;
    private int swayAngle;
    private int fadeSpeed;
    private int targetY;
    private int scale;
    private int fadeLevel;
    private int moveSpeed;
    private int soundId;
    private int x;
    private int fadeFactor;
    private int velocityX;
    private int currentLevel;

    public Spinner() {
        this.reset();
    }

    /**
     * Scale and its target go back to 65536, which is 1.0 in the 16-bit fixed point used here; a
     * soundId of -1 means no sound is held.
     */
    public final void reset() {
        framePhase = 0;
        rotation = 0;
        scale = 65536;
        targetScale = 65536;
        moving = false;
        interpolating = false;
        active = false;
        soundId = -1;
        currentLevel = 0;
        fadeLevel = 0;
        targetLevel = 0;
        fadeStartLevel = 0;
        fadeFactor = 0;
        fadeSpeed = 0;
    }

    public final void setRunning(boolean running) {
        active = running;
    }

    /**
     * Sets the level at once with no fade, since current, target and fade start then all match.
     */
    public final void setLevel(int level) {
        currentLevel = level;
        targetLevel = level;
        fadeStartLevel = level;
    }

    public final void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    /**
     * Easing ends once both axes are within 65536 of the target.
     */
    public final void moveTo(int newTargetX, int newTargetY, int speed) {
        moveSpeed = speed;
        targetX = newTargetX;
        targetY = newTargetY;
        interpolating = true;
    }

    public final void draw(Camera camera) {
        if (active) {
            // swayAngle maps its 16-bit range onto 0 to 359 degrees; the cosine times 4 shifts y
            // before the camera transform.
            int bobOffset = TrigTable.getCos((swayAngle * 360) >> 16);
            bobOffset *= 4;
            int screenX = camera.toScreenX(x);
            int screenY = camera.toScreenY(bobOffset + y);
            // Only the low 16 bits of rotation count, so it wraps every 65536, and 16384 maps to
            // 90 degrees.
            int rotVal = (((rotation & 0xFFFF) * 360) >> 16);
            int alpha = 255;

            // A framePhase of 32768 gives 600 + 7 = 607, so frames run from 600 to 614.
            SpriteManager.drawSprite(600 + ((framePhase * 15) >> 16),
                    screenX, screenY, rotVal, alpha, scale);
        }
    }

    public final void update(int deltaTime) {
        if (!active) {
            return;
        }

        // Together these shifts add 40 per unit of deltaTime, so the frame cycle repeats after
        // about 1638 units.
        framePhase += deltaTime << 5;
        framePhase += deltaTime << 3;
        framePhase &= 0xFFFF;

        // Adds 8 + 4 + 128 = 140 per unit, so one sway cycle takes about 468 units.
        swayAngle += (deltaTime << 3) + (deltaTime << 2) + (deltaTime << 7);
        swayAngle &= 0xFFFF;

        if (interpolating) {
            int dx = targetX - x;
            int dy = targetY - y;

            if (Math.abs(dx) < 65536 && Math.abs(dy) < 65536) {
                interpolating = false;
            } else {
                // The step is distance times moveSpeed times deltaTime over 65536, so motion slows
                // near the target: dx 655360, speed 100 and deltaTime 16 move 16000. The long
                // casts keep the product from overflowing int.
                int stepX = (int) (((long) dx * moveSpeed * (long) deltaTime) >> 16);
                int stepY = (int) (((long) dy * moveSpeed * (long) deltaTime) >> 16);
                x += stepX;
                y += stepY;
            }
        }

        if (scale != targetScale) {
            int stepScale = (int) (((long) (targetScale - scale) * moveSpeed * (long) deltaTime) >> 16);
            scale += stepScale;
        }

        if (moving) {
            // Velocities are scaled by deltaTime over 1024; velocityY then grows by 40000 per unit
            // while rotation turns at spinSpeed.
            x += (int) (((long) velocityX * deltaTime) >> 10);
            y += (int) (((long) velocityY * deltaTime) >> 10);

            velocityY += 40000 * deltaTime;
            rotation += spinSpeed * deltaTime;
        }

        if (currentLevel != targetLevel) {
            // Adds fadeSpeed per unit of deltaTime, clamped at 65536. The level is interpolated
            // linearly from the fade start, so start 0, target 100 and factor 32768 give 50. At
            // the clamp the level equals the target and fading stops.
            fadeFactor += fadeSpeed * deltaTime;
            if (fadeFactor > 65536) {
                fadeFactor = 65536;
            }
            currentLevel = fadeStartLevel
                    + (((targetLevel - fadeStartLevel) * fadeFactor) >> 16);
        }

        // start or stop the sound when the level changes, then apply the level as volume
        if (currentLevel != fadeLevel) {
            // A sound starts only when rising from the released state with no id held.
            if (fadeLevel == 0 && soundId < 0) {
                soundId = SoundGroups.play(56, currentLevel);
            } else if (currentLevel == 0) {
                SoundGroups.stop(soundId);
                soundId = -1;
                fadeLevel = 0;
            }

            // Apart from a release at 0, fadeLevel follows the level only while a positive sound id
            // is held, so without one this block runs again on each update.
            if (soundId > 0) {
                AudioManager.setVolume(soundId, currentLevel);
                fadeLevel = currentLevel;
            }
        }
    }

    public final int getPosX() {
        return x;
    }

    public final int getPosY() {
        return y;
    }

    /**
     * A positive speed replaces moveSpeed, which also changes the pace of any running moveTo; zero
     * or a negative value keeps the old speed.
     */
    public final void setScale(int target, int speed) {
        targetScale = target;
        if (speed > 0) {
            moveSpeed = speed;
        }
    }

    /**
     * Motion continues until reset clears moving.
     */
    public final void setVelocity(int vx, int vy, int spin) {
        moving = true;
        interpolating = false;
        velocityX = vx;
        velocityY = vy;
        spinSpeed = spin;
    }

    /**
     * Restarts the fade from the present level, so a new target set in the middle of a fade
     * continues without a jump.
     */
    public final void setTargetLevel(int level, int speed) {
        fadeStartLevel = currentLevel;
        targetLevel = level;
        fadeFactor = 0;
        fadeSpeed = speed;
    }

    public final int getScale() {
        return scale;
    }
}
