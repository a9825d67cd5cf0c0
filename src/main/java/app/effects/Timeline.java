/*
 * Queues up to 32 timed entries of five ints each in a flat buffer and steps through them. append
 * copies records onto the tail, and begin activates the queue and loads the head entry's duration
 * into timer. advanceTime counts the timer down and flags expiry, while advance moves to the next
 * entry, adding its duration so any overshoot carries over, or clears the queue after the last
 * entry. Each record holds a value read by getCurrent, a duration, and three fields read by
 * getField.
 */
package app.effects;

public final class Timeline {
    private boolean active;
    private int head;
    private int tail;
    private int timer;
    private boolean paused;
    private boolean expired;
    /**
     * 160 ints hold 32 records of 5: [0] the current value, [1] the duration and [2..4] the
     * fields.
     */
    private int[] buffer = new int[160];

    public Timeline() {
        reset();
    }

    private int readDuration() {
        int offset = head * 5;
        if (offset < 0) {
            offset = 0;
        }
        return buffer[offset + 1];
    }

    public final void reset() {
        active = false;
        paused = false;
        tail = 0;
        timer = 0;
        expired = false;
        head = 0;
    }

    public final void advanceTime(int value) {
        if (active) {
            if (!paused) {
                timer -= value;
            }
            // expired is recomputed even while paused, from the unchanged timer.
            expired = timer <= 0;
        }
    }

    public final void setPaused(boolean flag) {
        paused = flag;
    }

    public final boolean append(int[] data) {
        // Ints left over beyond a multiple of 5 are ignored. When the queue fills, records already
        // copied stay in place and false is returned.
        int count = data.length / 5;
        int dst = tail * 5;
        int src = 0;
        for (int i = 0; i < count; i++) {
            // head does not move on append, so the limit of 32 counts from the start of the
            // buffer, not from head.
            if (tail >= 32) {
                return false;
            }
            for (int j = 0; j < 5; j++) {
                buffer[dst++] = data[src++];
            }
            tail++;
        }
        return true;
    }

    public final void begin() {
        if (!active) {
            // An empty queue, where head equals tail, leaves the timeline inactive.
            active = head != tail;
            if (active) {
                timer = readDuration();
            }
        }
    }

    public final int getField(int field) {
        int offset = head * 5;
        if (offset < 0) {
            offset = 0;
        }
        return buffer[offset + 2 + field];
    }

    /**
     * Unlike reset, this leaves timer, paused and expired as they were.
     */
    public final void clear() {
        active = false;
        head = 0;
        tail = 0;
    }

    public final boolean isActive() {
        return active;
    }

    public final void clampHead() {
        if (head < 0) {
            head = 0;
        }
    }

    public final boolean isExpired() {
        return expired && active;
    }

    public final boolean advance() {
        if (active && !paused) {
            head++;
            if (head != tail) {
                // The next duration is added to a possibly negative timer, so the overshoot
                // carries over: a timer of -5 plus a duration of 100 gives 95. A true result means
                // the new entry is also already used up.
                timer += readDuration();
                expired = timer <= 0;
                return expired;
            }
            // Passing the last entry deactivates and empties the queue; expired keeps its value,
            // but isExpired and getCurrent both check active.
            clear();
        }
        return false;
    }

    public final int getCurrent() {
        if (expired && active) {
            int offset = head * 5;
            if (offset < 0) {
                offset = 0;
            }
            // The entry's value is returned only while the timeline is active and expired;
            // otherwise the result is -1.
            return buffer[offset + 0];
        }
        return -1;
    }
}
