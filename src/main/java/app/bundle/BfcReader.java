/*
 * Reads numbered entries out of the packed asset archives. init reads an index from
 * "head_large.bfc" that gives each entry an id, a flag, a 24-bit offset, an archive number and a
 * 24-bit size. openFile finds an id and either selects a buffer already in memory or opens
 * "<archive>.bfc" and skips to the entry's offset, loading the whole entry into memory when its
 * flag is non-negative. The read methods then return big-endian values from that buffer or from
 * the stream, depending on the shared static fields cached, currentIndex and cachePos, so init
 * must run before openFile, and openFile before any read.
 */
package app.bundle;

import app.graphics.GlGraphics;
import app.input.KeyState;

import dk.torlatro.android.PMActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class BfcReader {

    private static DataInputStream stream = null;
    public static boolean traceEnabled = false;
    /**
     * Absolute byte offset in the open asset; stream reads and skips advance it.
     */
    private static int position = -1;
    /**
     * Size of the current entry. loadFile and readShortArray size their results from it, so it
     * only holds the right value after a successful openFile.
     */
    private static int fileSize;
    private static int fileCount;
    private static short[] fileIds;
    private static byte[] fileFlags;
    private static int[] fileOffsets;
    private static byte[] fileAssets;
    private static int[] fileSizes;
    private static int currentIndex = -1;
    private static byte[][] cacheData;
    /**
     * When true, every read takes bytes from cacheData[currentIndex] at cachePos instead of from
     * the stream.
     */
    private static boolean cached;
    private static int cachePos = 0;
    private static int crcPolynomial = 4129;
    private static int[] crcTable = new int[256];

    public static void init() {
        position = 0;
        // CRC-16 lookup table (polynomial 0x1021)
        for (int i = 0; i < 256; i++) {
            // Each byte value i goes in as the top byte and is shifted out one bit at a time; e.g.
            // i = 1 only reaches bit 15 on the eighth pass, so crcTable[1] = 4129.
            int value = i << 8;
            int crc = 0;
            int bit = 0;
            while (bit < 8) {
                int next;
                if (((crc ^ value) & 0x8000) != 0) {
                    next = crc << 1 ^ crcPolynomial;
                } else {
                    next = crc << 1;
                }
                value <<= 1;
                // The left shift can set bit 16, so the mask keeps crc within 16 bits.
                crc = next & 0xFFFF;
                bit++;
            }
            crcTable[i] = crc;
        }
        try {
            InputStream assetStream = PMActivity.instance.openReadAsset("head_large.bfc");
            stream = new DataInputStream(new BufferedInputStream(assetStream, 8192));
            // A 16-bit entry count, then 10 bytes per entry.
            fileCount = stream.readUnsignedShort();
            // read file entries from descriptor
            fileIds = new short[fileCount];
            fileFlags = new byte[fileCount];
            fileOffsets = new int[fileCount];
            fileAssets = new byte[fileCount];
            fileSizes = new int[fileCount];
            int f = 0;
            while (f < fileCount) {
                fileIds[f] = (short) stream.readUnsignedShort();
                fileFlags[f] = stream.readByte();
                // Offsets and sizes are 24-bit big-endian, so bytes 01 02 03 give 66051, and the
                // largest value is 16777215.
                fileOffsets[f] = stream.readUnsignedByte() << 16 | stream.readUnsignedByte() << 8 | stream.readUnsignedByte();
                // This number becomes the archive's name later, e.g. 3 opens "3.bfc".
                fileAssets[f] = (byte) stream.readUnsignedByte();
                fileSizes[f] = stream.readUnsignedByte() << 16 | stream.readUnsignedByte() << 8 | stream.readUnsignedByte();
                fileSize = fileSizes[f];
                f++;
            }
        } catch (Exception exception) {
            // If opening fails before the count is read, fileCount keeps its old value, which is 0
            // on a first call, so openFile later finds no id.
            String message = "PMFile.initBFC failed: " + exception.getClass().getName() + " " + exception;
        }

        cacheData = new byte[fileCount][];
        cached = false;
    }

    /**
     * Returns false when the id is absent or the archive can't be opened. On success, reads start
     * at the entry's first byte.
     */
    public static boolean openFile(short file_id) {
        if (traceEnabled) {
            GlGraphics.setColor(1312064); // 0x140540
            GlGraphics.fillScreen();
            KeyState.reset();
        }

        int index = -1;
        int i = 0;
        // Linear search; when ids are duplicated, the first entry wins.
        while (i < fileCount) {
            if (fileIds[i] == file_id) {
                index = i;
                break;
            }
            i++;
        }
        currentIndex = index;
        cachePos = 0;
        // These resets run on every call, so a failed lookup leaves reads in stream mode.
        cached = false;
        // An entry already in memory needs no stream; reads start at offset 0 of its buffer.
        if (index >= 0 && cacheData[index] != null) {
            fileSize = fileSizes[index];
            cached = true;
            return true;
        }
        boolean flag = true;
        if (index != -1) {
            fileSize = fileSizes[index];
            try {
                if (stream != null) {
                    try {
                        stream.close();
                        currentIndex = -1;
                    } catch (Exception exception) {
                        String s1 = "PMFile.forceClose failed: " + exception.getClass().getName() + " " + exception.getMessage();
                    }
                    stream = null;
                }
                InputStream is = PMActivity.instance.openReadAsset(fileAssets[index] + ".bfc");
                stream = new DataInputStream(new BufferedInputStream(is, 8192));
                // cached is false at this point, so skipBytes moves the stream forward. position
                // is then set to the absolute offset, replacing the relative amount that skipBytes
                // added.
                skipBytes(fileOffsets[index]);
                position = fileOffsets[index];
                // With a non-negative flag the entry is loaded into memory at once; with a
                // negative flag it is read from the stream as needed.
                if (fileFlags[index] >= 0 && cacheData[index] == null) {
                    cacheFile(index);
                }
                flag = true;
            } catch (Exception exception) {
                String s = "PMFile.openFile failed: " + exception.getClass().getName() + " " + exception.getMessage();
                flag = false;
            }
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * The parameter is an entry index. Reads fileSize bytes from the current stream position and
     * switches all reads over to the new buffer.
     */
    private static void cacheFile(int flag) {
        try {
            currentIndex = flag;
            cached = true;
            cachePos = 0;
            cacheData[flag] = new byte[fileSize];
            int i = fileSize;
            int j = 0;
            // read can return fewer bytes than asked, so the loop repeats until i reaches 0, e.g.
            // 10000 bytes arriving as 8192 and then 1808.
            while (i > 0) {
                int k = stream.read(cacheData[flag], j, i);
                i -= k;
                j += k;
            }

            // entries sharing the same data point to the same cached buffer
            for (int index = 0; index < fileCount; index++) {
                if (index != flag
                        && fileOffsets[index] == fileOffsets[flag]
                        && fileAssets[index] == fileAssets[flag]) {
                    cacheData[index] = cacheData[flag];
                }

            }
            // Keeps position equal to the stream's offset, as if the bytes had been read one by
            // one.
            position += fileSize;
        } catch (Exception exception) {
            String s = "PMFile.cacheFile failed: " + exception.getClass().getName() + " " + exception + " file id: " + flag;
        }
    }

    /**
     * skip can move fewer bytes than asked, hence the loop. In cached mode only the cursor moves,
     * with no bounds check, so the next read past the buffer throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void skipBytes(int len) {
        if (!cached) {
            position += len;
            int i = len;

            while (i > 0) {
                try {
                    int j = (int) stream.skip(i);
                    i -= j;
                } catch (Exception exception) {
                    String message = "PMFile.skip failed: " + exception.getClass().getName() + " " + exception.getMessage();
                    return;
                }
            }
        } else {
            cachePos += len;
        }
    }

    public static byte readByte() {
        int code = 0;
        if (!cached) {
            position++;
            try {
                code = stream.readByte();
            } catch (Exception exception) {
                String s = "PMFile.readByte failed: " + exception.getClass().getName() + " " + exception.getMessage();
                // -1 can't be told apart from a stored 0xFF byte.
                code = -1;
            }
        } else {
            code = cacheData[currentIndex][cachePos];
            cachePos++;
        }
        return (byte) code;
    }

    /**
     * Returns 0 to 255, or -1 after a stream error. The cached path masks the signed byte, e.g. a
     * stored -1 becomes 255.
     */
    public static int readUnsignedByte() {
        int code = 0;
        if (!cached) {
            position++;
            try {
                code = stream.readUnsignedByte();
            } catch (Exception exception) {
                String s = "PMFile.readUnsignedByte failed: " + exception.getClass().getName() + " " + exception.getMessage();
                code = -1;
            }
        } else {
            code = cacheData[currentIndex][cachePos];
            cachePos++;
            code &= 255;
        }
        return code;
    }

    public static short readShort() {
        int code = 0;
        if (!cached) {
            position += 2;
            try {
                code = stream.readShort();
            } catch (Exception exception) {
                String s = "PMFile.readShort failed: " + exception.getClass().getName() + " " + exception.getMessage();
                code = -1;
            }
        } else {
            // The high byte keeps its sign through the shift, e.g. bytes FF 10 give -240.
            code = cacheData[currentIndex][cachePos] << 8;
            code |= cacheData[currentIndex][cachePos + 1] & 255;
            cachePos += 2;
        }
        return (short) code;
    }

    public static int readUnsignedShort2() {
        int code = 0;
        if (!cached) {
            position += 2;
            try {
                code = stream.readUnsignedShort();
            } catch (Exception exception) {
                String s = "PMFile.readUnsignedShort failed: " + exception.getClass().getName() + " " + exception.getMessage();
                code = -1;
            }
        } else {
            // Both bytes are masked, so bytes FF 10 give 65296.
            code = (cacheData[currentIndex][cachePos] & 255) << 8;
            code |= cacheData[currentIndex][cachePos + 1] & 255;
            cachePos += 2;
        }
        return code;
    }

    public static int readInt() {
        int code = 0;
        if (!cached) {
            position += 4;
            try {
                code = stream.readInt();
            } catch (Exception exception) {
                String s = "PMFile.readInt failed: " + exception.getClass().getName() + " " + exception.getMessage();
                code = -1;
            }
        } else {
            // Bytes 00 00 01 02 give 258. A stream error returns -1, which is also a valid stored
            // value.
            code = (cacheData[currentIndex][cachePos] & 255) << 24;
            code |= (cacheData[currentIndex][cachePos + 1] & 255) << 16;
            code |= (cacheData[currentIndex][cachePos + 2] & 255) << 8;
            code |= cacheData[currentIndex][cachePos + 3] & 255;
            cachePos += 4;
        }
        return code;
    }


    /**
     * An odd trailing byte is ignored, so a 5-byte entry gives 2 values. Returns null if the entry
     * can't be opened; after a read error it returns the array filled so far, with the remaining
     * slots 0.
     */
    public static short[] readShortArray(short fileId) {
        if (!openFile(fileId)) {
            return null;
        }

        short[] bigEndian = null;
        bigEndian = new short[fileSize / 2];
        try {
            if (cached) {
                InputStream instream = new ByteArrayInputStream(cacheData[currentIndex], cachePos, fileSize);
                DataInputStream tmp = new DataInputStream(instream);
                for (int pos = 0; pos < bigEndian.length; pos++) {
                    bigEndian[pos] = tmp.readShort();
                }
                cachePos += fileSize;
                tmp.close();
            } else {
                for (int i = 0; i < bigEndian.length; i++) {
                    bigEndian[i] = stream.readShort();
                }
            }
        } catch (Exception exception) {
            String message = "PMFile.fileToShortArray failed: " + exception.getClass().getName() + " " + exception.getMessage();
            return bigEndian;
        }

        return bigEndian;
    }

    public static byte[] loadFile(short fileId) {
        if (!openFile(fileId)) {
            return null;
        } else {
            // A stream error inside readBytes leaves the rest of this array 0; it is still
            // returned.
            byte[] data = new byte[BfcReader.fileSize];
            readBytes(data, 0, BfcReader.fileSize);
            return data;
        }
    }

    /**
     * Returns buffer, or null after a stream error. The cached path throws
     * IndexOutOfBoundsException when fewer than length bytes remain.
     */
    public static byte[] readBytes(byte[] buffer, int offset, int length) {
        if (!cached) {
            position += length;
            int size = length;

            while (size > 0) {
                try {
                    int read = stream.read(buffer, offset, size);
                    size -= read;
                    offset += read;
                } catch (Exception exception) {
                    String message = "PMFile.read failed: " + exception.getClass().getName() + " " + exception.getMessage();
                    return null;
                }
            }
        } else {
            System.arraycopy(cacheData[currentIndex], cachePos, buffer, offset, length);
            cachePos += length;
        }

        return buffer;
    }

    public static short swapBytes(short value) {
        // For example, 0x1234 becomes 0x3412. Masking with 0xff00 drops the sign bits the short
        // gains when it is widened, and + acts as OR because the two halves don't overlap.
        short s = (short) (((value & 0xff) << 8) + ((0xff00 & value) >>> 8));
        return s;
    }
}
