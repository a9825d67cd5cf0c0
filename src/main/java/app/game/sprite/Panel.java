/*
 * Holds a fixed-capacity list of Sprite children in a rectangle on screen, with optional scrolling
 * on either axis, touch and key input, focus and layout helpers. A touch gesture runs pressAt,
 * then dragTo, then release. Each move before an 8-pixel threshold goes to the children; past it
 * the gesture drives the Scrollers instead. updateScroll copies scroller offsets into
 * scrollX/scrollY, which paint uses to shift the children and touch handling uses to map points
 * into content space. linkNeighbours stores each focusable child's nearest neighbour in four
 * directions, and handleKey moves the selection along those links. mode gates the panel: mode 0
 * skips updates and painting, and only mode 2 accepts touches.
 */
package app.game.sprite;

import app.game.FixedMath;
import app.render.Painter;
import app.render.Scroller;
import app.render.SoundGroups;

public final class Panel {

    private boolean pressed;
    private boolean dragging;
    // Bits 1/2: horizontal/vertical scrolling, 4: do not consume touches itself, 8: paint while inactive,
    // 0x10: draw background, 0x40: grid background instead of a border box.
    private int flags;
    /**
     * Entries 0 to childCount-1 are in use, and the array size, capacity, never changes.
     */
    private Sprite[] children;
    private int capacity;
    private int childCount;
    /**
     * Mode 0 is inert, and switching to mode 2 restarts every child and enables touch handling.
     */
    private int mode;
    private int left;
    private int top;
    private int width;
    private int height;
    /**
     * backgroundStyle is passed to Painter.drawGrid and set to 1 by invalidate.
     */
    private int backgroundStyle;
    /**
     * These are the touch start point relative to left/top, taken on the first pressAt of a
     * gesture.
     */
    private int touchStartX;
    private int touchStartY;
    private int contentWidth;
    private int contentHeight;
    private int maxScrollX;
    private int maxScrollY;
    /**
     * Both are content-space offsets copied from the scrollers in updateScroll; paint subtracts
     * them and the touch handlers add them.
     */
    private int scrollX;
    private int scrollY;
    private Scroller scrollerX;
    private ScrollBar scrollBarX;
    private Scroller scrollerY;
    private ScrollBar scrollBarY;
    /**
     * selected is the child with key focus, or null. Its slots hold indices into children.
     */
    private Sprite selected;
    private ClipRect clipRect;

    public Panel() {
    }

    public Panel(int capacity, int x, int y, int width, int height, int contentWidth, int contentHeight, int flags) {
        children = new Sprite[capacity];
        this.capacity = capacity;
        childCount = 0;
        mode = 0;
        this.flags = flags;
        left = x;
        top = y;
        this.width = width;
        this.height = height;
        backgroundStyle = 0;
        // The content size is used only when both values are nonzero. Otherwise it equals the view
        // size, so a panel built with (0, 600) gets width x height content and a max scroll of 0.
        if (contentWidth != 0 && contentHeight != 0) {
            this.contentWidth = contentWidth;
            this.contentHeight = contentHeight;
        } else {
            this.contentWidth = width;
            this.contentHeight = this.height;
        }

        scrollX = 0;
        scrollY = 0;
        maxScrollX = this.contentWidth - width;
        maxScrollY = this.contentHeight - this.height;
        pressed = false;
        dragging = false;
        clipRect = new ClipRect();
        // A Scroller and ScrollBar exist only for axes enabled in flags, so every use checks them
        // for null. Bars stay hidden until layoutAll gives them a range.
        if ((this.flags & 1) != 0) {
            scrollerX = new Scroller(maxScrollX);
            scrollBarX = new ScrollBar(true);
        }

        if ((this.flags & 2) != 0) {
            scrollerY = new Scroller(maxScrollY);
            scrollBarY = new ScrollBar(false);
        }
    }

    /**
     * Moves focus to sprite, or clears it when sprite is null. An active previous selection has
     * its flag cleared first, and a new selection is scrolled into view.
     */
    private void select(Sprite sprite) {
        if (selected != null) {
            Sprite previous = selected;
            if (previous.isActive()) {
                previous.clearFlag();
            }

            selected.setFocused(false);
        }

        selected = sprite;
        if (selected != null) {
            selected.setFocused(true);
            this.scrollToSelected();
        }
    }

