/*
 * Caches one block of strings at a time, read from a bundle file. getString takes the block number
 * from the high 16 bits of an index and the entry from the low 16, so 0x20005 is block 2, entry 5.
 * It rereads the file only when the block differs from the cached one. reset drops the cache and
 * sets the file key.
 */
package app.math;

import app.bundle.BfcReader;

/** Lazily loads localized strings from the bundle archive. */
public final class StringTable {
    private static String[] strings;
    private static short key;
    private static int currentBlock = -1;

    public static String getString(int index) {
        int block = index >> 16;
        if (currentBlock == block || (block == currentBlock)) {
            return strings[index & 0xFFFF];
        }
        // Tracing is switched off for this open and restored afterwards.
        boolean traceSaved = BfcReader.traceEnabled;
        BfcReader.traceEnabled = false;
        if (!BfcReader.openFile(key)) {
            strings = null;
        }
        BfcReader.traceEnabled = traceSaved;
        // The header is a width byte (1 means one byte per character, anything else two), then the
        // block count, then one 16-bit offset per block.
        int entrySize = BfcReader.readUnsignedByte();
        int blockCount = BfcReader.readUnsignedByte();
        if (block < blockCount) {
            char[] buf;
            BfcReader.skipBytes(block * 2);
            // The offset is measured from the end of the offset table. Each block holds a count,
            // then count pairs of a length and an ignored word, then the characters.
            BfcReader.skipBytes(((blockCount - block) - 1) * 2 + BfcReader.readUnsignedShort2());
            int count = BfcReader.readUnsignedShort2();
            int[] lengths = new int[count];
            strings = new String[count];
            currentBlock = block;
            for (int i = 0; i < count; i++) {
                lengths[i] = BfcReader.readUnsignedShort2();
                BfcReader.readUnsignedShort2();
            }
            for (int i = 0; i < count; i++) {
                buf = new char[lengths[i]];
                if (entrySize == 1) {
                    for (int j = 0; j < lengths[i]; j++) {
                        buf[j] = (char) BfcReader.readUnsignedByte();
                    }
                } else {
                    for (int j = 0; j < lengths[i]; j++) {
                        buf[j] = (char) BfcReader.readUnsignedShort2();
                    }
                }
                String s = String.valueOf(buf);
                strings[i] = s;
            }
        }
        return strings[0xFFFF & index];
    }

    public static void reset() {
        strings = null;
        currentBlock = -1;
        key = 0x85;
    }
}
