/*
 * Builds and draws a decorative tiled board with a frame and with random pieces scattered around
 * it, all kept in static state that every method shares. buildBoard loads the sprite style for a
 * board type. When the style or size changes, it fills tiles with a staggered pattern over the
 * board area and fills walls with one- or two-cell pieces on a margin around it. drawTiles,
 * drawBorder and drawCells then render those arrays from an anchor point. They do nothing while
 * boardType is -1, which initialize, release and an unknown type all leave in place.
 */
package app.game.effects;

import app.graphics.SpriteManager;
import app.math.RandomLcg;

public final class TileBoard {
    private static int boardType;
    private static int boardWidth;
    private static int boardHeight;
    /**
     * Base id of the 17 tile sprites; buildBoard adds tile indices 0..16 to it.
     */
    private static int sprIdFrom;
    /**
     * Base id of the 12 surrounding piece sprites: variant 0..3 plus 0 for single-cell, 4 for
     * downward and 8 for rightward pieces.
     */
    private static int sprId;
    /**
     * siMax counts tile columns and sjMax counts tile rows; tiles is indexed row-major as column +
     * row*siMax.
     */
    private static int siMax;
    private static int sjMax;
    private static int[] tiles;
    // Cells around and under the board; bit 23 marks a cell that is covered and not drawn
    private static int wiMax;
    private static int wjMax;
    /**
     * The margin is counted in cells on each side, so walls has board columns + 16 and board rows
     * + 12 cells.
     */
    private static int marginX;
    private static int marginY;
    private static int[] walls;

    public static void initialize() {
        boardType = -1;
        boardWidth = 0;
        boardHeight = 0;
        SpriteManager.preloadRange(363, 8);
    }

    /**
     * The step between tiles is the width of the first tile sprite, so tile sprites are assumed
     * square and the same size.
     */
    public static void drawTiles(int anchorX, int anchorY) {
        if (boardType != -1) {
            int baseOffset = SpriteManager.getSpriteWidth(sprIdFrom);
            for (int i = 0, ii = anchorY; i < sjMax; i++, ii += baseOffset) {
                for (int j = 0, jj = anchorX; j < siMax; j++, jj += baseOffset)
                    SpriteManager.drawSprite(tiles[j+(i*siMax)], jj, ii);
            }
        }
    }

    // Selects the sprite style, then precomputes the tile layout and the surrounding cells.
    public static void buildBoard(int type, int fpWidth, int fpHeight) {
        // The layout is rebuilt when the style changes even if the size is unchanged, because tile
        // and piece ids include the new base ids.
        boolean spriteChanged = false;
        if (type != boardType) {
            // unloadStyle resets boardType to -1 before the new type is stored, so an unknown type
            // ends with no style loaded and nothing drawn.
            unloadStyle();
            // load new sprites
            switch (type) {
                case 0:
                    SpriteManager.preloadRange(371, 17);
                    SpriteManager.preloadRange(388, 12);
                    sprIdFrom = 371;
                    sprId = 388;
                    break;
                case 1:
                    SpriteManager.preloadRange(400, 17);
                    SpriteManager.preloadRange(417, 12);
                    sprIdFrom = 400;
                    sprId = 417;
                    break;
                case 2:
                    SpriteManager.preloadRange(429, 17);
                    SpriteManager.preloadRange(446, 12);
                    sprIdFrom = 429;
                    sprId = 446;
                    break;
                default:
                    type = -1;
                    break;
            }
            boardType = type;
            spriteChanged = true;
        }

        // Sizes arrive as 16.16 fixed point, and each cell covers 128 whole units. For example,
        // fpWidth 1024<<16 gives width 1024 and siMax 8; any remainder below 128 is dropped.
        int width = fpWidth>>16;
        int height = fpHeight>>16;
        if (boardWidth != width || boardHeight != height || spriteChanged) {
            boardWidth = width;
            boardHeight = height;
            siMax = boardWidth>>7;
            sjMax = boardHeight>>7;
            tiles = new int[siMax*sjMax];
            int j = 0;

            for (int si = 0; si < sjMax; si++) {
                // dj reaches 0 on every fourth column, where the plain tile variant is used. Even
                // rows start at 3 and hit 0 at columns 3, 7, …; odd rows start at 1 and hit 0 at
                // columns 1, 5, …, which staggers the pattern.
                int dj = 3;
                if ((si&1) != 0)
                    dj = 1;

                for (int sj = 0; sj < siMax; sj++) {
                    int tt;
                    if (si == 0) { // top edge
                        if (sj == 0) // top left
                            tt = 0;
                        else
                        if (sj == siMax-1) // top right
                            tt = 1;
                        else {
                            tt = 4;
                            if (dj != 0) {
                                tt = 5;
                            }
                        }
                    }
                    else
                    if (si == sjMax-1) { // bottom edge
                        if (sj == 0) // bottom left
                            tt = 2;
                        else
                        if (sj == siMax-1) // bottom right
                            tt = 3;
                        else {
                            tt = 6;
                            if (dj != 0) {
                                tt = 7;
                            }
                        }
                    }
                    else { // inner board of grid
                        if (sj == 0) { // left edge
                            tt = 8;
                            if (dj != 0) {
                                tt = 9;
                            }
                        }
                        else
                        if (sj == siMax-1) { // right edge
                            tt = 10;
                            if (dj != 0) {
                                tt = 11;
                            }
                        }
                        else { // middle tiles
                            tt = 12;
                            if (dj != 0) {
                                // Other middle tiles cycle through indices 13..16 along the
                                // diagonals, using (column+row)&3.
                                tt = 13+((sj+si)&3);
                            }
                        }
                    }

                    tiles[j++] = tt+sprIdFrom;
                    // Below 0, dj wraps back to 3, which keeps the four-column period.
                    if (--dj < 0)
                        dj = 3;
                }
            }

            marginX = 8;
            marginY = 6;
            wiMax = siMax+marginX*2;
            wjMax = sjMax+marginY*2;
            walls = new int[wiMax*wjMax];
            // Every cell under the board gets bit 23, so the scatter loop skips it and drawCells
            // leaves it to the tiles.
            for (int si = 0; si < siMax; si++)
                for (int sj = 0; sj < sjMax; sj++)
                    walls[marginX+si+(marginY+sj)*wiMax] = 1<<23; // covered by the board
            // The scan runs row-major, so the cells to the right and below have not been filled
            // yet. A piece is placed only where those cells are still free of bit 23.
            for (int i = 0; i < wjMax; i++) { // random pieces around the board
                for (int j2 = 0; j2 < wiMax; j2++) {
                    int cell = j2+(i*wiMax);
                    if ((walls[cell]&(1<<23)) == 0) {
                        // check for free space to the right or below, so a two-cell piece can be placed
                        boolean cntnR, cntnB;
                        cntnR = false;
                        // The column bound stops a rightward piece from wrapping into the next
                        // row.
                        if (j2 < wiMax-1 && (walls[cell+1]&(1<<23)) == 0)
                            cntnR = true;

                        cntnB = false;
                        if (i < wjMax-1 && (walls[cell+wiMax]&(1<<23)) == 0)
                            cntnB = true;

                        // The tile loop's j is reused here for the random value.
                        j = RandomLcg.nextShort();
                        int plgn = (j>>4)&7; // piece kind
                        j &= 3; // sprite variant
                        boolean isR = false;
                        // Kind 0 asks for a rightward piece and kind 1 for a downward piece; each
                        // falls back to a single cell when its neighbour is covered. Any other
                        // kind is a single cell.
                        if (plgn == 0) {
                            isR = true;
                            if (!cntnR)
                                isR = false;
                        }

                        boolean isD = false;
                        if (plgn == 1) {
                            isD = true;
                            if (!cntnB)
                                isD = false;
                        }

                        if (isR) // two-cell piece spanning to the right
                            walls[cell] = sprId+j+8;
                        else
                        if (isD) // two-cell piece spanning downwards
                            walls[cell] = sprId+j+4;
                        else // single-cell piece
                            walls[cell] = sprId+j+0;

                        // The second cell of a two-cell piece is marked covered. The scan then
                        // skips it, and drawCells does not draw over the larger sprite.
                        if (isR)
                            walls[1+cell] |= 1<<23;
                        else
                        if (isD)
                            walls[cell+wiMax] |= 1<<23;
                    }
                }
            }
        }
    }

