/*
 * Tracks per-tile progress for layers loaded from an asset archive. initialize reads a table of
 * four shorts per layer and makes an empty state slot for each layer. selectLayer loads the chosen
 * layer's tile ids and creates its state array on the first visit. It must come before the methods
 * ending in InLayer, testAndSetMarked and setTileKind, which all index the current layer. State
 * queries that take a layer return 0 or false for layers never selected, and visibilityFlags
 * records which layers are revealed.
 */
package game.progress;

import d.a.a.a.storage.BinaryFileWriter;
import d.a.a.a.storage.AssetArchive;

public final class TileMap {
    /**
     * Tile ids of the current layer only; replaced whenever selectLayer switches layers.
     */
    private static short[] tileData;
    // four entries per layer: the data id followed by three values
    private static short[] tileParts;
    private static int tileCount;
    /**
     * -1 means no layer is selected, so the next selectLayer always loads.
     */
    private static int currentId;
    private static int tileOffset;
    private static int tilePartCount;
    public static byte[] visibilityFlags;
    // per tile: bit 0x80 revealed, bit 0x10 marked, low three bits the kind
    public static byte[][] tileStateFlags;

    public static void initialize() {
        tileParts = AssetArchive.readShortArray((short) -20398);
        tileCount = tileParts.length / 4;
        // Visibility flags survive repeated initialize calls once allocated, while all state
        // arrays are dropped; layer 0 starts revealed.
        if (visibilityFlags == null) {
            visibilityFlags = new byte[tileCount];
            visibilityFlags[0] |= (byte) 128;
        }
        tileStateFlags = new byte[tileCount][];
        currentId = -1;
    }

    public static void selectLayer(int layer) {
        if (currentId != layer) {
            currentId = layer;
            tileOffset = currentId * 4;
            // Entry 0 of the layer's row is the archive id of its tile data.
            tileData = AssetArchive.readShortArray(tileParts[tileOffset + 0]);
            tilePartCount = tileData.length / 1;
            // A state array is built only on the first visit, with the first tile revealed and the
            // rest cleared; an existing array keeps its flags.
            if (tileStateFlags[currentId] == null) {
                if (tileStateFlags[currentId] == null) {
                    tileStateFlags[currentId] = new byte[tilePartCount];
                }
                for (int j = 0; j < tilePartCount; j++) {
                    if (j <= 0) {
                        int index = j;
                        byte[] row = tileStateFlags[currentId];
                        row[index] = (byte) (row[index] | 128);
                    } else {
                        tileStateFlags[currentId][j] = 0;
                    }
                }
            }
        }
    }

    public static boolean isRevealed(int layer) {
        return (visibilityFlags[layer] & 128) != 0;
    }

    public static int getLayerLength(int layer) {
        // The length is the number of tile ids loaded for that layer when it was first selected.
        return (layer < tileCount) && (tileStateFlags[layer] != null) ? tileStateFlags[layer].length : 0;
    }

    public static boolean isMarked(int layer, int tile) {
        return (layer < tileCount) && (tileStateFlags[layer] != null) && (tile < tileStateFlags[layer].length) && ((tileStateFlags[layer][tile * 1] & 16) != 0);
    }

    public static boolean isMarkedInLayer(int tile) {
        return (tileStateFlags[currentId][tile * 1] & 16) != 0;
    }

    public static int getTileKind(int layer, int tile) {
        // Mask 144 is 0x80|0x10, so the kind is reported only for revealed or marked tiles, and
        // other tiles read as 0.
        return (layer < tileCount) && (tileStateFlags[layer] != null) && (tile < tileStateFlags[layer].length) && ((tileStateFlags[layer][tile * 1] & 144) != 0) ? tileStateFlags[layer][tile * 1] & 7 : 0;
    }

    public static int getCurrentId() {
        return currentId;
    }

    public static int getKindInLayer(int tile) {
        return tileStateFlags[currentId][tile * 1] & 7;
    }

