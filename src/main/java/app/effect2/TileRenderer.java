/*
 * Builds and draws a tiled rectangular floor, a border around it and a ring of randomly placed
 * decorations, all held in static state. init resets the style and loads the border textures.
 * setup picks a texture style and, when the style or the integer size changes, rebuilds the floor
 * tile ids and the decoration grid. The draw methods read those arrays and do nothing while style
 * is -1, and release drops the floor and unloads the textures that init and setup loaded.
 */
package app.effect2;

import d.a.a.a.graphics.TextureManager;
import app.util2.SeedRandom;

public final class TileRenderer {

    // floor tiles: 0 - 3 corners, 4 - 11 edges, 12 - 16 inner floor

    private static int style;
    private static int width;
    private static int height;
    private static int floorBase;
    private static int decorBase;
    private static int columns;        //cells in x
    private static int rows;           //cells in y
    private static int []floorTiles;

    // cells marked with 8388608 are covered and not drawn

    private static int borderColumns;  //num of cells in row including border
    private static int borderRows;
    private static int borderX;
    private static int borderY;
    private static int []borderTiles;

    public static void init() {
        style = -1;
        width = 0;
        height = 0;
        // Loads the range that release unloads; drawBorder draws ids 363 to 370.
        TextureManager.loadRange(363, 8);
    }

    public static void drawFloor(int x, int y) {
        if (style != -1) {
            // Every cell steps by the size of the first floor texture, so all floor tiles are
            // drawn on that one grid.
            int size = TextureManager.getSize(floorBase);
            int index = 0;
            for (int row=0;row<rows;row++) {
                int cellX = x;
                for (int col=0;col<columns;col++) {
                    TextureManager.draw(floorTiles[index++],cellX,y);
                    cellX += size;
                }
                y += size;
            }
        }
    }

    //width and height are in fix point
    public static void setup(int newStyle, int newWidth ,int newHeight) {
        boolean changed = false;
        // A style change unloads the old 17 floor and 12 decoration textures before loading the
        // new pair; an unknown style leaves style at -1, so nothing is drawn.
        if (newStyle!=style) {
            unloadStyle();
            switch(newStyle) {
                case 0:
                    TextureManager.loadRange(371, 17);
                    TextureManager.loadRange(388, 12);
                    floorBase = 371;
                    decorBase = 388;
                break;
                case 1:
                    TextureManager.loadRange(400, 17);
                    TextureManager.loadRange(417, 12);
                    floorBase = 400;
                    decorBase = 417;
                break;
                case 2:
                    TextureManager.loadRange(429, 17);
                    TextureManager.loadRange(446, 12);
                    floorBase = 429;
                    decorBase = 446;
                break;
                default: {
                    newStyle = -1;
                }
            }
            style = newStyle;
            changed = true;
        }
        // Only the integer part of the fixed-point size is used, and each cell covers 128 of it: a
        // width of 640<<16 gives 5 columns.
        int w = newWidth>>16;
        int h = newHeight>>16;
        if (width!=w||height!=h||changed) {
            width = w;
            height = h;
            columns = width>>7;
            rows = height>>7;
            floorTiles = new int [columns*rows];
            int index = 0;
            for (int row=0;row<rows;row++) {
                // phase counts down 3, 2, 1, 0 and repeats across a row, starting at 3 on even
                // rows and 1 on odd rows, so the phase-0 variant lands on columns 3, 7, ... of
                // even rows and 1, 5, ... of odd rows; inner cells take tile 12 there and 13 to 16
                // from (col+row)&3 elsewhere.
                int phase = (row&1)==0?3:1;
                for (int col=0;col<columns;col++) {
                    int tile;
                    if (row==0) {
                        // With a single row or column the first matching branch wins, so row 0 and
                        // column 0 take precedence.
                        if (col==0) {
                            tile = 0;
                        } else if (col==columns-1) {
                            tile = 1;
                        } else {
                            tile = phase==0?4:5;
                        }
                    } else if (row==rows-1) {
                        if (col==0) {
                            tile = 2;
                        } else if (col==columns-1) {
                            tile = 3;
                        } else {
                            tile = phase==0?6:7;
                        }
                    } else {
                        if (col==0) {
                            tile = phase==0?8:9;
                        } else if (col==columns-1) {
                            tile = phase==0?10:11;
                        } else {
                            tile = phase==0?12:(((col+row)&3)+13);
                        }
                    }
                    floorTiles[index++]=tile+floorBase;
                    phase = phase==0?3:phase-1;
                }
            }
            // The decoration grid adds 8 columns and 6 rows on every side; the floor cells inside
            // it are flagged covered so no decoration lands on them.
            borderX = 8;
            borderY = 6;
            borderColumns = columns + borderX*2;
            borderRows = rows + borderY*2;
            borderTiles = new int[borderColumns*borderRows];
            for (int row=0;row<rows;row++) {
                for (int col=0;col<columns;col++) {
                    int cell = borderX + (borderY+row) * borderColumns + col;
                    borderTiles[cell] = 8388608;
                }
            }
            // fill the free cells around the floor with random decorations
            for (int row=0;row<borderRows;row++) {
                for (int col=0;col<borderColumns;col++) {
                    int cell = borderColumns*row+col;
                    if ((borderTiles[cell]&8388608) != 0) {
                        continue;
                    }
                    // Cells are visited row by row, so a neighbour flagged here is skipped when
                    // its turn comes; the floor flag also stops a wide or tall piece from reaching
                    // into the floor.
                    boolean rightFree = col<borderColumns-1&&(borderTiles[cell+1]&8388608)==0;
                    boolean belowFree = row<borderRows-1&&(borderTiles[cell+borderColumns]&8388608)==0;
                    int hash = SeedRandom.nextInt();
                    // Bits 4-6 of the random value choose the kind and bits 0-1 the variant: kind
                    // 0 with a free right neighbour gives a wide piece at decorBase+8..11, kind 1
                    // with a free cell below gives a tall piece at +4..7, and every other case
                    // gives a single piece at +0..3.
                    int kind = (hash>>4)&7;
                    int variant = hash & 3;
                    boolean tall = kind==1&&belowFree;
                    boolean wide = kind==0&&rightFree;

                    if (wide) {
                        borderTiles[cell] = decorBase + 8 + variant;
                        borderTiles[cell+1] |= 8388608;
                    } else if (tall) {
                        borderTiles[cell] = decorBase + 4 + variant;
                        borderTiles[cell+borderColumns] |= 8388608;
                    } else {
                        borderTiles[cell] = decorBase + 0 + variant;
                    }
                }
            }
        }
    }

