/*
 * Narrows the renderer's clip to a rectangle and later puts back the clip that was in force
 * before. setClip reads the current clip, stores it, intersects it with the requested rectangle
 * and applies the result; restoreClip reapplies the stored clip.
 */
package app.ui2;

import gl.texture.GraphicsRenderer;

public final class ClipRegion {

    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    private int areaX;
    private int areaY;
    private int areaWidth;
    private int areaHeight;

    /**
     * Only meaningful after setClip; one instance stores one saved clip, so nested use needs one
     * instance per level.
     */
    public final void restoreClip() {
        GraphicsRenderer.setClip(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
    }

    // intersects the given rectangle with the current clip, saving the current clip for restoreClip
    public final void setClip(int x, int y, int width, int height) {

        this.areaX = GraphicsRenderer.getClipX();
        this.areaY = GraphicsRenderer.getClipY();
        this.areaWidth = GraphicsRenderer.getClipWidth();
        this.areaHeight = GraphicsRenderer.getClipHeight();

        // Right and bottom edges are clamped separately from left and top, e.g. current clip (0,
        // 0, 100, 100) and request (80, 10, 50, 50) give clip (80, 10, 20, 50).
        int x_ = x + width;
        int y_ = y + height;
        if (x < this.areaX) {
            x = this.areaX;
        }
        if (x_ > this.areaX + this.areaWidth) {
            x_ = this.areaX + this.areaWidth;
        }
        if (y < this.areaY) {
            y = this.areaY;
        }
        if (y_ > this.areaY + this.areaHeight) {
            y_ = this.areaY + this.areaHeight;
        }
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = x_ - x;
        this.clipHeight = y_ - y;

        GraphicsRenderer.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
    }
}
