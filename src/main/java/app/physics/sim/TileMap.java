/*
 * Builds and draws a board background from static state that every method shares. setView picks
 * one of three tile sets, loads its frames and lays out a grid of 128-pixel tiles plus a padded
 * surround of random decorative cells. drawTiles, drawCells and drawBorder render that state at a
 * given origin and do nothing while no set is active, and release unloads the frames. initialize
 * must run first so that currentSet starts at -1.
 */
package app.physics.sim;

import app.util.tables.SeedRandom;
import gl.texture.TextureCache;

public final class TileMap {
    private static int currentSet;
    private static int pixelWidth;
    private static int pixelHeight;
    private static int tileSetA;
    private static int tileSetB;
    private static int tilesX;
    private static int tilesY;
    private static int[] tiles;
    private static int stride;
    private static int rows;
    private static int padLeft;
    private static int padTop;
    private static int[] cells;

    public static void initialize() {
        currentSet = -1;
        pixelWidth = 0;
        pixelHeight = 0;
        // The range starting at 363 supplies the frames drawBorder draws.
        TextureCache.loadRange(363, 8);
    }

    public static void drawTiles(int x, int y) {
        if (currentSet != -1) {
            int tileWidth = TextureCache.getFrameWidth(tileSetA);
            // tiles is row-major, so the running index i matches each row and column. Rows also
            // advance by the tile frame's width.
            for (int row = 0, i = 0, baseY = y; row < tilesY; row++, baseY += tileWidth) {
                for (int col = 0, baseX = x; col < tilesX; col++, baseX += tileWidth, i++) {
                    TextureCache.draw(TileMap.tiles[i], baseX, baseY);
                }
            }
        }
    }

