/*
 * Narrows the graphics clip to a rectangle for drawing and then puts the previous clip back.
 * setClip must come before restoreClip. Each instance holds only one saved clip, so nested
 * clipping needs separate instances.
 */
package app.ui;

import app.graphics2.GraphicsBridge;

public final class ClipRect {
   private int x;
   private int y;
   private int width;
   private int height;
   private int savedX;
   private int savedY;
   private int savedWidth;
   private int savedHeight;

   public final void restoreClip() {
      GraphicsBridge.setClip(this.savedX, this.savedY, this.savedWidth, this.savedHeight);
   }

   // Saves the current clip and applies its intersection with the given rectangle.
   public final void setClip(int left, int top, int clipWidth, int clipHeight) {
      this.savedX = GraphicsBridge.getClipX();
      this.savedY = GraphicsBridge.getClipY();
      this.savedWidth = GraphicsBridge.getClipWidth();
      this.savedHeight = GraphicsBridge.getClipHeight();
      // Example: with a saved clip of 0,0,100,100, a request of 50,50,100,100 has right 150
      // clamped to 100, so the clip becomes 50,50,50,50.
      int right = left + clipWidth;
      int bottom = top + clipHeight;
      if (left < this.savedX) {
         left = this.savedX;
      }

      if (right > this.savedX + this.savedWidth) {
         right = this.savedX + this.savedWidth;
      }

      if (top < this.savedY) {
         top = this.savedY;
      }

      if (bottom > this.savedY + this.savedHeight) {
         bottom = this.savedY + this.savedHeight;
      }

      this.x = left;
      this.y = top;
      this.width = right - left;
      this.height = bottom - top;
      GraphicsBridge.setClip(this.x, this.y, this.width, this.height);
   }
}
