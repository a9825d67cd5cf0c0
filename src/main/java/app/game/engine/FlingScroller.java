/*
 * Keeps a scroll offset in 16.16 fixed point as two values: position, the target moved by drags,
 * fling momentum and a spring back into 0..maxPosition, and scrollPosition, the shown value that
 * animate eases towards position. A gesture is beginDrag, then dragTo for each move, then
 * snapToPosition on release to turn the remaining lag into velocity, with animate run every tick.
 * With bit 0 of flags set and a zero range, drags and animation are ignored.
 */
package app.game.engine;

/**
 * Kinetic scroller in 16.16 fixed point: follows drags, rubber-bands past the
 * range ends and lets the displayed position ease towards the target.
 */
public final class FlingScroller {
    private int scrollPosition = 0;
    private int velocity;
    private int position;
    private int settleCount = 0;
    private int dragOrigin;
    private int startPosition;
    private int maxPosition;
    private boolean dragging;
    private int flags;

    public FlingScroller(int max) {
        this.maxPosition = max << 16;
        this.flags = 1;
        this.dragging = false;
    }

    private boolean hasNoRange() {
        return maxPosition == 0;
    }

    public final void snapToPosition() {
        if ((flags & 1) == 0 || !hasNoRange()) {
            // Release velocity is proportional to how far the shown value still lags the target: a
            // 10-pixel gap (655360) gives 655360*74>>12 = 11840.
            velocity = (int) (((position - scrollPosition) * 74L) >> 12);
            dragging = false;
        }
    }

    public final void setMaxPosition(int value) {
        if (value < 0) value = 0;
        settleCount = 0;
        // Position is not clamped here; animate's spring pulls it back if it now lies past the
        // end.
        maxPosition = value << 16;
    }

    public final int getScrollPosition() {
        return scrollPosition >> 16;
    }

    public final void beginDrag(int pos) {
        if ((flags & 1) != 0 && hasNoRange()) return;
        dragOrigin = pos << 16;
        startPosition = scrollPosition;
        position = scrollPosition;
        dragging = true;
    }

    public final void resetToBounds() {
        if (maxPosition < 0) {
            scrollPosition = maxPosition;
        } else {
            scrollPosition = 0;
        }
        position = scrollPosition;
        velocity = 0;
    }

    public final void dragTo(int pos) {
        if ((flags & 1) != 0 && hasNoRange()) return;
        int offset = (pos << 16) - dragOrigin;
        int newPos = startPosition - offset;
        // Past either end the drag only moves at half speed.
        if (newPos < 0) {
            // The overshoot is halved: dragging 6 pixels back past 0 gives -6<<16, which is stored
            // as -3<<16.
            newPos = 0 - ((0 - newPos) >> 1);
        }
        if (newPos > maxPosition) {
            newPos = maxPosition + ((newPos - maxPosition) >> 1);
        }
        position = newPos;
    }

    public final int getPosition() {
        return position;
    }

    public final void setClampedPosition(int pos) {
        if (pos < 0) {
            position = 0;
        } else if (pos > maxPosition) {
            position = maxPosition;
        } else {
            position = pos;
        }
    }

    public final void animate(int dt) {
        if ((flags & 1) != 0 && hasNoRange()) return;
        if (!dragging) {
            int delta = velocity * dt;
            // Pull back towards the range when outside of it.
            if (position < 0) {
                if (position + delta < 0) {
                    // If this step would already re-enter the range, velocity stops and the step
                    // lands exactly on the edge instead of crossing it.
                    velocity += (int) ((0 - position) * 18L * dt >> 20);
                } else {
                    velocity = 0;
                    delta = 0 - position;
                }
            }
            if (position > maxPosition) {
                if (position + delta > maxPosition) {
                    velocity -= (int) (((position - maxPosition) * 18L) * dt >> 20);
                } else {
                    velocity = 0;
                    delta = maxPosition - position;
                }
            }
            position += delta;
            int friction;
            if ((position < 0 && velocity < 0) || (position > maxPosition && velocity > 0)) {
                // Moving further out of range brakes five times harder than moving inwards or
                // within range.
                friction = 50;
            } else {
                friction = 10;
            }
            velocity -= (int) (((long) velocity * friction * dt) >> 12);
            // Inside the range, speeds under 256 are cut to zero so the fling ends instead of
            // creeping.
            if (position >= 0 && position <= maxPosition && Math.abs(velocity) < 256) {
                velocity = 0;
            }
        }
        int delta2 = position - scrollPosition;
        if (delta2 != 0) {
            int deltaScroll = (int) ((delta2 * 74L * dt) >> 12);
            // Capped at the gap so a large dt never overshoots; a 10-pixel gap with dt 16 moves
            // 189440, about 2.9 pixels.
            if (Math.abs(deltaScroll) > Math.abs(delta2)) {
                deltaScroll = delta2;
            }
            scrollPosition += deltaScroll;
        }
    }
}
