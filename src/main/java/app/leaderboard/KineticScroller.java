/*
 * Drives a scroll offset held in 16.16 fixed point. During a drag, target follows the pointer,
 * with half-strength rubber-banding past either end. settle turns the remaining gap into a fling
 * velocity. step then coasts target under friction and edge springs while current eases toward it.
 * Callers use startDrag, updateDrag and settle, call step every frame, and read getOffset in whole
 * pixels. startDrag, updateDrag, settle and step do nothing while maxOffset is zero, because flags
 * keeps the STOPPED bit set in the constructor.
 */
package app.leaderboard;

public final class KineticScroller {

    private static final int FRICTION_RATE = 10;
    private static final int FRICTION_SLIP = 50;
    private static final int DECELERATE_RATE = 18;
    private static final int SPRING_RATE = 74;

    private static final int STOP_THRESHOLD = 256;

    private static final int STOPPED = 0x00000001;

    private int maxOffset;
    private int current = 0;
    private int target;
    private int dragStart;
    private int startOffset;
    private int velocity;
    private int pendingStep = 0;
    private int flags;
    private boolean dragging;

    public KineticScroller(int maxOffset) {
        this.maxOffset = maxOffset << 16;
        this.flags = STOPPED;
        this.dragging = false;
    }

    private boolean isStopped() {
        return maxOffset == 0;
    }

    public final void settle() {
        if ((flags & STOPPED) != 0 && isStopped())
            return;
        // The fling speed is 74/4096 of the gap per unit of dt, the same fraction step uses to
        // ease current, so a release carries on at the pace current was already chasing target.
        velocity = (int) ((long) SPRING_RATE * (target - current) >> 12);
        dragging = false;
    }

    public final void setMaxOffset(int max) {
        if (max < 0)
            max = 0;
        pendingStep = 0;
        this.maxOffset = max << 16;
    }

    public final int getOffset() {
        return current >> 16;
    }

    public final void startDrag(int y) {
        if ((flags & STOPPED) != 0 && isStopped())
            return;
        this.dragStart = y << 16;
        this.startOffset = current;
        target = current;
        dragging = true;
    }

    public final void reset() {
        // With a non-negative limit this puts current at zero, the top of the range.
        current = maxOffset < 0 ? maxOffset : 0;
        target = current;
        velocity = 0;
    }

    public final void updateDrag(int y) {
        if ((flags & STOPPED) != 0 && isStopped())
            return;
        // Moving the pointer down by n pixels lowers the offset by n << 16, so content follows the
        // finger.
        int newY = startOffset - ((y << 16) - dragStart);
        if (newY < 0)
            newY = 0 - ((0 - newY) >> 1);
        // Overshoot is halved. With maxOffset 100 << 16, a raw position 40 pixels past the end
        // lands 20 pixels past.
        if (newY > maxOffset)
            newY = maxOffset + ((newY - maxOffset) >> 1);
        target = newY;
    }

    public final int getTarget() {
        return target;
    }

    public final void setTarget(int t) {
        // t is raw 16.16, the same units getTarget returns, and is clamped to 0..maxOffset.
        if (t < 0)
            this.target = 0;
        else if (t > maxOffset)
            this.target = maxOffset;
        else
            this.target = t;
    }

    public final void step(int dt) {
        if ((flags & STOPPED) != 0 && isStopped())
            return;

        if (!dragging) {
            int delta = velocity * dt;

            // Past the top edge, a fling that would cross zero stops exactly at zero. Otherwise a
            // push of 18*dt/2^20 of the overshoot is added back toward the range.
            if (target < 0) {
                if (target + delta >= 0) {
                    velocity = 0;
                    delta = 0 - target;
                } else {
                    velocity += (int) ((long) DECELERATE_RATE * (0 - target) * dt >> 20);
                }
            }

            if (target > maxOffset) {
                if (target + delta <= maxOffset) {
                    velocity = 0;
                    delta = maxOffset - target;
                } else {
                    velocity -= (int) ((long) DECELERATE_RATE * (target - maxOffset) * dt >> 20);
                }
            }

            target += delta;

            // Friction is five times stronger while moving further out of range, so overshoot dies
            // fast. Each call removes rate*dt/4096 of the velocity.
            int rate = ((target < 0 && velocity < 0) || (target > maxOffset && velocity > 0))
                    ? FRICTION_SLIP
                    : FRICTION_RATE;
            velocity -= (int) ((long) velocity * rate * dt >> 12);

            // In-range speeds below 256 are zeroed so the scroll comes to rest instead of
            // creeping.
            if (target >= 0 && target <= maxOffset && Math.abs(velocity) < STOP_THRESHOLD) {
                velocity = 0;
            }
        }

        int diff = target - current;
        if (diff != 0) {
            // current closes 74/4096 of the gap per unit of dt, capped at the whole gap so a large
            // dt never overshoots.
            int step = (int) ((long) SPRING_RATE * diff * dt >> 12);
            if (Math.abs(step) > Math.abs(diff))
                step = diff;
            current += step;
        }
    }
}
