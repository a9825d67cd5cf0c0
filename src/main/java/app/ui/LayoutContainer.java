/*
 * Holds a fixed-capacity array of Widgets inside a view rectangle and routes pointer, key, tick
 * and draw calls to them. Content scrolls through optional FlingScroller and Scrollbar pairs.
 * Child positions are content coordinates of each child's center, so pointer input is shifted by
 * the view origin and the scroll offset before hit testing. Type 14 children wrap a nested
 * container that gets the raw pointer coordinates. Only state 2 takes pointer input, and onPress,
 * onDrag and onRelease share the pressed and dragging flags. Flag bits select horizontal (1) and
 * vertical (2) scrolling, not latching presses on empty space (4), drawing in state 0 (8) and a
 * border (16, styled by 64).
 */
package app.ui;

import app.game.engine.FlingScroller;
import app.game.engine.LayoutUtils;
import app.game.engine.SoundGroups;
import app.leaderboard.service.ScoreSubmitter;

public final class LayoutContainer {
   private Widget[] children;
   private int capacity;
   /**
    * Number of filled slots at the front of children; only addChild raises it and clearChildren
    * sets it back to 0.
    */
   private int childCount;
   /**
    * In state 0 the container neither ticks nor draws, unless flag 8 is set. Only state 2 takes
    * pointer input, and entering state 2 releases each child's animation.
    */
   private int state;
   private int flags;
   private int x;
   private int y;
   private int width;
   private int height;
   /**
    * Passed to drawBorderGrid; after construction only markLayoutDirty changes it.
    */
   private int layoutDirty;
   private int contentWidth;
   private int contentHeight;
   /**
    * Scroll offset in pixels. Each tick copies it from the FlingScrollers, and it is added to
    * local pointer positions to get content coordinates.
    */
   private int scrollX;
   private int scrollY;
   /**
    * Content size minus view size; after fitToContent it is negative when the children fit inside
    * the view.
    */
   private int maxScrollX;
   private int maxScrollY;
   /**
    * A press is in progress; onPress sets it and onRelease clears it.
    */
   private boolean pressed;
   /**
    * Set once movement passes the 8-pixel threshold; a release then snaps the scrollers instead of
    * tapping a child.
    */
   private boolean dragging;
   /**
    * Press point relative to the view's top-left corner, kept for the drag threshold and for hit
    * tests during the press.
    */
   private int dragStartX;
   private int dragStartY;
   private Widget focusedChild;
   private ClipRect clipRegion;
   private FlingScroller horizontalBar;
   private Scrollbar horizontalBarLogic;
   private FlingScroller verticalBar;
   private Scrollbar verticalBarLogic;

   /**
    * Clears focus on the previous child only if it is enabled, but always removes its highlight.
    * It then highlights the new child and scrolls it into view. Passing null leaves no child
    * focused and skips the scroll.
    */
   private void setFocus(Widget child) {
      Widget previous;
      if (this.focusedChild != null) {
         previous = this.focusedChild;
         if (previous.isEnabled()) {
            previous.clearFocus();
         }

         this.focusedChild.setHighlight(false);
      }

      this.focusedChild = child;
      if (this.focusedChild != null) {
         this.focusedChild.setHighlight(true);
         this.updateScrollBars();
      }

   }

