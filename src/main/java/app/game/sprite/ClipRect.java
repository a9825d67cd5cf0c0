/*
 * Narrows the GlGraphics clip to the intersection of a requested rectangle and the current clip,
 * and later puts the old clip back. clip saves the current clip before setting the new one, and
 * restore reapplies the saved values. Each instance holds one saved clip, so every clip call needs
 * a matching restore before that instance clips again.
 */
package app.game.sprite;

import app.graphics.GlGraphics;

public final class ClipRect {

    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int savedX;
    private int savedY;
    private int savedWidth;
    private int savedHeight;

    public ClipRect() {
    }

    public final void restore() {
        GlGraphics.setClip(savedX, savedY, savedWidth, savedHeight);
    }

    public final void clip(int x, int y, int width, int height) {
        savedX = GlGraphics.getClipX();
        savedY = GlGraphics.getClipY();
        savedWidth = GlGraphics.getClipWidth();
        savedHeight = GlGraphics.getClipHeight();
        // The request is cut to the saved clip on each edge. With a current clip of (0, 0, 800,
        // 480), clip(-10, 20, 100, 500) sets (0, 20, 90, 460). If the two rectangles don't
        // overlap, the width or height is zero or negative and is passed on as it is.
        int right = x + width;
        int bottom = y + height;
        if (x < savedX) {
            x = savedX;
        }

        if (right > savedX + savedWidth) {
            right = savedX + savedWidth;
        }

        if (y < savedY) {
            y = savedY;
        }

        if (bottom > savedY + savedHeight) {
            bottom = savedY + savedHeight;
        }

        clipX = x;
        clipY = y;
        clipWidth = right - x;
        clipHeight = bottom - y;
        GlGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
