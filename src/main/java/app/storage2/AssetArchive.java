package app.storage2;

import app.input.touch.KeyState;
import app.render.sprite.Renderer;

import dk.torlatro.android.PMActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Binary asset file reader. Assets are stored in the APK's
 * assets/ directory in group files named "<group_id>.bfc".
 * An index file ("head_normal.bfc") maps each asset ID to its
 * group file, offset and length. Callers just call
 * select(assetId) and then read the data.
 *
 * Assets whose flags are >= 0 are cached in memory on their first
 * load, and the cache is shared with every other index entry at the
 * same position in the same group file. The cached flag tells the
 * read methods to serve data from the in-memory byte[] instead of
 * the stream.
 *
 * A CRC-16 table (polynomial 4129) is built during init() but is
 * not used by this class.
 *
 * All methods are public static. The entire class operates on
 * shared internal state (current stream pointer, file index,
 * cache array) so only one asset can be open at a time -- the
 * caller must select(), read, then select() the next asset.
 */
public final class AssetArchive {

    // CRC-16 lookup table and polynomial
    private static int crcPolynomial = 4129;
    /**
     * Entries are 16-bit: each index 0..255 is shifted into the high byte and processed MSB first.
     */
    private static int[] crcTable = new int[256];

    // Debug trace flag -- select() fills the screen with a solid
    // color and resets key state on every call
    public static boolean traceEnabled = false;

    // Current state
    private static DataInputStream stream = null;
    /**
     * Tracks the absolute byte position in the open group file; select() sets it to the asset's
     * start offset.
     */
    private static int filePos = -1;
    private static int currentIndex = -1;
    /**
     * Written by init() as a scratch variable, then by select() as the selected asset's byte
     * length.
     */
    private static int currentSize;

    // Cache state -- used for assets flagged as cacheable
    private static boolean cached;
    /**
     * One slot per index entry; entries sharing position and group share the same array object.
     */
    private static byte[][] cache;
    private static int cacheOffset = 0;

    /**
     * Archive index: parallel arrays describing each asset.
     * ids[i]       = 16-bit asset ID
     * flags[i]     = 8-bit flags (>= 0 triggers caching)
     * positions[i] = byte offset within the group file
     * types[i]     = group file ID (the .bfc file that contains this asset)
     * sizes[i]     = byte length of the asset data
     */
    private static short[] ids;
    private static byte[] flags;
    private static int[] positions;
    private static byte[] types;
    private static int[] sizes;
    private static int count;

    /**
     * Initialises the CRC table and reads the archive index.
     *
     * The archive index lives in "head_normal.bfc" in assets/.
     * Format: [count:ushort] then count entries of:
     *   [id:ushort] [flags:byte] [pos:u24] [type:ubyte] [size:u24]
     */
    public static void init() {
        // init() must run before any select(); count, ids and cache stay unset otherwise.
        filePos = 0;

        // Build CRC-16 table
        for (int i = 0; i < 256; i++) {
            int crc = 0;
            int bits = i << 8;
            for (int j = 0; j < 8; j++) {
                crc = ((crc ^ bits) & 0x8000) != 0
                        ? (crc << 1) ^ crcPolynomial
                        : crc << 1;
                bits <<= 1;
                // Masks back to 16 bits after each shift, since the int would otherwise keep
                // growing past bit 15.
                crc &= 0xFFFF;
            }
            crcTable[i] = crc;
        }

        try {
            InputStream raw = PMActivity.instance.openReadAsset("head_normal.bfc");
            // This stream on the index file stays open until the first select() closes it.
            stream = new DataInputStream(new BufferedInputStream(raw, 8192));

            // Unsigned, so the index holds 0..65535 entries; 0 gives empty arrays and every
            // select() fails.
            int assetCount = stream.readUnsignedShort();
            count = assetCount;
            ids = new short[assetCount];
            flags = new byte[assetCount];
            positions = new int[assetCount];
            types = new byte[assetCount];
            sizes = new int[assetCount];

            for (int i = 0; i < assetCount; i++) {
                // IDs above 32767 are stored as negative shorts, which still match because
                // select() compares shorts.
                ids[i] = (short) stream.readUnsignedShort();
                // Signed: a stored byte of 0x80 or higher is negative and marks the asset as not
                // cacheable.
                flags[i] = stream.readByte();

                // 24-bit position (unsigned)
                positions[i] = (stream.readUnsignedByte() << 16)
                        | (stream.readUnsignedByte() << 8)
                        | stream.readUnsignedByte();

                // Stored back as signed byte; group IDs 128..255 become negative and would name
                // files like "-1.bfc" in select().
                types[i] = (byte) stream.readUnsignedByte();

                // 24-bit size (unsigned)
                currentSize = (stream.readUnsignedByte() << 16)
                        | (stream.readUnsignedByte() << 8)
                        | stream.readUnsignedByte();
                sizes[i] = currentSize;
            }
        } catch (Exception e) {
            String msg = "PMFile.initBFC failed: "
                    + e.getClass().getName() + " " + e;
        }

        // If the index read failed, count is whatever was set before the error, possibly 0.
        cache = new byte[count][];
        cached = false;
    }

