/*
 * Writes values to private app files, and packs the game's progress into one byte array that
 * SaveStorage saves and loadState unpacks again. The instance methods wrap a buffered data stream
 * and drop any I/O error. saveState reads the achievement, flag, vibration and tile-map fields and
 * lays them out in a fixed order. loadState reads them back at the same offsets, so the two
 * methods must change together.
 */
package d.a.a.a.storage;

import app.timing2.Haptics;
import dk.torlatro.android.PMActivity;
import game.progress.Achievements;
import game.progress.FlagBits;
import game.progress.TileMap;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BinaryFileWriter {
    private DataOutputStream stream;

    private BinaryFileWriter(DataOutputStream stream) {
        this.stream = stream;
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, which replaces any existing file; returns null if the file
     * can't be opened.
     */
    public static BinaryFileWriter open(String filename) {
        try {
            return new BinaryFileWriter(new DataOutputStream(new BufferedOutputStream(
                    PMActivity.instance.openFileOutput(filename, 0))));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Output is buffered, so bytes may not reach the file until close flushes them.
     */
    public final void close() {
        try {
            this.stream.close();
        } catch (IOException e) {
        }
    }

    public final void writeLong(long value) {
        try {
            this.stream.writeLong(value);
        } catch (IOException e) {
        }
    }

    public final void writeShort(short value) {
        try {
            this.stream.writeShort(value);
        } catch (IOException e) {
        }
    }

    /**
     * writeUTF stores a 2-byte big-endian length followed by modified UTF-8 bytes, the form
     * BinaryFileReader.readString reads back.
     */
    public final void writeString(String str) {
        try {
            this.stream.writeUTF(str);
        } catch (IOException e) {
        }
    }

    // Layout: two little-endian ints, two flag bytes, the vibration byte, then four length-prefixed byte arrays.
    public static void saveState() {
        // Size is 35 bytes plus the four array lengths while 27 fixed bytes are written, so the
        // last 8 bytes stay zero; a null array counts as length 0, and TileMap.layerFlags itself
        // must hold at least three slots.
        final byte[] data = new byte[27 + 2 + ((TileMap.revealedFlags == null) ? 0 : TileMap.revealedFlags.length) + 2 + ((TileMap.layerFlags[0] == null) ? 0 : TileMap.layerFlags[0].length) + 2 + ((TileMap.layerFlags[1] == null) ? 0 : TileMap.layerFlags[1].length) + 2 + ((TileMap.layerFlags[2] == null) ? 0 : TileMap.layerFlags[2].length)];
        int pos = 0;
        final int emptyLength = 0;
        // Offsets 0-3 hold unlockedBits low byte first, so 0x01020304 is stored as 04 03 02 01;
        // savedBits follows at 4-7.
        data[pos] = (byte)(Achievements.unlockedBits & 0xFF);
        data[++pos] = (byte)(Achievements.unlockedBits >> 8 & 0xFF);
        data[++pos] = (byte)(Achievements.unlockedBits >> 16 & 0xFF);
        data[++pos] = (byte)(Achievements.unlockedBits >> 24 & 0xFF);
        data[++pos] = (byte)(Achievements.savedBits & 0xFF);
        data[++pos] = (byte)(Achievements.savedBits >> 8 & 0xFF);
        data[++pos] = (byte)(Achievements.savedBits >> 16 & 0xFF);
        data[++pos] = (byte)(Achievements.savedBits >> 24 & 0xFF);
        // Bytes 8 and 9; byte 10 then holds the vibration setting as 1 for on and 0 for off.
        data[++pos] = FlagBits.flags;
        data[++pos] = FlagBits.extraFlags;
        int offset = pos + 1;
        data[offset] = (byte)(Haptics.vibrationEnabled ? 1 : 0);
        final int revealedLength = (TileMap.revealedFlags == null) ? emptyLength : TileMap.revealedFlags.length;
        // The revealed length sits at 11-14, so its data starts at 15; e.g. 300 is stored as 2C 01
        // 00 00.
        data[++offset] = (byte)(revealedLength & 0xFF);
        data[++offset] = (byte)(revealedLength >> 8 & 0xFF);
        data[++offset] = (byte)(revealedLength >> 16 & 0xFF);
        data[++offset] = (byte)(revealedLength >> 24 & 0xFF);
        // offset was left on the last length byte; stepping past it reaches the first data byte.
        ++offset;
        for (int i = 0; i < revealedLength; ++i, ++offset) {
            data[offset] = TileMap.revealedFlags[i];
        }
        // Each later block starts right after the previous data, so its position depends on every
        // earlier length.
        final int layer0Length = (TileMap.layerFlags[0] == null) ? emptyLength : TileMap.layerFlags[0].length;
        data[offset] = (byte)(layer0Length & 0xFF);
        data[++offset] = (byte)(layer0Length >> 8 & 0xFF);
        data[++offset] = (byte)(layer0Length >> 16 & 0xFF);
        data[++offset] = (byte)(layer0Length >> 24 & 0xFF);
        ++offset;
        for (int j = 0; j < layer0Length; ++j, ++offset) {
            data[offset] = TileMap.layerFlags[0][j];
        }
        final int layer1Length = (TileMap.layerFlags[1] == null) ? emptyLength : TileMap.layerFlags[1].length;
        data[offset] = (byte)(layer1Length & 0xFF);
        data[++offset] = (byte)(layer1Length >> 8 & 0xFF);
        data[++offset] = (byte)(layer1Length >> 16 & 0xFF);
        data[++offset] = (byte)(layer1Length >> 24 & 0xFF);
        ++offset;
        for (int k = 0; k < layer1Length; ++k, ++offset) {
            data[offset] = TileMap.layerFlags[1][k];
        }
        final int layer2Length = (TileMap.layerFlags[2] == null) ? emptyLength : TileMap.layerFlags[2].length;
        data[offset] = (byte)(layer2Length & 0xFF);
        data[++offset] = (byte)(layer2Length >> 8 & 0xFF);
        data[++offset] = (byte)(layer2Length >> 16 & 0xFF);
        data[++offset] = (byte)(layer2Length >> 24 & 0xFF);
        ++offset;
        for (int l = 0; l < layer2Length; ++l, ++offset) {
            data[offset] = TileMap.layerFlags[2][l];
        }
        // SaveStorage.save replaces the whole save file with this array.
        SaveStorage.save(data);
    }

    /**
     * Returns true only if a save exists and every field parsed without an exception; a missing
     * file, or one too short for its stored lengths, gives false.
     */
    public static boolean loadState() {
        boolean loaded = false;
        final byte[] data = SaveStorage.load();
        if (data != null) {
            loaded = false;
            try {
                // Masking each shifted byte stops sign extension: data[1] = (byte)0x80 shifts to
                // 0xFFFF8000, and & 0xFF00 keeps 0x8000.
                Achievements.unlockedBits = (data[0] & 0xFF) + (data[1] << 8 & 0xFF00) + (data[2] << 16 & 0xFF0000) + (data[3] << 24 & 0xFF000000);
                Achievements.savedBits = (data[4] & 0xFF) + (data[5] << 8 & 0xFF00) + (data[6] << 16 & 0xFF0000) + (data[7] << 24 & 0xFF000000);
                FlagBits.flags = data[8];
                FlagBits.extraFlags = data[9];
                // pos mirrors the writer: 4 + 4 + 1 + 1 = 10 is the vibration byte, and after the
                // two steps below it reaches 15, where the revealed data begins.
                int pos = 0 + 4 + 4 + 1 + 1;
                Haptics.vibrationEnabled = (data[10] == 1);
                ++pos;
                final int revealedLength = (data[11] & 0xFF) + (data[12] << 8 & 0xFF00) + (data[13] << 16 & 0xFF0000) + (data[14] << 24 & 0xFF000000);
                pos += 4;
                TileMap.revealedFlags = null;
                // A length of zero or below leaves the array null, matching a null array at save
                // time, and pos stays at 15.
                if (revealedLength > 0) {
                    TileMap.revealedFlags = new byte[revealedLength];
                    for (int i = 0; i < revealedLength; ++i) {
                        TileMap.revealedFlags[i] = data[i + 15];
                    }
                    pos = revealedLength + 15;
                }
                // The next length is read at 15 + revealedLength, or at 15 when the revealed block
                // is empty.
                final int layer0Length = (data[pos] & 0xFF) + (data[pos + 1] << 8 & 0xFF00) + (data[pos + 2] << 16 & 0xFF0000) + (data[pos + 3] << 24 & 0xFF000000);
                pos += 4;
                TileMap.layerFlags[0] = null;
                if (layer0Length > 0) {
                    TileMap.layerFlags[0] = new byte[layer0Length];
                    for (int j = 0; j < layer0Length; ++j) {
                        TileMap.layerFlags[0][j] = data[pos + j];
                    }
                    pos += layer0Length;
                }
                final int layer1Length = (data[pos] & 0xFF) + (data[pos + 1] << 8 & 0xFF00) + (data[pos + 2] << 16 & 0xFF0000) + (data[pos + 3] << 24 & 0xFF000000);
                pos += 4;
                TileMap.layerFlags[1] = null;
                if (layer1Length > 0) {
                    TileMap.layerFlags[1] = new byte[layer1Length];
                    for (int k = 0; k < layer1Length; ++k) {
                        TileMap.layerFlags[1][k] = data[pos + k];
                    }
                    pos += layer1Length;
                }
                final int layer2Length = (data[pos] & 0xFF) + (data[pos + 1] << 8 & 0xFF00) + (data[pos + 2] << 16 & 0xFF0000) + (data[pos + 3] << 24 & 0xFF000000);
                pos += 4;
                TileMap.layerFlags[2] = null;
                if (layer2Length > 0) {
                    TileMap.layerFlags[2] = new byte[layer2Length];
                    for (int l = 0; l < layer2Length; ++l) {
                        TileMap.layerFlags[2][l] = data[pos + l];
                    }
                }
                loaded = true;
            }
            catch (Exception ex) {}
        }
        return loaded;
    }
}
