/*
 * Serves localized strings from a packed asset file, keeping one block of strings in memory at a
 * time. getString takes a key whose high 16 bits pick the block and whose low 16 bits pick the
 * string, e.g. 0x00020005 is string 5 of block 2. It reads and decodes a block only when that
 * block differs from the last one loaded. reset clears that cache and sets the file key that
 * getString opens.
 */
package app.util.tables;

import app.storage3.AssetFileCache;

public final class StringTable
{
    private static String[] cachedEntry;
    private static short FILE_KEY;
    private static int lastBlockLoaded = -1;

    public static String getString(int block)
    {
        int blockNum = block >> 16;

        if (lastBlockLoaded != blockNum && blockNum != lastBlockLoaded) {
            // Load new string block.
            boolean dbgOn = AssetFileCache.debug;
            // Debug output is switched off only while the file is opened, then the earlier setting
            // is restored.
            AssetFileCache.debug = false;

            if (!AssetFileCache.openFile(FILE_KEY)) {
                cachedEntry = null;
            }

            AssetFileCache.debug = dbgOn;

            int enc = AssetFileCache.readUnsignedByte(); // Encoding type
            int blocks = AssetFileCache.readUnsignedByte(); // Total blocks contained in file

            if (blockNum < blocks) {
                // Skip ahead to the requested block
                AssetFileCache.skip(blockNum * 2);

                // After the encoding and count bytes, the header has one entry per block. Skipping
                // blockNum*2 bytes reaches this block's entry, and its value plus the bytes of the
                // later entries is then skipped to reach the block. With 4 blocks and blockNum 1,
                // 2 bytes are skipped first, then 4 plus the value read.
                int skipBytes = (blocks - blockNum - 1) * 2;
                int len = AssetFileCache.readUnsignedShort5();
                skipBytes += len;

                AssetFileCache.skip(skipBytes);

                len = AssetFileCache.readUnsignedShort5();

                int[] sl = new int[len];
                cachedEntry = new String[len];
                lastBlockLoaded = blockNum;

                for (int i = 0; i < len; ++i) {
                    // The first value read for each string is its character count, which sizes its
                    // buffer below.
                    sl[i] = AssetFileCache.readUnsignedShort5();
                    skipBytes = AssetFileCache.readUnsignedShort5();
                }

                for (int i = 0; i < len; ++i) {
                    char[] buffer = new char[sl[i]];

                    // Encoding 1 stores one byte per character; any other value reads each
                    // character with readUnsignedShort5.
                    if (enc == 1) {
                        // 8-bit decoding loop
                        for (int b = 0; b < sl[i]; b++) {
                            buffer[b] = (char)AssetFileCache.readUnsignedByte();
                        }
                    } else {
                        // Default 16-bit decoding
                        for (int b = 0; b < sl[i]; b++) {
                            buffer[b] = (char)AssetFileCache.readUnsignedShort5();
                        }
                    }
                    String str = String.valueOf(buffer);
                    cachedEntry[i] = str;
                }
            }
        }
        return cachedEntry[block & 65535];
    }

    public static void reset()
    {
        cachedEntry = null;
        lastBlockLoaded = -1;
        FILE_KEY = (short)133;
    }
}