    /**
     * Skips forward by the given number of bytes in the current
     * asset.
     *
     * If the current asset is cached in memory, skipping is just
     * an offset increment rather than actual I/O.
     */
    public static void skip(int bytes) {
        if (!cached) {
            filePos += bytes;
            int remaining = bytes;
            while (remaining > 0) {
                try {
                    // InputStream.skip may skip fewer bytes than asked, hence the loop; a skip
                    // that returns 0 at end of stream would loop forever.
                    remaining -= (int) stream.skip(remaining);
                } catch (Exception e) {
                    String msg = "PMFile.skip failed: "
                            + e.getClass().getName() + " " + e.getMessage();
                    return;
                }
            }
        } else {
            cacheOffset += bytes;
        }
    }

    /**
     * Convenience method: select an asset and read all of its
     * data into a new byte array. Returns null if the asset
     * cannot be selected.
     */
    public static byte[] loadBytes(short assetId) {
        if (!select(assetId)) {
            return null;
        }
        // Allocates the full asset size even when the caller only needs part of it.
        byte[] data = new byte[currentSize];
        readInto(data, 0, currentSize);
        return data;
    }

    /**
     * Reads 'length' bytes from the current asset into the
     * destination buffer at the given offset. If the current
     * asset is cached in memory, copies from the cache instead
     * of reading from the stream.
     */
    public static byte[] readInto(byte[] dest, int offset, int length) {
        if (!cached) {
            filePos += length;
            int remaining = length;
            int pos = offset;
            while (remaining > 0) {
                try {
                    // read() returns -1 at end of stream, which would add to remaining and keep
                    // this loop running.
                    int bytesRead = stream.read(dest, pos, remaining);
                    remaining -= bytesRead;
                    pos += bytesRead;
                } catch (Exception e) {
                    String msg = "PMFile.read failed: "
                            + e.getClass().getName() + " " + e.getMessage();
                    return null;
                }
            }
        } else {
            // Copy from cache
            System.arraycopy(cache[currentIndex], cacheOffset, dest, offset, length);
            cacheOffset += length;
        }
        return dest;
    }

    /**
     * Reads a 16-bit unsigned value from the current asset.
     */
    public static int readUShort() {
        int result;
        if (cached) {
            // Big-endian 16-bit read from cache
            result = ((cache[currentIndex][cacheOffset] & 0xFF) << 8)
                    | (cache[currentIndex][cacheOffset + 1] & 0xFF);
            cacheOffset += 2;
        } else {
            filePos += 2;
            try {
                result = stream.readUnsignedShort();
            } catch (Exception e) {
                String msg = "PMFile.readUnsignedShort failed: "
                        + e.getClass().getName() + " " + e.getMessage();
                result = -1;
            }
        }
        return result;
    }

    /**
     * Caches the entire content of the currently-selected asset
     * into memory. Also shares the cache with any other entries
     * in the index that have the same file position and type.
     *
     * Only called internally by select() when flags[index] >= 0
     * and the asset is not yet cached.
     */
    private static void cacheFile(int index) {
        try {
            // Caching consumes the whole asset from the stream; later reads start again at offset
            // 0 of the cached copy.
            currentIndex = index;
            cached = true;
            cacheOffset = 0;

            // Uses currentSize, so select() must set it for this index before calling here.
            cache[index] = new byte[currentSize];

            // Read entire file content into cache
            int remaining = currentSize;
            int offset = 0;
            while (remaining > 0) {
                int bytesRead = stream.read(cache[index], offset, remaining);
                remaining -= bytesRead;
                offset += bytesRead;
            }

            // Share this cache with other entries at the same
            // position and type
            for (int i = 0; i < count; i++) {
                if (i != index
                        && positions[i] == positions[index]
                        && types[i] == types[index]) {
                    // Entries that point to the same bytes reuse one array, so a later select() of
                    // any of them skips file I/O.
                    cache[i] = cache[index];
                }
            }
            filePos += currentSize;
        } catch (Exception e) {
            String msg = "PMFile.cacheFile failed: "
                    + e.getClass().getName() + " " + e + " file id: " + index;
        }
    }

    /**
     * Selects an asset and reads its data as an array of
     * short values. Returns null if the asset cannot be selected.
     */
    public static short[] readShortArray(short assetId) {
        if (!select(assetId)) {
            return null;
        }

        // An odd size drops the final byte.
        short[] result = new short[currentSize / 2];
        try {
            if (cached) {
                DataInputStream dis = new DataInputStream(
                        new ByteArrayInputStream(cache[currentIndex], cacheOffset, currentSize));
                for (int i = 0; i < result.length; i++) {
                    result[i] = dis.readShort();
                }
                cacheOffset += currentSize;
                dis.close();
            } else {
                for (int i = 0; i < result.length; i++) {
                    result[i] = stream.readShort();
                }
            }
        } catch (Exception e) {
            String msg = "PMFile.fileToShortArray failed: "
                    + e.getClass().getName() + " " + e.getMessage();
        }
        return result;
    }

