/*
 * Draws a fading scroll bar thumb along one edge of a scrolling panel. setRange sizes the thumb in
 * proportion to the visible part of the content. updateOffset places it along the track, and fade
 * moves alpha up while fadeTimer runs and down after it expires. Panel calls setRange from layout,
 * updateOffset and fade on each scroll update, and resetFadeTimer on touch. paint draws a start
 * cap, a stretched middle and an end cap along the chosen axis.
 */
package app.game.sprite;

import app.graphics.SpriteManager;

public final class ScrollBar {

    /**
     * visible is false until setRange finds content larger than the track, and paint draws nothing
     * while it is false.
     */
    private boolean visible;
    private int contentSize;
    private int trackSize;
    private int thumbSize;
    private int thumbTravel;
    private int thumbOffset;
    private boolean horizontal;
    /**
     * alpha is fixed point, with 65536 meaning fully shown and 0 hidden.
     */
    private int alpha;
    /**
     * fadeTimer counts down in the units of the delta passed to fade. While it is above zero the
     * bar fades in, and afterwards it fades out.
     */
    private int fadeTimer;

    public ScrollBar() {
    }

    public ScrollBar(boolean horizontal) {
        this.horizontal = horizontal;
        alpha = 0;
        fadeTimer = 2000;
    }

    public final void resetFadeTimer() {
        fadeTimer = 2000;
    }

    public final void updateOffset(int scrollPosition) {
        // The check skips the division when the content fits. With content 1000, track 400 and
        // thumb travel 240, a scroll position of 300 gives 240 * 300 / 600 = 120.
        if (contentSize - trackSize > 0) {
            thumbOffset = thumbTravel * scrollPosition / (contentSize - trackSize);
        }
    }

    public final void setRange(int contentSize, int trackSize) {
        this.contentSize = contentSize;
        this.trackSize = trackSize;
        visible = this.contentSize - this.trackSize > 0;
        if (visible) {
            // The thumb is track squared over content: 400 * 400 / 1000 = 160. It is never smaller
            // than twice the height of sprite 542.
            thumbSize = this.trackSize * this.trackSize / contentSize;
            if (thumbSize < SpriteManager.getSpriteHeight(542) << 1) {
                thumbSize = SpriteManager.getSpriteHeight(542) << 1;
            }

            thumbTravel = this.trackSize - thumbSize;
        }
    }

    public final void fade(int delta) {
        if (fadeTimer > 0) {
            fadeTimer -= delta;
            if (alpha < 65536) {
                // Alpha fades in at 100 per unit of delta, so it goes from 0 to full in about 656
                // units. It fades out at half that rate.
                alpha += delta * 100;
                if (alpha > 65536) {
                    alpha = 65536;
                }
            }
        } else if (alpha > 0) {
            alpha -= delta * 50;
            if (alpha < 0) {
                alpha = 0;
            }
        }
    }

    public final void paint(int x, int y) {
        if (visible && alpha != 0) {
            // Full alpha 65536 maps to a drawing alpha of 128.
            int drawAlpha = alpha * 128 >> 16;
            int start = thumbOffset;
            int end = thumbOffset + thumbSize;
            if (start < 0) {
                start = 0;
            }

            if (end > trackSize) {
                end = trackSize;
            }

            int capSize = SpriteManager.getSpriteWidth(539);
            // The middle piece is the thumb length less both caps. If that comes out negative, the
            // middle is dropped, and a thumb away from the start is pinned to the track end minus
            // two caps.
            int middleLength = end - start - (capSize << 1);
            if (middleLength < 0) {
                middleLength = 0;
                if (start != 0) {
                    start = trackSize - (capSize << 1);
                    middleLength = 0;
                }
            }

            // A horizontal bar uses sprites 539, 538 and 540, with the middle stretched by an x
            // scale of middleLength << 16. A vertical bar uses 542, 541 and 543, with the y scale
            // stretched instead.
            if (horizontal) {
                SpriteManager.drawSprite(539, start + x, y, 0, drawAlpha);
                start += x + capSize;
                SpriteManager.drawSprite(538, start, y, false, 0, drawAlpha, middleLength << 16, 65536);
                SpriteManager.drawSprite(540, start + middleLength, y, 0, drawAlpha);
            } else {
                SpriteManager.drawSprite(542, x, start + y, 0, drawAlpha);
                start += y + capSize;
                SpriteManager.drawSprite(541, x, start, false, 0, drawAlpha, 65536, middleLength << 16);
                SpriteManager.drawSprite(543, x, start + middleLength, 0, drawAlpha);
            }
        }
    }
}