   public LayoutContainer(int capacity, int x, int y, int width, int height, int contentWidth, int contentHeight, int flags) {
      this.children = new Widget[capacity];
      this.capacity = capacity;
      this.childCount = 0;
      this.state = 0;
      this.flags = flags;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.layoutDirty = 0;
      // A zero contentWidth or contentHeight makes both content dimensions fall back to the view
      // size, so both scroll ranges start at 0.
      if (contentWidth != 0 && contentHeight != 0) {
         this.contentWidth = contentWidth;
         this.contentHeight = contentHeight;
      } else {
         this.contentWidth = this.width;
         this.contentHeight = this.height;
      }

      this.scrollX = 0;
      this.scrollY = 0;
      this.maxScrollX = this.contentWidth - width;
      this.maxScrollY = this.contentHeight - this.height;
      this.pressed = false;
      this.dragging = false;
      this.clipRegion = new ClipRect();
      // The scroller and its bar exist only for axes whose flag bit is set, and later code checks
      // them for null before use.
      if ((this.flags & 1) != 0) {
         this.horizontalBar = new FlingScroller(this.maxScrollX);
         this.horizontalBarLogic = new Scrollbar(true);
      }

      if ((this.flags & 2) != 0) {
         this.verticalBar = new FlingScroller(this.maxScrollY);
         this.verticalBarLogic = new Scrollbar(false);
      }

   }

   /**
    * Turns an anchor point into the child's center. Low nibble 1 moves right by half the width and
    * 3 moves left; high nibble 16 moves down by half the height and 48 moves up. Other values keep
    * the point as the center. Example: posX 100, width 40 and alignment 1 give center x 120.
    */
   public static void layoutChild(Widget child, int posX, int posY, int alignment) {
      switch(alignment & 15) {
      case 1:
         posX += child.getWidth() >> 1;
         break;
      case 3:
         posX -= child.getWidth() >> 1;
      }

      switch(alignment & 240) {
      case 16:
         posY += child.getHeight() >> 1;
         break;
      case 48:
         posY -= child.getHeight() >> 1;
      }

      child.setPosition(posX, posY);
      child.setAlignment(alignment);
   }

   /**
    * Eight type codes can take key focus; type 14, the nested container, is not one of them.
    */
   private static boolean isFocusable(int type) {
      return type == 6 || type == 1 || type == 4 || type == 2 || type == 11 || type == 5 || type == 12 || type == 7;
   }

   // Scrolls vertically so that the focused child is fully visible.
   private void updateScrollBars() {
      if ((this.flags & 3) != 0 && this.verticalBar != null && this.focusedChild != null) {
         // Child y is a center, so its edges lie half the height either side. If the child's top
         // is above the view, the view moves to it; if its bottom is below the view, the view
         // moves down to fit it. Example: view height 200 at 0 and a child centered at 250 with
         // height 40 give bottom 270, so the position becomes 70. setClampedPosition takes the
         // value shifted left 16 bits, while getScrollPosition compares in whole pixels.
         int childTop = this.focusedChild.getY() - (this.focusedChild.getHeight() >> 1);
         int childBottom = this.focusedChild.getY() + (this.focusedChild.getHeight() >> 1);
         int viewTop = this.verticalBar.getScrollPosition();
         int viewBottom = viewTop + this.height;
         if (viewTop > childTop) {
            this.verticalBar.setClampedPosition(childTop << 16);
         }

         if (viewBottom < childBottom) {
            this.verticalBar.setClampedPosition(childBottom - this.height << 16);
         }
      }

   }

   public final int getX() {
      return this.x;
   }

   public final void setState(int newState) {
      // Only an actual change of state does anything; switching into state 2 calls
      // releaseAnimation on each child.
      if (this.state != newState) {
         this.state = newState;
         if (this.state == 2) {
            for(int index = 0; index < this.childCount; ++index) {
               this.children[index].releaseAnimation();
            }
         }

      }
   }

   public final void setPosition(int newX, int newY) {
      this.x = newX;
      this.y = newY;
   }

   public final int getY() {
      return this.y;
   }

   public final boolean addChild(Widget child, int posX, int posY, int alignment) {
      boolean added;
      // When the array is full, the child is neither stored nor positioned and false is returned.
      if (this.childCount < this.capacity) {
         this.children[this.childCount++] = child;
         layoutChild(child, posX, posY, alignment);
         added = true;
      } else {
         added = false;
      }

      return added;
   }