    public static void setView(int set, int width, int height) {
        boolean changed = false;
        // Changing set unloads the previous one first; an unknown set leaves nothing loaded and
        // disables drawing.
        if (set != currentSet) {
            unloadTileset();
            switch (set) {
                case 0:
                    TextureCache.loadRange(371, 17);
                    TextureCache.loadRange(388, 12);
                    changed = true;
                    tileSetA = 371;
                    tileSetB = 388;
                    break;
                case 1:
                    TextureCache.loadRange(400, 17);
                    TextureCache.loadRange(417, 12);
                    changed = true;
                    tileSetA = 400;
                    tileSetB = 417;
                    break;
                case 2:
                    TextureCache.loadRange(429, 17);
                    TextureCache.loadRange(446, 12);
                    changed = true;
                    tileSetA = 429;
                    tileSetB = 446;
                    break;
                default:
                    set = -1;
                    changed = true;
            }
            currentSet = set;
        }
        int curPixelWidth = width >> 16;
        int curPixelHeight = height >> 16;
        // The grids are rebuilt only when the size in whole pixels or the set changes, so repeated
        // calls with the same arguments keep the same random cells.
        if (pixelWidth != curPixelWidth || pixelHeight != curPixelHeight || changed) {
            pixelWidth = curPixelWidth;
            pixelHeight = curPixelHeight;
            // For 128-pixel tiles, a width of 1024 << 16 gives 1024 pixels and 8 columns; any
            // remainder under 128 pixels is dropped.
            tilesX = pixelWidth >> 7;
            tilesY = pixelHeight >> 7;
            tiles = new int[tilesX * tilesY];
            int i = 0;
            int fill;
            for (int y = 0; y < tilesY; y++) {
                // fill counts down 3, 2, 1, 0 across each row, starting at 3 on even rows and 1 on
                // odd rows. The plain variant therefore lands at x = 3, 7, ... on even rows and at
                // x = 1, 5, ... on odd rows.
                if ((y & 1) == 0) {
                    fill = 3;
                } else {
                    fill = 1;
                }
                for (int x = 0; x < tilesX; x++) {
                    int variant;
                    if (y == 0) {
                        // Variants 0..3 go to the four corners, 4..11 to the edges and 12..16 to
                        // the interior, 17 frames from tileSetA. Interior tiles that are not plain
                        // pick 13..16 from (x + y) & 3.
                        variant = x == 0 ? 0 : (x == tilesX - 1 ? 1 : (fill == 0 ? 4 : 5));
                    } else if (y == tilesY - 1) {
                        variant = x == 0 ? 2 : (x == tilesX - 1 ? 3 : (fill == 0 ? 6 : 7));
                    } else if (x == 0) {
                        variant = fill == 0 ? 8 : 9;
                    } else if (x == tilesX - 1) {
                        variant = fill == 0 ? 10 : 11;
                    } else {
                        if (fill == 0) {
                            variant = 12;
                        } else {
                            variant = ((x + y) & 3) + 13;
                        }
                    }
                    tiles[i++] = variant + TileMap.tileSetA;
                    if (--fill < 0) {
                        fill = 3;
                    }
                }
            }
            padLeft = 8;
            padTop = 6;
            // Eight spare columns on each side and six spare rows above and below surround the
            // tile area.
            stride = tilesX + padLeft * 2;
            rows = tilesY + padTop * 2;
            cells = new int[stride * rows];
            // 0x800000 marks a cell that is covered and must not be drawn
            for (int row = 0; row < tilesY; row++) {
                for (int col = 0; col < tilesX; col++) {
                    int index = (padTop + row) * stride + padLeft + col;
                    cells[index] = 0x800000;
                }
            }
            // The scan is row-major: a cell already covered by an earlier wide or tall piece is
            // skipped, and a piece only extends into a neighbour that is still free.
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < stride; col++) {
                    int index = row * stride + col;
                    if ((cells[index] & 0x800000) == 0) {
                        boolean horizRoom = col < stride - 1 && (cells[(index + 1)] & 0x800000) == 0;
                        boolean vertRoom = row < rows - 1 && (cells[(index + stride)] & 0x800000) == 0;
                        int rnd = SeedRandom.nextWord();
                        // Bits 4-6 of the random word choose the shape (0 wide, 1 tall if there is
                        // room, anything else single). The low two bits choose one of four looks,
                        // giving frames 0..3, 4..7 or 8..11 of tileSetB.
                        int depth = rnd >> 4 & 7;
                        int variant = rnd & 3;
                        boolean wantVert = depth == 1 && vertRoom;
                        boolean wantHoriz = depth == 0 && horizRoom;
                        if (wantHoriz) {
                            cells[index] = variant + 8 + TileMap.tileSetB;
                            cells[(index + 1)] |= 0x800000;
                        } else if (wantVert) {
                            cells[index] = variant + 4 + TileMap.tileSetB;
                            cells[(index + stride)] |= 0x800000;
                        } else {
                            cells[index] = variant + TileMap.tileSetB;
                        }
                    }
                }
            }
        }
    }

    public static void release() {
        tiles = null;
        unloadTileset();
        TextureCache.unloadRange(363, 8);
    }

    public static void drawCells(int x, int y) {
        if(currentSet != -1) {
            int cellWidth = TextureCache.getFrameWidth(tileSetB);
            // Drawing starts padLeft cells left of and padTop cells above the origin, so the
            // covered inner region lines up with the origin given to drawTiles.
            for(int row = 0, i = 0, curY = y - (padTop * cellWidth); row < rows; row++, curY += cellWidth) {
                for(int col = 0, curX = x - (padLeft * cellWidth); col < stride; col++, curX += cellWidth) {
                    int cell = cells[i++];
                    if((cell & 0x800000) == 0) TextureCache.draw(cell, curX, curY);
                }
            }
        }
    }

    private static void unloadTileset() {
        switch(currentSet) {
            case 0:
                TextureCache.unloadRange(371, 17);
                TextureCache.unloadRange(388, 12);
                break;
            case 1:
                TextureCache.unloadRange(400, 17);
                TextureCache.unloadRange(417, 12);
                break;
            case 2:
                TextureCache.unloadRange(429, 17);
                TextureCache.unloadRange(446, 12);
                break;
        }
        // After this, every draw method returns without drawing until setView loads a set again.
        currentSet = -1;
    }

    public static void drawBorder(int x, int y) {
        if(currentSet != -1) {
            int tileWidth = TextureCache.getFrameWidth(tileSetA),
                    maxY = y + (tileWidth * (tilesY - 1)),
                    maxX = x + (tileWidth * (tilesX - 1)),
                    curX = x + tileWidth,
                    curY = y + tileWidth;
            // Edge pieces fill the outer ring of the tile grid between the corners. The corners
            // are drawn last at the four extreme tile positions.
            for(int i = 1; i < tilesX - 1; i++) {
                TextureCache.draw(370, curX, y);
                TextureCache.draw(363, curX, maxY);
                curX += tileWidth;
            }
            for(int i = 1; i < tilesY - 1; i++) {
                TextureCache.draw(364, x, curY);
                TextureCache.draw(367, maxX, curY);
                curY += tileWidth;
            }
            TextureCache.draw(366, x, y);
            TextureCache.draw(369, maxX, y);
            TextureCache.draw(365, x, maxY);
            TextureCache.draw(368, maxX, maxY);
        }
    }
}
