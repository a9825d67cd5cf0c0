/*
 * Narrows the Renderer clip to the intersection of a rectangle with the current clip and remembers
 * the clip it replaced so restore can reinstate it. clipTo must precede restore, and each instance
 * stores only one saved clip, so nested clipping needs separate instances.
 */
package app.ui.widget;

import app.render.sprite.Renderer;

public final class ClipRegion {
   private int clipX;
   private int clipY;
   private int clipWidth;
   private int clipHeight;
   private int prevX;
   private int prevY;
   private int prevWidth;
   private int prevHeight;

   public void restore() {
      Renderer.setClip(this.prevX, this.prevY, this.prevWidth, this.prevHeight);
   }

   // intersects the given rectangle with the current clip and remembers the previous one
   public void clipTo(int x, int y, int width, int height) {
      // Example: with a previous clip of 0,0,480,320 and a request of -10,5,100,400, the result is
      // 0,5,90,315.
      this.prevX = Renderer.getClipX();
      this.prevY = Renderer.getClipY();
      this.prevWidth = Renderer.getClipWidth();
      this.prevHeight = Renderer.getClipHeight();
      int right = x + width;
      int bottom = y + height;
      if (x < this.prevX) {
         x = this.prevX;
      }

      if (right > this.prevX + this.prevWidth) {
         right = this.prevX + this.prevWidth;
      }

      if (y < this.prevY) {
         y = this.prevY;
      }

      if (bottom > this.prevY + this.prevHeight) {
         bottom = this.prevY + this.prevHeight;
      }

      this.clipX = x;
      this.clipY = y;
      this.clipWidth = right - x;
      this.clipHeight = bottom - y;
      Renderer.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
   }
}
