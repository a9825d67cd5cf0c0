/*
 * Reads numbered resources packed into archive assets. init parses an index asset giving each
 * entry's ID, flag byte, 24-bit offset, archive number and 24-bit size. openFile selects an entry
 * by ID. It either reuses the entry's cached bytes, or reopens "<archive>.bfc", skips to the
 * offset and, if the flag is non-negative, loads the whole entry into memory. The read methods
 * then take big-endian values from whichever source openFile left active. currentIndex, cursor,
 * cached and fileSize form one global read position, so one entry is read at a time and openFile
 * must come first.
 */
package app.storage3;

import gl.texture.GraphicsRenderer;
import input2.KeyState;

import dk.torlatro.android.PMActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class AssetFileCache {

    /**
     * The index stream during init, and afterwards the archive opened by the last uncached
     * openFile.
     */
    private static DataInputStream file = null;
    public static boolean debug = false;
    /**
     * Advanced by every stream read or skip, and set to the entry offset by openFile.
     */
    private static int filePos = -1;
    private static int fileCount;
    /**
     * This array and the four below are parallel and indexed by entry position in the index, not
     * by ID.
     */
    private static short[] fileIDs; //fileCount elements
    /**
     * A negative flag keeps the entry streamed instead of cached.
     */
    private static byte[] fileFlags;    //fileCount elements
    private static int[] fileOffset;    //fileCount elements
    private static byte[] fileBFC;      //fileCount elements
    private static int[] sizes;         //fileCount elements
    /**
     * Null until the entry is cached. Entries with the same offset and archive share one array.
     */
    private static byte[][] cacheData;  //fileCount elements
    /**
     * When true, reads come from cacheData[currentIndex] at cursor instead of from the stream.
     */
    private static boolean cached;
    /**
     * Size of the entry chosen by openFile. After init it holds the last entry's size.
     */
    private static int fileSize;
    private static int currentIndex = -1;
    private static int cursor = 0;
    private static int polynomial = 0x1021;	//standard CCITT
    /**
     * Filled by init with one 16-bit remainder per byte value.
     */
    private static int[] crctable = new int[256];	//precalculated crc

    /**
     * Must run before openFile, which reads the arrays allocated here.
     */
    public static void init() {
        filePos = 0;
        int remainder = 0;
        //generate a crc16 table
        for (int i = 0; i < 256; i++) {
            remainder = 0;
            // Shifts i<<8 through eight rounds, XORing in the polynomial when the top bit of
            // remainder^data is set. For i=1, data reaches 0x8000 on round eight, so the entry is
            // 0x1021.
            for (int iBit = 8, data = i << 8; iBit > 0; iBit--, data <<= 1) {
                remainder = ((remainder ^ data) & 0x8000) != 0 ? ((remainder << 1) ^ polynomial) : (remainder << 1);
            }
            crctable[i] = remainder & 0xFFFF;
        }

        try {
            file = new DataInputStream(new BufferedInputStream(PMActivity.instance.openReadAsset("head_xlarge.bfc"), 8 * 1024));
            // Layout is an unsigned 16-bit count, then 10 bytes per entry: 2 for the ID, 1 flag, 3
            // offset, 1 archive and 3 size.
            fileCount = file.readUnsignedShort();
            fileIDs = new short[fileCount];
            fileFlags = new byte[fileCount];
            fileOffset = new int[fileCount];
            fileBFC = new byte[fileCount];
            sizes = new int[fileCount];

            int i;
            for (i = 0; i < fileCount; i++) {
                fileIDs[i] = (short) file.readUnsignedShort();
                fileFlags[i] = file.readByte();
                // Big-endian 24 bits. For example, bytes 01 02 03 give 0x010203 = 66051.
                fileOffset[i] = (file.readUnsignedByte() << 16) | (file.readUnsignedByte() << 8) | file.readUnsignedByte();
                fileBFC[i] = (byte) file.readUnsignedByte();
                fileSize = (file.readUnsignedByte() << 16) | (file.readUnsignedByte() << 8) | file.readUnsignedByte();
                sizes[i] = fileSize;

            }
        } catch (Exception e) {
            String msg = "PMFile.initBFC failed: " + e.getClass().getName() + " " + e;
        }

        // Allocated even when parsing fails, sized by whatever fileCount holds at that point.
        cacheData = new byte[fileCount][];
        cached = false;
    }

    public static void skip(int skipBytes) {
        if (!cached) {
            filePos += skipBytes;
            // Loops because stream skip may skip fewer bytes than requested.
            while (skipBytes > 0) {
                try {
                    skipBytes -= file.skip(skipBytes);
                } catch (Exception e) {
                    String msg = "PMFile.skip failed: " + e.getClass().getName() + " " + e.getMessage();
                    break;
                }
            }
        } else {
            cursor += skipBytes;
        }
    }

    /**
     * Returns a new array of exactly the entry's size, or null when the ID is unknown or its
     * archive cannot be opened.
     */
    public static byte[] readFile(short fileID) {
        if (!openFile(fileID)) {
            return null;
        }

        byte[] data = new byte[fileSize];
        readBytes(data, 0, fileSize);

        return data;
    }

    public static byte[] readBytes(byte[] dest, int destOffset, int length) {
        if (!cached) {
            filePos += length;
            // Loops because read may return fewer bytes than requested. A thrown read makes the
            // method return null instead of dest.
            while (length > 0) {
                try {
                    int read = file.read(dest, destOffset, length);
                    length -= read;
                    destOffset += read;
                } catch (Exception e) {
                    String msg = "PMFile.read failed: " + e.getClass().getName() + " " + e.getMessage();
                    return null;
                }
            }

            return dest;
        } else {
            System.arraycopy(cacheData[currentIndex], cursor, dest, destOffset, length);
            cursor += length;
            return dest;
        }
    }

    public static int readUnsignedShort() {
        int result = -1;

        if (cached) {
            // Two cached bytes combined big-endian. For example, 0x12 0x34 gives 4660. The -1
            // default survives only when a stream read throws.
            result = (((int) cacheData[currentIndex][cursor] & 0xFF) << 8) | ((int) cacheData[currentIndex][cursor + 1]) & 0xFF;
            cursor += 2;
        } else {
            filePos += 2;
            try {
                result = file.readUnsignedShort();
            } catch (Exception e) {
                String msg = "PMFile.readUnsignedShort failed: " + e.getClass().getName() + " " + e.getMessage();
            }
        }

        return result;
    }

    /**
     * Called by openFile once the stream sits at the entry's offset and fileSize is set. Reading
     * then switches to the new copy at cursor 0.
     */
    private static void cacheFile(int index) {
        try {
            currentIndex = index;
            cached = true;
            cursor = 0;

            cacheData[index] = new byte[fileSize];
            int remaining = fileSize;
            int offset = 0;
            while (remaining > 0) {
                int read = file.read(cacheData[index], offset, remaining);
                remaining -= read;
                offset += read;
            }

            //entries with the same offset in the same archive share the cached data
            for (int i = 0; i < fileCount; i++) {
                if (i == index) {
                    continue;
                }

                // Aliasing the array means a later openFile of the other ID finds it cached and
                // does not reread the archive.
                if (fileOffset[i] == fileOffset[index] && fileBFC[i] == fileBFC[index]) {
                    cacheData[i] = cacheData[index];
                }
            }

            filePos += fileSize;
        } catch (Exception e) {
            String msg = "PMFile.cacheFile failed: " + e.getClass().getName() + " " + e + " file id: " + index;
        }
    }

    public static short[] readShortArray(short fileID) {
        if (!openFile(fileID)) {
            return null;
        }

        // Big-endian pairs; an odd trailing byte is ignored. A 6-byte entry gives three shorts.
        short[] dest = new short[fileSize / 2];

        try {
            if (cached) {
                DataInputStream din = new DataInputStream(new ByteArrayInputStream(cacheData[currentIndex], cursor, fileSize));
                for (int i = 0; i < dest.length; i++) {
                    dest[i] = din.readShort();
                }
                cursor += fileSize;
                din.close();

            } else {
                for (int i = 0; i < dest.length; i++) {
                    dest[i] = file.readShort();
                }
            }
        } catch (Exception e) {
            String msg = "PMFile.fileToShortArray failed: " + e.getClass().getName() + " " + e.getMessage();
        }

        return dest;
    }

    public static short readShort() {
        short result = -1;
        if (cached) {
            // The high byte keeps its sign through the shift and only the low byte is masked. For
            // example, 0xFF 0xFE gives -2.
            result = (short) ((cacheData[currentIndex][cursor] << 8) | (((int) cacheData[currentIndex][cursor + 1]) & 0xFF));
            cursor += 2;
        } else {
            filePos += 2;
            try {
                result = file.readShort();
            } catch (Exception e) {
                String msg = "PMFile.readShort failed: " + e.getClass().getName() + " " + e.getMessage();
            }
        }

        return result;
    }

    public static short swapBytes(short value) {
        int hi = (value & 0x00FF) << 8;
        int lo = (value & 0XFF00) >>> 8;
        // Reverses byte order. For example, 0x1234 becomes 0x3412.
        return (short) (hi + lo);
    }

    public static byte readByte() {
        byte result = -1;
        if (cached) {
            result = (byte) cacheData[currentIndex][cursor];
            cursor++;
        } else {
            filePos += 1;
            try {
                result = file.readByte();
            } catch (Exception e) {
                String msg = "PMFile.readByte failed: " + e.getClass().getName() + " " + e.getMessage();
            }
        }

        return result;
    }

    public static boolean openFile(short fileID) {
        if (debug) {
            // In debug mode each open fills the screen with a fixed colour and resets key state.
            GraphicsRenderer.setColor(0x140540);
            GraphicsRenderer.fillScreen();
            KeyState.reset();
        }

        int index = -1;
        // Linear search. With duplicate IDs, the first match wins.
        for (int i = 0; i < fileCount; i++) {
            if (fileIDs[i] == fileID) {
                index = i;
                break;
            }
        }

        // Reset before branching, so an unknown ID leaves currentIndex at -1 and cached false.
        currentIndex = index;
        cursor = 0;
        cached = false;

        if (index < 0 || cacheData[index] == null) {
            if (index == -1) {
                return false;
            }

            fileSize = sizes[index];

            // Kept because closing the old stream sets currentIndex to -1.
            int tmpIndex = currentIndex;
            try {
                if (file != null) {
                    try {
                        file.close();
                        currentIndex = -1;
                    } catch (Exception e) {
                        String msg = "PMFile.forceClose failed: " + e.getClass().getName() + " " + e.getMessage();
                    }

                    file = null;
                }

                // The archive name comes from the entry's archive number, for example 3 gives
                // "3.bfc".
                file = new DataInputStream(new BufferedInputStream(PMActivity.instance.openReadAsset(fileBFC[index] + ".bfc"), 8 * 1024));

                // cached is false here, so skip advances the new stream to the entry's start.
                skip(fileOffset[index]);
                filePos = fileOffset[index];
            } catch (Exception e) {
                String msg = "PMFile.openFile failed: " + e.getClass().getName() + " " + e.getMessage();
                return false;
            }

            // A negative flag leaves the entry streamed, so its bytes are read in order from the
            // stream, and each open reopens the archive.
            if (fileFlags[index] >= 0 && cacheData[tmpIndex] == null) {
                cacheFile(tmpIndex);
            }
        } else {
            // Already cached: reads start from the beginning of the shared array.
            fileSize = sizes[index];
            cached = true;
        }

        return true;
    }

    public static int readUnsignedByte() {
        int result = -1;
        if (cached) {
            result = cacheData[currentIndex][cursor] & 0xFF;
            cursor++;
        } else {
            filePos += 1;
            try {
                result = file.readUnsignedByte();
            } catch (Exception e) {
                String msg = "PMFile.readUnsignedByte failed: " + e.getClass().getName() + " " + e.getMessage();
            }
        }

        return result;
    }

    public static int readInt() {
        int result = -1;

        if (cached) {
            // Four cached bytes combined big-endian. For example, 00 00 01 00 gives 256.
            result = ((int) cacheData[currentIndex][cursor] & 0xFF) << 24;
            result |= ((int) cacheData[currentIndex][cursor + 1] & 0xFF) << 16;
            result |= ((int) cacheData[currentIndex][cursor + 2] & 0xFF) << 8;
            result |= (int) cacheData[currentIndex][cursor + 3] & 0xFF;

            cursor += 4;
        } else {
            filePos += 4;
            try {
                result = file.readInt();
            } catch (Exception e) {
                String msg = "PMFile.readInt failed: " + e.getClass().getName() + " " + e.getMessage();
            }
        }

        return result;
    }
}