   // Gives all children of the given type the width of the widest one.
   public final void layoutColumn(int type) {
      int maxWidth = 0;

      int index;
      for(index = 0; index < this.childCount; ++index) {
         if (this.children[index].getType() == type && this.children[index].getWidth() > maxWidth) {
            maxWidth = this.children[index].getWidth();
         }
      }

      for(index = 0; index < this.childCount; ++index) {
         if (this.children[index].getType() == type) {
            // setHalfWidth gets the full maximum width. The center then shifts by half the growth
            // so that the anchored edge stays in place. Example: a left-anchored (1) child of
            // width 80 in a column whose widest is 120 moves its center 20 pixels right, keeping
            // its left edge.
            int widthDelta = maxWidth - this.children[index].getWidth();
            this.children[index].setHalfWidth(maxWidth);
            int childX = this.children[index].getX();
            int childY = this.children[index].getY();
            switch(this.children[index].getAlignment() & 15) {
            case 1:
               childX += widthDelta >> 1;
               break;
            case 3:
               childX -= widthDelta >> 1;
            }

            this.children[index].setPosition(childX, childY);
         }
      }

   }

   public final boolean onPress(int pointerX, int pointerY) {
      boolean result;
      // Accepts only in state 2 and inside the view rectangle. The first call of a press records
      // the start point and begins a drag on each scroller; later calls during the same press keep
      // that start point.
      if (this.state == 2 && pointerX >= this.x && pointerX < this.x + this.width && pointerY >= this.y && pointerY < this.y + this.height) {
         if (!this.pressed) {
            // With flag 4 set, the press is latched only when a child is hit, so onDrag and
            // onRelease ignore presses on empty space.
            if ((this.flags & 4) == 0) {
               this.pressed = true;
            }

            this.dragStartX = pointerX - this.x;
            this.dragStartY = pointerY - this.y;
            if (this.horizontalBar != null) {
               this.horizontalBar.beginDrag(this.dragStartX);
               this.horizontalBarLogic.resetFlingTimer();
            }

            if (this.verticalBar != null) {
               this.verticalBar.beginDrag(this.dragStartY);
               this.verticalBarLogic.resetFlingTimer();
            }
         }

         // Hit testing uses the recorded start point plus the scroll offset, not the current
         // pointer position.
         int contentX = this.dragStartX + this.scrollX;
         int contentY = this.dragStartY + this.scrollY;

         // Type 14 children wrap a nested container.
         for(int index = 0; index < this.childCount; ++index) {
            if (this.children[index].getType() != 14) {
               // The first non-nested child that accepts the point latches the press and ends the
               // search. Nested panels are each offered the press without stopping the loop.
               if (this.children[index].hitTest(contentX, contentY)) {
                  this.pressed = true;
                  return true;
               }
            } else if (this.children[index].containsPoint(contentX, contentY)) {
               this.children[index].getPanel().onPress(pointerX, pointerY);
            }
         }

         // Returns true for any press inside the view unless flag 4 is set.
         result = (this.flags & 4) == 0;
      } else {
         result = false;
      }

      return result;
   }

   public final int getWidth() {
      return this.width;
   }

   public final void onTick(int delta) {
      // Skipped in state 0. Each scroller animates first, and its position becomes both the scroll
      // offset and the thumb position, so drawing and hit tests this frame use the animated value.
      if (this.state != 0) {
         if (this.horizontalBar != null) {
            this.horizontalBar.animate(delta);
            this.scrollX = this.horizontalBar.getScrollPosition();
            this.horizontalBarLogic.updateThumb(this.scrollX);
            this.horizontalBarLogic.tick(delta);
         }

         if (this.verticalBar != null) {
            this.verticalBar.animate(delta);
            this.scrollY = this.verticalBar.getScrollPosition();
            this.verticalBarLogic.updateThumb(this.scrollY);
            this.verticalBarLogic.tick(delta);
         }

         for(int index = 0; index < this.childCount; ++index) {
            this.children[index].tick(delta);
         }
      }

   }