    /**
     * The low nibble of alignment moves x by half the sprite width (1 adds, 3 subtracts), and the
     * high nibble does the same for y (16 adds, 48 subtracts). For example, width 40 at x 100 with
     * nibble 1 gives x 120. The alignment is kept as the tag so layoutRow can keep the same
     * anchor.
     */
    public static void placeChild(Sprite sprite, int x, int y, int alignment) {
        switch (alignment & 15) {
            case 1:
                x += sprite.getWidth() >> 1;
                break;
            case 2:
            default:
                break;
            case 3:
                x -= sprite.getWidth() >> 1;
        }

        switch (alignment & 240) {
            case 16:
                y += sprite.getHeight() >> 1;
                break;
            case 32:
            default:
                break;
            case 48:
                y -= sprite.getHeight() >> 1;
        }

        sprite.setPosition(x, y);
        sprite.setTag(alignment);
    }

    /**
     * Eight sprite types can take focus and keyboard links: 1, 2, 4, 5, 6, 7, 11 and 12.
     */
    private static boolean isFocusable(int spriteType) {
        return spriteType == 6
                || spriteType == 1
                || spriteType == 4
                || spriteType == 2
                || spriteType == 11
                || spriteType == 5
                || spriteType == 12
                || spriteType == 7;
    }

    /**
     * Only the vertical axis is adjusted, and a child's y is its centre. With height 200, view top
     * 0 and a 40-high child at y 250, the bottom edge 270 lies below 200. The view then moves so
     * that it ends at the child's bottom edge. Positions are given to setPosition shifted left by
     * 16, while getOffset is read unshifted.
     */
    private void scrollToSelected() {
        if ((flags & 3) != 0
                && scrollerY != null
                && selected != null) {
            int selectedTop = selected.getY() - (selected.getHeight() >> 1);
            int selectedBottom = selected.getY() + (selected.getHeight() >> 1);
            int viewTop = scrollerY.getOffset();
            int viewBottom = viewTop + height;
            if (viewTop > selectedTop) {
                scrollerY.setPosition(selectedTop << 16);
            }

            if (viewBottom < selectedBottom) {
                // The shift binds looser than the subtraction, so this is (selectedBottom -
                // height) << 16.
                scrollerY.setPosition(selectedBottom - height << 16);
            }
        }
    }

    public final int getX() {
        return left;
    }

