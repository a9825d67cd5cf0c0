/*
 * Maps a 16-bit key onto an int table by scaling it to an index proportional to the table length,
 * wrapping or clamping keys outside 0..65535.
 */
package app.physics.sim;

public final class LookupTable {
    private int[] values;
    private int length;
    private boolean wrap;
    private int offset;

    public LookupTable(int[] values, int offset, boolean wrap) {
        this.values = values;
        this.length = values.length;
        this.wrap = wrap;
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    public int lookup(int key) {
        int index;
        if(wrap) {
            key = key & 0xffff;
        } else {
            if(key < 0) key = 0;
            if(key >= 65536) key = 65535;
        }
        // E.g. length 256 and key 32768 give index 128.
        index = this.length * key >> 16;
        return values[index];
    }
}
