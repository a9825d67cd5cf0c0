/*
 * Drag-and-fling scrolling in 16.16 fixed point. position is the scroll target: dragTo moves it
 * while touching, and otherwise update moves it by velocity, rubber-band springs and damping.
 * offset eases toward position on each update, and getOffset reports it in whole units. beginDrag,
 * dragTo and settle form one gesture. With flag bit 1 set and range zero, input and updates are
 * ignored.
 */
package app.render;

public final class Scroller {
    private boolean touching;
    private int flags;
    private int range;
    private int anchor;
    private int offset;
    private int scrollOrigin;
    private int touchOrigin;
    private int velocity;
    private int position;

    public Scroller() {
    }

    /**
     * Only this constructor sets flag bit 1. The no-argument constructor leaves every field zero.
     */
    public Scroller(int range) {
        offset = 0;
        anchor = 0;
    flags = 1;
        this.range = range << 16;
        touching = false;
    }

    private boolean isEmpty() {
        return range == 0;
    }

    public final void settle() {
        if ((flags & 0x1) != 0 && isEmpty()) {
            return;
        }
        // Turns the gap still left to ease into a fling velocity. A gap of 100.0 gives 118400.
        velocity = (int) (((long) (position - offset) * 74) >> 12);
        touching = false;
    }

    public final void setRange(int range) {
        int offset = range < 0 ? 0 : range;
    anchor = 0;
    this.range = offset << 16;
    }

    public final int getOffset() {
        return offset >> 16;
    }

    public final void beginDrag(int touchPos) {
        if (!((flags & 0x1) != 0 && isEmpty())) {
            touchOrigin = touchPos << 16;
            scrollOrigin = offset;
            position = offset;
            touching = true;
        }
    }

    public final void reset() {
        if (range < 0) {
            offset = range;
        } else {
            offset = 0;
        }
        position = offset;
        velocity = 0;
    }

    public final void dragTo(int touchPos) {
        if ((flags & 0x1) != 0 && isEmpty()) {
            return;
        }

        // Past either end, only half the overshoot is applied as a rubber band. With range 10.0, a
        // drag to -4.0 sets -2.0.
        int position = this.scrollOrigin - ((touchPos << 16) - touchOrigin);
        if (position < 0) {
            position = 0 - (0 - position >> 1);
        }

        if (position > range) {
            position = range + (position - range >> 1);
        }
        this.position = position;
    }

    public final int getPosition() {
        return position;
    }

    public final void setPosition(int position) {
        if (position < 0) {
            this.position = 0;
        } else if (position > range) {
            this.position = range;
        } else {
            this.position = position;
        }
    }

    public final void update(int dt) {
        if ((flags & 0x1) != 0 && isEmpty()) {
            return;
        }

        if (!touching) {
            int position = velocity * dt;
            if (this.position < 0) {
                if (this.position + position >= 0) {
                    velocity = 0;
                    position = 0 - this.position;
                } else {
                    // Out of range, velocity gains 18/2^20 of the overshoot per dt unit, pulling
                    // back toward the edge. If this step would cross back inside, position lands
                    // exactly on the edge and velocity stops.
                    velocity += (int) ((((long) (0 - this.position) * 18L) * dt) >> 20);
                }
            }

            if (this.position > range) {
                if (this.position + position <= range) {
                    velocity = 0;
                    position = range - this.position;
                } else {
                    velocity -= (int) ((((long) (this.position - range) * 18L) * dt) >> 20);
                }
            }

            this.position += position;
            // Motion further out of range is damped five times harder than other motion.
            int damping = (this.position < 0 && velocity < 0) || (this.position > range && velocity > 0) ? 50 : 10;
            velocity -= (int) ((((long) velocity * damping) * dt) >> 12);
            if (this.position >= 0 && this.position <= range && Math.abs(velocity) < 256) {
                velocity = 0;
            }
        }

        int target = position;
        int value = offset;
        int diff = target - value;
        if (diff != 0) {
            // Each step covers 74/4096 of the gap per dt unit and never overshoots. From dt 56
            // upward, the whole gap closes at once. A gap of 65536 with dt 16 steps 18944.
            int step = (int) ((((long) diff * 74L) * dt) >> 12);

            offset += Math.abs(step) > Math.abs(diff) ? diff : step;
        }
    }
}
