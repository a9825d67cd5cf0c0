/*
 * Holds a fixed-capacity list of Actor children inside a rectangular viewport, with optional
 * horizontal and vertical fling scrolling. Children sit in content coordinates; pressAt,
 * handleDrag and releaseAt turn screen points into content points by subtracting the container
 * origin and adding the scroll offset, and draw does the reverse. Children of type 14 wrap nested
 * containers, which receive raw screen coordinates. A drag of more than 8 pixels on a scrollable
 * axis turns a press into a scroll and cancels child presses. linkFocusNeighbors builds
 * directional neighbour links that handleKey follows, and layoutChildren recentres children and
 * resizes the scrollable range.
 */
package app.ui2;

import app.effects.FlingScroller;
import app.effects.LayoutUtil;
import app.effects.SoundEffects;
import support.util.ResettingDeadlineHandle;

public final class LayoutContainer {
    private Actor[] children;
    private int capacity;
    private int childCount;

    /**
     * 0 makes advance do nothing and hides draw unless flag 8 is set; only 2 accepts touch input,
     * and entering 2 calls onShow on each child.
     */
    private int state;
    /**
     * Bit 1 enables horizontal scrolling, 2 vertical, 4 stops pressAt from claiming touches no
     * child took, 8 draws even in state 0, 16 draws a background, and 64 picks the grid over the
     * frame for it.
     */
    private int flags;

    private int x;
    private int y;
    private int width;
    private int height;

    private int layoutMode;

    private int contentWidth;
    private int contentHeight;

    private int scrollX;
    private int scrollY;

    private boolean pressed;
    private boolean dragging;

    private int dragOriginX;
    private int dragOriginY;

    /**
     * Content size minus viewport size per axis; negative when content is smaller, and the range
     * given to each FlingScroller.
     */
    private int overflowX;
    private int overflowY;

    private Actor focused;

    private ClipRegion clip;

    private FlingScroller hScroller;
    private ScrollBar hBar;
    private FlingScroller vScroller;
    private ScrollBar vBar;

    public LayoutContainer(int capacity, int x, int y, int width, int height, int contentW, int contentH, int flags) {
        this.children = new Actor[capacity];
        this.capacity = capacity;
        this.childCount = 0;
        this.state = 0;
        this.flags = flags;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.layoutMode = 0;

        // A zero content size on either axis makes the content match the viewport, so both
        // overflows start at 0.
        if (contentW == 0 || contentH == 0) {
            this.contentWidth = this.width;
            this.contentHeight = this.height;
        } else {
            this.contentWidth = contentW;
            this.contentHeight = contentH;
        }

        this.scrollX = 0;
        this.scrollY = 0;

        this.overflowX = this.contentWidth - this.width;
        this.overflowY = this.contentHeight - this.height;

        this.pressed = false;
        this.dragging = false;

        this.clip = new ClipRegion();

        if ((this.flags & 1) != 0) {
            this.hScroller = new FlingScroller(this.overflowX);
            this.hBar = new ScrollBar(true);
        }

        if ((this.flags & 2) != 0) {
            this.vScroller = new FlingScroller(this.overflowY);
            this.vBar = new ScrollBar(false);
        }
    }

    /**
     * Cancels a press held by the old focus before moving focus, then scrolls the new one into
     * view.
     */
    private void setFocus(Actor actor) {
        if (this.focused != null) {
            if (this.focused.isPressed()) {
                this.focused.cancelPress();
            }
            this.focused.setFocused(false);
        }

        this.focused = actor;

        if (this.focused != null) {
            this.focused.setFocused(true);
            keepFocusVisible();
        }
    }

    /**
     * Low nibble 1 adds half the width to x, 3 subtracts it; high nibble 16 and 48 do the same for
     * y with the height; other values keep the point. E.g. width 100 at x 200 with align 1 gives x
     * 250.
     */
    public static void alignChild(Actor child, int x, int y, int align) {
        switch (align & 0xF) {
            case 1:
                x += child.getWidth() >> 1;
                break;
            case 3:
                x -= child.getWidth() >> 1;
                break;
        }

        switch (align & 0xF0) {
            case 16:
                y += child.getHeight() >> 1;
                break;
            case 48:
                y -= child.getHeight() >> 1;
                break;
        }

        child.setPosition(x, y);
        child.setAlign(align);
    }