    /**
     * Reads a 16-bit signed short from the current asset.
     */
    public static short readShort() {
        short result;
        if (cached) {
            // The high byte is left signed so the sign carries into the short, e.g. 0xFF 0xFE
            // gives -2.
            result = (short) ((cache[currentIndex][cacheOffset] << 8)
                    | (cache[currentIndex][cacheOffset + 1] & 0xFF));
            cacheOffset += 2;
        } else {
            filePos += 2;
            try {
                result = stream.readShort();
            } catch (Exception e) {
                String msg = "PMFile.readShort failed: "
                        + e.getClass().getName() + " " + e.getMessage();
                result = -1;
            }
        }
        return result;
    }

    /**
     * Selects an asset by its 16-bit ID so that subsequent read
     * calls return data from that asset.
     *
     * First checks if the asset is already cached in memory. If
     * not, closes the current stream and opens the .bfc file for
     * this asset's group, seeks to the correct position, and
     * prepares to read.
     *
     * Returns true if the asset was found and is ready to read.
     */
    public static boolean select(short assetId) {
        if (traceEnabled) {
            Renderer.setColor(1312064);
            Renderer.fillScreen();
            KeyState.reset();
        }

        // Linear search through the index for a matching ID
        int index = -1;
        for (int i = 0; i < count; i++) {
            if (ids[i] == assetId) {
                index = i;
                break;
            }
        }

        // Set before the lookup result is checked, so a failed select leaves currentIndex at -1
        // and reads from the cache would fail.
        currentIndex = index;
        cacheOffset = 0;
        cached = false;

        // A cached asset never touches the stream, so the previously open group file stays open
        // and positioned.
        if (index >= 0 && cache[index] != null) {
            // Asset is already cached -- use in-memory data
            currentSize = sizes[index];
            cached = true;
            return true;
        }

        if (index == -1) {
            return false;
        }

        // Asset not cached -- open the group file and seek
        currentSize = sizes[index];

        try {
            // Close existing stream if any
            if (stream != null) {
                try {
                    stream.close();
                    // Reset because the stream being closed belonged to a different asset.
                    currentIndex = -1;
                } catch (Exception e) {
                    String msg = "PMFile.forceClose failed: "
                            + e.getClass().getName() + " " + e.getMessage();
                }
                stream = null;
            }

            // Open the group file (e.g. "3.bfc" for group 3)
            String groupFile = (int) types[index] + ".bfc";
            InputStream raw = PMActivity.instance.openReadAsset(groupFile);
            stream = new DataInputStream(new BufferedInputStream(raw, 8192));

            // Seek to the asset's position within the group file
            skip(positions[index]);
            filePos = positions[index];

            // Cache this asset if flags say so (>= 0 means cacheable)
            if (flags[index] >= 0 && cache[index] == null) {
                cacheFile(index);
            }
            return true;
        } catch (Exception e) {
            String msg = "PMFile.openFile failed: "
                    + e.getClass().getName() + " " + e.getMessage();
        }
        return false;
    }

    /**
     * Reads an unsigned 8-bit value from the current asset.
     */
    public static int readUnsignedByte() {
        int result;
        if (cached) {
            // Masked to 0..255 so it agrees with the stream path's readUnsignedByte.
            result = cache[currentIndex][cacheOffset] & 0xFF;
            cacheOffset++;
        } else {
            filePos++;
            try {
                result = stream.readUnsignedByte();
            } catch (Exception e) {
                String msg = "PMFile.readUnsignedByte failed: "
                        + e.getClass().getName() + " " + e.getMessage();
                result = -1;
            }
        }
        return result;
    }

    /**
     * Swaps the two bytes of a 16-bit value.
     */
    public static short swapBytes(short value) {
        // E.g. 0x1234 becomes 0x3412; the unsigned shift keeps the sign bit from spreading into
        // the low byte.
        return (short) (((value & 0xFF) << 8) + ((value & 0xFF00) >>> 8));
    }

    /**
     * Reads a signed byte from the current asset.
     */
    public static byte readByte() {
        byte result;
        if (cached) {
            result = cache[currentIndex][cacheOffset];
            cacheOffset++;
        } else {
            filePos++;
            try {
                result = stream.readByte();
            } catch (Exception e) {
                String msg = "PMFile.readByte failed: "
                        + e.getClass().getName() + " " + e.getMessage();
                result = -1;
            }
        }
        return result;
    }

    /**
     * Reads a 32-bit signed integer from the current asset.
     */
    public static int readInt() {
        int result;
        if (cached) {
            // Each byte is masked before shifting so that sign extension does not overwrite the
            // higher bytes.
            result = ((cache[currentIndex][cacheOffset] & 0xFF) << 24)
                    | ((cache[currentIndex][cacheOffset + 1] & 0xFF) << 16)
                    | ((cache[currentIndex][cacheOffset + 2] & 0xFF) << 8)
                    | (cache[currentIndex][cacheOffset + 3] & 0xFF);
            cacheOffset += 4;
        } else {
            filePos += 4;
            try {
                result = stream.readInt();
            } catch (Exception e) {
                String msg = "PMFile.readInt failed: "
                        + e.getClass().getName() + " " + e.getMessage();
                result = -1;
            }
        }
        return result;
    }
}
