/*
 * Plays back a queue of timed events held in a fixed buffer of 32 entries, each a value, a delay
 * and three parameters. load appends entries, start arms the current one, and advanceTime counts
 * its delay down. While isDue is true the caller reads currentValue and valueAt, then calls step
 * to move on. Overshoot carries into the next delay, and stepping past the last entry stops the
 * track and empties it.
 */
package app.game.engine;

public final class EventTrack {
    private boolean active;

    private int cursor;
    private int entryCount;
    private int delay;
    private boolean paused;
    private boolean due;
    // up to 32 entries of 5 ints: value, delay, then three parameters
    private int[] buffer = new int[160];

    public EventTrack() {
        this.reset();
    }

    private int readDelay() {
        int offset = this.cursor * 5;
        // Treats a negative cursor as the first entry.
        if (offset < 0) {
            offset = 0;
        }

        return this.buffer[offset + 1];
    }

    public final void reset() {
        this.active = false;
        this.paused = false;
        this.entryCount = 0;
        this.delay = 0;
        this.due = false;
        this.cursor = 0;
    }

    public final void advanceTime(int elapsed) {
        if (this.active) {
            if (!this.paused) {
                this.delay -= elapsed;
            }

            this.due = this.delay <= 0;
        }
    }

    public final void setPaused(boolean value) {
        this.paused = value;
    }

    public final boolean load(int[] entries) {
        // Integer division drops a trailing partial entry, so 12 ints load two entries.
        int count = entries.length / 5;
        int target = this.entryCount * 5;
        int source = 0;
        int entry = 0;

        boolean result;
        while (true) {
            if (entry < count) {
                // Entries copied before the buffer filled stay loaded even though the call returns
                // false.
                if (this.entryCount >= 32) {
                    result = false;
                    break;
                }

                for (int field = 0; field < 5; ++field) {
                    this.buffer[target++] = entries[source++];
                }

                ++this.entryCount;
                ++entry;
                continue;
            }

            result = true;
            break;
        }

        return result;
    }

    public final int valueAt(int index) {
        int offset = this.cursor * 5;
        if (offset < 0) {
            offset = 0;
        }

        // An index of 0 to 2 selects one of the three parameters stored after the value and the
        // delay.
        return this.buffer[offset + 2 + index];
    }

    public final void start() {
        if (!this.active) {
            // A track with no entries left to play stays inactive.
            this.active = this.cursor != this.entryCount;
            if (this.active) {
                this.delay = this.readDelay();
            }
        }
    }

    public final void stop() {
        this.active = false;
        this.entryCount = 0;
        this.cursor = 0;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void clampCursor() {
        if (this.cursor < 0) {
            this.cursor = 0;
        }
    }

    public final boolean isDue() {
        return this.due && this.active;
    }

    public final boolean step() {
        boolean result = false;
        if (this.active && !this.paused) {
            ++this.cursor;
            if (this.cursor != this.entryCount) {
                // Adds rather than sets, so overshoot carries over: a delay of -4 after
                // advanceTime plus a next delay of 30 gives 26, not yet due.
                this.delay += this.readDelay();
                this.due = this.delay <= 0;
                result = this.due;
            } else {
                // Past the last entry the track deactivates and its entry count drops to zero, so
                // the next load writes from the start of the buffer.
                this.stop();
            }
        }

        return result;
    }

    public final int currentValue() {
        int result;
        if (this.due && this.active) {
            int offset = this.cursor * 5;
            if (offset < 0) {
                offset = 0;
            }

            result = this.buffer[offset + 0];
        } else {
            // -1 signals that nothing is due.
            result = -1;
        }

        return result;
    }
}
