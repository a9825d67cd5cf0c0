/*
 * Tracks per-sector tile state loaded from an asset archive. tileData holds four shorts per
 * sector, and field 0 is the resource id of that sector's short array, which loadSector reads into
 * extraData. tileFlags keeps one byte per tile: 0x80 marked, 0x10 revealed, and the low three bits
 * a type from 0 to 7. Methods taking a sector index read any loaded sector. Methods taking only a
 * tile index act on the sector last passed to loadSector, so loadSector must run first.
 */
package app.game.progress;

import app.storage2.SaveStorage;
import app.storage2.AssetArchive;

public final class TileMap {
    /**
     * Despite the name, this is the number of sectors, tileData.length / 4.
     */
    private static int tileCount;
    private static short[] tileData;

    /**
     * One byte per sector, where the sign bit (0x80) marks the sector as seen.
     */
    public static byte[] seenFlags;
    public static byte[][] tileFlags;

    private static short[] extraData;
    private static int currentIndex;
    private static int sectorSize;
    private static int dataOffset;

    public static void init() {
        final short resId = -20398;
        tileData = AssetArchive.readShortArray(resId);
        tileCount = tileData.length / 4;

        // Existing seen flags are kept if already set, and only a new array gets sector 0 marked
        // as seen.
        if (seenFlags == null) {
            seenFlags = new byte[tileCount];
            seenFlags[0] |= -128;
        }

        tileFlags = new byte[tileCount][];
        // -1 forces the next loadSector call to reload even sector 0.
        currentIndex = -1;
    }

    public static void loadSector(final int sector) {
        if (currentIndex != sector) {
            currentIndex = sector;
            dataOffset = sector * 4;
            extraData = AssetArchive.readShortArray(tileData[dataOffset + 0]);
            // One short per tile, so the sector has as many tiles as extraData has entries.
            sectorSize = extraData.length / 1;

            // Flags for a sector are created once and kept when the sector is loaded again, so
            // reloading does not wipe its progress.
            if (tileFlags[currentIndex] == null) {
                if (tileFlags[currentIndex] == null) {
                    tileFlags[currentIndex] = new byte[sectorSize];
                }

                for (int i = 0; i < sectorSize; i++) {
                    // Only tile 0 starts marked; every other tile starts with all bits clear.
                    if (i <= 0) {
                        final byte b = tileFlags[currentIndex][i];
                        tileFlags[currentIndex][i] = (byte) (b | -128);
                    } else {
                        tileFlags[currentIndex][i] = 0;
                    }
                }
            }
        }
    }

    public static boolean isRevealed(final int sector, final int tile) {
        return sector < tileCount
                && tileFlags[sector] != null
                && tile < tileFlags[sector].length
                && (tileFlags[sector][tile * 1] & 16) != 0;
    }

    public static int getTileType(final int sector, final int tile) {
        if (sector < tileCount && tileFlags[sector] != null && tile < tileFlags[sector].length) {
            // Type is reported only for marked or revealed tiles. For example, 0x13 gives type 3
            // and 0x03 gives 0.
            if ((tileFlags[sector][tile * 1] & 0x90) != 0) {
                return tileFlags[sector][tile * 1] & 7;
            }
        }
        return 0;
    }

    /**
     * Every sector is cleared and reloaded, leaving currentIndex at the last sector, and then the
     * state is saved.
     */
    public static void reset() {
        currentIndex = -1;
        for (int i = 0; i < tileCount; i++) {
            seenFlags[i] = 0;
            tileFlags[i] = null;
            loadSector(i);
        }
        seenFlags[0] |= -128;
        SaveStorage.persistState();
    }

    public static boolean isSeen(final int tile) {
        return (seenFlags[tile] & -128) != 0;
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }

    public static int getTileField1(final int sector) {
        return sector < tileCount ? tileData[sector * 4 + 1] : 0;
    }

    public static void setTileType(final int tile, final int type) {
        final int idx = tile * 1;
        final byte val = tileFlags[currentIndex][idx];
        // -8 keeps the mark and reveal bits and replaces only the low three type bits.
        tileFlags[currentIndex][idx] = (byte) ((val & -8) | (type & 7));
    }

    public static int getTileField2(final int sector) {
        return sector < tileCount ? tileData[sector * 4 + 2] : 0;
    }

    public static void flushChanges() {
        SaveStorage.persistState();
    }

    public static int getTileCount() {
        return tileCount;
    }

    public static int getTileField3(final int sector) {
        return sector < tileCount ? tileData[sector * 4 + 3] : 0;
    }

    public static int countSeen() {
        int total = 0;
        for (int i = 0; i < tileCount; i++) {
            if (isSeen(i)) {
                total++;
            }
        }
        return total;
    }

    public static int countSeenIn(final int sector) {
        int count = 0;
        if (sector < tileCount) {
            if (tileFlags[sector] != null) {
                for (int i = 0; i < tileFlags[sector].length; i++) {
                    int idx = i * 1;
                    if ((tileFlags[sector][idx] & -128) != 0) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    public static int countTilesWeighted() {
        int total = 0;
        for (int i = 0; i < tileCount; i++) {
            total += getSectorTileCount(i);
        }
        // Each sector's tile count is summed and the total multiplied by 3.
        return total * 3;
    }

    public static int getSectorTileCount(final int sector) {
        return sector < tileCount && tileFlags[sector] != null ? tileFlags[sector].length : 0;
    }

    public static int sumTileTypes() {
        int sum = 0;
        for (int s = 0; s < tileCount; s++) {
            for (int t = 0; t < getSectorTileCount(s); t++) {
                sum += getTileType(s, t);
            }
        }
        return sum;
    }

    public static short getExtraValue(final int idx) {
        // An index at or past the end returns 0 instead of throwing.
        return extraData != null && idx < getExtraCount() ? extraData[idx * 1] : (short) 0;
    }

    public static int getExtraCount() {
        return extraData != null ? extraData.length : 0;
    }

    public static boolean isMarked(final int tile) {
        return (tileFlags[currentIndex][tile * 1] & -128) != 0;
    }

    public static void mark(final int tile) {
        final byte v = tileFlags[currentIndex][tile * 1];
        tileFlags[currentIndex][tile * 1] = (byte) (v | -128);
    }

    /**
     * Sets the revealed bit and returns true only if it was not set before, so a second call
     * returns false.
     */
    public static boolean revealIfHidden(final int tile) {
        final byte val = tileFlags[currentIndex][tile * 1];
        final byte v = tileFlags[currentIndex][tile * 1];
        tileFlags[currentIndex][tile * 1] = (byte) (v | 16);
        return (val & 16) == 0;
    }

    public static boolean isDiscovered(final int tile) {
        return (tileFlags[currentIndex][tile * 1] & 16) != 0;
    }

    public static int getType(final int index) {
        return tileFlags[currentIndex][index * 1] & 7;
    }
}