    public static int getTilePart(int layer) {
        return layer < tileCount ? (int) tileParts[(layer * 4) + 1] : 0;
    }

    public static int getTileCount() {
        return tileCount;
    }

    /**
     * Sets the mark and returns true only if it was not set before, so callers can react to the
     * first mark once.
     */
    public static boolean testAndSetMarked(int tile) {
        byte[] row = tileStateFlags[currentId];
        int index = (tile * 1);
        int c = row[index];
        byte[] target = tileStateFlags[currentId];
        int targetIndex = (tile * 1);
        target[targetIndex] = (byte) (target[targetIndex] | 16);
        return (c & 16) == 0;
    }

    public static void setRevealedInLayer(int tile) {
        int offset = tile * 1;
        byte[] row = tileStateFlags[currentId];
        int index = offset;
        row[index] = (byte) (row[index] | 128);
    }

    /**
     * Returns three times the total tile count of the selected layers, e.g. layers of 5 and 7
     * tiles give 36.
     */
    public static int countAllTiles() {
        int c = 0;
        for (int i = 0; i < tileCount; i++) {
            c += getLayerLength(i);
        }
        return c * 3;
    }

    /**
     * Nulling each state array before selectLayer forces a fresh rebuild with only the first tile
     * revealed; currentId ends at the last layer, then layer 0 is revealed again and state is
     * saved.
     */
    public static void reset() {
        currentId = -1;
        for (int i = 0; i < tileCount; i++) {
            visibilityFlags[i] = 0;
            tileStateFlags[i] = null;
            selectLayer(i);
        }
        visibilityFlags[0] |= 128;
        BinaryFileWriter.saveState();
    }

    public static int getTileArg2(int layer) {
        return layer < tileCount ? (int) tileParts[(layer * 4) + 2] : 0;
    }

    public static boolean isRevealedInLayer(int tile) {
        return (tileStateFlags[currentId][tile * 1] & 128) != 0;
    }

    public static int countMarkedInLayer(int layer) {
        // Counts tiles with bit 0x80, the revealed bit, not the mark bit.
        int x = 0;
        if ((layer >= tileCount) || (tileStateFlags[layer] == null)) {
            return 0;
        }
        for (int i = 0; i < tileStateFlags[layer].length; i++) {
            if ((tileStateFlags[layer][i * 1] & 128) != 0) {
                x++;
            }
        }
        return x;
    }

    public static void setTileKind(int tile, int kind) {
        byte[] row = tileStateFlags[currentId];
        int index = (tile * 1);
        // Mask 248 clears the low three bits, and only kind & 7 is stored, so a kind of 9 becomes
        // 1.
        row[index] = (byte) (row[index] & 248);
        byte[] target = tileStateFlags[currentId];
        int targetIndex = (tile * 1);
        target[targetIndex] = (byte) (target[targetIndex] | kind & 7);
    }

    public static void notifyChanged() {
        BinaryFileWriter.saveState();
    }

    public static short getTileId(int index) {
        // Reads the current layer's ids; with no layer loaded, or an index at or past the count,
        // it returns 0.
        return tileData == null || (index >= getTileIdCount()) ? 0 : tileData[index * 1];
    }

    public static int getTileIdCount() {
        return tileData != null ? tileData.length : 0;
    }

    public static int getTileArg3(int layer) {
        return layer < tileCount ? (int) tileParts[(layer * 4) + 3] : 0;
    }

    /**
     * Tiles that are neither revealed nor marked add 0, because getTileKind hides their kind.
     */
    public static int sumTileKinds() {
        int count = 0;
        for (int i = 0; i < tileCount; i++) {
            for (int j = 0; j < getLayerLength(i); j++) {
                count += getTileKind(i, j);
            }
        }
        return count;
    }

    public static int countRevealed() {
        int c = 0;
        for (int i = 0; i < tileCount; i++) {
            if (isRevealed(i)) {
                c++;
            }
        }
        return c;
    }
}
