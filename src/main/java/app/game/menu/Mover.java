/*
 * Animates one menu sprite in 16.16 fixed point. update advances a spin angle and a bob phase,
 * eases position and scale toward targets set by moveTo and setScaleTarget, and applies velocity
 * with a growing downward term after setVelocity. It also interpolates alpha toward the value
 * given to fadeTo. Alpha drives a sound: the sound starts when alpha rises from zero, its volume
 * then follows alpha, and it is released when alpha returns to zero. draw reads the same state and
 * renders nothing unless setActive(true) was called.
 */
package app.game.menu;

import d.a.a.a.audio.AudioPlayer;
import app.effect2.Camera;
import d.a.a.a.graphics.TextureManager;
import app.sound.SoundEffects;
import app.util2.SinTable;

public final class Mover {
    private boolean active;
    private int rotation;
    private int angle;
    private boolean moving;
    private boolean hasTarget;
    private int posX;
    private int posY;
    private int velX;
    private int velY;
    private int fadeStart;
    private int phase;
    private int targetX;
    private int targetY;
    private int scale;
    private int targetScale;
    private int spinSpeed;
    private int easeRate;
    private int alpha;
    private int targetAlpha;
    private int lastAlpha;
    private int sfxId;
    private int fadeProgress;
    private int fadeSpeed;

    public Mover() {
        this.reset();
    }

    public final void reset() {
        this.angle = 0;
        this.rotation = 0;
        // Scale 65536 is 1.0 in 16.16; update uses the same unit for its arrival test on position.
        this.scale = 65536;
        this.targetScale = 65536;
        this.hasTarget = false;
        this.moving = false;
        this.active = false;
        // -1 means no sound is held; update only starts a sound while sfxId is negative.
        this.sfxId = -1;
        this.alpha = 0;
        this.lastAlpha = 0;
        this.targetAlpha = 0;
        this.fadeStart = 0;
        this.fadeProgress = 0;
        this.fadeSpeed = 0;
    }

    /**
     * Setting fadeStart and targetAlpha too keeps update's fade branch idle, but lastAlpha is left
     * alone, so the next update still starts or releases the sound for the new value.
     */
    public final void setAlphaImmediately(int value) {
        this.alpha = value;
        this.targetAlpha = value;
        this.fadeStart = value;
    }

