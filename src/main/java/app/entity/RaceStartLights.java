/*
 * Animates a row of lightCount start lights. start() arms the sequence, and update() waits once
 * and then steps one light every 200 ticks. draw() renders each light scaled by its spring and
 * spawns a flash particle for a newly lit light. Only the first lightTarget lights switch on; the
 * rest get a spring bump and a different sound.
 */
package app.entity;

import app.game.engine.ParticlePool;
import app.game.engine.SoundGroups;
import app.game.engine.SpringAnimator;
import app.graphics2.TextureStore;

public final class RaceStartLights {

    private int timer;
    private int state;
    private int lightTarget;
    private int litCount;              // lights stepped through so far (state 2)
    private int lightCount = 3;
    private boolean[] lit = new boolean[lightCount];
    private SpringAnimator[] lightSprites = new SpringAnimator[lightCount];
    /**
     * Index of the light to flash on the next draw, or -1. draw clears it after spawning one
     * particle.
     */
    private int flashIndex;

    public RaceStartLights() {
        for (int i = 0; i < lightCount; i++) {
            lit[i] = false;
            lightSprites[i] = new SpringAnimator();
        }
        timer = 0;
        flashIndex = -1;
    }

    /** Set the light target. */
    public final void setLightTarget(int target) {
        this.lightTarget = target;
    }

    /** Draw the lights. */
    public final void draw(int x, int y) {
        // Spacing is 1.25 sprite widths (320/256). A 16-pixel sprite gives 20, and the offset -20
        // centres three lights at x-20, x and x+20.
        int spacing = (TextureStore.getSpriteWidth(361) * 320) >> 8;
        int offset = -((lightCount - 1) * spacing) >> 1;
        for (int i = 0; i < lightCount; i++) {
            int frame = 361;
            if (lit[i]) {
                frame = 362;
            }
            TextureStore.drawSpriteScaledBy(frame, x + offset, y, lightSprites[i].getPosition());
            if (flashIndex == i) {
                int flashX = Camera.pixelsToFixed(x + offset);
                int flashY = Camera.pixelsToFixedAlt(y);
                ParticlePool.getInstance(13).spawn(flashX, flashY, 0, 0, 0, 0, 0x10000, 0, 0, 0, -1, 0);
                flashIndex = -1;
            }
            offset += spacing;
        }
    }

    /** Active. */
    public final boolean isActive() {
        // True while waiting (state 1) or stepping (state 2); state 0 is idle and state 3 is done.
        return state != 0 && state != 3;
    }

    /**
     * Get the width needed to display the lights.
     * @return the width in pixels
     */
    public final int getWidth() {
        int w = TextureStore.getSpriteWidth(361);
        // Matches draw: one sprite width plus one spacing per extra light, so 16 + 2*20 = 56 for a
        // 16-pixel sprite.
        return w + ((w * 320) >> 8) * (lightCount - 1);
    }

    /** Updates the animation state. */
    public final void update(int ticks) {
        // Springs animate from the first start() onward, including after the sequence ends.
        if (state != 0) {
            for (int i = 0; i < lightCount; i++) {
                lightSprites[i].step(ticks);
            }
        }
        switch (state) {
            case 1:
                timer -= ticks;
                if (timer < 0) {
                    for (int i = 0; i < lightCount; i++) {
                        lightSprites[i].start();
                    }
                    litCount = 0;
                    state = 2;
                    // Leftover time carries over, because the 600-tick wait is added to the
                    // overshoot rather than replacing it.
                    timer += 600;
                    SoundGroups.queryLevel(58);
                }
                break;
            case 2:
                timer -= ticks;
                if (timer < 0) {
                    timer += 200;
                    lightSprites[litCount].applyImpulse();
                    // Lights below lightTarget switch on and flash; later ones only get the
                    // impulse and sound 57. Stopping at lightCount keeps litCount a valid index
                    // into lightSprites.
                    if (litCount < lightTarget) {
                        lit[litCount] = true;
                        flashIndex = litCount;
                        SoundGroups.queryLevel(60);
                    } else {
                        SoundGroups.queryLevel(57);
                    }
                    litCount++;
                    if (litCount >= lightCount) {
                        state = 3;
                    }
                }
                break;
        }
    }

    /** Lit count. */
    public final int getLitCount() {
        // Capped at lightTarget because litCount also counts the unlit steps.
        return litCount < lightTarget ? litCount : lightTarget;
    }

    /** Start the lights. */
    public final void start() {
        state = 1;
    }
}
