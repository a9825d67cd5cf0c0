/*
 * Draws a scroll indicator that fades in and out, with a thumb whose size and place follow a
 * scroll range. setRange sizes the thumb from the view and track lengths. updateThumb maps a
 * scroll offset onto the track. tick moves a 16.16 opacity level up while the fade timer runs and
 * down after it expires. draw paints two end caps and a stretched middle at that opacity.
 * resetFade restarts the timer so the bar shows again on interaction.
 */
package app.layout;

import d.a.a.a.graphics.TextureManager;

public final class ScrollBar {
    private boolean visible;
    private int viewLength;
    private int trackLength;
    private int thumbLength;
    private int thumbOffset;
    private int thumbPos;
    private boolean vertical;
    /**
     * Used as a 16.16 opacity level from 0 to 65536, not as a speed.
     */
    private int scrollVelocity;
    /**
     * Milliseconds left before the bar starts fading out.
     */
    private int fadeTimer;

    public ScrollBar(boolean vertical) {
        this.vertical = vertical;
        this.scrollVelocity = 0;
        this.fadeTimer = 2000;
    }

    public final void resetFade() {
        this.fadeTimer = 2000;
    }

    public final void updateThumb(int pos) {
        if (this.viewLength - this.trackLength > 0) {
            // Maps an offset in 0..viewLength-trackLength onto 0..thumbOffset. Example: view 1000,
            // track 200, thumbOffset 160 and pos 400 give 160*400/800 = 80. Skipped when the
            // content fits, which also avoids dividing by zero.
            this.thumbPos = this.thumbOffset * pos / (this.viewLength - this.trackLength);
        }
    }

    public final void setRange(int viewLength, int trackLength) {
        this.viewLength = viewLength;
        this.trackLength = trackLength;
        this.visible = this.viewLength - this.trackLength > 0;
        if (this.visible) {
            // The thumb gets the visible share of the track: track 200 over view 1000 gives 40. It
            // is then raised to at least twice the height of sprite 542.
            this.thumbLength = this.trackLength * this.trackLength / viewLength;
            if (this.thumbLength < TextureManager.getSpriteHeight(542) << 1) {
                this.thumbLength = TextureManager.getSpriteHeight(542) << 1;
            }
            // The distance the thumb can travel along the track.
            this.thumbOffset = this.trackLength - this.thumbLength;
        }
    }

    // Fades in while the timer runs, then fades out.
    public final void tick(int delta) {
        if (this.fadeTimer > 0) {
            this.fadeTimer -= delta;
            // Opacity rises 100 per ms and reaches the 65536 cap after about 655 ms. Once the
            // timer has run out it falls 50 per ms, taking about 1311 ms to reach 0.
            if (this.scrollVelocity < 65536) {
                this.scrollVelocity += delta * 100;
                if (this.scrollVelocity > 65536) this.scrollVelocity = 65536;
            }
        } else if (this.scrollVelocity > 0) {
            this.scrollVelocity -= delta * 50;
            if (this.scrollVelocity < 0) this.scrollVelocity = 0;
        }
    }

    public final void draw(int x, int y) {
        if (!this.visible || this.scrollVelocity == 0) return;
        // Full opacity 65536 gives alpha 128, and half of it gives 64.
        int alpha = this.scrollVelocity * 128 >> 16;
        int start = this.thumbPos;
        int end = this.thumbPos + this.thumbLength;
        if (start < 0) start = 0;
        if (end > this.trackLength) end = this.trackLength;
        int capSize = TextureManager.getSpriteWidth(539);
        // len is the middle piece between two caps. If the clamped thumb is shorter than two caps,
        // the middle is dropped, and a thumb not at the start is pinned to the end of the track so
        // both caps stay inside it.
        int len = end - start - (capSize << 1);
        if (len < 0) {
            len = 0;
            if (start != 0) {
                start = this.trackLength - (capSize << 1);
            }
        }
        // When vertical is true, the pieces are laid out along x; otherwise they are laid out
        // along y.
        if (this.vertical) {
            int pos = start + x;
            TextureManager.drawSprite(539, pos, y, 0, alpha);
            // The middle sprite is stretched along the track by len in 16.16 scale, and pos moves
            // past each piece in turn.
            TextureManager.drawSpriteTransformed(538, pos += capSize, y, false, 0, alpha, len << 16, 65536);
            TextureManager.drawSprite(540, pos += len, y, 0, alpha);
        } else {
            int pos = start + y;
            TextureManager.drawSprite(542, x, pos, 0, alpha);
            TextureManager.drawSpriteTransformed(541, x, pos += capSize, false, 0, alpha, 65536, len << 16);
            TextureManager.drawSprite(543, x, pos += len, 0, alpha);
        }
    }
}
