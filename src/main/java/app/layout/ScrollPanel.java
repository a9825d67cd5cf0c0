/*
 * Holds a fixed number of widgets inside a rectangle that can scroll, handling drag scrolling, key
 * navigation between neighbouring widgets and clipped painting. Flag bit 1 enables horizontal
 * scrolling and bit 2 vertical scrolling, and each creates a Scroller and a ScrollBar. With bit 4,
 * a press starts a gesture only when it lands on a child. Bit 8 paints even in mode 0, and 0x10
 * draws a frame, which 0x40 turns into a grid. Touch flows through onPress, onDrag and onRelease
 * and works only in mode 2. layoutGrid centres the children, and linkNeighbors stores each
 * widget's four neighbour indices for handleKey.
 */
package app.layout;

import app.achievement.FixedMath;
import app.sound.Scroller;
import app.sound.SliderLayout;
import app.sound.SoundEffects;

public final class ScrollPanel {
    /**
     * The press point relative to the panel's top-left corner, kept for the whole gesture.
     */
    private int dragStartX;
    private int dragStartY;
    private Widget focused;
    private Widget[] children;
    private int capacity;
    private int childCount;
    private int mode;
    private int flags;
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Set only by markDirty and passed to the grid frame drawing in paint.
     */
    private int anchor;
    /**
     * The size of the scrollable content area; never below the panel size after layoutGrid.
     */
    private int innerWidth;
    private int innerHeight;
    private int scrollX;
    private int scrollY;
    /**
     * The scroll range: the inner size minus the visible size.
     */
    private int contentWidth;
    private int contentHeight;
    private boolean dragging;
    /**
     * Becomes true once a drag passes the 8 pixel threshold; from then on the gesture scrolls
     * instead of reaching the children.
     */
    private boolean dragMoved;
    private ClipArea clip;
    private Scroller hScroll;
    private ScrollBar hBar;
    private Scroller vScroll;
    private ScrollBar vBar;

    public ScrollPanel(int capacity, int x, int y, int width, int height, int innerWidth, int innerHeight, int flags) {
        this.children = new Widget[capacity];
        this.capacity = capacity;
        this.childCount = 0;
        this.mode = 0;
        this.flags = flags;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.anchor = 0;
        // A zero inner width or height makes the content the same size as the panel, so the scroll
        // ranges start at 0.
        if (innerWidth != 0 && innerHeight != 0) {
            this.innerWidth = innerWidth;
            this.innerHeight = innerHeight;
        } else {
            this.innerWidth = this.width;
            this.innerHeight = this.height;
        }
        this.scrollX = 0;
        this.scrollY = 0;
        this.contentWidth = this.innerWidth - this.width;
        this.contentHeight = this.innerHeight - this.height;
        this.dragging = false;
        this.dragMoved = false;
        this.clip = new ClipArea();
        if ((this.flags & 1) != 0) {
            this.hScroll = new Scroller(this.contentWidth);
            this.hBar = new ScrollBar(true);
        }
        if ((this.flags & 2) != 0) {
            this.vScroll = new Scroller(this.contentHeight);
            this.vBar = new ScrollBar(false);
        }
    }

    /**
     * Moves the highlight. The old widget loses its sparkle, and also its pressed state if it is
     * active. The new widget gains sparkle and is scrolled into view. Passing null only clears the
     * old one.
     */
    private void setFocus(Widget focus) {
        if (this.focused != null) {
            Widget old = this.focused;
            if (old.isActive()) old.clearPressed();
            this.focused.setSparkle(false);
        }
        this.focused = focus;
        if (this.focused != null) {
            this.focused.setSparkle(true);
            this.clampFocus();
        }
    }

