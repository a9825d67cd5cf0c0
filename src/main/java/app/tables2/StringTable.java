/*
 * Returns localized strings from an archive entry, keeping one block decoded at a time. getString
 * loads and decodes a block whenever an id names one other than the loaded block. reset, which
 * LanguageSetup.setLanguage calls, drops the block and sets which archive entry to read.
 */
package app.tables2;

import app.storage2.AssetArchive;

public final class StringTable {

    private static String[] strings;
    private static short key;
    private static int loadedBlock = -1;

    // The high 16 bits of an id select the block, the low 16 bits the string within it.
    public static String getString(int id) {
        int newBlock = id >> 16;
        if (loadedBlock != newBlock && newBlock != loadedBlock) {
            boolean traceEnabled = AssetArchive.traceEnabled;
            AssetArchive.traceEnabled = false;
            if (!AssetArchive.select(key)) {
                strings = null;
            }
            AssetArchive.traceEnabled = traceEnabled;
            // The entry begins with an encoding byte and a block count, then one ushort offset per
            // block, then the block data.
            int encoding = AssetArchive.readUnsignedByte();
            int totalBlocks = AssetArchive.readUnsignedByte();
            if (newBlock < totalBlocks) {
                AssetArchive.skip(newBlock * 2);
                int offset = AssetArchive.readUShort();
                // Skips the later offsets plus this block's offset; e.g. with 4 blocks, block 1
                // skips 2 bytes, reads its offset, then skips 4 + offset.
                AssetArchive.skip(((totalBlocks - newBlock) - 1) * 2 + offset);
                int numStrings = AssetArchive.readUShort();
                int[] offsets = new int[numStrings];
                strings = new String[numStrings];
                loadedBlock = newBlock;
                for (int i = 0; i < numStrings; i++) {
                    offsets[i] = AssetArchive.readUShort();
                    AssetArchive.readUShort();
                }
                for (int i = 0; i < numStrings; i++) {
                    char[] chars = new char[offsets[i]];
                    // Encoding 1 stores one byte per character, any other value two bytes.
                    if (encoding == 1) {
                        for (int j = 0; j < offsets[i]; j++) {
                            chars[j] = (char)AssetArchive.readUnsignedByte();
                        }
                    } else {
                        for (int j = 0; j < offsets[i]; j++) {
                            chars[j] = (char)AssetArchive.readUShort();
                        }
                    }
                    strings[i] = new String(chars);
                }
            }
        }
        return strings[id & 0xFFFF];
    }

    public static void reset() {
        strings = null;
        loadedBlock = -1;
        key = (short)133;
    }

}
