/*
 * Drives a vertical scroll view in 16.16 fixed point. beginDrag and drag move the target under the
 * finger, and settle turns the gap between target and shown position into a fling velocity on
 * release. update runs per frame to coast that velocity with friction, spring an out-of-range
 * target back to 0..max and ease the shown position toward the target; getPosition gives whole
 * pixels.
 */
package app.sound;

public final class Scroller {

    private static final int SHIFT = 16;

    private boolean dragging;
    private int max;        // Max scroll height
    private int position;   // Fixed point position
    private int velocity;

    private int target;
    private int mode;

    private int dragOrigin;
    private int dragStartPosition;

    private int pendingCount;

    public Scroller(int maxScroll) {
        this.position = 0;
        this.max = maxScroll << SHIFT;
        this.mode = 1;
        this.pendingCount = 0;
        this.dragging = false;
    }

    /**
     * A zero range leaves nothing to scroll; mode is 1 from the constructor, so beginDrag, drag,
     * settle and update all return early then.
     */
    private boolean isDisabled() {
        return max == 0;
    }

    public void settle() {
        if ((mode & 0x1) != 0 && isDisabled()) {
            return;
        }
        // Fling speed comes from how far the shown position lags the target at release: a gap of
        // 4096 raw units gives 4096*74>>12 = 74 per dt unit.
        velocity = (int) (((long) (target - position) * 74L) >> 12);
        dragging = false;
    }

    public void setRange(int range) {
        if (range < 0) {
            range = 0;
        }
        pendingCount = 0;
        max = range << SHIFT;
    }

    public int getPosition() {
        return position >> SHIFT;
    }

    public void beginDrag(int touchY) {
        if ((mode & 0x1) != 0 && isDisabled()) {
            return;
        }
        dragOrigin = touchY << SHIFT;
        dragStartPosition = position;
        target = position;
        dragging = true;
    }

    public void reset() {
        if (max < 0) {
            position = max;
        } else {
            position = 0;
        }
        target = position;
        velocity = 0;
    }

    public void drag(int currentY) {
        if ((mode & 0x1) != 0 && isDisabled()) {
            return;
        }
        int deltaY = (currentY << SHIFT) - dragOrigin;
        int newTarget = dragStartPosition - deltaY;
        if (newTarget < 0) {
            // Beyond either end only half the extra distance applies: from 0, moving the finger
            // down 20 pixels puts the target at -10 pixels.
            newTarget = 0 - ((0 - newTarget) >> 1);
        }
        if (newTarget > max) {
            newTarget = max + ((newTarget - max) >> 1);
        }
        target = newTarget;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int val) {
        if (val < 0) {
            target = 0;
        } else if (val > max) {
            target = max;
        } else {
            target = val;
        }
    }

    // Springs the target back into range and eases the shown position toward it
    public void update(int dt) {
        if ((mode & 0x1) != 0 && isDisabled()) {
            return;
        }

        if (!dragging) {
            int posDelta = velocity * dt;

            if (target < 0) {
                // Once the coasting step would cross back into range, the target lands exactly on
                // the edge and stops; until then the pull back grows with the overscroll distance.
                if (target + posDelta >= 0) {
                    velocity = 0;
                    posDelta = 0 - target;
                } else {
                    velocity += (int) (((long) (0 - target) * 18L * (long) dt) >> 20);
                }
            }

            if (target > max) {
                if (target + posDelta <= max) {
                    velocity = 0;
                    posDelta = max - target;
                } else {
                    velocity -= (int) (((long) (target - max) * 18L * (long) dt) >> 20);
                }
            }

            target += posDelta;

            int friction;
            // Friction is five times stronger while the target is still heading further out of
            // range.
            if ((target < 0 && velocity < 0) || (target > max && velocity > 0)) {
                friction = 50;
            } else {
                friction = 10;
            }

            velocity -= (int) (((long) velocity * (long) friction * (long) dt) >> 12);

            int absVel = velocity;
            if (absVel < 0) {
                absVel = -absVel;
            }
            // Inside the range, speeds under 256 raw units (1/256 pixel) per dt unit drop to zero
            // so coasting ends.
            if (target >= 0 && target <= max && absVel < 256) {
                velocity = 0;
            }
        }

        int diff = target - position;
        if (diff != 0) {
            int moveStep = (int) (((long) diff * 74L * (long) dt) >> 12);

            int absMove = moveStep;
            if (absMove < 0) {
                absMove = -absMove;
            }
            int absDiff = diff;
            if (absDiff < 0) {
                absDiff = -absDiff;
            }

            // The step is 74*dt/4096 of the gap; if it would overshoot, the position lands exactly
            // on the target, so a gap of 4096 with dt 64 gives a step of 4736 and a move of 4096.
            if (absMove <= absDiff) {
                position += moveStep;
            } else {
                position += diff;
            }
        }
    }
}
