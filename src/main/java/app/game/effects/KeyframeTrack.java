/*
 * Plays back recorded input as records of four ints: type, frame and two arguments. readEvents
 * loads them from a bundle file, and load starts playback. update then passes every record whose
 * frame the physics tick has reached to the press, drag or release handler, until a type -1 record
 * stops it.
 */
package app.game.effects;

import app.bundle.BfcReader;

public final class KeyframeTrack {
    private int cursor;

    private int endFrame;

    private int[] events;

    private int startFrame;

    private boolean playing;

    /**
     * Reads a big-endian 16-bit record count, then count*4 big-endian 32-bit values; returns null
     * when the file does not open.
     */
    public static int[] readEvents(short fileId) {
        int[] result = null;
        if (BfcReader.openFile(fileId)) {
            int count =
                (BfcReader.readByte() & 255) << 8 | BfcReader.readByte() & 255;
            result = new int[count * 4];
            int idx = 0;
            int i = 0;
            while (i < count * 4) {
                int b = 0;
                while (b < 4) {
                    result[idx] <<= 8;
                    result[idx] |= BfcReader.readByte() & 255;
                    b++;
                }
                idx++;
                i++;
            }
        }
        return result;
    }

    public final boolean isActive() {
        return playing;
    }

    public final boolean isPlaying() {
        return playing;
    }

    public final int getEndFrame() {
        return endFrame;
    }

    public final void update(PhysicsWorld physics) {
        int frame;
        int base;
        if (playing) {
            frame = physics.getTick();
            base = cursor * 4;
            // Several records can fire in one update when their frames are at or before the
            // current tick; the cursor stays on a -1 record.
            while (events[base + 1] <= frame) {
                int eventType = events[base + 0];
                switch (eventType) {
                case -1:
                    playing = false;
                    return;

                case 1:
                    physics.onPress(events[base + 2], events[base + 3]);
                    cursor++;
                    base = cursor * 4;
                    break;

                case 2:
                    physics.onDrag(events[base + 2], events[base + 3]);
                    cursor++;
                    base = cursor * 4;
                    break;

                case 3:
                    physics.onRelease(events[base + 2], events[base + 3]);
                    cursor++;
                    base = cursor * 4;
                    break;

                default:
                    cursor++;
                    base = cursor * 4;
                    break;
                }
            }
        }
    }

    public final void load(int[] data) {
        events = data;
        // Record 0 is a header holding the start and end frames, so dispatch begins at record 1.
        cursor = 1;
        startFrame = data[2];
        endFrame = data[3];
        playing = true;
    }

    public final int getStartFrame() {
        return startFrame;
    }
}
