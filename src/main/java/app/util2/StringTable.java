/*
 * Reads strings from an asset archive one block at a time, keeping only the last block read.
 * getString splits its index into block and entry, and rereads the archive only when the block
 * differs from currentBlock. It then returns the entry from the cached array. reset, which
 * LocaleSetup.setMode calls, drops the cache and sets the key that getString opens.
 */
package app.util2;

import d.a.a.a.storage.AssetArchive;

public final class StringTable {

    private static String[] strings;
    private static short key;
    private static int currentBlock = -1;

    public static String getString(int index) {
        // upper 16 bits select the block, lower 16 bits the string in it
        int block = index >> 16;
        if (currentBlock != block && block != currentBlock) {
            boolean trace = AssetArchive.traceEnabled;
            AssetArchive.traceEnabled = false;
            if (!AssetArchive.openFile(key)) {
                strings = null;
            }

            AssetArchive.traceEnabled = trace;

            int compression = AssetArchive.readUnsignedByte();
            int total = AssetArchive.readUnsignedByte();
            if (block < total) {
                // The offset entries sit two bytes apart after the two header bytes. The code
                // skips to this block's entry, reads it, then skips the rest of the table plus
                // that offset to reach the block's data.
                AssetArchive.skip(block * 2);
                AssetArchive.skip((total - block - 1) * 2 + AssetArchive.readUnsignedShort4());

                int count = AssetArchive.readUnsignedShort4();
                int[] codes = new int[count];
                strings = new String[count];

                currentBlock = block;

                // Of each pair, only the first value, the string's length in characters, is kept.
                for (int i = 0; i < count; i++) {
                    codes[i] = AssetArchive.readUnsignedShort4();
                    AssetArchive.readUnsignedShort4();
                }

                for (int i = 0; i < count; i++) {
                    char[] code = new char[codes[i]];
                    if (compression == 1) {
                        for (int j = 0; j < codes[i]; j++) {
                            code[j] = (char) AssetArchive.readUnsignedByte();
                        }
                    } else {
                        for (int j = 0; j < codes[i]; j++) {
                            code[j] = (char) AssetArchive.readUnsignedShort4();
                        }
                    }

                    String text = String.valueOf(code);
                    strings[i] = text;
                }
            }
        }
        // For example, index 0x00020005 returns entry 5 of block 2.
        return strings[0xFFFF & index];
    }

    public static void reset() {
        strings = null;
        currentBlock = -1;
        key = 133;
    }
}
