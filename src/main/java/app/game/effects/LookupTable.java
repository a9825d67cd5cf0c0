package app.game.effects;

public final class LookupTable {
    private int[] values;
    private int length;
    private boolean wrap;
    private int offset;

    public LookupTable() { }

    public LookupTable(int[] values, int type, boolean wrap) {
        this.values = values;
        this.length = values.length;
        this.wrap = wrap;
        this.offset = type;
    }

    public final int getOffset() {
        return offset;
    }

    public final int lookup(int x) {
        // bound check
        if (wrap)
            x &= 0xFFFF;
        else {
            if (x < 0) // bind to min
                x = 0;
            if (x >= 0x10000) // bind to max
                x = 0xFFFF;
        }

        // x is mapped from 0..0xFFFF onto the table; for example with 8 entries x=0x8000 picks
        // index 4, and x=0xFFFF always picks the last entry.
        return values[(x*length) >> 16]; // scale x from 0..0xFFFF to an index
    }
}
