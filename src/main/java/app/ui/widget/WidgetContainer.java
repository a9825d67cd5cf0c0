/*
 * Holds a fixed-capacity list of widgets inside a rectangular view that can scroll, and routes
 * drawing, pointer gestures and directional key focus to them. Flags select features: 1 and 2
 * create a KineticScroller and ScrollBar for each axis, 4 makes a press count only when a child
 * accepts it, 8 draws even in state 0, 16 draws a background, and 64 picks a frame over a box.
 * Children sit in content coordinates, and scrollX/scrollY, copied from the scrollers in tick,
 * shift them for drawing and hit-testing. Children of type 14 carry nested containers that receive
 * the same events.
 */
package app.ui.widget;

import app.social.LeaderboardFetchTask;
import app.leaderboard.KineticScroller;
import app.leaderboard.PageLayout;
import app.leaderboard.SoundGroups;

public final class WidgetContainer {
   /**
    * The press point relative to the origin, recorded once per gesture and reused for hit-testing
    * until release.
    */
   private int dragStartX;
   private int dragStartY;
   /**
    * The child highlighted for key navigation; null when nothing selectable has been focused.
    */
   private Widget focused;
   private Widget[] children;
   private int capacity;
   private int childCount;
   /**
    * In state 0, tick does nothing and draw skips unless flag 8 is set. Only state 2 accepts
    * pointer input, and entering it rewinds each child's spinner.
    */
   private int state;
   private int width;
   private int height;
   private int originX;
   private int originY;
   private int contentWidth;
   private int contentHeight;
   private int scrollX;
   private int scrollY;
   /**
    * How far content extends past the view. After fitToContent it is computed from the raw child
    * span, so it can be negative.
    */
   private int overflowX;
   private int overflowY;
   /**
    * Set to 1 by requestLayout and only passed to PageLayout.drawFrame; nothing in this class
    * clears it.
    */
   private int layoutPending;
   private int flags;
   /**
    * pressed marks a captured gesture; dragged marks that the gesture became a scroll.
    */
   private boolean pressed;
   private boolean dragged;
   private KineticScroller hScroller;
   private KineticScroller vScroller;
   private ScrollBar hScrollBar;
   private ScrollBar vScrollBar;
   private ClipRegion clip;

   public WidgetContainer(int capacity, int originX, int originY, int width, int height, int contentWidth, int contentHeight, int flags) {
      this.children = new Widget[capacity];
      this.capacity = capacity;
      this.childCount = 0;
      this.state = 0;
      this.flags = flags;
      this.originX = originX;
      this.originY = originY;
      this.width = width;
      this.height = height;
      this.layoutPending = 0;
      // If either content dimension is 0, both fall back to the view size, which gives zero
      // overflow.
      if (contentWidth != 0 && contentHeight != 0) {
         this.contentWidth = contentWidth;
         this.contentHeight = contentHeight;
      } else {
         this.contentWidth = this.width;
         this.contentHeight = this.height;
      }

      this.scrollX = 0;
      this.scrollY = 0;
      this.overflowX = this.contentWidth - this.width;
      this.overflowY = this.contentHeight - this.height;
      this.pressed = false;
      this.dragged = false;
      this.clip = new ClipRegion();
      if ((this.flags & 1) != 0) {
         this.hScroller = new KineticScroller(this.overflowX);
         this.hScrollBar = new ScrollBar(true);
      }

      if ((this.flags & 2) != 0) {
         this.vScroller = new KineticScroller(this.overflowY);
         this.vScrollBar = new ScrollBar(false);
      }

   }