    /**
     * Turns an anchor point into the stored position. The low nibble sets the horizontal alignment
     * and the next nibble the vertical: 1 adds half the size, 3 subtracts it, and any other value
     * leaves the point as given. Example: width 40 at x 100 with align 1 stores 120.
     */
    public static void layoutChild(Widget child, int x, int y, int align) {
        switch (align & 0xf) {
            case 1:
                x += child.getWidth() >> 1;
                break;
            case 3:
                x -= child.getWidth() >> 1;
        }
        switch (align & 0xf0) {
            case 16:
                y += child.getHeight() >> 1;
                break;
            case 48:
                y -= child.getHeight() >> 1;
        }
        child.setPosition(x, y);
        child.setAnchor(align);
    }

    /**
     * Only these types take part in key navigation and in the default focus.
     */
    private static boolean isSelectable(int type) {
        return type == 6 || type == 1 || type == 4 || type == 2 || type == 11 || type == 5 || type == 12 || type == 7;
    }

    // Scrolls vertically so the focused widget is fully visible.
    private void clampFocus() {
        // Only the vertical scroller is used, even when only horizontal scrolling is enabled.
        if ((this.flags & 3) == 0 || this.vScroll == null || this.focused == null) return;
        // Positions are centres, so the widget spans posY plus or minus half its height. Example:
        // panel height 200 at position 0 and a widget at 250 with height 40 give bottom 270, so
        // the target becomes 70 in 16.16.
        int top = this.focused.getPosY() - (this.focused.getHeight() >> 1);
        int bottom = this.focused.getPosY() + (this.focused.getHeight() >> 1);
        int pos = this.vScroll.getPosition();
        int end = pos + this.height;
        if (pos > top) this.vScroll.setTarget(top << 16);
        if (end < bottom) this.vScroll.setTarget(bottom - this.height << 16);
    }

    public final int getX() {
        return this.x;
    }

