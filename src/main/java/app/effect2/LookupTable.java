/*
 * Maps a 16-bit position onto an int table: wrapping positions keep their low 16 bits, others are
 * clamped to 0..65535, and the index is position*length>>16, so 32768 in a 256-entry table reads
 * entry 128.
 */
package app.effect2;

public final class LookupTable {

    private int[] table;

    private int length;

    private boolean wrap;

    private int offset;

    public LookupTable(int[] table, int length, boolean wrap) {
        this.table = table;
        this.length = table.length;
        this.wrap = wrap;
        this.offset = length;
    }

    public final int getOffset() {
        return offset;
    }

    public final int lookup(int position) {
        if (wrap) {
            position &= 65535;
        } else {
            if (position<0) position=0;
            if (position>=65536) position=65535;
        }
        return table[position * length >> 16];
    }
}