   /**
    * When full, the child is dropped and false is returned. Insertion order is also the order of
    * drawing and hit-testing.
    */
   public boolean addChild(Widget child, int x, int y, int alignment) {
      if (this.childCount < this.capacity) {
         this.children[this.childCount++] = child;
         alignChild(child, x, y, alignment);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Nulls only the used slots. The scrollers are not reset here, and the next tick copies their
    * offsets back into scrollX/scrollY.
    */
   public void clearChildren() {
      for (int i = 0; i < this.childCount; i++) {
         this.children[i] = null;
      }

      this.childCount = 0;
      this.setFocus(null);
      this.scrollX = 0;
      this.scrollY = 0;
   }

   public void setOrigin(int x, int y) {
      this.originX = x;
      this.originY = y;
   }

   /**
    * The low nibble picks the horizontal anchor and the high nibble the vertical one. 1 and 16 add
    * half the size, 3 and 48 subtract it, and other values keep the given point. Example: width
    * 40, x 100 and alignment 1 give 120.
    */
   private static void alignChild(Widget child, int x, int y, int alignment) {
      switch(alignment & 15) {
      case 1:
         x += child.getWidth() >> 1;
         break;
      case 2:
      default:
         break;
      case 3:
         x -= child.getWidth() >> 1;
      }

      switch(alignment & 240) {
      case 16:
         y += child.getHeight() >> 1;
         break;
      case 32:
      default:
         break;
      case 48:
         y -= child.getHeight() >> 1;
      }

      child.setPosition(x, y);
      child.setAlignment(alignment);
   }

   /**
    * Passes the widest width among children of this type to setHalfWidth on each of them, then
    * shifts anchored children by half the growth so the edge at the requested position stays put.
    * Example: width 60 grown to 100 with alignment 1 moves x by +20.
    */
   public void alignGroup(int type) {
      int maxWidth = 0;
      for (int i = 0; i < this.childCount; i++) {
         if (this.children[i].getType() == type && this.children[i].getWidth() > maxWidth) {
            maxWidth = this.children[i].getWidth();
         }
      }

      for (int i = 0; i < this.childCount; i++) {
         if (this.children[i].getType() == type) {
            int growth = maxWidth - this.children[i].getWidth();
            this.children[i].setHalfWidth(maxWidth);
            int x = this.children[i].getPosX();
            int y = this.children[i].getPosY();
            switch(this.children[i].getAlignment() & 15) {
            case 1:
               x += growth >> 1;
               break;
            case 3:
               x -= growth >> 1;
               break;
            default:
               break;
            }

            this.children[i].setPosition(x, y);
         }
      }

   }

   // links each selectable child to its nearest selectable neighbour in the four directions
   public void linkNeighbors() {
      // Candidates are only compared with their own positions; nothing checks that a found
      // neighbour is reachable back.
      for (int i = 0; i < this.childCount; i++) {
         if (this.children[i] != null && isSelectableType(this.children[i].getType())) {
            int x = this.children[i].getPosX();
            int y = this.children[i].getPosY();
            // Each of the four passes keeps the nearest candidate strictly on that side whose
            // offset along the axis is larger than the perpendicular offset. On equal values the
            // lower index wins, and -1 is stored when there is none.
            int bestDistance = Integer.MAX_VALUE;
            int bestIndex = -1;

            for (int j = 0; j < this.childCount; j++) {
               if (j != i && isSelectableType(this.children[j].getType())) {
                  int otherX = this.children[j].getPosX();
                  int otherY = this.children[j].getPosY();
                  int dx = Math.abs(x - otherX);
                  int dy = Math.abs(y - otherY);
                  if (otherX < x && dy < dx) {
                     // Offsets are shifted left by 8 before LeaderboardFetchTask.lengthFixed; only
                     // the ordering of the results matters here.
                     int distance = LeaderboardFetchTask.lengthFixed(dx << 8, dy << 8);
                     if (distance < bestDistance) {
                        bestDistance = distance;
                        bestIndex = j;
                     }
                  }
               }
            }

            // Slot 0 holds the left neighbour, 1 the right, 2 the one with smaller y and 3 the one
            // with larger y. handleKey reads the same slots as indices into children.
            this.children[i].setSpriteAt(0, bestIndex);
            bestDistance = Integer.MAX_VALUE;
            bestIndex = -1;

            for (int j = 0; j < this.childCount; j++) {
               if (j != i && isSelectableType(this.children[j].getType())) {
                  int otherX = this.children[j].getPosX();
                  int otherY = this.children[j].getPosY();
                  int dx = Math.abs(x - otherX);
                  int dy = Math.abs(y - otherY);
                  if (otherX > x && dy < dx) {
                     int distance = LeaderboardFetchTask.lengthFixed(dx << 8, dy << 8);
                     if (distance < bestDistance) {
                        bestDistance = distance;
                        bestIndex = j;
                     }
                  }
               }
            }

            this.children[i].setSpriteAt(1, bestIndex);
            bestDistance = Integer.MAX_VALUE;
            bestIndex = -1;

            for (int j = 0; j < this.childCount; j++) {
               if (j != i && isSelectableType(this.children[j].getType())) {
                  int otherX = this.children[j].getPosX();
                  int otherY = this.children[j].getPosY();
                  int dx = Math.abs(x - otherX);
                  int dy = Math.abs(y - otherY);
                  // Example: from (100,100), a child at (110,40) qualifies for slot 2 because dx
                  // 10 < dy 60.
                  if (otherY < y && dx < dy) {
                     int distance = LeaderboardFetchTask.lengthFixed(dx << 8, dy << 8);
                     if (distance < bestDistance) {
                        bestDistance = distance;
                        bestIndex = j;
                     }
                  }
               }
            }

            this.children[i].setSpriteAt(2, bestIndex);
            bestDistance = Integer.MAX_VALUE;
            bestIndex = -1;

            for (int j = 0; j < this.childCount; j++) {
               if (j != i && isSelectableType(this.children[j].getType())) {
                  int otherX = this.children[j].getPosX();
                  int otherY = this.children[j].getPosY();
                  int dx = Math.abs(x - otherX);
                  int dy = Math.abs(y - otherY);
                  if (otherY > y && dx < dy) {
                     int distance = LeaderboardFetchTask.lengthFixed(dx << 8, dy << 8);
                     if (distance < bestDistance) {
                        bestDistance = distance;
                        bestIndex = j;
                     }
                  }
               }
            }

            this.children[i].setSpriteAt(3, bestIndex);
         }
      }

      // If nothing had focus, the first selectable child in insertion order receives it.
      if (this.focused == null) {
         for (int i = 0; i < this.childCount; i++) {
            if (this.children[i] != null && isSelectableType(this.children[i].getType())) {
               this.setFocus(this.children[i]);
               break;
            }
         }
      }

   }

   /**
    * Removes the highlight from the old focus, calling clearFocus first when it is active, then
    * highlights the new widget and scrolls it into view. Passing null only clears the focus.
    */
   private void setFocus(Widget widget) {
      if (this.focused != null) {
         if (this.focused.isActive()) {
            this.focused.clearFocus();
         }

         this.focused.setHighlightable(false);
      }

      this.focused = widget;
      if (this.focused != null) {
         this.focused.setHighlightable(true);
         this.keepFocusVisible();
      }

   }

   /**
    * Only these eight type codes take part in neighbour links and initial focus; type 14 panels
    * are not among them.
    */
   private static boolean isSelectableType(int type) {
      return type == 6 || type == 1 || type == 4 || type == 2 || type == 11 || type == 5 || type == 12 || type == 7;
   }

   /**
    * Resets each child and both scrollers and restarts the scroll bar hide timers so the bars
    * reappear, then scrolls the focus back into view.
    */
   public void refresh() {
      for (int i = 0; i < this.childCount; i++) {
         this.children[i].resetState();
      }

      if (this.hScroller != null) {
         this.hScroller.reset();
         this.hScrollBar.resetHideTimer();
      }

      if (this.vScroller != null) {
         this.vScroller.reset();
         this.vScrollBar.resetHideTimer();
      }

      this.keepFocusVisible();
   }

   public void requestLayout() {
      this.layoutPending = 1;
   }

   // scrolls vertically so that the focused widget lies inside the view
   private void keepFocusVisible() {
      // Any scroll flag passes the first test, but only the vertical scroller is adjusted.
      if ((this.flags & 3) != 0 && this.vScroller != null && this.focused != null) {
         // Positions are centres, so the edges are y minus and plus half the height.
         int top = this.focused.getPosY() - (this.focused.getHeight() >> 1);
         int bottom = this.focused.getPosY() + (this.focused.getHeight() >> 1);
         int viewTop = this.vScroller.getOffset();
         int viewBottom = viewTop + this.height;
         if (viewTop > top) {
            this.vScroller.setTarget(top << 16);
         }

         if (viewBottom < bottom) {
            // Targets are 16.16, and the subtraction binds before the shift. Example: height 200
            // and bottom 350 give 150 << 16. This check runs last, so a widget taller than the
            // view gets the bottom target set last.
            this.vScroller.setTarget(bottom - this.height << 16);
         }
      }

   }

   public void fitToContent() {
      // Minimums start at 16777215 and maximums at 0, so maxX and maxY never fall below 0.
      int minX = 16777215;
      int maxX = 0;
      for (int i = 0; i < this.childCount; i++) {
         int x = this.children[i].getPosX();
         int halfWidth = this.children[i].getWidth() >> 1;
         if (x + halfWidth > maxX) {
            maxX = x + halfWidth;
         }

         if (x - halfWidth < minX) {
            minX = x - halfWidth;
         }
      }

      int spanX = maxX - minX;
      int minY = 16777215;
      int maxY = 0;
      for (int i = 0; i < this.childCount; i++) {
         int y = this.children[i].getPosY();
         int halfHeight = this.children[i].getHeight() >> 1;
         if (y + halfHeight > maxY) {
            maxY = y + halfHeight;
         }

         if (y - halfHeight < minY) {
            minY = y - halfHeight;
         }
      }

      int spanY = maxY - minY;
      // Content size is never smaller than the view, yet overflow uses the raw span. Example: view
      // 300 and span 250 give contentWidth 300 and overflowX -50.
      if (spanX < this.width) {
         this.contentWidth = this.width;
      } else {
         this.contentWidth = spanX;
      }

      if (spanY < this.height) {
         this.contentHeight = this.height;
      } else {
         this.contentHeight = spanY;
      }

      this.overflowX = spanX - this.width;
      this.overflowY = spanY - this.height;
      if (this.hScroller != null) {
         this.hScroller.setMaxOffset(this.overflowX);
         this.hScrollBar.setLength(spanX, this.width);
      }

      if (this.vScroller != null) {
         this.vScroller.setMaxOffset(this.overflowY);
         this.vScrollBar.setLength(spanY, this.height);
      }

      // Recomputes the horizontal bounds, which are unchanged since the first pass, then centres
      // the span in contentWidth. Example: contentWidth 300, left 20 and right 220 give (100 >> 1)
      // - 20 = 30, so the span becomes 50..250.
      int left = 16777215;
      int right = 0;
      for (int i = 0; i < this.childCount; i++) {
         int x = this.children[i].getPosX();
         int halfWidth = this.children[i].getWidth() >> 1;
         if (x + halfWidth > right) {
            right = x + halfWidth;
         }

         if (x - halfWidth < left) {
            left = x - halfWidth;
         }
      }

      int offset = (this.contentWidth - (right - left) >> 1) - left;
      for (int i = 0; i < this.childCount; i++) {
         this.children[i].setPosition(this.children[i].getPosX() + offset, this.children[i].getPosY());
      }

      this.centerVertically();
   }

   /**
    * Searches depth-first through nested type-14 panels and returns the first child whose
    * consumeToggleRequest is true, or null.
    */
   public Widget getPressedChild() {
      for (int i = 0; i < this.childCount; i++) {
         if (this.children[i].getType() != 14) {
            if (this.children[i].consumeToggleRequest()) {
               return this.children[i];
            }
         } else {
            Widget pressedChild = this.children[i].getPanel().getPressedChild();
            if (pressedChild != null) {
               return pressedChild;
            }
         }
      }

      return null;
   }

   /**
    * Only key 4 with a focused child is answered, through checkHover.
    */
   public boolean isActionPressed(int key) {
      return key == 4 && this.focused != null ? this.focused.checkHover() : false;
   }

   /**
    * Scrollers step first, so the thumbs and the children's updates in the same tick use the new
    * offsets.
    */
   public void tick(int delta) {
      if (this.state != 0) {
         if (this.hScroller != null) {
            this.hScroller.step(delta);
            this.scrollX = this.hScroller.getOffset();
            this.hScrollBar.updateThumb(this.scrollX);
            this.hScrollBar.fade(delta);
         }

         if (this.vScroller != null) {
            this.vScroller.step(delta);
            this.scrollY = this.vScroller.getOffset();
            this.vScrollBar.updateThumb(this.scrollY);
            this.vScrollBar.fade(delta);
         }

         for (int i = 0; i < this.childCount; i++) {
            this.children[i].update(delta);
         }

      }
   }

   public int getWidth() {
      return this.width;
   }

   public boolean handlePress(int x, int y) {
      // Accepts only state 2 and points inside the view, with the right and bottom edges excluded.
      if (this.state == 2 && x >= this.originX && x < this.originX + this.width && y >= this.originY && y < this.originY + this.height) {
         // Only the first press of a gesture records dragStart and starts the scroller drags;
         // later calls while pressed hit-test the original press point.
         if (!this.pressed) {
            if ((this.flags & 4) == 0) {
               this.pressed = true;
            }

            this.dragStartX = x - this.originX;
            this.dragStartY = y - this.originY;
            if (this.hScroller != null) {
               this.hScroller.startDrag(this.dragStartX);
               this.hScrollBar.resetHideTimer();
            }

            if (this.vScroller != null) {
               this.vScroller.startDrag(this.dragStartY);
               this.vScrollBar.resetHideTimer();
            }
         }

         // Hit-testing uses content coordinates, view-local plus scroll, while nested panels
         // receive the raw screen point.
         int contentX = this.dragStartX + this.scrollX;
         int contentY = this.dragStartY + this.scrollY;
         for (int i = 0; i < this.childCount; i++) {
            if (this.children[i].getType() != 14) {
               if (this.children[i].onMove(contentX, contentY)) {
                  this.pressed = true;
                  return true;
               }
            } else if (this.children[i].isInside(contentX, contentY)) {
               this.children[i].getPanel().handlePress(x, y);
            }
         }

         // With flag 4, a press is captured only when a child accepted it above.
         return (this.flags & 4) == 0;
      } else {
         return false;
      }
   }

   public boolean handleDrag(int x, int y) {
      if (this.state != 2) {
         return false;
      } else if (!this.pressed) {
         return false;
      } else {
         int localX = x - this.originX;
         int localY = y - this.originY;
         // a move of more than 8 pixels turns the press into a scroll
         if (!this.dragged && (this.flags & 3) != 0) {
            // The horizontal test runs first and the vertical one only if it fails. Example: a 10
            // pixel sideways move sets dragged.
            if ((this.flags & 1) != 0 && Math.abs(this.dragStartX - localX) > 8) {
               this.dragged = true;
            } else if ((this.flags & 2) != 0 && Math.abs(this.dragStartY - localY) > 8) {
               this.dragged = true;
            }

            if (this.dragged) {
               // When a scroll starts, clearFocus is called on every child.
               for (int i = 0; i < this.childCount; i++) {
                  this.children[i].clearFocus();
               }
            }
         }

         // Before the threshold, children get onDrag in content coordinates and the first to
         // accept ends the call; nested panels get screen coordinates.
         if (!this.dragged) {
            int contentX = localX + this.scrollX;
            int contentY = localY + this.scrollY;
            for (int i = 0; i < this.childCount; i++) {
               if (this.children[i].getType() != 14) {
                  if (this.children[i].onDrag(contentX, contentY)) {
                     return true;
                  }
               } else {
                  this.children[i].getPanel().handleDrag(x, y);
               }
            }
         } else {
            if ((this.flags & 1) != 0 && this.hScroller != null) {
               this.hScroller.updateDrag(localX);
               this.hScrollBar.resetHideTimer();
            }

            if ((this.flags & 2) != 0 && this.vScroller != null) {
               this.vScroller.updateDrag(localY);
               this.vScrollBar.resetHideTimer();
            }
         }

         // pressed is always true at this point.
         return this.pressed;
      }
   }

   public boolean handleRelease(int x, int y) {
      if (this.state != 2) {
         return false;
      } else if (!this.pressed) {
         return false;
      } else {
         int localX = x - this.originX;
         int localY = y - this.originY;
         boolean wasPressed = this.pressed;
         // A tap goes to tryClick in content coordinates and stops at the first child that takes
         // it; a scroll lets both scrollers settle instead.
         if (!this.dragged) {
            int contentX = localX + this.scrollX;
            int contentY = localY + this.scrollY;
            for (int i = 0; i < this.childCount; i++) {
               if (this.children[i].getType() != 14) {
                  if (this.children[i].tryClick(contentX, contentY)) {
                     break;
                  }
               } else {
                  this.children[i].getPanel().handleRelease(x, y);
               }
            }
         } else {
            if (this.hScroller != null) {
               this.hScroller.settle();
            }

            if (this.vScroller != null) {
               this.vScroller.settle();
            }
         }

         // Clearing both flags makes the next handlePress start a new gesture and call startDrag
         // again.
         this.pressed = false;
         this.dragged = false;
         return wasPressed;
      }
   }

   public void draw() {
      // Draws only while active, or always when flag 8 is set.
      if (this.state != 0 || (this.flags & 8) != 0) {
         if ((this.flags & 16) != 0) {
            if ((this.flags & 64) == 0) {
               PageLayout.drawBox(this.originX, this.originY, this.width, this.height, 5);
            } else {
               PageLayout.drawFrame(this.layoutPending, this.originX, this.originY, this.width, this.height);
            }
         }

         // Children are clipped to the view. The clip is restored before the scroll bars, which
         // sit just outside it, below and to the right.
         this.clip.clipTo(this.originX, this.originY, this.width, this.height);
         // Children receive the origin minus the scroll offset as their base, so content moves
         // against the scroll.
         int drawX = this.originX - this.scrollX;
         int drawY = this.originY - this.scrollY;
         for (int i = 0; i < this.childCount; i++) {
            this.children[i].render(drawX, drawY);
         }

         this.clip.restore();
         if (this.hScrollBar != null) {
            this.hScrollBar.draw(this.originX, this.originY + this.height);
         }

         if (this.vScrollBar != null) {
            this.vScrollBar.draw(this.originX + this.width, this.originY);
         }

      }
   }

   /**
    * offset = ((contentHeight - span) >> 1) - minY. Example: contentHeight 200 with children
    * spanning 10..110 gives 50 - 10 = 40, so the span becomes 50..150.
    */
   public void centerVertically() {
      int minY = 16777215;
      int maxY = 0;
      for (int i = 0; i < this.childCount; i++) {
         int y = this.children[i].getPosY();
         int halfHeight = this.children[i].getHeight() >> 1;
         if (y + halfHeight > maxY) {
            maxY = y + halfHeight;
         }

         if (y - halfHeight < minY) {
            minY = y - halfHeight;
         }
      }

      int offset = (this.contentHeight - (maxY - minY) >> 1) - minY;
      for (int i = 0; i < this.childCount; i++) {
         this.children[i].setPosition(this.children[i].getPosX(), this.children[i].getPosY() + offset);
      }

   }

   /**
    * Only a real change acts, so a repeated setState(2) does not rewind the spinners again.
    */
   public void setState(int state) {
      if (this.state != state) {
         this.state = state;
         if (this.state == 2) {
            for (int i = 0; i < this.childCount; i++) {
               this.children[i].rewindSpinner();
            }
         }
      }

   }

   public int getHeight() {
      return this.height;
   }

   public int getOriginX() {
      return this.originX;
   }

   public int getFlags() {
      return this.flags;
   }

   public int getOriginY() {
      return this.originY;
   }

   /**
    * Keys 0 to 3 move focus to the neighbour linkNeighbors stored in that slot, so it must have
    * run first, and each move also calls SoundGroups.getVolume(43). Key 4 returns
    * focused.checkPress(); no other key returns true.
    */
   public boolean handleKey(int key) {
      if (this.focused != null) {
         switch(key) {
         case 0:
            if (this.focused.hasSpriteAt(0)) {
               this.setFocus(this.children[this.focused.spriteAt(0)]);
               SoundGroups.getVolume(43);
            }
            break;
         case 1:
            if (this.focused.hasSpriteAt(1)) {
               this.setFocus(this.children[this.focused.spriteAt(1)]);
               SoundGroups.getVolume(43);
            }
            break;
         case 2:
            if (this.focused.hasSpriteAt(2)) {
               this.setFocus(this.children[this.focused.spriteAt(2)]);
               SoundGroups.getVolume(43);
            }
            break;
         case 3:
            if (this.focused.hasSpriteAt(3)) {
               this.setFocus(this.children[this.focused.spriteAt(3)]);
               SoundGroups.getVolume(43);
            }
            break;
         case 4:
            return this.focused.checkPress();
         default:
            break;
         }
      }

      return false;
   }

   public boolean isPressed() {
      return this.pressed;
   }
}