    public final void setMode(int newMode) {
        if (this.mode != newMode) {
            this.mode = newMode;
            // Entering mode 2, the only mode in which touch is handled, stops every child's
            // ticker.
            if (this.mode == 2) {
                for (int i = 0; i < this.childCount; i++) {
                    this.children[i].stopTicker();
                }
            }
        }
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getY() {
        return this.y;
    }

    /**
     * Widens every child of the given type to the widest among them, then shifts each by its
     * anchor so it keeps its placement. Anchor 1 moves it right by half the added width, and
     * anchor 3 moves it left. Example: widths 60 and 100 make the first grow by 40 and, with
     * anchor 1, move 20 right.
     */
    public final void alignRow(int type) {
        int maxWidth = 0;
        int j;
        for (j = 0; j < this.childCount; j++) {
            if (this.children[j].getType() == type && this.children[j].getWidth() > maxWidth) {
                maxWidth = this.children[j].getWidth();
            }
        }
        for (j = 0; j < this.childCount; j++) {
            if (this.children[j].getType() == type) {
                int slack = maxWidth - this.children[j].getWidth();
                this.children[j].setWidth(maxWidth);
                int px = this.children[j].getPosX();
                int py = this.children[j].getPosY();
                switch (this.children[j].getAnchor() & 0xf) {
                    case 1:
                        px += slack >> 1;
                        break;
                    case 3:
                        px -= slack >> 1;
                        break;
                }
                this.children[j].setPosition(px, py);
            }
        }
    }

    public final boolean onPress(int px, int py) {
        // Presses outside the panel rectangle, or in any mode but 2, are not handled.
        if (this.mode != 2 || px < this.x || px >= this.x + this.width || py < this.y || py >= this.y + this.height) {
            return false;
        }
        // Only the first press of a gesture records the start point, begins the scroller drags and
        // wakes the bars.
        if (!this.dragging) {
            if ((this.flags & 4) == 0) {
                this.dragging = true;
            }
            this.dragStartX = px - this.x;
            this.dragStartY = py - this.y;
            if (this.hScroll != null) {
                this.hScroll.beginDrag(this.dragStartX);
                this.hBar.resetFade();
            }
            if (this.vScroll != null) {
                this.vScroll.beginDrag(this.dragStartY);
                this.vBar.resetFade();
            }
        }
        // Hit tests use content coordinates: the panel-relative start point plus the current
        // scroll.
        int cx = this.dragStartX + this.scrollX;
        int cy = this.dragStartY + this.scrollY;
        for (int i = 0; i < this.childCount; i++) {
            // Type 14 children get raw screen coordinates through their animation. The first other
            // child that is hovered starts the gesture, even with bit 4, and ends the search.
            if (this.children[i].getType() != 14) {
                if (this.children[i].isHovered(cx, cy)) {
                    this.dragging = true;
                    return true;
                }
                continue;
            }
            if (this.children[i].isWithin(cx, cy)) {
                this.children[i].getAnimation().onPress(px, py);
            }
        }
        // Without bit 4 every press inside the panel is reported handled. With bit 4 it is handled
        // only when a child was hovered.
        return (this.flags & 4) == 0;
    }

    public final boolean addChild(Widget child, int x, int y, int align) {
        // Returns false and stores nothing once the array is full.
        if (this.childCount < this.capacity) {
            this.children[this.childCount++] = child;
            layoutChild(child, x, y, align);
            return true;
        }
        return false;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void scrollBy(int delta) {
        // Nothing moves in mode 0. Each scroller is updated before its bar, so the thumb follows
        // the new offset; the bar's tick also drives its fade.
        if (this.mode != 0) {
            if (this.hScroll != null) {
                this.hScroll.update(delta);
                this.scrollX = this.hScroll.getPosition();
                this.hBar.updateThumb(this.scrollX);
                this.hBar.tick(delta);
            }
            if (this.vScroll != null) {
                this.vScroll.update(delta);
                this.scrollY = this.vScroll.getPosition();
                this.vBar.updateThumb(this.scrollY);
                this.vBar.tick(delta);
            }
            for (int i = 0; i < this.childCount; i++) {
                this.children[i].tick(delta);
            }
        }
    }

    public final boolean onDrag(int px, int py) {
        if (this.mode != 2 || !this.dragging) {
            return false;
        }
        // Converted to panel-relative coordinates, like dragStartX and dragStartY.
        int dx = px - this.x;
        int dy = py - this.y;
        // A move of more than 8 pixels turns the touch into a scroll.
        if (!this.dragMoved && (this.flags & 3) != 0) {
            if ((this.flags & 1) != 0 && Math.abs(this.dragStartX - dx) > 8) {
                this.dragMoved = true;
            } else if ((this.flags & 2) != 0 && Math.abs(this.dragStartY - dy) > 8) {
                this.dragMoved = true;
            }
            // Once scrolling starts, every child's pressed state is cleared so the touch no longer
            // triggers them.
            if (this.dragMoved) {
                for (int i = 0; i < this.childCount; i++) {
                    this.children[i].clearPressed();
                }
            }
        }
        // Until then the move is passed to the children in content coordinates, and the first
        // child, other than type 14, that activates ends the call with true.
        if (!this.dragMoved) {
            int cx = dx + this.scrollX;
            int cy = dy + this.scrollY;
            for (int i = 0; i < this.childCount; i++) {
                if (this.children[i].getType() != 14) {
                    if (this.children[i].tryActivate(cx, cy)) {
                        return true;
                    }
                    continue;
                }
                this.children[i].getAnimation().onDrag(px, py);
            }
        } else {
            // The scrollers take the panel-relative coordinate and work out the offset from the
            // point recorded by beginDrag.
            if ((this.flags & 1) != 0 && this.hScroll != null) {
                this.hScroll.drag(dx);
                this.hBar.resetFade();
            }
            if ((this.flags & 2) != 0 && this.vScroll != null) {
                this.vScroll.drag(dy);
                this.vBar.resetFade();
            }
        }
        // Always true here, since the early return handled the case where no drag is active.
        return this.dragging;
    }

    public final int getHeight() {
        return this.height;
    }

    public final boolean hasFocusable(int key) {
        // Only key 4 with a focused widget asks that widget to update its hover; every other case
        // returns false.
        return key == 4 && this.focused != null ? this.focused.updateHover() : false;
    }

    public final boolean onRelease(int px, int py) {
        if (this.mode != 2 || !this.dragging) {
            return false;
        }
        int dx = px - this.x;
        int dy = py - this.y;
        // Kept before the gesture state is cleared below.
        boolean result = this.dragging;
        // A tap goes to the children until one handles it. A scroll gesture instead lets the
        // scrollers settle.
        if (!this.dragMoved) {
            int cx = dx + this.scrollX;
            int cy = dy + this.scrollY;
            for (int i = 0; i < this.childCount; i++) {
                if (this.children[i].getType() != 14) {
                    if (this.children[i].handleRelease(cx, cy)) {
                        break;
                    }
                    continue;
                }
                this.children[i].getAnimation().onRelease(px, py);
            }
        } else {
            if (this.hScroll != null) {
                this.hScroll.settle();
            }
            if (this.vScroll != null) {
                this.vScroll.settle();
            }
        }
        // Cleared on both paths so the next press starts a new gesture.
        this.dragging = false;
        this.dragMoved = false;
        return result;
    }

    public final int getFlags() {
        return this.flags;
    }

    /**
     * Keys 0 to 3 move focus to the neighbour index stored by linkNeighbors for left, right, up
     * and down, and play a sound; if hasFrame reports no neighbour, focus stays. Key 4 returns the
     * focused widget's click result. Every other path returns false.
     */
    public final boolean handleKey(int key) {
        if (this.focused != null) {
            switch (key) {
                case 0:
                    if (this.focused.hasFrame(0)) {
                        this.setFocus(this.children[this.focused.getFrameId(0)]);
                        SoundEffects.playDefault(43);
                    }
                    break;
                case 1:
                    if (this.focused.hasFrame(1)) {
                        this.setFocus(this.children[this.focused.getFrameId(1)]);
                        SoundEffects.playDefault(43);
                    }
                    break;
                case 2:
                    if (this.focused.hasFrame(2)) {
                        this.setFocus(this.children[this.focused.getFrameId(2)]);
                        SoundEffects.playDefault(43);
                    }
                    break;
                case 3:
                    if (this.focused.hasFrame(3)) {
                        this.setFocus(this.children[this.focused.getFrameId(3)]);
                        SoundEffects.playDefault(43);
                    }
                    break;
                case 4:
                    return this.focused.checkClick();
            }
        }
        return false;
    }

    public final void markDirty() {
        this.anchor = 1;
    }

    /**
     * Returns the first child whose consumeTrigger returns true, searching type 14 children
     * through their animation. Later children are not asked, and the result is null if none match.
     */
    public final Widget findFocusable() {
        for (int i = 0; i < this.childCount; i++) {
            if (this.children[i].getType() != 14) {
                if (this.children[i].consumeTrigger()) {
                    return this.children[i];
                }
                continue;
            }
            Widget found = this.children[i].getAnimation().findFocusable();
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public final void alignVertical() {
        // Starts min at 16777215 and max at 0, so any child's extent replaces them.
        int minY = 16777215;
        int maxY = 0;
        for (int i = 0; i < this.childCount; i++) {
            int py = this.children[i].getPosY();
            int half = this.children[i].getHeight() >> 1;
            if (py + half > maxY) maxY = py + half;
            if (py - half < minY) minY = py - half;
        }
        // Centres the children's vertical span within innerHeight. Example: innerHeight 300 and
        // span 50..150 give (300-100)/2-50 = 50, so the span becomes 100..200.
        int offset = (this.innerHeight - (maxY - minY) >> 1) - minY;
        for (int i = 0; i < this.childCount; i++) {
            this.children[i].setPosition(this.children[i].getPosX(), this.children[i].getPosY() + offset);
        }
    }

    /**
     * Measures the children's bounding box, grows the inner area to it (never below the panel
     * size) and updates the scroll and bar ranges. It then centres the children horizontally and
     * vertically.
     */
    public final void layoutGrid() {
        int minX = 16777215;
        int maxX = 0;
        int i;
        for (i = 0; i < this.childCount; i++) {
            int px = this.children[i].getPosX();
            int half = this.children[i].getWidth() >> 1;
            if (px + half > maxX) maxX = px + half;
            if (px - half < minX) minX = px - half;
        }
        int gridWidth = maxX - minX;
        int minY = 16777215;
        int maxY = 0;
        for (i = 0; i < this.childCount; i++) {
            int py = this.children[i].getPosY();
            int half = this.children[i].getHeight() >> 1;
            if (py + half > maxY) maxY = py + half;
            if (py - half < minY) minY = py - half;
        }
        int gridHeight = maxY - minY;
        if (gridWidth < this.width) {
            this.innerWidth = this.width;
        } else {
            this.innerWidth = gridWidth;
        }
        if (gridHeight < this.height) {
            this.innerHeight = this.height;
        } else {
            this.innerHeight = gridHeight;
        }
        this.contentWidth = this.innerWidth - this.width;
        this.contentHeight = this.innerHeight - this.height;
        if (this.hScroll != null) {
            this.hScroll.setRange(this.contentWidth);
            // The bars get the raw grid size, so a grid no larger than the panel leaves the bar
            // hidden.
            this.hBar.setRange(gridWidth, this.width);
        }
        if (this.vScroll != null) {
            this.vScroll.setRange(this.contentHeight);
            this.vBar.setRange(gridHeight, this.height);
        }
        minX = 16777215;
        maxX = 0;
        for (i = 0; i < this.childCount; i++) {
            int px = this.children[i].getPosX();
            int half = this.children[i].getWidth() >> 1;
            if (px + half > maxX) maxX = px + half;
            if (px - half < minX) minX = px - half;
        }
        // Example: innerWidth 800 and span 100..500 give (800-400)/2-100 = 100, so the span
        // becomes 200..600.
        int offset = (this.innerWidth - (maxX - minX) >> 1) - minX;
        for (i = 0; i < this.childCount; i++) {
            this.children[i].setPosition(this.children[i].getPosX() + offset, this.children[i].getPosY());
        }
        this.alignVertical();
    }

    public final boolean isDragging() {
        return this.dragging;
    }

    /**
     * Resets the children and scrollers and shows the bars again. clampFocus runs last, so it
     * works from the reset scroll position.
     */
    public final void relayout() {
        for (int i = 0; i < this.childCount; i++) {
            this.children[i].reset();
        }
        if (this.hScroll != null) {
            this.hScroll.reset();
            this.hBar.resetFade();
        }
        if (this.vScroll != null) {
            this.vScroll.reset();
            this.vBar.resetFade();
        }
        this.clampFocus();
    }

    public final void clear() {
        for (int i = 0; i < this.childCount; i++) {
            this.children[i] = null;
        }
        this.childCount = 0;
        // Clears the highlight on the previous focus; the scroll offsets then return to 0.
        this.setFocus(null);
        this.scrollX = 0;
        this.scrollY = 0;
    }

    public final void paint() {
        // In mode 0 nothing is drawn unless flag 8 is set.
        if (this.mode == 0 && (this.flags & 8) == 0) return;
        if ((this.flags & 0x10) != 0) {
            if ((this.flags & 0x40) == 0) {
                SliderLayout.drawBorderBox(this.x, this.y, this.width, this.height, 5);
            } else {
                SliderLayout.drawGrid(this.anchor, this.x, this.y, this.width, this.height);
            }
        }
        // Children are drawn shifted by the scroll and clipped to the panel. The clip is restored
        // before the bars, which sit below and to the right of the panel.
        this.clip.setClip(this.x, this.y, this.width, this.height);
        int ox = this.x - this.scrollX;
        int oy = this.y - this.scrollY;
        for (int i = 0; i < this.childCount; i++) {
            this.children[i].draw(ox, oy);
        }
        this.clip.restoreClip();
        if (this.hBar != null) {
            this.hBar.draw(this.x, this.y + this.height);
        }
        if (this.vBar != null) {
            this.vBar.draw(this.x + this.width, this.y);
        }
    }

    // For each selectable child, finds the nearest selectable neighbour left, right, up and down.
    public final void linkNeighbors() {
        for (int i = 0; i < this.childCount; i++) {
            // Skips empty slots and types that are not selectable.
            if (this.children[i] == null || !isSelectable(this.children[i].getType())) continue;
            int px = this.children[i].getPosX();
            int py = this.children[i].getPosY();
            Widget current = this.children[i];
            int leftDist = Integer.MAX_VALUE;
            int leftIdx = -1;
            int j;
            int ox;
            int oy;
            int dx;
            int dy;
            int dist;
            for (j = 0; j < this.childCount; j++) {
                if (j == i || !isSelectable(this.children[j].getType())) continue;
                ox = this.children[j].getPosX();
                oy = this.children[j].getPosY();
                dx = Math.abs(px - ox);
                dy = Math.abs(py - oy);
                // A candidate counts as left only when it lies strictly to the left and farther
                // across than down (dy < dx). The nearest one wins, ties keep the earlier index,
                // and -1 means none. Example: from (100,100), (40,120) qualifies, but (90,150)
                // does not.
                if (ox >= px || dy >= dx) continue;
                // Offsets are shifted into 8 fractional bits before FixedMath.distance.
                dist = FixedMath.distance(dx << 8, dy << 8);
                if (dist >= leftDist) continue;
                leftDist = dist;
                leftIdx = j;
            }
            current.setFrameId(0, leftIdx);
            Widget current1 = this.children[i];
            int rightDist = Integer.MAX_VALUE;
            int rightIdx = -1;
            for (j = 0; j < this.childCount; j++) {
                if (j == i || !isSelectable(this.children[j].getType())) continue;
                ox = this.children[j].getPosX();
                oy = this.children[j].getPosY();
                dx = Math.abs(px - ox);
                dy = Math.abs(py - oy);
                // The mirror of the left test: strictly to the right and more horizontal than
                // vertical.
                if (ox <= px || dy >= dx) continue;
                dist = FixedMath.distance(dx << 8, dy << 8);
                if (dist >= rightDist) continue;
                rightDist = dist;
                rightIdx = j;
            }
            current1.setFrameId(1, rightIdx);
            Widget current2 = this.children[i];
            int upDist = Integer.MAX_VALUE;
            int upIdx = -1;
            for (j = 0; j < this.childCount; j++) {
                if (j == i || !isSelectable(this.children[j].getType())) continue;
                ox = this.children[j].getPosX();
                oy = this.children[j].getPosY();
                dx = Math.abs(px - ox);
                dy = Math.abs(py - oy);
                // Up and down swap the roles: the candidate must be strictly above and farther
                // down than across (dx < dy).
                if (oy >= py || dx >= dy) continue;
                dist = FixedMath.distance(dx << 8, dy << 8);
                if (dist >= upDist) continue;
                upDist = dist;
                upIdx = j;
            }
            current2.setFrameId(2, upIdx);
            Widget current3 = this.children[i];
            int downDist = Integer.MAX_VALUE;
            int downIdx = -1;
            for (j = 0; j < this.childCount; j++) {
                if (j == i || !isSelectable(this.children[j].getType())) continue;
                ox = this.children[j].getPosX();
                oy = this.children[j].getPosY();
                dx = Math.abs(px - ox);
                dy = Math.abs(py - oy);
                if (oy <= py || dx >= dy) continue;
                dist = FixedMath.distance(dx << 8, dy << 8);
                if (dist >= downDist) continue;
                downDist = dist;
                downIdx = j;
            }
            current3.setFrameId(3, downIdx);
        }
        // After linking, focus goes to the first selectable child if nothing is focused yet.
        if (this.focused == null) {
            for (int i = 0; i < this.childCount; i++) {
                if (this.children[i] != null && isSelectable(this.children[i].getType())) {
                    this.setFocus(this.children[i]);
                    break;
                }
            }
        }
    }
}
