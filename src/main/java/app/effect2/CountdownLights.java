/*
 * Shows a row of three slot sprites that switch one after another from sprite 361 to 362 when
 * their index is below the ready limit. start moves the state from idle (0) through a delay (1)
 * and a stepping phase (2) to done (3). update advances the timers and springs, and draw renders
 * each slot scaled by its Spring. draw also spawns a particle burst for a slot that has just
 * turned ready.
 */
package app.effect2;

import d.a.a.a.graphics.TextureManager;
import app.sound.ParticleSystem;
import app.sound.SoundEffects;
import app.sound.Spring;

public final class CountdownLights {

    private int slotCount;         
    private int readyLimit;    
    private Spring[] slotAnims;
    private boolean[] slotReady;
    private int timer;           
    private int phase;           
    private int activeSlot;      
    private int pendingIndex; 

    public CountdownLights() {
        int n = this.slotCount = 3;
        this.slotReady = new boolean[n];
        this.slotAnims = new Spring[n];
        for (int i = 0; i < n; i++) {
            this.slotReady[i] = false;
            this.slotAnims[i] = new Spring();
        }
        this.timer = 0;
        this.pendingIndex = -1;
    }

    public final void setReadyLimit(int limit) {
        this.readyLimit = limit;
    }

    public final void draw(int centerX, int Y) {
        int spriteW = TextureManager.getSpriteWidth(361);
        // Slots sit 1.25 sprite widths apart (320/256), and the row is centred on centerX. For
        // example, width 32 gives spacing 40 and slots at centerX-40, centerX and centerX+40.
        int spacing = spriteW * 320 >> 8;
        int startX = centerX + (-((slotCount - 1) * spacing) >> 1);
        int frame;
        for (int i = 0; i < slotCount; i++, startX += spacing) {
            frame = 361;
            if (slotReady[i]) {
                frame = 362;
            }
            TextureManager.drawSpriteScaled(frame, startX, Y, slotAnims[i].getPosition());
            // update sets pendingIndex and this clears it, so the burst fires once, on the next
            // draw after the slot turns ready.
            if (pendingIndex == i) {
                int px = Camera.fromCells(startX);
                int py = Camera.fromCellCount(Y);
                ParticleSystem.getEmitter(13).spawn(px, py, 0, 0, 0, 0, 65536, 0, 0, 0, -1, 0);
                pendingIndex = -1;
            }
        }
    }

    public final boolean isActive() {
        return phase != 0 && phase != 3;
    }

    public final int getWidth() {
        int w = TextureManager.getSpriteWidth(361);
        // One sprite plus the gaps; for example, width 32 gives 32 + 40*2 = 112.
        return w + (w * 320 >> 8) * (slotCount - 1);
    }

    public final void update(int dt) {
        int i;
        if (phase != 0) {
            // Springs keep updating in phase 3 so their last kicks can settle.
            for (i = 0; i < slotCount; i++) {
                slotAnims[i].update(dt);
            }
        }
        switch (phase) {
            case 1:
                timer -= dt;
                if (timer < 0) {
                    for (i = 0; i < slotCount; i++) {
                        slotAnims[i].enable();
                    }
                    phase = 2;
                    activeSlot = 0;
                    // Adding rather than assigning keeps the overshoot, so step timing does not
                    // drift with frame length. With timer at 0, as after construction, phase 1
                    // ends on the first positive dt; the first slot then steps 600 later and each
                    // further slot 200 after that.
                    timer += 600;
                    SoundEffects.playDefault(58);
                }
                break;
            case 2:
                timer -= dt;
                if (timer < 0) {
                    timer += 200;
                    slotAnims[activeSlot].kick();
                    if (activeSlot < readyLimit) {
                        slotReady[activeSlot] = true;
                        pendingIndex = activeSlot;
                        SoundEffects.playDefault(60);
                    } else {
                        SoundEffects.playDefault(57);
                    }
                    ++activeSlot;
                    if (activeSlot >= slotCount) phase = 3;
                }
        }
    }

    public final int getReadyCount() {
        // Clamped to readyLimit; for example, a limit of 2 reads 0, 1, 2, 2 as the slots step.
        return activeSlot < readyLimit ? activeSlot : readyLimit;
    }

    public final void start() {
        phase = 1;
    }
}
