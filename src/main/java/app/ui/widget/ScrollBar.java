/*
 * Draws a fading scroll indicator along one axis. setLength sizes the thumb from the content and
 * view lengths, and updateThumb maps a scroll offset onto the track. fade moves a 16.16 alpha
 * toward 1.0 while the hide timer runs and toward zero afterwards. draw renders two end caps and a
 * stretched middle sprite at an opacity derived from that alpha.
 */
package app.ui.widget;

import app.render.sprite.SpriteManager;

public final class ScrollBar {
   private boolean scrollable;
   private int contentLength;
   private int viewLength;
   private int thumbLength;
   private int trackRange;
   private int thumbPos;
   private boolean horizontal;
   private int alpha;
   /**
    * Counts down in the same units as delta; interaction resets it to 2000 to keep the bar
    * showing.
    */
   private int hideTimer;

   public ScrollBar(boolean horizontal) {
      this.horizontal = horizontal;
      this.alpha = 0;
      this.hideTimer = 2000;
   }

   public void resetHideTimer() {
      this.hideTimer = 2000;
   }

   public void updateThumb(int offset) {
      if (this.contentLength - this.viewLength > 0) {
         // Example: trackRange 150, overflow 600 and offset 300 give thumbPos 75. A zero or
         // negative overflow leaves the thumb unchanged and avoids a division by zero.
         this.thumbPos = this.trackRange * offset / (this.contentLength - this.viewLength);
      }

   }

   public void setLength(int contentLength, int viewLength) {
      this.contentLength = contentLength;
      this.viewLength = viewLength;
      this.scrollable = this.contentLength - this.viewLength > 0;
      if (this.scrollable) {
         // Thumb length is view squared over content; view 200 and content 800 give 50. It is then
         // raised to at least twice the height of sprite 542.
         this.thumbLength = this.viewLength * this.viewLength / contentLength;
         if (this.thumbLength < SpriteManager.getSpriteHeight(542) << 1) {
            this.thumbLength = SpriteManager.getSpriteHeight(542) << 1;
         }

         this.trackRange = this.viewLength - this.thumbLength;
      }

   }

   // fades in while the hide timer runs, then fades out
   public void fade(int delta) {
      // Fading in at 100 per unit of delta reaches 65536 in about 656; fading out at 50 per unit
      // takes about 1311.
      if (this.hideTimer > 0) {
         this.hideTimer -= delta;
         if (this.alpha < 65536) {
            this.alpha += delta * 100;
            if (this.alpha > 65536) {
               this.alpha = 65536;
            }
         }
      } else if (this.alpha > 0) {
         this.alpha -= delta * 50;
         if (this.alpha < 0) {
            this.alpha = 0;
         }
      }

   }

   public void draw(int x, int y) {
      if (this.scrollable && this.alpha != 0) {
         // Maps alpha 0..65536 onto opacity 0..128.
         int opacity = this.alpha * 128 >> 16;
         int start = this.thumbPos;
         int end = this.thumbPos + this.thumbLength;
         if (start < 0) {
            start = 0;
         }

         if (end > this.viewLength) {
            end = this.viewLength;
         }

         int capSize = SpriteManager.getSpriteWidth(539);
         // When the clamped thumb is shorter than two caps, the middle is dropped, and a thumb not
         // at the start is pinned so its caps end at the view's end.
         int middleLength = end - start - (capSize << 1);
         if (middleLength < 0) {
            middleLength = 0;
            if (start != 0) {
               start = this.viewLength - (capSize << 1);
            }
         }

         if (this.horizontal) {
            SpriteManager.drawSprite(539, x + start, y, 0, opacity);
            // The middle sprite is scaled by middleLength in 16.16 along the bar's axis and by 1.0
            // across it; the vertical branch swaps the two factors.
            SpriteManager.drawSpriteTransformed(538, x + start + capSize, y, false, 0, opacity, middleLength << 16, 65536);
            SpriteManager.drawSprite(540, x + start + capSize + middleLength, y, 0, opacity);
         } else {
            SpriteManager.drawSprite(542, x, y + start, 0, opacity);
            SpriteManager.drawSpriteTransformed(541, x, y + start + capSize, false, 0, opacity, 65536, middleLength << 16);
            SpriteManager.drawSprite(543, x, y + start + capSize + middleLength, 0, opacity);
         }
      }

   }
}
