package game.progress2;

import app.achievement.PublishScoreTask;
import app.storage3.AssetFileCache;

/** Tile-grid progress store. Each level has one byte-array of bits indexed
 *  directly by tile position. The level table is read from a static resource
 *  with four shorts per level. This class only owns in-memory state. */
public final class TileMap {

    /** Level table; four shorts per level (layout id, width, height, depth). */
    private static short[]  tileData;
    /** Number of levels. */
    private static int      levelCount;

    // -------------------------------------------------------------------------
    //  Progress byte arrays — inline-bit encoding:
    //    bit 0x80 = lock bit (set for level 0 and for position 0 on init)
    //    bit 0x10 = revealed
    //    low 3 bits = tile kind
    //  flags[] is one byte per level.
    //  tileBits[] is one byte per (level, position) — i.e. indexed by tile.
    // -------------------------------------------------------------------------
    /** Per-level flag bytes (lock bit 0x80). */
    public static byte[]   flags;
    /** Per-level byte array bit-packed by tile. One byte per (level, position). */
    public static byte[][] tileBits;

    // -------------------------------------------------------------------------
    //  Layout of the current level
    // -------------------------------------------------------------------------
    /** Cached layer-data array. null if not loaded. */
    private static short[] layerData;
    /** Layer data length (cells). */
    private static int     layerSize;

    // -------------------------------------------------------------------------
    //  Current level + level pointer into tileData
    // -------------------------------------------------------------------------
    /** Index of the currently-active level (0-based). */
    private static int currentLevel;
    /** Base index into tileData for the current level row. */
    private static int dataOffset;

    /** Bundled tile file id (static cached asset). */
    private static final short TILE_DATA_ID     = (short) -20398;

    /** Initialise the tile map. Reads the level table, creates the flags
     *  if they are missing, and allocates an empty per-level tile array. */
    public static void init() {
        tileData   = AssetFileCache.readShortArray(TILE_DATA_ID);
        // Integer division drops a trailing partial row, so a table of 10 shorts yields 2 levels
        // and the last 2 shorts are ignored.
        levelCount = tileData.length / 4;                 // four shorts per level

        // Flags survive a re-init when already present, so loaded lock state is kept; only a fresh
        // start gets the default of level 0 set.
        if (flags == null) {
            flags = new byte[levelCount];
            flags[0] |= 0x80;                          // level 0 gets the flag bit at start
        }

        // Tile arrays are always dropped here, even when flags were kept; loadLevel rebuilds each
        // one on first use.
        tileBits = new byte[levelCount][];

        // -1 matches no level, so the next loadLevel call always reads the layout, including for
        // level 0.
        currentLevel = -1;
    }

    /** Load layout + tile-byte array for a level. Does nothing if the level
     *  is already the current one. */
    public static void loadLevel(int level) {
        // Returning early keeps the cached layout and tile bytes; callers that need a fresh array
        // must null tileBits first, as reset does.
        if (currentLevel == level) return;

        currentLevel = level;
        // Row base for the four-short level entry; level 2 starts at tileData[8], whose first
        // short is the layout id.
        dataOffset   = level * 4;

        // Layout data
        layerData = AssetFileCache.readShortArray(tileData[dataOffset]);
        layerSize = layerData.length / 1;

        // Tile-byte array
        if (tileBits[currentLevel] == null) {
            // This repeats the outer check and is always true here.
            if (tileBits[currentLevel] == null)
                tileBits[currentLevel] = new byte[layerSize];
            // Init: position 0 gets bit 0x80, every other tile is cleared.
            for (int j = 0; j < layerSize; j++) {
                // Only index 0 is true here; it gets the lock bit OR-ed in, and every later byte
                // is zeroed.
                if (j <= 0)
                    tileBits[currentLevel][j] |= 0x80;
                else
                    tileBits[currentLevel][j] = 0;
            }
        }
    }

    // -------------------------------------------------------------------------
    //  Content / reveal queries
    // -------------------------------------------------------------------------

    /** Check if a tile position has been revealed. */
    public static boolean isRevealed(int levelIdx, int j) {
        // Negative indices are not guarded and would throw; unloaded levels read as not revealed.
        return levelIdx < levelCount
            && tileBits[levelIdx] != null
            && j < tileBits[levelIdx].length
            && (tileBits[levelIdx][j * 1] & 0x10) != 0;
    }

    /** Get the known tile kind, or 0 if neither bit 0x80 nor 0x10 is set. */
    public static int getKnownTileKind(int levelIdx, int j) {
        if (levelIdx >= levelCount || tileBits[levelIdx] == null
            || j >= tileBits[levelIdx].length) return 0;
        int m = tileBits[levelIdx][j * 1];
        // 0x90 tests the lock and revealed bits together, so a kind stored on a hidden, unlocked
        // tile reports 0.
        if ((m & 0x90) == 0) return 0;          // neither flagged nor revealed
        return m & 0x07;
    }