    public final void setPosition(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    /**
     * easeRate is shared with scale easing in update, so a later moveTo also changes how fast a
     * pending scale change converges.
     */
    public final void moveTo(int targetX, int targetY, int easeRate) {
        this.easeRate = easeRate;
        this.targetX = targetX;
        this.targetY = targetY;
        this.hasTarget = true;
    }

    public final void draw(final Camera camera) {
        if (this.active) {
            // vertical bobbing from the phase counter
            final int drawY = this.posY + (SinTable.cos(this.phase * 360 >> 16) * 4);
            // The 16-bit angle is scaled to 0..14 and offset to pick sprite id 600 to 614, e.g.
            // angle 32768 gives 7, so id 607; rotation is cut to 16 bits and mapped onto 0..359
            // the same way as the bob phase.
            TextureManager.drawSprite((this.angle * 15 >> 16) + 600, camera.toScreenX(this.posX), camera.toScreenY(drawY), (this.rotation & 0xFFFF) * 360 >> 16, 255, this.scale);
        }
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final int getPosX() {
        return this.posX;
    }

    public final void update(final int elapsed) {
        if (this.active) {
            // Both counters wrap at 65536; at elapsed 1 the angle completes a cycle every 1639
            // calls and the phase every 469.
            this.angle += elapsed * 40;
            this.angle &= 0xFFFF;
            this.phase += elapsed * 140;
            this.phase &= 0xFFFF;
            if (this.hasTarget) {
                final int posX = this.targetX - this.posX;
                final int posY = this.targetY - this.posY;
                // Arrival means both axes are within one 16.16 unit (65536); the remaining
                // sub-unit offset is left as is rather than snapped.
                if (Math.abs(posX) < 65536 && Math.abs(posY) < 65536) {
                    this.hasTarget = false;
                }
                else {
                    // Each step covers easeRate*elapsed/65536 of the remaining distance, so motion
                    // slows near the target; e.g. dx of 10 units (655360) with easeRate 3276 and
                    // elapsed 1 moves 32760, about half a unit. The long cast keeps the triple
                    // product from overflowing int.
                    this.posX += (int)((long)posX * this.easeRate * elapsed >> 16);
                    this.posY += (int)((long)posY * this.easeRate * elapsed >> 16);
                }
            }
            if (this.scale != this.targetScale) {
                // Same proportional step as position, using the shared easeRate.
                this.scale += (int)((long)(this.targetScale - this.scale) * this.easeRate * elapsed >> 16);
            }
            if (this.moving) {
                // Velocity is applied with >>10, a finer scale than the 16.16 positions; velY
                // grows by 40000 per elapsed unit afterwards, so each later step moves further
                // along y.
                this.posX += (int)((long)this.velX * elapsed >> 10);
                this.posY += (int)((long)this.velY * elapsed >> 10);
                this.velY += 40000 * elapsed;
                this.rotation += this.spinSpeed * elapsed;
            }
            if (this.alpha != this.targetAlpha) {
                // fadeProgress runs linearly from 0 to 65536; e.g. a fade from 0 to 255 with
                // fadeSpeed 6554 and elapsed 1 gives progress 6554 and alpha 25. Once progress is
                // clamped at 65536, alpha equals targetAlpha exactly and this branch stops.
                this.fadeProgress += this.fadeSpeed * elapsed;
                if (this.fadeProgress > 65536) {
                    this.fadeProgress = 65536;
                }
                this.alpha = this.fadeStart + ((this.targetAlpha - this.fadeStart) * this.fadeProgress >> 16);
            }
            if (this.alpha != this.lastAlpha) {
                // A sound is started only on the rise from zero and only if none is held; its id
                // is kept so later changes just adjust volume.
                if (this.lastAlpha == 0 && this.sfxId < 0) {
                    this.sfxId = SoundEffects.playSound(56, this.alpha);
                }
                else if (this.alpha == 0) {
                    SoundEffects.releaseSound(this.sfxId);
                    this.sfxId = -1;
                    this.lastAlpha = 0;
                }
                // lastAlpha is updated only while a positive sound id is held or when the sound is
                // released, so without one the start is tried again on later changes.
                if (this.sfxId > 0) {
                    AudioPlayer.setVolume(this.sfxId, this.alpha);
                    this.lastAlpha = this.alpha;
                }
            }
        }
    }

    /**
     * A non-positive easeRate keeps the current rate, which moveTo also uses.
     */
    public final void setScaleTarget(final int targetScale, final int easeRate) {
        this.targetScale = targetScale;
        if (easeRate > 0) {
            this.easeRate = easeRate;
        }
    }

    /**
     * Cancels any moveTo target; moving stays on until reset, so the y velocity keeps growing on
     * every update.
     */
    public final void setVelocity(final int velX, final int velY, final int spinSpeed) {
        this.moving = true;
        this.hasTarget = false;
        this.velX = velX;
        this.velY = velY;
        this.spinSpeed = spinSpeed;
    }

    public final int getPosY() {
        return this.posY;
    }

    /**
     * Restarts interpolation from the current alpha, so a call mid-fade continues from wherever
     * the previous fade had reached.
     */
    public final void fadeTo(int targetAlpha, int fadeSpeed) {
        this.fadeStart = this.alpha;
        this.targetAlpha = targetAlpha;
        this.fadeProgress = 0;
        this.fadeSpeed = fadeSpeed;
    }

    public final int getScale() {
        return this.scale;
    }
}
