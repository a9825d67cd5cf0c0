/*
 * Plays back a queue of up to 32 fixed-size events, each five ints: a value, a delay and three
 * fields. Events are appended with pushEvents, start loads the first delay and tick counts it
 * down. Once isFinished is true the caller reads currentValue and readField, then calls advance to
 * move on. Reaching writeIndex stops the track and empties the queue.
 */
package app.leaderboard;

// ═════════════════════════════════════════════════════════════════════════════
// EventTrack
// Fixed-capacity event queue: 32 slots × 5 ints each
// ═════════════════════════════════════════════════════════════════════════════

public final class EventTrack {

    private static final int MAX_EVENTS = 32;
    private static final int STRIDE     = 5;

    private int[]     events;
    private int       readIndex;
    private int       writeIndex;
    private int       timeLeft;
    private boolean   running;
    private boolean   paused;
    private boolean   finished;

    public EventTrack() {
        events = new int[MAX_EVENTS * STRIDE];
        reset();
    }

    private int readDelay() {
        int base = readIndex * STRIDE;
        if (base < 0) base = 0;
        return events[base + 1];
    }

    public final void reset() {
        running    = false;
        paused     = false;
        writeIndex = 0;
        timeLeft   = 0;
        finished   = false;
        readIndex  = 0;
    }

    public final void tick(int dtMs) {
        if (!running) return;
        if (!paused) timeLeft -= dtMs;
        finished = timeLeft <= 0;
    }

    public final void setPaused(boolean on) {
        paused = on;
    }

    /**
     * Only whole groups of five ints are copied, so a 12-int array adds two events. At capacity it
     * returns false, and events already copied by the same call stay stored.
     */
    public final boolean pushEvents(int[] src) {
        int count = src.length / STRIDE;
        int dst   = writeIndex * STRIDE;
        int s     = 0;
        for (int e = 0; e < count; e++) {
            if (writeIndex >= MAX_EVENTS) return false;
            for (int i = 0; i < STRIDE; i++)
                events[dst++] = src[s++];
            writeIndex++;
        }
        return true;
    }

    public final void start() {
        if (!running) {
            // An empty queue never starts.
            running = readIndex != writeIndex;
            if (running) timeLeft = readDelay();
        }
    }

    public final int readField(int fieldIdx) {
        int base = readIndex * STRIDE;
        if (base < 0) base = 0;
        return events[base + 2 + fieldIdx];
    }

    public final void stop() {
        running    = false;
        writeIndex = 0;
        readIndex  = 0;
    }

    public final boolean isRunning() { return running; }

    public final void clampReadIndex() {
        if (readIndex < 0) readIndex = 0;
    }

    public final boolean isFinished() { return finished && running; }

    public final boolean advance() {
        if (!running || paused) return false;
        readIndex++;
        if (readIndex == writeIndex) { stop(); return false; }
        // Adding rather than assigning carries any overshoot: timeLeft -10 plus a delay of 30
        // leaves 20. A delay the overshoot already covers finishes at once.
        timeLeft += readDelay();
        finished = timeLeft <= 0;
        return finished;
    }

    public final int currentValue() {
        if (!finished || !running) return -1;
        int base = readIndex * STRIDE;
        if (base < 0) base = 0;
        return events[base + 0];
    }
}