    // Releases the tile layout and all board sprites.
    public static void release() {
        // After this, boardType is -1, so the draw methods return without touching tiles.
        tiles = null;
        unloadStyle();
        SpriteManager.unloadRange(363, 8);
    }

    public static void drawCells(int anchorX, int anchorY) { // render Tile Groups
        if (boardType != -1) {
            final int tileOffset = SpriteManager.getSpriteWidth(sprId);
            // Moving the anchor back by the margin lines up walls cell (marginX, marginY) with
            // tile (0, 0) at the original anchor.
            anchorX -= marginX*tileOffset;
            anchorY -= marginY*tileOffset;
            for (int i = 0, ii = anchorY, j = 0; j < wjMax; j++, ii += tileOffset) {
                for (int jj = anchorX, i2 = 0; i2 < wiMax; i2++, jj += tileOffset, i++) {
                    // i walks walls linearly, once per drawn cell, so it stays in step with the
                    // row/column loops.
                    int tile = walls[i];
                    if ((tile&(1<<23)) == 0)
                        SpriteManager.drawSprite(tile, jj, ii);
                }
            }
        }
    }

    private static void unloadStyle() {
        // unload old sprites
        switch (boardType) {
            case 0:
                SpriteManager.unloadRange(371, 17);
                SpriteManager.unloadRange(388, 12);
                break;
            case 1:
                SpriteManager.unloadRange(400, 17);
                SpriteManager.unloadRange(417, 12);
                break;
            case 2:
                SpriteManager.unloadRange(429, 17);
                SpriteManager.unloadRange(446, 12);
                break;
        }

        boardType = -1;
    }

    public static void drawBorder(int anchorX, int anchorY) {
        if (boardType != -1) {
            final int inc = SpriteManager.getSpriteWidth(sprIdFrom);
            // boundI is the y of the last tile row and boundJ the x of the last tile column, using
            // the tile sprite width as the step.
            final int boundI = (sjMax-1)*inc+anchorY;
            final int boundJ = (siMax-1)*inc+anchorX;
            // Edge pieces run only over inner columns and rows, so they leave the corners to the
            // four corner sprites. With fewer than three columns or rows, only the corners are
            // drawn.
            for (int j = 1, jj = anchorX+inc; j < siMax-1; j++, jj += inc) {
                SpriteManager.drawSprite(370, jj, anchorY); // draw top
                SpriteManager.drawSprite(363, jj, boundI); // draw bottom
            }
            for (int i = 1, ii = anchorY+inc; i < sjMax-1; i++, ii += inc) {
                SpriteManager.drawSprite(364, anchorX, ii); // draw left
                SpriteManager.drawSprite(367, boundJ, ii); // draw right
            }
            // draw corners
            SpriteManager.drawSprite(366, anchorX, anchorY);
            SpriteManager.drawSprite(369, boundJ, anchorY);
            SpriteManager.drawSprite(365, anchorX, boundI);
            SpriteManager.drawSprite(368, boundJ, boundI);
        }
    }
}