   public final boolean onDrag(int pointerX, int pointerY) {
      boolean result;
      // Works only in state 2 after a latched press.
      if (this.state == 2 && this.pressed) {
         int localX = pointerX - this.x;
         int localY = pointerY - this.y;
         int index;
         // Moving more than 8 pixels along a scrollable axis turns the press into a scroll.
         if (!this.dragging && (this.flags & 3) != 0) {
            // The horizontal test comes first. Example: a start at x 40 and a pointer at x 52 is a
            // 12-pixel move, over 8, so a horizontally scrolling container begins a scroll.
            if ((this.flags & 1) != 0 && Math.abs(this.dragStartX - localX) > 8) {
               this.dragging = true;
            } else if ((this.flags & 2) != 0 && Math.abs(this.dragStartY - localY) > 8) {
               this.dragging = true;
            }

            // Once scrolling begins, each child gets clearFocus, and from then on moves go to the
            // scrollers instead of the children.
            if (this.dragging) {
               for(index = 0; index < this.childCount; ++index) {
                  this.children[index].clearFocus();
               }
            }
         }

         if (!this.dragging) {
            int contentX = localX + this.scrollX;
            int contentY = localY + this.scrollY;

            // Without a scroll, the first non-nested child whose handleDrag returns true ends the
            // loop; nested panels get the raw pointer coordinates.
            for(index = 0; index < this.childCount; ++index) {
               if (this.children[index].getType() != 14) {
                  if (this.children[index].handleDrag(contentX, contentY)) {
                     return true;
                  }
               } else {
                  this.children[index].getPanel().onDrag(pointerX, pointerY);
               }
            }
         } else {
            if ((this.flags & 1) != 0 && this.horizontalBar != null) {
               // resetFlingTimer keeps the scrollbar faded in while the drag continues.
               this.horizontalBar.dragTo(localX);
               this.horizontalBarLogic.resetFlingTimer();
            }

            if ((this.flags & 2) != 0 && this.verticalBar != null) {
               this.verticalBar.dragTo(localY);
               this.verticalBarLogic.resetFlingTimer();
            }
         }

         result = this.pressed;
      } else {
         result = false;
      }

      return result;
   }

   public final int getHeight() {
      return this.height;
   }

   public final boolean hasSelection(int keyCode) {
      // True only for key 4 with a focused child, and then it is whatever checkHover reports.
      return keyCode == 4 && this.focusedChild != null ? this.focusedChild.checkHover() : false;
   }

   public final boolean onRelease(int pointerX, int pointerY) {
      boolean result;
      if (this.state == 2 && this.pressed) {
         int localX = pointerX - this.x;
         int localY = pointerY - this.y;
         result = this.pressed;
         // Without a scroll, children handle the release as a tap in content coordinates, stopping
         // at the first that accepts it. After a scroll, the scrollers snap instead. Both flags
         // are cleared either way, which ends the press.
         if (!this.dragging) {
            int contentX = localX + this.scrollX;
            int contentY = localY + this.scrollY;

            for(int index = 0; index < this.childCount; ++index) {
               if (this.children[index].getType() != 14) {
                  if (this.children[index].handlePress(contentX, contentY)) {
                     break;
                  }
               } else {
                  this.children[index].getPanel().onRelease(pointerX, pointerY);
               }
            }
         } else {
            if (this.horizontalBar != null) {
               this.horizontalBar.snapToPosition();
            }

            if (this.verticalBar != null) {
               this.verticalBar.snapToPosition();
            }
         }

         this.pressed = false;
         this.dragging = false;
      } else {
         result = false;
      }

      return result;
   }

   public final int getFlags() {
      return this.flags;
   }

