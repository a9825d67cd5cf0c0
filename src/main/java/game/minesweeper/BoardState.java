/*
 * Holds per-row cell state built from stored short arrays. init loads a row table of four shorts
 * per row. loadRow makes one row current and allocates its byte array on first use. The
 * column-only methods and setCellCount then act on that current row. Each cell byte packs bit
 * 0x80, bit 0x10 and a 3-bit count. The row-and-column queries accept any row and give 0 or false
 * for rows never loaded. cellFlags holds a separate byte per row.
 */
package game.minesweeper;

import app.game.state.Actor;
import app.storage.BfcFileReader;

public final class BoardState {
    public static byte[] cellFlags;
    public static byte[][] cellGrid;

    private static int cellCount;
    private static short[] cellInfo;
    private static int rowLength;
    private static short[] levelCodes;
    private static int currentRow;
    private static int currentOffset;

    public static void init() {
        // Four shorts per row, so a table of 40 shorts gives 10 rows.
        cellCount = (cellInfo = BfcFileReader.readShortArray((short) -20398)).length / 4;
        // cellFlags survives a repeated init, while cellGrid is replaced, so every row must be
        // loaded again.
        if (cellFlags == null) {
            cellFlags = new byte[cellCount];
            cellFlags[0] |= 0x80;
        }
        cellGrid = new byte[cellCount][];
        // -1 matches no row, so the next loadRow always reads.
        currentRow = -1;
    }

    public static void loadRow(int row) {
        // Loading the current row again does nothing and does not reread levelCodes.
        if (currentRow != row) {
            currentRow = row;
            currentOffset = row * 4;
            // The row's first short selects its array of level codes, and that array's length sets
            // the row's cell count.
            levelCodes = BfcFileReader.readShortArray(cellInfo[currentOffset + 0]);
            rowLength = levelCodes.length / 1;
            if (cellGrid[currentRow] == null) {
                cellGrid[currentRow] = new byte[rowLength];
                for (int col = 0; col < rowLength; col++) {
                    // Only column 0 starts with bit 0x80. Rows already allocated keep their bytes.
                    if (col <= 0) {
                        cellGrid[currentRow][col] |= 0x80;
                    } else {
                        cellGrid[currentRow][col] = 0;
                    }
                }
            }
        }
    }

    public static boolean hasMark(int row, int col) {
        return row < cellCount && cellGrid[row] != null && col < cellGrid[row].length
                ? (cellGrid[row][col * 1] & 0x10) != 0 : false;
    }

    public static int getCellCount(int row, int col) {
        // The count is reported only when bit 0x80 or 0x10 is set: a byte of 0x03 gives 0 and 0x83
        // gives 3.
        return row < cellCount && cellGrid[row] != null && col < cellGrid[row].length && (cellGrid[row][col * 1] & 0x90) != 0
                ? cellGrid[row][col * 1] & 7 : 0;
    }

    public static void reset() {
        // Needs init first. Resetting currentRow on each pass makes loadRow rebuild every row, so
        // afterwards all rows are allocated and the last row is current with its level codes.
        int row = 0;
        while (row < cellCount) {
            cellFlags[row] = 0;
            cellGrid[row] = null;
            currentRow = -1;
            loadRow(row);
            row++;
        }
        cellFlags[0] |= 0x80;
        Actor.init();
    }

    public static boolean isRevealed(int index) {
        return (cellFlags[index] & 0x80) != 0;
    }

    public static int getCurrentRow() {
        return currentRow;
    }

    public static int getInfoA(int index) {
        return index < cellCount ? cellInfo[index * 4 + 1] : 0;
    }

    public static void setCellCount(int col, int count) {
        // Keeps the upper bits and stores count & 7, so 9 is stored as 1. It needs a current row:
        // with currentRow at -1 the array index throws.
        int flags = cellGrid[currentRow][col * 1] & ~7;
        cellGrid[currentRow][col * 1] = (byte) (flags | count & 7);
    }

    public static int getInfoB(int index) {
        return index < cellCount ? cellInfo[index * 4 + 2] : 0;
    }

    public static void syncFlags() {
        Actor.init();
    }

    public static int getRowCount() {
        return cellCount;
    }

    public static int getInfoC(int index) {
        return index < cellCount ? cellInfo[index * 4 + 3] : 0;
    }

    public static int countRevealed() {
        int count = 0;
        for (int row = 0; row < cellCount; row++) {
            if (isRevealed(row)) {
                count++;
            }
        }
        return count;
    }

    public static int countMarkedRow(int row) {
        int count = 0;
        if (row < cellCount && cellGrid[row] != null) {
            for (int col = 0; col < cellGrid[row].length; col++) {
                // Counts bytes with bit 0x80, not bit 0x10.
                if ((cellGrid[row][col * 1] & 0x80) != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    public static int countTotal() {
        int total = 0;
        for (int row = 0; row < cellCount; row++) {
            total += getRowLength(row);
        }
        // Three per cell across every allocated row.
        return total * 3;
    }

    public static int getRowLength(int row) {
        return row < cellCount && cellGrid[row] != null ? cellGrid[row].length : 0;
    }

    public static int sumCellCounts() {
        int total = 0;
        for (int row = 0; row < cellCount; row++) {
            for (int col = 0; col < getRowLength(row); col++) {
                total += getCellCount(row, col);
            }
        }
        return total;
    }

    public static short getLevelCode(int index) {
        return levelCodes != null && index < getLevelCodeCount() ? levelCodes[index * 1] : 0;
    }

    public static int getLevelCodeCount() {
        return levelCodes != null ? levelCodes.length : 0;
    }

    public static boolean isRevealedInRow(int col) {
        return (cellGrid[currentRow][col * 1] & 0x80) != 0;
    }

    public static void setRevealed(int col) {
        cellGrid[currentRow][col * 1] |= 0x80;
    }

    public static boolean markAndTest(int col) {
        // Sets bit 0x10 and returns true only if it was clear before, so a second call on the same
        // cell returns false.
        int previous = cellGrid[currentRow][col * 1];
        cellGrid[currentRow][col * 1] = (byte) (cellGrid[currentRow][col * 1] | 0x10);
        return (previous & 0x10) == 0;
    }

    public static boolean isMarkedInRow(int col) {
        return (cellGrid[currentRow][col * 1] & 0x10) != 0;
    }

    public static int getCellCountInRow(int col) {
        return cellGrid[currentRow][col * 1] & 7;
    }
}
