/*
 * Draws a fading scroll bar for one axis of a scrolling container. setRange sizes the thumb from
 * the content and view lengths, updateThumbPosition maps a scroll offset onto the thumb's travel,
 * tickFade runs the fade in and out, and draw paints the thumb as two end caps and a stretched
 * middle. resetFadeTimer keeps the bar visible for another 2000 ms.
 */
package app.ui2;

import gl.texture.TextureCache;

public final class ScrollBar {
    private boolean visible;

    private int totalLength;

    private int viewLength;

    private int thumbLength;

    private int thumbTravel;
    /**
     * Thumb length on screen and the room left for it to move, both in pixels along the bar.
     */
    private int thumbPos;

    private boolean horizontal;

    /**
     * Alpha in 16.16 fixed point, 65536 being full; draw maps it to 0 to 128.
     */
    private int fadeAlpha;
    private int hideTimer;

    public ScrollBar(boolean horizontal) {
        this.horizontal = horizontal;
        this.fadeAlpha = 0;
        this.hideTimer = 2000;
    }

    public final void resetFadeTimer() {
        this.hideTimer = 2000;
    }

    public final void updateThumbPosition(int pos) {
        if (this.totalLength - this.viewLength > 0) {
            // Scales the scroll offset linearly, e.g. travel 240 and offset 300 of a 600 range
            // gives thumb position 120.
            this.thumbPos = this.thumbTravel * pos / (this.totalLength - this.viewLength);
        }
    }

    /**
     * Visible only when total exceeds view. The thumb takes view squared over total, e.g. 1000 and
     * 400 give 160 with travel 240, and is never shorter than twice the height of frame 542.
     */
    public final void setRange(int total, int view) {
        this.totalLength = total;
        this.viewLength = view;
        this.visible = this.totalLength - this.viewLength > 0;

        if (this.visible) {
            this.thumbLength = this.viewLength * this.viewLength / total;

            if (this.thumbLength < TextureCache.getFrameHeight(542) << 1) {
                this.thumbLength = TextureCache.getFrameHeight(542) << 1;
            }

            this.thumbTravel = this.viewLength - this.thumbLength;
        }
    }

    // fades in (16.16 alpha) while the hide timer runs, then fades out
    public final void tickFade(int dt) {
        if (this.hideTimer > 0) {
            this.hideTimer -= dt;
            if (this.fadeAlpha < 65536) {
                this.fadeAlpha += dt * 100;
                if (this.fadeAlpha > 65536) {
                    this.fadeAlpha = 65536;
                }
            }
        } else {
            if (this.fadeAlpha > 0) {
                this.fadeAlpha -= dt * 50;
                if (this.fadeAlpha < 0) {
                    this.fadeAlpha = 0;
                }
            }
        }
    }

    public final void draw(int x, int y) {
        if (!this.visible || this.fadeAlpha == 0) {
            return;
        }

        // At full fade the bar draws at alpha 128.
        int alpha = this.fadeAlpha * 128 >> 16;
        int startPos = this.thumbPos;
        int endPos = this.thumbPos + this.thumbLength;

        if (startPos < 0) {
            startPos = 0;
        }

        if (endPos > this.viewLength) {
            endPos = this.viewLength;
        }

        int capSize = TextureCache.getFrameWidth(539);
        int midLength = endPos - startPos - (capSize << 1);

        // When the thumb is shorter than two caps, the middle is dropped, and a thumb not at the
        // start is pinned to the end of the bar.
        if (midLength < 0) {
            midLength = 0;
            if (startPos != 0) {
                startPos = this.viewLength - (capSize << 1);
            }
        }

        if (this.horizontal) {
            startPos += x;
            TextureCache.draw(539, startPos, y, 0, alpha);
            startPos += capSize;
            // The middle frame is stretched along the bar by a 16.16 scale equal to midLength.
            TextureCache.drawFrame(538, startPos, y, false, 0, alpha, midLength << 16, 65536);
            TextureCache.draw(540, startPos + midLength, y, 0, alpha);
        } else {
            startPos += y;
            TextureCache.draw(542, x, startPos, 0, alpha);
            startPos += capSize;
            TextureCache.drawFrame(541, x, startPos, false, 0, alpha, 65536, midLength << 16);
            TextureCache.draw(543, x, startPos + midLength, 0, alpha);
        }
    }
}