   // Keys 0-3 move focus to the neighbour stored in the matching slot; key 4 activates the focused child.
   public final boolean onKey(int keyCode) {
      if (this.focusedChild != null) {
         switch(keyCode) {
         case 0:
            if (this.focusedChild.hasSlotValue(0)) {
               // Slot values are indices into children written by linkFocusNeighbors. A move calls
               // SoundGroups.queryLevel(43) and still returns false, as an unmatched key does;
               // only key 4 can return true.
               this.setFocus(this.children[this.focusedChild.getSlotValue(0)]);
               SoundGroups.queryLevel(43);
            }
            break;
         case 1:
            if (this.focusedChild.hasSlotValue(1)) {
               this.setFocus(this.children[this.focusedChild.getSlotValue(1)]);
               SoundGroups.queryLevel(43);
            }
            break;
         case 2:
            if (this.focusedChild.hasSlotValue(2)) {
               this.setFocus(this.children[this.focusedChild.getSlotValue(2)]);
               SoundGroups.queryLevel(43);
            }
            break;
         case 3:
            if (this.focusedChild.hasSlotValue(3)) {
               this.setFocus(this.children[this.focusedChild.getSlotValue(3)]);
               SoundGroups.queryLevel(43);
            }
            break;
         case 4:
            return this.focusedChild.tryPress();
         }
      }

      return false;
   }

   public final void markLayoutDirty() {
      this.layoutDirty = 1;
   }

   public final Widget findTarget() {
      Widget target;
      // Searches depth-first in array order. The first non-nested child whose consumeActivated
      // returns true wins, and nested panels are searched recursively. Returns null when none
      // reports activation.
      for(int index = 0; index < this.childCount; ++index) {
         if (this.children[index].getType() != 14) {
            if (this.children[index].consumeActivated()) {
               target = this.children[index];
               return target;
            }
         } else {
            target = this.children[index].getPanel().findTarget();
            if (target != null) {
               return target;
            }
         }
      }

      return null;
   }

   public final void centerVertically() {
      // The extent starts at an oversized minimum and a maximum of 0, and each child's center plus
      // or minus half its height widens it.
      int minY = 16777215;
      int maxY = 0;

      int index;
      for(index = 0; index < this.childCount; ++index) {
         int childY = this.children[index].getY();
         int halfHeight = this.children[index].getHeight() >> 1;
         if (childY + halfHeight > maxY) {
            maxY = childY + halfHeight;
         }

         if (childY - halfHeight < minY) {
            minY = childY - halfHeight;
         }
      }

      // Example: contentHeight 200 with children spanning 30 to 130 gives (200 - 100) / 2 - 30 =
      // 20, moving the span to 50 to 150.
      int offsetY = (this.contentHeight - (maxY - minY) >> 1) - minY;

      for(index = 0; index < this.childCount; ++index) {
         this.children[index].setPosition(this.children[index].getX(), this.children[index].getY() + offsetY);
      }

   }

