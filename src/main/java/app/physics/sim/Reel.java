/*
 * Row of three cells revealed one at a time. start moves the reel from idle (0) to a delay (1),
 * then to revealing (2). There, every 200 ticks one cell is damped; if its index is below limit it
 * is lit, with a particle burst and sound 60, otherwise sound 57 plays. After the last cell the
 * reel ends in state 3. draw lays the cells out centred on a point, using texture 362 for lit
 * cells and 361 for the rest, with each cell's scale taken from its spring.
 */
package app.physics.sim;

import app.effects.ParticleSystem;
import app.effects.SoundEffects;
import app.effects.SpringAnimator;
import gl.texture.TextureCache;

public final class Reel {
    private int limit;
    private int count = 3;

    private boolean[] flags;
    private SpringAnimator[] cells;

    private int timer;
    private int pendingIndex;
    private int cursor;
    private int state;

    public Reel() {
        this.flags = new boolean[this.count];
        this.cells = new SpringAnimator[this.count];

        for (int i = 0; i < this.count; i++) {
            this.flags[i] = false;
            this.cells[i] = new SpringAnimator();
        }

        this.timer = 0;
        this.pendingIndex = -1;
    }

    public final void setLimit(int a) {
        this.limit = a;
    }

    public final void draw(int cx, int cy) {
        // Stride is 1.25 frame widths, and the first offset centres the row. Example: frame width
        // 64 gives stride 80 and cells at cx-80, cx and cx+80.
        int cellW = TextureCache.getFrameWidth(361) * 320 >> 8;
        int totalW = -((this.count - 1) * cellW) >> 1;

        for (int i = 0; i < this.count; i++) {
            int texId = this.flags[i] ? 362 : 361;
            int x = cx + totalW;

            TextureCache.drawScaled(texId, x, cy, this.cells[i].getPosition());

            // The burst requested by update is spawned once here, at the cell's position, then
            // cleared.
            if (this.pendingIndex == i) {
                int fx = Camera.pixelsToFixed(cx + totalW);
                int fy = Camera.pixelsToFixedAlt(cy);

                ParticleSystem.get(13).spawn(fx, fy, 0, 0, 0, 0, 65536, 0, 0, 0, -1, 0);
                this.pendingIndex = -1;
            }

            totalW += cellW;
        }
    }

    public final boolean isBusy() {
        // True during the delay and the reveal.
        return this.state != 0 && this.state != 3;
    }

    public final int width() {
        int cellW = TextureCache.getFrameWidth(361);
        int stride = cellW * 320 >> 8;
        // Full width: one frame plus one stride for each further cell.
        return cellW + stride * (this.count - 1);
    }

    public final void update(int dt) {
        // Springs stay still until start is called.
        if (this.state != 0) {
            for (int i = 0; i < this.count; i++) {
                this.cells[i].update(dt);
            }
        }

        switch (this.state) {
            case 1:
                // start does not reset the timer. On a fresh reel it is 0, so the first update
                // with a positive dt begins the reveal.
                this.timer -= dt;

                if (this.timer < 0) {
                    for (int i = 0; i < this.count; i++) {
                        this.cells[i].release();
                    }

                    this.cursor = 0;
                    this.state = 2;
                    // Adds rather than sets, so any overshoot carries over; the first cell is
                    // revealed about 600 ticks later.
                    this.timer += 600;
                    SoundEffects.startSoundFull(58);
                }
                break;
            case 2:
                this.timer -= dt;

                if (this.timer < 0) {
                    this.timer += 200;
                    this.cells[this.cursor].damp();

                    // Cells below limit become lit; the rest get only the miss sound.
                    if (this.cursor < this.limit) {
                        this.flags[this.cursor] = true;
                        this.pendingIndex = this.cursor;
                        SoundEffects.startSoundFull(60);
                    } else {
                        SoundEffects.startSoundFull(57);
                    }

                    this.cursor++;

                    if (this.cursor >= this.count) {
                        this.state = 3;
                    }
                    break;
                }
            default:
                break;
        }
    }

    public final int currentIndex() {
        // Number of lit cells so far, capped at limit.
        return this.cursor < this.limit ? this.cursor : this.limit;
    }

    public final void start() {
        this.state = 1;
    }
}
