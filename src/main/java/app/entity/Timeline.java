package app.entity;

import app.storage.BfcFileReader;

public final class Timeline {

    private int[] script = null;
    private int scriptIndex;
    private boolean playing;
    private int startX;
    private int startY;

    /** Read a timeline script from the given file id. */
    public static int[] readScript(short fileId) {
        int[] result;
        if (BfcFileReader.openFile(fileId)) {
            // The count is a big-endian 16-bit value; each record is four big-endian 32-bit ints:
            // type, tick, x and y.
            int count = (BfcFileReader.readByte() & 255) << 8
                    | BfcFileReader.readByte() & 255;
            result = new int[count * 4];
            int idx = 0;
            for (int i = 0; i < count * 4; i++) {
                for (int b = 0; b < 4; b++) {
                    result[idx] <<= 8;
                    result[idx] |= (BfcFileReader.readByte() & 255);
                }
                idx++;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Execute all timeline events scheduled at or before the current world tick.
     * Handles press, drag, and release input events. A -1 event stops playback.
     *
     * @param world the sprite world to feed events into
     */
    public final void advance(SpriteWorld world) {
        if (playing) {
            int tick = world.getTick();
            int i = scriptIndex * 4;

            // Execute all events whose frame <= current tick
            while (script[i + 1] <= tick) {
                switch (script[i + 0]) {
                    case -1: // End of script
                        playing = false;
                        return;
                    case 1: // Press
                        world.onPress(script[i + 2], script[i + 3]);
                        scriptIndex++;
                        i += 4;
                        break;
                    case 2: // Drag
                        world.onDrag(script[i + 2], script[i + 3]);
                        scriptIndex++;
                        i += 4;
                        break;
                    case 3: // Release
                        world.onRelease(script[i + 2], script[i + 3]);
                        scriptIndex++;
                        i += 4;
                        break;
                    default:
                        // Other event types are skipped
                        scriptIndex++;
                        i += 4;
                        break;
                }
            }
        }
    }

    /** Load. */
    public final void load(int[] script) {
        this.script = script;
        // Record 0 is the header and carries the start position, so playback begins at record 1.
        scriptIndex = 1;
        startX = script[2];
        startY = script[3];
        playing = true;
    }

    /** Is Playing. */
    public final boolean isPlaying() {
        return playing;
    }

    /** Run. */
    public final boolean isRunning() {
        return playing;
    }

    /** Gets start X. */
    public final int getStartX() {
        return startX;
    }

    /** Gets start Y. */
    public final int getStartY() {
        return startY;
    }
}