    public static void release() {
        floorTiles = null;
        unloadStyle();
        TextureManager.unloadRange(363, 8);
    }

    public static void drawSurroundings(int x, int y) {
        if (style != -1) {
            int size = TextureManager.getSize(decorBase);
            // Starting 8 cells left and 6 cells up lines the grid up around a floor drawn at the
            // same x, y; flagged cells, meaning the floor and the cells covered by wide or tall
            // pieces, are skipped.
            int startX = x - borderX*size;
            int cellY = y - borderY*size;
            int index = 0;
            for (int row=0;row<borderRows;row++) {
                int cellX = startX;
                for (int col=0;col<borderColumns;col++) {
                    int tile = borderTiles[index++];
                    if ((tile&8388608) == 0) {
                        TextureManager.draw(tile,cellX,cellY);
                    }
                    cellX += size;
                }
                cellY += size;
            }
        }
    }

    private static void unloadStyle() {
        switch(style) {
            case 0:
                TextureManager.unloadRange(371, 17);
                TextureManager.unloadRange(388, 12);
            break;
            case 1:
                TextureManager.unloadRange(400, 17);
                TextureManager.unloadRange(417, 12);
            break;
            case 2:
                TextureManager.unloadRange(429, 17);
                TextureManager.unloadRange(446, 12);
            break;
            default:
            break;
        }
        style = -1;
    }

    public static void drawBorder(int x ,int y) {
        if (style != -1) {
            int size = TextureManager.getSize(floorBase);
            // The edge loops skip the first and last cell, which the four corner draws fill
            // afterwards.
            int bottom = (rows-1)*size + y;
            int right = (columns-1)*size + x;
            int cellX = x + size;
            for (int col=1;col<columns-1;col++) {
                TextureManager.draw(370, cellX, y);
                TextureManager.draw(363, cellX, bottom);
                cellX += size;
            }
            int cellY = y + size;
            for (int row=1;row<rows-1;row++) {
                TextureManager.draw(364, x, cellY);
                TextureManager.draw(367, right, cellY);
                cellY += size;
            }
            TextureManager.draw(366, x, y);
            TextureManager.draw(369, right, y);
            TextureManager.draw(365, x, bottom);
            TextureManager.draw(368, right, bottom);
        }
    }
}
