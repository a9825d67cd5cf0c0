/*
 * Replays recorded drag input on a PhysicsWorld. readTrack loads a table of four-int entries from
 * AssetArchive, and load installs it. Each update call then dispatches every entry whose time has
 * been reached as beginDrag, dragTo or endDrag. Entry 0 is never replayed; its two arguments are
 * read as start and end.
 */
package app.actor;

import app.storage2.AssetArchive;

public final class KeyframeTrack {
    private int index;
    private int start;
    private int end;
    private boolean active;
    private int[] data = null;

    // each entry is four big-endian ints: command, time, arg1, arg2
    public static int[] readTrack(short resId) {
        // Returns null when the resource cannot be selected. The count is a 16-bit big-endian
        // number of entries, and each int is built from four bytes, most significant first: 00 00
        // 01 2C gives 300.
        int[] track = null;
        if (AssetArchive.select(resId)) {
            int count = (AssetArchive.readByte() & 255) << 8 | AssetArchive.readByte() & 255;
            int[] result = new int[count * 4];
            int offset = 0;
            for (int i = 0; i < count * 4; i++) {
                for (int b = 0; b < 4; b++) {
                    result[offset] <<= 8;
                    result[offset] |= AssetArchive.readByte() & 255;
                }
                offset++;
            }
            track = result;
        }
        return track;
    }

    public final void update(PhysicsWorld engine) {
        if (!active) return;
        int time = engine.getTime();
        int pos = index * 4;
        // One call consumes all entries that are due. It stops at an entry whose time is later
        // than the engine time, or at command -1; index persists, so the next call resumes there.
        while (data[pos + 1] <= time) {
            switch (data[pos + 0]) {
                case -1:
                    active = false;
                    return;
                case 1:
                    engine.beginDrag(data[pos + 2], data[pos + 3]);
                    index++;
                    pos += 4;
                    break;
                case 2:
                    engine.dragTo(data[pos + 2], data[pos + 3]);
                    index++;
                    pos += 4;
                    break;
                case 3:
                    engine.endDrag(data[pos + 2], data[pos + 3]);
                    index++;
                    pos += 4;
                    break;
                // Commands other than 1, 2, 3 and -1 are skipped.
                default:
                    index++;
                    pos += 4;
                    break;
            }
        }
    }

    public final void load(int[] track) {
        data = track;
        // Playback begins at entry 1 because entry 0 holds the start and end values.
        index = 1;
        start = track[2];
        end = track[3];
        active = true;
    }

    public final boolean isActive() {
        return active;
    }

    public final boolean isRunning() {
        return active;
    }

    public final int getStart() {
        return start;
    }

    public final int getEnd() {
        return end;
    }
}
