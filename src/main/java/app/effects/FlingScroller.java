/*
 * Scrolls a value with dragging, flinging and rubber-band overscroll, keeping every position in
 * 16.16 fixed point, so maxScroll is stored shifted left by 16 and getPosition shifts it back.
 * startDrag records the touch, dragTo moves target with the finger, and settle turns the gap
 * between target and the shown position into a velocity. step then coasts target while flinging is
 * false, springs it back into [0, maxPosition], and eases position towards it. With mode left at 1
 * by the constructor, a zero maxPosition makes settle, startDrag, dragTo and step do nothing.
 */
package app.effects;

public final class FlingScroller {
    private int position;
    private int target;
    /**
     * Target movement per dt unit; set by settle, changed by step and zeroed by clampPosition.
     */
    private int velocity;
    private int dragOrigin;
    private int startPosition;
    private int maxPosition;
    private int anchor;
    private int mode;
    /**
     * True from startDrag until settle; while true, step leaves target to dragTo and only eases
     * position.
     */
    private boolean flinging;

    public FlingScroller(int maxScroll) {
        position = 0;
        anchor = 0;
        maxPosition = maxScroll << 16;
        mode = 1;
        flinging = false;
    }

    private boolean isLocked() {
        return maxPosition == 0;
    }

    public final void settle() {
        if ((mode & 1) != 0 && isLocked())
            return;
        // Example: a 100 pixel gap (6553600) gives 6553600*74>>12 = 118400, about 1.8 pixels per
        // dt unit.
        velocity = (int) (((long) (target - position) * 74L) >> 12);
        flinging = false;
    }

    public final void reset(int maxScroll) {
        if (maxScroll < 0)
            maxScroll = 0;
        anchor = 0;
        maxPosition = maxScroll << 16;
    }

    public final int getPosition() {
        return position >> 16;
    }

    public final void startDrag(int touchY) {
        if ((mode & 1) != 0 && isLocked())
            return;
        dragOrigin = touchY << 16;
        startPosition = position;
        target = position;
        flinging = true;
    }

    public final void clampPosition() {
        // Only the constructor can store a negative maxPosition, since reset clamps maxScroll to
        // zero; otherwise the position goes to zero.
        if (maxPosition < 0)
            position = maxPosition;
        else
            position = 0;
        target = position;
        velocity = 0;
    }

    public final void dragTo(int touchY) {
        if ((mode & 1) != 0 && isLocked())
            return;
        // Moving the finger down lowers the offset: with startPosition 0, a 20 pixel drag down
        // gives -20 pixels, which the halving below turns into -10.
        int offset = startPosition - ((touchY << 16) - dragOrigin);
        // dragging past either end only moves half as far
        if (offset < 0)
            offset = 0 - ((0 - offset) >> 1);
        if (offset > maxPosition)
            offset = maxPosition + ((offset - maxPosition) >> 1);
        target = offset;
    }

    public final int getTarget() {
        return target;
    }

    public final void setTarget(int position) {
        if (position < 0)
            target = 0;
        else if (position > maxPosition)
            target = maxPosition;
        else
            target = position;
    }

    public final void step(int dt) {
        if ((mode & 1) != 0 && isLocked())
            return;
        if (!flinging) {
            int displacement = velocity * dt;
            // Below zero the spring adds (-target)*18*dt>>20 to the velocity, and a move that
            // would cross zero stops the target exactly at zero instead.
            if (target < 0) {
                if (target + displacement >= 0) {
                    velocity = 0;
                    displacement = 0 - target;
                } else {
                    velocity += ((int) (((long) (0 - target) * 0x12 * dt) >> 20));
                }
            }
            if (target > maxPosition) {
                if (target + displacement <= maxPosition) {
                    velocity = 0;
                    displacement = maxPosition - target;
                } else {
                    velocity -= ((int) (((long) (target - maxPosition) * 0x12 * dt) >> 20));
                }
            }
            target += displacement;
            boolean outOfBounds = (target < 0 && velocity < 0) || (target > maxPosition && velocity > 0);
            // Friction per dt unit is 50/4096 while the target still heads further out of range,
            // and 10/4096 otherwise.
            int friction = outOfBounds ? 0x32 : 0xA;
            velocity -= (int) (((long) velocity * friction * dt) >> 12);
            // The velocity snaps to zero under 256 (1/256 pixel) only inside the range, so an
            // overscrolled target keeps springing back.
            if (target >= 0 && target <= maxPosition && Math.abs(velocity) < 256)
                velocity = 0;
        }
        // the shown position eases towards the target
        int error = target - position;
        if (error == 0)
            return;
        int correction = (int) (((long) error * 74L * dt) >> 12);
        // The cap stops position overshooting target; a one pixel gap with dt 16 moves
        // 65536*74*16>>12 = 18944, about 0.29 pixel.
        if (Math.abs(correction) > Math.abs(error))
            correction = error;
        position += correction;
    }
}