    // -------------------------------------------------------------------------
    //  Reset / lock management
    // -------------------------------------------------------------------------

    /** Reset all progress: clear flags and tiles, reload every level,
     *  set the flag of level 0 and save. */
    public static void reset() {
        currentLevel = -1;

        // Nulling each array before loadLevel forces a rebuild; currentLevel = -1 makes that
        // hold for the level that was current too.
        for (int i = 0; i < levelCount; i++) {

            flags[i] = 0;
            tileBits[i] = null;
            loadLevel(i);
        }

        // Set after the loop because the loop cleared every flag, level 0 included.
        flags[0] |= 0x80;
        PublishScoreTask.writeSaveData();
    }

    /** Check the lock bit of a level. */
    public static boolean isLocked(int levelIdx) {
        return (flags[levelIdx] & 0x80) != 0;
    }

    // -------------------------------------------------------------------------
    //  Accessors (hot path)
    // -------------------------------------------------------------------------

    /** Get loaded level index. */
    public static int  getCurrentLevel()       { return currentLevel; }
    /** Get level count. */
    public static int  getLevelCount()          { return levelCount; }

    /** Count the levels whose lock bit is set. */
    public static int  countLockedTiles()      {
        int n = 0;
        for (int i = 0; i < levelCount; i++)
            if (isLocked(i)) n++;
        return n;
    }

    /** Get level width. */
    public static int  getLevelWidth(int i)    { return i < levelCount ? tileData[i * 4 + 1] : 0; }
    /** Get level height. */
    public static int  getLevelHeight(int i)   { return i < levelCount ? tileData[i * 4 + 2] : 0; }
    /** Get level depth. */
    public static int  getLevelDepth(int i)    { return i < levelCount ? tileData[i * 4 + 3] : 0; }
    /** Get the tile count of a level, or 0 if it has no tile array yet. */
    public static int  getLevelLength(int i) {
        // Levels never loaded report 0 tiles, so totals count only levels with arrays.
        return (i < levelCount && tileBits[i] != null) ? tileBits[i].length : 0;
    }

    /** Set the tile kind of a tile in the current level. */
    public static void setTileKind(int j, int magnitude) {
        // Clear low 3 (tile kind) bits, keep the flag bits
        int m = tileBits[currentLevel][j * 1] & ~0x07;
        // The kind is masked to 3 bits, so values above 7 wrap; 9 is stored as 1.
        tileBits[currentLevel][j * 1] = (byte) (m | (magnitude & 0x07));
    }
    
    /** Mark tile as revealed.
      * @param j tile index in the current level
      * @return  true if this was the FIRST time the tile was revealed
      */
    public static boolean markRevealed(int j) {
        byte b = tileBits[currentLevel][j * 1];
        // Read before the OR so the return value reflects the previous state.
        boolean wasNew = (b & 0x10) == 0;
        tileBits[currentLevel][j * 1] |= 0x10;
        return wasNew;
    }

    /** Check if a tile of the current level is revealed. */
    public static boolean isRevealedAt  (int j) { return (tileBits[currentLevel][j * 1] & 0x10) != 0; }
    /** Get the tile kind (low 3 bits). */
    public static int     getTileKind   (int j) { return  tileBits[currentLevel][j * 1] & 0x07; }

    /** Get the raw layer array element at index. */
    public static short  getLayerValue(int i) { return (layerData != null && i < getLayerLength()) ? layerData[i * 1] : 0; }
    /** Get the raw layer array length. */
    public static int   getLayerLength() { return layerData != null ? layerData.length : 0; }

    /** Total possible score across all levels (3 points per tile). */
    public static int getTotalScore() {
        int total = 0;
        for (int i = 0; i < levelCount; i++)
            total += getLevelLength(i);
        // Example: two loaded levels of 20 and 30 tiles give (20 + 30) * 3 = 150.
        return total * 3;
    }

    /** Check the per-tile lock bit on the current level. */
    public static boolean isFlagged (int j) { return (tileBits[currentLevel][j * 1] & 0x80) != 0; }
    /** Set the per-tile lock bit on the current level. */
    public static void    setFlagged(int j) {
        tileBits[currentLevel][j * 1] |= 0x80;
    }

    /** Save persistent state. */
    public static void notifyChanged() {
        PublishScoreTask.writeSaveData();
    }

    /** Sum of all known tile kinds across all levels. */
    public static int sumTileKinds() {
        int s = 0;
        for (int i = 0; i < levelCount; i++)
            for (int j = 0; j < getLevelLength(i); j++)
                s += getKnownTileKind(i, j);
        return s;
    }
    /** Count locked tiles within the given level. */
    public static int  countLockedInLevel(int level) {
        int n = 0;
        if (level >= levelCount || tileBits[level] == null) return n;
        for (int j = 0; j < tileBits[level].length; j++)
            if ((tileBits[level][j * 1] & 0x80) != 0) n++;
        return n;
    }

}