    /**
     * Only these eight type values take part in focus links and default focus.
     */
    private static boolean isInteractiveType(int type) {
        return type == 6 || type == 1 || type == 4 || type == 2
                || type == 11 || type == 5 || type == 12 || type == 7;
    }

    /**
     * Only the vertical axis is corrected, using the focused child's centre plus and minus half
     * its height. E.g. height 300, position 0, child at y 350 with height 40: bottom 370 exceeds
     * 300, so the scroller is sent to 70, shifted left 16 bits.
     */
    private void keepFocusVisible() {
        if ((this.flags & 3) == 0 || this.vScroller == null
                || this.focused == null) {
            return;
        }

        int top = this.focused.getY() - (this.focused.getHeight() >> 1);
        int bottom = this.focused.getY() + (this.focused.getHeight() >> 1);

        int scrollPos = this.vScroller.getPosition();
        int scrollEnd = this.height + scrollPos;

        if (scrollPos > top) {
            this.vScroller.scrollTo(top << 16);
        }

        if (scrollEnd < bottom) {
            this.vScroller.scrollTo(bottom - this.height << 16);
        }
    }

    public final int getX() {
        return this.x;
    }

    public final void setState(int newState) {
        if (this.state != newState) {
            this.state = newState;
            if (this.state == 2) {
                for (int i = 0; i < this.childCount; i++) {
                    this.children[i].onShow();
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
     * When full the child is neither stored nor aligned and false is returned.
     */
    public final boolean addChild(Actor child, int x, int y, int align) {
        if (this.childCount < this.capacity) {
            this.children[this.childCount++] = child;
            alignChild(child, x, y, align);
            return true;
        }
        return false;
    }

    /**
     * Widens every child of the given type to the widest one, shifting each by half the added
     * width in the direction its alignment used, so an aligned edge stays put.
     */
    public final void layoutGroupByType(int type) {
        int maxWidth = 0;
        for (int i = 0; i < this.childCount; i++) {
            if (this.children[i].getType() == type
                    && this.children[i].getWidth() > maxWidth) {
                maxWidth = this.children[i].getWidth();
            }
        }

        for (int i = 0; i < this.childCount; i++) {
            if (this.children[i].getType() == type) {
                int delta = maxWidth - this.children[i].getWidth();
                this.children[i].setWidth(maxWidth);

                int cx = this.children[i].getX();
                int cy = this.children[i].getY();

                switch (this.children[i].getAlign() & 0xF) {
                    case 1:
                        cx += delta >> 1;
                        break;
                    case 3:
                        cx -= delta >> 1;
                        break;
                }

                this.children[i].setPosition(cx, cy);
            }
        }
    }

    /**
     * The bounds test uses screen coordinates. The first press stores the origin relative to the
     * container and starts both scrollers; a repeat press while pressed keeps the old origin, so
     * children are hit-tested at it rather than at the new point.
     */
    public final boolean pressAt(int x, int y) {
        if (this.state != 2 || x < this.x || x >= this.x + this.width
                || y < this.y || y >= this.y + this.height) {
            return false;
        }

        if (!this.pressed) {
            if ((this.flags & 4) == 0) {
                this.pressed = true;
            }

            this.dragOriginX = x - this.x;
            this.dragOriginY = y - this.y;

            if (this.hScroller != null) {
                this.hScroller.startDrag(this.dragOriginX);
                this.hBar.resetFadeTimer();
            }

            if (this.vScroller != null) {
                this.vScroller.startDrag(this.dragOriginY);
                this.vBar.resetFadeTimer();
            }
        }

        int sx = this.dragOriginX + this.scrollX;
        int sy = this.dragOriginY + this.scrollY;

        for (int i = 0; i < this.childCount; i++) {
            if (this.children[i].getType() != 14) {
                if (this.children[i].pressAt(sx, sy)) {
                    this.pressed = true;
                    return true;
                }
            } else if (this.children[i].contains(sx, sy)) {
                this.children[i].getContainer().pressAt(x, y);
            }
        }

        // When no child takes the press, the container still claims it unless flag 4 is set.
        return (this.flags & 4) == 0;
    }

    public final int getWidth() {
        return this.width;
    }

    /**
     * Scroll positions are copied from the scrollers every step, so scrollX and scrollY only
     * change here and in clearChildren.
     */
    public final void advance(int dt) {
        if (this.state == 0) {
            return;
        }

        if (this.hScroller != null) {
            this.hScroller.step(dt);
            this.scrollX = this.hScroller.getPosition();
            this.hBar.updateThumbPosition(this.scrollX);
            this.hBar.tickFade(dt);
        }

        if (this.vScroller != null) {
            this.vScroller.step(dt);
            this.scrollY = this.vScroller.getPosition();
            this.vBar.updateThumbPosition(this.scrollY);
            this.vBar.tickFade(dt);
        }

        for (int i = 0; i < this.childCount; i++) {
            this.children[i].update(dt);
        }
    }

    public final boolean handleDrag(int x, int y) {
        if (this.state != 2 || !this.pressed) {
            return false;
        }

        int lx = x - this.x;
        int ly = y - this.y;

        // a move of more than 8 pixels turns the press into a scroll
        if (!this.dragging && (this.flags & 3) != 0) {
            if ((this.flags & 1) != 0 && Math.abs(this.dragOriginX - lx) > 8) {
                this.dragging = true;
            } else if ((this.flags & 2) != 0 && Math.abs(this.dragOriginY - ly) > 8) {
                this.dragging = true;
            }

            if (this.dragging) {
                for (int i = 0; i < this.childCount; i++) {
                    this.children[i].cancelPress();
                }
            }
        }

        // Until a scroll starts, moves go to children, and the first non-nested child that takes
        // the move ends the call.
        if (!this.dragging) {
            int sx = lx + this.scrollX;
            int sy = ly + this.scrollY;

            for (int i = 0; i < this.childCount; i++) {
                if (this.children[i].getType() != 14) {
                    if (this.children[i].handleDrag(sx, sy)) {
                        return true;
                    }
                } else {
                    this.children[i].getContainer().handleDrag(x, y);
                }
            }
        } else {
            if ((this.flags & 1) != 0 && this.hScroller != null) {
                this.hScroller.dragTo(lx);
                this.hBar.resetFadeTimer();
            }

            if ((this.flags & 2) != 0 && this.vScroller != null) {
                this.vScroller.dragTo(ly);
                this.vBar.resetFadeTimer();
            }
        }

        // Always true at this point, since the method returned early when not pressed.
        return this.pressed;
    }

    public final int getHeight() {
        return this.height;
    }

    public final boolean isActionPressed(int action) {
        return action == 4 && this.focused != null ? this.focused.isActionHeld() : false;
    }

    /**
     * Without a scroll, the release goes to children until one accepts; after a scroll, the
     * scrollers settle instead. Both flags are cleared either way, and the return value is always
     * true here.
     */
    public final boolean releaseAt(int x, int y) {
        if (this.state != 2 || !this.pressed) {
            return false;
        }

        int lx = x - this.x;
        int ly = y - this.y;

        boolean eat = this.pressed;

        if (!this.dragging) {
            int sx = lx + this.scrollX;
            int sy = ly + this.scrollY;

            for (int i = 0; i < this.childCount; i++) {
                if (this.children[i].getType() != 14) {
                    if (this.children[i].releaseAt(sx, sy)) {
                        break;
                    }
                } else {
                    this.children[i].getContainer().releaseAt(x, y);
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

        this.pressed = false;
        this.dragging = false;

        return eat;
    }

    public final int getFlags() {
        return this.flags;
    }

    /**
     * Directions 0 to 3 follow the links made by linkFocusNeighbors, as indexes into this
     * container's children, and play a sound when focus moves; 4 activates the focused child and
     * returns its result. Any other value does nothing.
     */
    public final boolean handleKey(int dir) {
        if (this.focused == null) {
            return false;
        }

        switch (dir) {
            case 0:
                if (this.focused.hasNeighbor(0)) {
                    setFocus(this.children[this.focused.getNeighbor(0)]);
                    SoundEffects.startSoundFull(43);
                }
                break;
            case 1:
                if (this.focused.hasNeighbor(1)) {
                    setFocus(this.children[this.focused.getNeighbor(1)]);
                    SoundEffects.startSoundFull(43);
                }
                break;
            case 2:
                if (this.focused.hasNeighbor(2)) {
                    setFocus(this.children[this.focused.getNeighbor(2)]);
                    SoundEffects.startSoundFull(43);
                }
                break;
            case 3:
                if (this.focused.hasNeighbor(3)) {
                    setFocus(this.children[this.focused.getNeighbor(3)]);
                    SoundEffects.startSoundFull(43);
                }
                break;
            case 4:
                return this.focused.activate();
        }

        return false;
    }

    public final void setNeedsLayout() {
        this.layoutMode = 1;
    }

    /**
     * Depth first in child order, descending into nested containers, and returns the first
     * focusable child found, or null.
     */
    public final Actor findFocusable() {
        for (int i = 0; i < this.childCount; i++) {
            if (this.children[i].getType() != 14) {
                if (this.children[i].isFocusable()) {
                    return this.children[i];
                }
            } else {
                Actor result = this.children[i].getContainer().findFocusable();
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Takes the bounding box of all children, centres plus and minus half heights, and moves
     * everyone so the box is centred in the content height. E.g. content 400 and a box from 50 to
     * 150 give offset (300 >> 1) - 50 = 100.
     */
    public final void centerChildrenVertically() {
        int maxY = 0;
        int minY = 16777215;

        for (int i = 0; i < this.childCount; i++) {
            int cy = this.children[i].getY();
            int half = this.children[i].getHeight() >> 1;

            if (cy + half > maxY) {
                maxY = cy + half;
            }

            if (cy - half < minY) {
                minY = cy - half;
            }
        }

        int offset = (this.contentHeight - (maxY - minY) >> 1) - minY;

        for (int i = 0; i < this.childCount; i++) {
            this.children[i].setPosition(this.children[i].getX(),
                    this.children[i].getY() + offset);
        }
    }

    /**
     * Measures the children's span on both axes, sets content size to at least the viewport,
     * resets scrollers and bars to the new overflow, then centres children horizontally and
     * vertically in the content.
     */
    public final void layoutChildren() {
        int maxX = 0;
        int minX = 16777215;

        for (int i = 0; i < this.childCount; i++) {
            int cx = this.children[i].getX();
            int half = this.children[i].getWidth() >> 1;

            if (cx + half > maxX) {
                maxX = cx + half;
            }

            if (cx - half < minX) {
                minX = cx - half;
            }
        }

        int spanX = maxX - minX;

        int maxY = 0;
        int minY = 16777215;

        for (int i = 0; i < this.childCount; i++) {
            int cy = this.children[i].getY();
            int half = this.children[i].getHeight() >> 1;

            if (cy + half > maxY) {
                maxY = cy + half;
            }

            if (cy - half < minY) {
                minY = cy - half;
            }
        }

        int spanY = maxY - minY;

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

        // Overflow uses the raw span, so it is negative when the children fit in the viewport.
        this.overflowX = spanX - this.width;
        this.overflowY = spanY - this.height;

        if (this.hScroller != null) {
            this.hScroller.reset(this.overflowX);
            this.hBar.setRange(spanX, this.width);
        }

        if (this.vScroller != null) {
            this.vScroller.reset(this.overflowY);
            this.vBar.setRange(spanY, this.height);
        }

        maxX = 0;
        minX = 16777215;

        for (int i = 0; i < this.childCount; i++) {
            int cx = this.children[i].getX();
            int half = this.children[i].getWidth() >> 1;

            if (cx + half > maxX) {
                maxX = cx + half;
            }

            if (cx - half < minX) {
                minX = cx - half;
            }
        }

        int offset = (this.contentWidth - (maxX - minX) >> 1) - minX;

        for (int i = 0; i < this.childCount; i++) {
            this.children[i].setPosition(this.children[i].getX() + offset,
                    this.children[i].getY());
        }

        centerChildrenVertically();
    }

    /**
     * Reports the press state, which is true from a claimed press until release, not only during a
     * scroll.
     */
    public final boolean isDragging() {
        return this.pressed;
    }

    /**
     * After children refresh, scroll positions are clamped, bars are shown again and focus is
     * scrolled back into view.
     */
    public final void refresh() {
        for (int i = 0; i < this.childCount; i++) {
            this.children[i].refresh();
        }

        if (this.hScroller != null) {
            this.hScroller.clampPosition();
            this.hBar.resetFadeTimer();
        }

        if (this.vScroller != null) {
            this.vScroller.clampPosition();
            this.vBar.resetFadeTimer();
        }

        keepFocusVisible();
    }

    /**
     * Scrollers keep their position and range; only the cached offsets are zeroed until the next
     * advance.
     */
    public final void clearChildren() {
        for (int i = 0; i < this.childCount; i++) {
            this.children[i] = null;
        }

        this.childCount = 0;
        setFocus(null);
        this.scrollX = 0;
        this.scrollY = 0;
    }

    /**
     * Children are drawn under the container's clip at an origin shifted by the scroll offset;
     * bars are drawn after the clip is restored, below and right of the viewport.
     */
    public final void draw() {
        if (this.state == 0 && (this.flags & 8) == 0) {
            return;
        }

        if ((this.flags & 16) != 0) {
            if ((this.flags & 64) == 0) {
                LayoutUtil.drawFrame(this.x, this.y, this.width, this.height, 5);
            } else {
                LayoutUtil.drawGrid(this.layoutMode, this.x, this.y, this.width,
                        this.height);
            }
        }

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

    // for each interactive child, link the nearest interactive child in each of the four directions
    public final void linkFocusNeighbors() {
        for (int i = 0; i < this.childCount; i++) {
            if (this.children[i] == null
                    || !isInteractiveType(this.children[i].getType())) {
                continue;
            }

            int ix = this.children[i].getX();
            int iy = this.children[i].getY();

            Actor cur = this.children[i];
            int bestDist = Integer.MAX_VALUE;
            int bestIdx = -1;

            for (int j = 0; j < this.childCount; j++) {
                if (j == i || !isInteractiveType(this.children[j].getType())) {
                    continue;
                }

                int nx = this.children[j].getX();
                int ny = this.children[j].getY();
                int dx = Math.abs(ix - nx);
                int dy = Math.abs(iy - ny);

                if (nx < ix && dy < dx) {
                    // Deltas are shifted left 8 bits before the magnitude is taken, and only their
                    // order matters here.
                    int dist = ResettingDeadlineHandle.fixedMagnitude(dx << 8, dy << 8);
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestIdx = j;
                    }
                }
            }

            cur.setNeighbor(0, bestIdx);

            cur = this.children[i];
            bestDist = Integer.MAX_VALUE;
            bestIdx = -1;

            for (int j = 0; j < this.childCount; j++) {
                if (j == i || !isInteractiveType(this.children[j].getType())) {
                    continue;
                }

                int nx = this.children[j].getX();
                int ny = this.children[j].getY();
                int dx = Math.abs(ix - nx);
                int dy = Math.abs(iy - ny);

                if (nx > ix && dy < dx) {
                    int dist = ResettingDeadlineHandle.fixedMagnitude(dx << 8, dy << 8);
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestIdx = j;
                    }
                }
            }

            cur.setNeighbor(1, bestIdx);

            cur = this.children[i];
            bestDist = Integer.MAX_VALUE;
            bestIdx = -1;

            for (int j = 0; j < this.childCount; j++) {
                if (j == i || !isInteractiveType(this.children[j].getType())) {
                    continue;
                }

                int nx = this.children[j].getX();
                int ny = this.children[j].getY();
                int dx = Math.abs(ix - nx);
                int dy = Math.abs(iy - ny);

                if (ny < iy && dx < dy) {
                    int dist = ResettingDeadlineHandle.fixedMagnitude(dx << 8, dy << 8);
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestIdx = j;
                    }
                }
            }

            cur.setNeighbor(2, bestIdx);

            cur = this.children[i];
            bestDist = Integer.MAX_VALUE;
            bestIdx = -1;

            for (int j = 0; j < this.childCount; j++) {
                if (j == i || !isInteractiveType(this.children[j].getType())) {
                    continue;
                }

                int nx = this.children[j].getX();
                int ny = this.children[j].getY();
                int dx = Math.abs(ix - nx);
                int dy = Math.abs(iy - ny);

                if (ny > iy && dx < dy) {
                    int dist = ResettingDeadlineHandle.fixedMagnitude(dx << 8, dy << 8);
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestIdx = j;
                    }
                }
            }

            cur.setNeighbor(3, bestIdx);
        }

        // When nothing has focus, the first interactive child gets it, which also scrolls it into
        // view.
        if (this.focused == null) {
            for (int i = 0; i < this.childCount; i++) {
                if (this.children[i] != null && isInteractiveType(this.children[i].getType())) {
                    setFocus(this.children[i]);
                    break;
                }
            }
        }
    }
}