   // Sizes the content area to the children's bounds, updates the scroll ranges and centers the children.
   public final void fitToContent() {
      int minX = 16777215;
      int maxX = 0;

      int index;
      for(index = 0; index < this.childCount; ++index) {
         int childX = this.children[index].getX();
         int halfWidth = this.children[index].getWidth() >> 1;
         if (childX + halfWidth > maxX) {
            maxX = childX + halfWidth;
         }

         if (childX - halfWidth < minX) {
            minX = childX - halfWidth;
         }
      }

      int totalWidth = maxX - minX;
      int minY = 16777215;
      int maxY = 0;

      for(index = 0; index < this.childCount; ++index) {
         int childY = this.children[index].getY();
         int halfHeight = this.children[index].getHeight() >> 1;
         if (childY + halfHeight > maxY) {
            maxY = childY + halfHeight;
         }

         if (childY - halfHeight < minY) {
            minY = childY - halfHeight;
         }
      }

      int totalHeight = maxY - minY;
      // The content area never shrinks below the view, but the scroll ranges use the raw extent.
      // Example: view width 300 and children spanning 10 to 210 give contentWidth 300 and
      // maxScrollX -100.
      if (totalWidth < this.width) {
         this.contentWidth = this.width;
      } else {
         this.contentWidth = totalWidth;
      }

      if (totalHeight < this.height) {
         this.contentHeight = this.height;
      } else {
         this.contentHeight = totalHeight;
      }

      this.maxScrollX = totalWidth - this.width;
      this.maxScrollY = totalHeight - this.height;
      if (this.horizontalBar != null) {
         this.horizontalBar.setMaxPosition(this.maxScrollX);
         // The scrollbars get the raw extent and the view size to size their thumbs.
         this.horizontalBarLogic.setRange(totalWidth, this.width);
      }

      if (this.verticalBar != null) {
         this.verticalBar.setMaxPosition(this.maxScrollY);
         this.verticalBarLogic.setRange(totalHeight, this.height);
      }

      // The horizontal extent is measured again, and the children shift so that it is centered in
      // contentWidth. In the example above the offset is (300 - 200) / 2 - 10 = 40, moving the
      // span to 50 to 250.
      maxX = 0;
      minX = 16777215;

      for(index = 0; index < this.childCount; ++index) {
         int childX = this.children[index].getX();
         int halfWidth = this.children[index].getWidth() >> 1;
         if (childX + halfWidth > maxX) {
            maxX = childX + halfWidth;
         }

         if (childX - halfWidth < minX) {
            minX = childX - halfWidth;
         }
      }

      int offsetX = (this.contentWidth - (maxX - minX) >> 1) - minX;

      for(index = 0; index < this.childCount; ++index) {
         this.children[index].setPosition(this.children[index].getX() + offsetX, this.children[index].getY());
      }

      // Vertical centering uses the contentHeight just computed.
      this.centerVertically();
   }

   public final boolean isPressed() {
      return this.pressed;
   }

   public final void refresh() {
      // Resets each child, returns both scrollers to their bounds and fades the bars in again,
      // then scrolls the focused child back into view.
      for(int index = 0; index < this.childCount; ++index) {
         this.children[index].clearState();
      }

      if (this.horizontalBar != null) {
         this.horizontalBar.resetToBounds();
         this.horizontalBarLogic.resetFlingTimer();
      }

      if (this.verticalBar != null) {
         this.verticalBar.resetToBounds();
         this.verticalBarLogic.resetFlingTimer();
      }

      this.updateScrollBars();
   }

   public final void clearChildren() {
      // Slots are nulled so the removed widgets are no longer referenced; setFocus(null) also
      // removes the old focus highlight.
      for(int index = 0; index < this.childCount; ++index) {
         this.children[index] = null;
      }

      this.childCount = 0;
      this.setFocus(null);
      this.scrollX = 0;
      this.scrollY = 0;
   }

   public final void draw() {
      // Draws in any state but 0, and in state 0 only with flag 8. Flag 16 adds a border:
      // drawBorderGrid with layoutDirty when flag 64 is set, drawFrameBorders otherwise.
      if (this.state != 0 || (this.flags & 8) != 0) {
         if ((this.flags & 16) != 0) {
            if ((this.flags & 64) == 0) {
               LayoutUtils.drawFrameBorders(this.x, this.y, this.width, this.height, 5);
            } else {
               LayoutUtils.drawBorderGrid(this.layoutDirty, this.x, this.y, this.width, this.height);
            }
         }

         // Children draw clipped to the view, with the origin moved back by the scroll offset. The
         // clip is restored before the bars, which sit just outside the view along its bottom and
         // right edges.
         this.clipRegion.setClip(this.x, this.y, this.width, this.height);
         int originX = this.x - this.scrollX;
         int originY = this.y - this.scrollY;

         int index;
         for(index = 0; index < this.childCount; ++index) {
            this.children[index].draw(originX, originY);
         }

         this.clipRegion.restoreClip();
         if (this.horizontalBarLogic != null) {
            this.horizontalBarLogic.drawBar(this.x, this.y + this.height);
         }

         if (this.verticalBarLogic != null) {
            this.verticalBarLogic.drawBar(this.x + this.width, this.y);
         }

      }
   }

