/*
 * Narrows the renderer's clip to a rectangle for one block of drawing and puts the previous clip
 * back afterwards. setClip copies the renderer's current clip into the saved fields before
 * applying the intersection, and restoreClip reapplies them. Each setClip must be paired with a
 * restoreClip, and a second setClip on the same instance first would overwrite the outer saved
 * clip.
 */
package app.layout;

import d.a.a.a.graphics.Renderer;

public final class ClipArea {
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int savedX;
    private int savedY;
    private int savedWidth;
    private int savedHeight;

    public final void restoreClip() {
        Renderer.setClip(this.savedX, this.savedY, this.savedWidth, this.savedHeight);
    }

    // Saves the current clip and intersects it with the given rectangle.
    public final void setClip(int x, int y, int width, int height) {
        this.savedX = Renderer.getClipX();
        this.savedY = Renderer.getClipY();
        this.savedWidth = Renderer.getClipWidth();
        this.savedHeight = Renderer.getClipHeight();
        // Example: saved clip 0,0,100,100 and request 80,10,50,20 give right 130, clamped to 100,
        // so the clip becomes 80,10,20,20.
        int right = x + width;
        int bottom = y + height;
        if (x < this.savedX) x = this.savedX;
        if (right > this.savedX + this.savedWidth) right = this.savedX + this.savedWidth;
        if (y < this.savedY) y = this.savedY;
        if (bottom > this.savedY + this.savedHeight) bottom = this.savedY + this.savedHeight;
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = right - x;
        this.clipHeight = bottom - y;
        Renderer.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
    }
}