    /**
     * Setting the same mode again does nothing, so children restart only when the mode actually
     * changes to 2.
     */
    public final void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            if (this.mode == 2) {
                for (int index = 0; index < childCount; ++index) {
                    children[index].restart();
                }
            }
        }
    }

    public final void setPosition(int x, int y) {
        left = x;
        top = y;
    }

    public final int getY() {
        return top;
    }

    /**
     * Makes every child of spriteType as wide as the widest one and moves it by half its growth
     * according to its stored alignment tag. With widths 60 and 100, the 60-wide child grows by 40
     * and, under tag nibble 1, moves right by 20.
     */
    public final void layoutRow(int spriteType) {
        int maxWidth = 0;

        int index;
        for (index = 0; index < childCount; ++index) {
            if (children[index].getType() == spriteType && children[index].getWidth() > maxWidth) {
                maxWidth = children[index].getWidth();
            }
        }

        for (index = 0; index < childCount; ++index) {
            if (children[index].getType() == spriteType) {
                int growth = maxWidth - children[index].getWidth();
                children[index].setScaleX(maxWidth);
                int childX = children[index].getX();
                int childY = children[index].getY();
                switch (children[index].getTag() & 15) {
                    case 1:
                        childX += growth >> 1;
                        break;
                    case 2:
                    default:
                        break;
                    case 3:
                        childX -= growth >> 1;
                }

                children[index].setPosition(childX, childY);
            }
        }
    }

    /**
     * Returns false outside the rectangle or unless mode is 2. Later calls within the same gesture
     * reuse the first touch point, so children are always hit-tested at the start point, not at
     * the new x, y.
     */
    public final boolean pressAt(int x, int y) {
        if (mode != 2 || x < left || x >= left + width || y < top || y >= top + height) {
            return false;
        } else {
            if (!pressed) {
                // With flag 4 the panel doesn't mark itself pressed. It becomes pressed only when
                // a child takes the touch, and it returns false otherwise so the caller can pass
                // the touch on.
                if ((flags & 4) == 0) {
                    pressed = true;
                }

                touchStartX = x - left;
                touchStartY = y - top;
                if (scrollerX != null) {
                    scrollerX.beginDrag(touchStartX);
                    scrollBarX.resetFadeTimer();
                }

                if (scrollerY != null) {
                    scrollerY.beginDrag(touchStartY);
                    scrollBarY.resetFadeTimer();
                }
            }

            int contentX = touchStartX + scrollX;
            int contentY = touchStartY + scrollY;

            for (int index = 0; index < childCount; ++index) {
                if (children[index].getType() != 14) {
                    // The first child that handles the touch ends the search and marks the panel
                    // pressed.
                    if (children[index].handleTouch(contentX, contentY)) {
                        pressed = true;
                        return true;
                    }
                } else if (children[index].isInside(contentX, contentY)) {
                    // Type 14 holds a nested panel, which takes screen coordinates.
                    children[index].getBoard().pressAt(x, y);
                }
            }

            return (flags & 4) == 0;
        }
    }

    /**
     * Returns false and leaves the sprite unplaced when the panel is full.
     */
    public final boolean addChild(Sprite sprite, int x, int y, int alignment) {
        if (childCount < capacity) {
            children[childCount++] = sprite;
            placeChild(sprite, x, y, alignment);
            return true;
        } else {
            return false;
        }
    }

    public final int getWidth() {
        return width;
    }

    /**
     * Each scroller is updated before its offset is read, so scrollX/scrollY and the bar thumb
     * follow this tick's motion. Mode 0 skips scrolling and child updates entirely.
     */
    public final void updateScroll(int delta) {
        if (mode != 0) {
            if (scrollerX != null) {
                scrollerX.update(delta);
                scrollX = scrollerX.getOffset();
                scrollBarX.updateOffset(scrollX);
                scrollBarX.fade(delta);
            }

            if (scrollerY != null) {
                scrollerY.update(delta);
                scrollY = scrollerY.getOffset();
                scrollBarY.updateOffset(scrollY);
                scrollBarY.fade(delta);
            }

            for (int index = 0; index < childCount; ++index) {
                children[index].update(delta);
            }
        }
    }

    /**
     * Returns false unless mode is 2 and a press began on this panel. A drag starts once the touch
     * moves more than 8 pixels along an enabled axis, with the horizontal axis tested first. From
     * then on every child has clearFlag called and the moves go to the scrollers.
     */
    public final boolean dragTo(int x, int y) {
        if (mode == 2 && pressed) {
            int localX = x - left;
            int localY = y - top;
            if (!dragging && (flags & 3) != 0) {
                if ((flags & 1) != 0 && Math.abs(touchStartX - localX) > 8) {
                    dragging = true;
                } else if ((flags & 2) != 0 && Math.abs(touchStartY - localY) > 8) {
                    dragging = true;
                }

                if (dragging) {
                    for (int index = 0; index < childCount; ++index) {
                        children[index].clearFlag();
                    }
                }
            }

            if (!dragging) {
                int contentX = localX + scrollX;
                int contentY = localY + scrollY;

                // Before the threshold, moves go to each child's handleRelease in content
                // coordinates until one returns true. Nested panels get the screen coordinates.
                for (int index = 0; index < childCount; ++index) {
                    if (children[index].getType() != 14) {
                        if (children[index].handleRelease(contentX, contentY)) {
                            return true;
                        }
                    } else {
                        children[index].getBoard().dragTo(x, y);
                    }
                }
            } else {
                if ((flags & 1) != 0 && scrollerX != null) {
                    scrollerX.dragTo(localX);
                    scrollBarX.resetFadeTimer();
                }

                if ((flags & 2) != 0 && scrollerY != null) {
                    scrollerY.dragTo(localY);
                    scrollBarY.resetFadeTimer();
                }
            }

            // pressed is always true at this point, so any move inside a gesture reports as
            // handled.
            return pressed;
        } else {
            return false;
        }
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Only key 4, the action key, is passed to the focused child; any other key, or no focus,
     * gives false.
     */
    public final boolean isSelectedActive(int key) {
        return key == 4 && selected != null ? selected.updateState() : false;
    }

    /**
     * Ends a gesture and returns whether it was pressed. Without a drag, the tap goes to the first
     * child whose tapAt accepts it, and any nested panels before that child also get the release.
     * After a drag, the scrollers settle instead. In both cases the pressed and dragging states
     * are cleared.
     */
    public final boolean release(int x, int y) {
        if (mode == 2 && pressed) {
            int localX = x - left;
            int localY = y - top;
            boolean wasPressed = pressed;
            if (!dragging) {
                int contentX = localX + scrollX;
                int contentY = localY + scrollY;

                for (int index = 0; index < childCount; ++index) {
                    if (children[index].getType() != 14) {
                        if (children[index].tapAt(contentX, contentY)) {
                            break;
                        }
                    } else {
                        children[index].getBoard().release(x, y);
                    }
                }
            } else {
                if (scrollerX != null) {
                    scrollerX.settle();
                }

                if (scrollerY != null) {
                    scrollerY.settle();
                }
            }

            pressed = false;
            dragging = false;
            return wasPressed;
        } else {
            return false;
        }
    }

    public final int getFlags() {
        return flags;
    }

    /**
     * Keys 0 to 3 move focus along slots 0 to 3, which linkNeighbours fills as left, right, up and
     * down, and play sound 43. They return false even when focus moves. Key 4 returns
     * selected.updateClick. A slot holds a child index, so it is valid only while the children
     * stay as they were when linkNeighbours ran.
     */
    public final boolean handleKey(int key) {
        if (selected == null) {
            return false;
        } else {
            switch (key) {
                case 0:
                    if (selected.hasSlot(0)) {
                        this.select(children[selected.getSlot(0)]);
                        SoundGroups.play(43);
                    }
                    break;
                case 1:
                    if (selected.hasSlot(1)) {
                        this.select(children[selected.getSlot(1)]);
                        SoundGroups.play(43);
                    }
                    break;
                case 2:
                    if (selected.hasSlot(2)) {
                        this.select(children[selected.getSlot(2)]);
                        SoundGroups.play(43);
                    }
                    break;
                case 3:
                    if (selected.hasSlot(3)) {
                        this.select(children[selected.getSlot(3)]);
                        SoundGroups.play(43);
                    }
                    break;
                case 4:
                    return selected.updateClick();
            }

            return false;
        }
    }

    public final void invalidate() {
        backgroundStyle = 1;
    }

    /**
     * Returns the first child whose consumeClick reports true, looking into nested panels
     * depth-first, or null. The outer loop runs only once.
     */
    public final Sprite getPressedChild() {
        int index = 0;

        while (true) {
            while (index < childCount) {
                if (children[index].getType() != 14) {
                    if (children[index].consumeClick()) {
                        return children[index];
                    }
                } else {
                    Sprite nested = children[index].getBoard().getPressedChild();
                    if (nested != null) {
                        return nested;
                    }
                }

                ++index;
            }

            return null;
        }
    }

    /**
     * Treats each child's y as its centre, measures the vertical span of all children and shifts
     * them so the span is centred in contentHeight. With contentHeight 400 and children spanning
     * 50 to 250, the shift is ((400 - 200) >> 1) - 50 = 50, giving 100 to 300.
     */
    public final void layoutCenterColumn() {
        int minY = 16777215;
        int maxY = 0;

        for (int index = 0; index < childCount; ++index) {
            int childY = children[index].getY();
            int halfHeight = children[index].getHeight() >> 1;
            if (childY + halfHeight > maxY) {
                maxY = childY + halfHeight;
            }

            if (childY - halfHeight < minY) {
                minY = childY - halfHeight;
            }
        }

        int shiftY = (contentHeight - (maxY - minY) >> 1) - minY;

        for (int index = 0; index < childCount; ++index) {
            children[index].setPosition(children[index].getX(), children[index].getY() + shiftY);
        }
    }

    /**
     * Measures the children's horizontal and vertical extents and makes the content size at least
     * the view size. It then sets the scroll ranges from the extents and gives the scrollers and
     * bars their new ranges. Finally it centres the children horizontally in contentWidth and then
     * vertically through layoutCenterColumn.
     */
    public final void layoutAll() {
        int minX = 16777215;
        int maxX = 0;

        for (int index = 0; index < childCount; ++index) {
            int childX = children[index].getX();
            int halfWidth = children[index].getWidth() >> 1;
            if (childX + halfWidth > maxX) {
                maxX = childX + halfWidth;
            }

            if (childX - halfWidth < minX) {
                minX = childX - halfWidth;
            }
        }

        int extentWidth = maxX - minX;
        int minY = 16777215;
        int maxY = 0;

        for (int index = 0; index < childCount; ++index) {
            int childY = children[index].getY();
            int halfHeight = children[index].getHeight() >> 1;
            if (childY + halfHeight > maxY) {
                maxY = childY + halfHeight;
            }

            if (childY - halfHeight < minY) {
                minY = childY - halfHeight;
            }
        }

        int extentHeight = maxY - minY;
        if (extentWidth < width) {
            contentWidth = width;
        } else {
            contentWidth = extentWidth;
        }

        if (extentHeight < height) {
            contentHeight = height;
        } else {
            contentHeight = extentHeight;
        }

        maxScrollX = extentWidth - width;
        maxScrollY = extentHeight - height;
        if (scrollerX != null) {
            scrollerX.setRange(maxScrollX);
            scrollBarX.setRange(extentWidth, width);
        }

        if (scrollerY != null) {
            scrollerY.setRange(maxScrollY);
            scrollBarY.setRange(extentHeight, height);
        }

        int rowMinX = 16777215;
        int rowMaxX = 0;

        for (int index = 0; index < childCount; ++index) {
            int childX = children[index].getX();
            int halfWidth = children[index].getWidth() >> 1;
            if (childX + halfWidth > rowMaxX) {
                rowMaxX = childX + halfWidth;
            }

            if (childX - halfWidth < rowMinX) {
                rowMinX = childX - halfWidth;
            }
        }

        // Centring works as in layoutCenterColumn: with contentWidth 400 and children spanning 20
        // to 220, shiftX = ((400 - 200) >> 1) - 20 = 80.
        int shiftX = (contentWidth - (rowMaxX - rowMinX) >> 1) - rowMinX;

        for (int index = 0; index < childCount; ++index) {
            children[index].setPosition(children[index].getX() + shiftX, children[index].getY());
        }

        this.layoutCenterColumn();
    }

    public final boolean isPressed() {
        return pressed;
    }

    /**
     * Resets every child, both scrollers and the bar fade timers, then scrolls the current
     * selection back into view.
     */
    public final void refresh() {
        for (int index = 0; index < childCount; ++index) {
            children[index].reset();
        }

        if (scrollerX != null) {
            scrollerX.reset();
            scrollBarX.resetFadeTimer();
        }

        if (scrollerY != null) {
            scrollerY.reset();
            scrollBarY.resetFadeTimer();
        }

        this.scrollToSelected();
    }

    /**
     * Entries are set to null so the panel holds no old sprites. Focus is cleared through select,
     * which also unfocuses the old selection.
     */
    public final void clearChildren() {
        for (int index = 0; index < childCount; ++index) {
            children[index] = null;
        }

        childCount = 0;
        this.select(null);
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * Painting happens only when mode is not 0 or when flag 8 is set. Children are drawn inside a
     * clip of the panel rectangle, offset by the scroll. The clip is restored before the bars,
     * which sit just below and just right of the panel, are drawn.
     */
    public final void paint() {
        if (mode != 0 || (flags & 8) != 0) {
            if ((flags & 16) != 0) {
                if ((flags & 64) == 0) {
                    Painter.drawBorderBox(left, top, width, height, 5);
                } else {
                    Painter.drawGrid(backgroundStyle, left, top, width, height);
                }
            }

            clipRect.clip(left, top, width, height);
            int originX = left - scrollX;
            int originY = top - scrollY;

            for (int index = 0; index < childCount; ++index) {
                children[index].draw(originX, originY);
            }

            clipRect.restore();
            if (scrollBarX != null) {
                scrollBarX.paint(left, top + height);
            }

            if (scrollBarY != null) {
                scrollBarY.paint(left + width, top);
            }
        }
    }

    /**
     * For each focusable child, each of the four directions stores the index of the nearest
     * focusable child inside that direction's 45-degree cone, or -1 if there is none. From (100,
     * 100), a child at (200, 150) has dx 100 and dy 50, so it is a right candidate, and one at
     * (120, 200) is a down candidate. Children on an exact diagonal, where dx equals dy, fall in
     * no direction.
     */
    public final void linkNeighbours() {
        for (int index = 0; index < childCount; ++index) {
            if (children[index] != null && isFocusable(children[index].getType())) {
                Sprite sprite = children[index];
                int x = sprite.getX();
                int y = sprite.getY();
                int bestLeftDist = Integer.MAX_VALUE;
                int bestLeftIndex = -1;

                for (int i = 0; i < childCount; ++i) {
                    if (i != index && isFocusable(children[i].getType())) {
                        int ix = children[i].getX();
                        int iy = children[i].getY();
                        int dx = Math.abs(x - ix);
                        int dy = Math.abs(y - iy);
                        if (ix < x && dy < dx) {
                            // Offsets are scaled by 256 before the distance call, presumably into
                            // the fixed-point form that FixedMath.hypotFixed takes.
                            int dist = FixedMath.hypotFixed(dx << 8, dy << 8);
                            if (dist < bestLeftDist) {
                                bestLeftDist = dist;
                                bestLeftIndex = i;
                            }
                        }
                    }
                }

                sprite.setSlot(0, bestLeftIndex);
                int bestRightDist = Integer.MAX_VALUE;
                int bestRightIndex = -1;

                for (int i = 0; i < childCount; ++i) {
                    if (i != index && isFocusable(children[i].getType())) {
                        int ix = children[i].getX();
                        int iy = children[i].getY();
                        int dx = Math.abs(x - ix);
                        int dy = Math.abs(y - iy);
                        if (ix > x && dy < dx) {
                            int dist = FixedMath.hypotFixed(dx << 8, dy << 8);
                            if (dist < bestRightDist) {
                                bestRightDist = dist;
                                bestRightIndex = i;
                            }
                        }
                    }
                }

                sprite.setSlot(1, bestRightIndex);
                int bestUpDist = Integer.MAX_VALUE;
                int bestUpIndex = -1;

                for (int i = 0; i < childCount; ++i) {
                    if (i != index && isFocusable(children[i].getType())) {
                        int ix = children[i].getX();
                        int iy = children[i].getY();
                        int dx = Math.abs(x - ix);
                        int dy = Math.abs(y - iy);
                        if (iy < y && dx < dy) {
                            int dist = FixedMath.hypotFixed(dx << 8, dy << 8);
                            if (dist < bestUpDist) {
                                bestUpDist = dist;
                                bestUpIndex = i;
                            }
                        }
                    }
                }

                sprite.setSlot(2, bestUpIndex);
                int bestDownDist = Integer.MAX_VALUE;
                int bestDownIndex = -1;

                for (int i = 0; i < childCount; ++i) {
                    if (i != index && isFocusable(children[i].getType())) {
                        int ix = children[i].getX();
                        int iy = children[i].getY();
                        int dx = Math.abs(x - ix);
                        int dy = Math.abs(y - iy);
                        if (iy > y && dx < dy) {
                            int dist = FixedMath.hypotFixed(dx << 8, dy << 8);
                            if (dist < bestDownDist) {
                                bestDownDist = dist;
                                bestDownIndex = i;
                            }
                        }
                    }
                }

                sprite.setSlot(3, bestDownIndex);
            }
        }

        // If nothing has focus, the first focusable child in list order gets it.
        if (selected == null) {
            for (int index = 0; index < childCount; ++index) {
                if (children[index] != null && isFocusable(children[index].getType())) {
                    this.select(children[index]);
                    break;
                }
            }
        }
    }
}