   // Stores in slots 0-3 the nearest focusable child to the left, right, above and below each focusable child.
   public final void linkFocusNeighbors() {
      for(int index = 0; index < this.childCount; ++index) {
         // A candidate counts as left or right only when its horizontal offset exceeds its
         // vertical one, and as above or below only in the reverse case, so an exact diagonal
         // matches no direction. Candidates are ranked by the lowest ScoreSubmitter.magnitudeFixed
         // of the offsets shifted left 8 bits, with ties kept by the earlier index. -1 is stored
         // when there is no candidate.
         if (this.children[index] != null && isFocusable(this.children[index].getType())) {
            Widget child = this.children[index];
            int childX = child.getX();
            int childY = child.getY();
            int bestDistance = Integer.MAX_VALUE;
            int bestIndex = -1;

            int other;
            int otherX;
            int otherY;
            int dx;
            int dy;
            int distance;
            for(other = 0; other < this.childCount; ++other) {
               if (other != index && isFocusable(this.children[other].getType())) {
                  otherX = this.children[other].getX();
                  otherY = this.children[other].getY();
                  dx = Math.abs(childX - otherX);
                  dy = Math.abs(childY - otherY);
                  // Example: a child at (100, 100) and another at (40, 110) give dx 60 and dy 10,
                  // so the other is a left candidate.
                  if (otherX < childX && dy < dx) {
                     distance = ScoreSubmitter.magnitudeFixed(dx << 8, dy << 8);
                     if (distance < bestDistance) {
                        bestDistance = distance;
                        bestIndex = other;
                     }
                  }
               }
            }

            child.setSlot(0, bestIndex);
            bestDistance = Integer.MAX_VALUE;
            bestIndex = -1;

            for(other = 0; other < this.childCount; ++other) {
               if (other != index && isFocusable(this.children[other].getType())) {
                  otherX = this.children[other].getX();
                  otherY = this.children[other].getY();
                  dx = Math.abs(childX - otherX);
                  dy = Math.abs(childY - otherY);
                  if (otherX > childX && dy < dx) {
                     distance = ScoreSubmitter.magnitudeFixed(dx << 8, dy << 8);
                     if (distance < bestDistance) {
                        bestDistance = distance;
                        bestIndex = other;
                     }
                  }
               }
            }

            child.setSlot(1, bestIndex);
            bestDistance = Integer.MAX_VALUE;
            bestIndex = -1;

            for(other = 0; other < this.childCount; ++other) {
               if (other != index && isFocusable(this.children[other].getType())) {
                  otherX = this.children[other].getX();
                  otherY = this.children[other].getY();
                  dx = Math.abs(childX - otherX);
                  dy = Math.abs(childY - otherY);
                  if (otherY < childY && dx < dy) {
                     distance = ScoreSubmitter.magnitudeFixed(dx << 8, dy << 8);
                     if (distance < bestDistance) {
                        bestDistance = distance;
                        bestIndex = other;
                     }
                  }
               }
            }

            child.setSlot(2, bestIndex);
            bestDistance = Integer.MAX_VALUE;
            bestIndex = -1;

            for(other = 0; other < this.childCount; ++other) {
               if (other != index && isFocusable(this.children[other].getType())) {
                  otherX = this.children[other].getX();
                  otherY = this.children[other].getY();
                  dx = Math.abs(childX - otherX);
                  dy = Math.abs(childY - otherY);
                  if (otherY > childY && dx < dy) {
                     distance = ScoreSubmitter.magnitudeFixed(dx << 8, dy << 8);
                     if (distance < bestDistance) {
                        bestDistance = distance;
                        bestIndex = other;
                     }
                  }
               }
            }

            child.setSlot(3, bestIndex);
         }
      }

      // With no existing focus, the first focusable child in array order takes it, which also
      // scrolls it into view.
      if (this.focusedChild == null) {
         for(int index = 0; index < this.childCount; ++index) {
            if (this.children[index] != null && isFocusable(this.children[index].getType())) {
               this.setFocus(this.children[index]);
               break;
            }
         }
      }

   }
}
