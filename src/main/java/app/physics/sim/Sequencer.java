/*
 * Plays back recorded pointer input. readData loads a table of four-int records (type, time, x,
 * y), and load starts playback of that table. advance is called with the world each frame and
 * sends every record due by the world's frame time to onPress, onDrag or onRelease.
 */
package app.physics.sim;

import app.storage3.AssetFileCache;

public final class Sequencer {
    private boolean active;
    private int index;
    private int[] data = null;
    private int start;
    private int duration;

    /**
     * Returns null when the file cannot be opened.
     */
    public static int[] readData(short a) {
        int[] out;
        if (AssetFileCache.openFile(a)) {
            // Big-endian 16-bit record count. Each record is four big-endian 32-bit ints, so a
            // count of 2 reads 32 bytes after the count.
            int count = ((AssetFileCache.readByte() & 0xFF) << 8) | (AssetFileCache.readByte() & 0xFF);

            out = new int[count << 2];
            int pos = 0;

            for (int i = 0; i < count << 2; i++) {
                for (int j = 0; j < 4; j++) {
                    out[pos] <<= 8;
                    out[pos] |= AssetFileCache.readByte() & 0xFF;
                }
                pos++;
            }
        } else {
            out = null;
        }
        return out;
    }

    // Replays every recorded event (type, time, x, y) whose time has been reached
    public final void advance(PhysicsWorld world1) {
        if (this.active) {
            int now = world1.getFrameTicks();
            // Offset of the current record in the flat array.
            int at = this.index << 2;

            // The data must hold a type -1 record. Apart from a record that is not yet due, it is
            // the only way out of this loop, and it ends playback for good.
            while (this.data[at + 1] <= now) {
                switch (this.data[at + 0]) {
                    case 1:
                        world1.onPress(this.data[at + 2], this.data[at + 3]);
                        this.index++;
                        at += 4;
                        break;
                    case 2:
                        world1.onDrag(this.data[at + 2], this.data[at + 3]);
                        this.index++;
                        at += 4;
                        break;
                    case 3:
                        world1.onRelease(this.data[at + 2], this.data[at + 3]);
                        this.index++;
                        at += 4;
                        break;
                    case -1:
                        this.active = false;
                        return;
                    // Unknown types are skipped.
                    default:
                        this.index++;
                        at += 4;
                        break;
                }
            }
        }
    }

    public final void load(int[] a) {
        this.data = a;
        // Record 0 is a header whose third and fourth ints give start and duration, so playback
        // begins at record 1.
        this.index = 1;
        this.start = a[2];
        this.duration = a[3];
        this.active = true;
    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * Returns the same value as isActive.
     */
    public final boolean isRunning() {
        return this.active;
    }

    public final int getStart() {
        return this.start;
    }

    public final int getDuration() {
        return this.duration;
    }
}
