/*
 * Computes and draws a fading scrollbar thumb for one axis. setRange sizes the thumb from the
 * content and view sizes, and updateThumb maps a scroll offset onto the track. tick fades the bar
 * in or out, and drawBar draws it as three sprites. resetFlingTimer keeps the bar faded in for
 * another 2000 ms.
 */
package app.ui;

import app.graphics2.TextureStore;

public final class Scrollbar {
   /**
    * True when the content is larger than the view; otherwise drawBar draws nothing.
    */
   private boolean horizontal;
   private int contentSize;
   private int viewSize;
   private int thumbSize;
   private int trackSize;
   private int thumbPosition;
   /**
    * Picks the axis drawBar lays the sprites along.
    */
   private boolean isHorizontal;
   /**
    * Visibility level from 0 to 65536, which drawBar turns into alpha.
    */
   private int flingVelocity;
   private int flingTimer;

   public Scrollbar(boolean horizontalBar) {
      this.isHorizontal = horizontalBar;
      this.flingVelocity = 0;
      this.flingTimer = 2000;
   }

   public final void resetFlingTimer() {
      this.flingTimer = 2000;
   }

   public final void updateThumb(int scroll) {
      if (this.contentSize - this.viewSize > 0) {
         // Example: track 150, scroll 50 and content exceeding the view by 200 give 150 * 50 / 200
         // = 37.
         this.thumbPosition = this.trackSize * scroll / (this.contentSize - this.viewSize);
      }

   }

   public final void setRange(int content, int view) {
      this.contentSize = content;
      this.viewSize = view;
      this.horizontal = this.contentSize - this.viewSize > 0;
      if (this.horizontal) {
         // Example: view 300 and content 600 give a thumb of 150 and a track of 150. The thumb is
         // never shorter than twice the height of sprite 542.
         this.thumbSize = this.viewSize * this.viewSize / content;
         if (this.thumbSize < TextureStore.getSpriteHeight(542) << 1) {
            this.thumbSize = TextureStore.getSpriteHeight(542) << 1;
         }

         this.trackSize = this.viewSize - this.thumbSize;
      }

   }

   // Fades the bar in while the timer runs and out once it has expired.
   public final void tick(int delta) {
      if (this.flingTimer > 0) {
         this.flingTimer -= delta;
         // Fading in at 100 per ms reaches full in about 656 ms; fading out at 50 per ms takes
         // about twice as long.
         if (this.flingVelocity < 65536) {
            this.flingVelocity += delta * 100;
            if (this.flingVelocity > 65536) {
               this.flingVelocity = 65536;
            }
         }
      } else if (this.flingVelocity > 0) {
         this.flingVelocity -= delta * 50;
         if (this.flingVelocity < 0) {
            this.flingVelocity = 0;
         }
      }

   }

   // Draws the thumb as start cap, stretched middle and end cap.
   public final void drawBar(int posX, int posY) {
      if (this.horizontal && this.flingVelocity != 0) {
         // Alpha ranges from 0 to 128; for example, a level of 32768 gives 64.
         int alpha = this.flingVelocity * 128 >> 16;
         int thumbStart = this.thumbPosition;
         int thumbEnd = this.thumbPosition + this.thumbSize;
         if (thumbStart < 0) {
            thumbStart = 0;
         }

         if (thumbEnd > this.viewSize) {
            thumbEnd = this.viewSize;
         }

         int capSize = TextureStore.getSpriteWidth(539);
         int middleLength = thumbEnd - thumbStart - (capSize << 1);
         // When the thumb is shorter than both caps together, the middle is dropped and a thumb
         // not at the start is pinned to the far end.
         if (middleLength < 0) {
            middleLength = 0;
            if (thumbStart != 0) {
               thumbStart = this.viewSize - (capSize << 1);
            }
         }

         int drawPos;
         if (this.isHorizontal) {
            drawPos = thumbStart + posX;
            TextureStore.drawSpriteAlpha(539, drawPos, posY, 0, alpha);
            TextureStore.drawSpriteFull(538, capSize + drawPos, posY, false, 0, alpha, middleLength << 16, 65536);
            TextureStore.drawSpriteAlpha(540, capSize + drawPos + middleLength, posY, 0, alpha);
         } else {
            drawPos = thumbStart + posY;
            TextureStore.drawSpriteAlpha(542, posX, drawPos, 0, alpha);
            TextureStore.drawSpriteFull(541, posX, capSize + drawPos, false, 0, alpha, 65536, middleLength << 16);
            TextureStore.drawSpriteAlpha(543, posX, capSize + drawPos + middleLength, 0, alpha);
         }
      }

   }
}
