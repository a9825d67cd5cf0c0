/*
 * Draws a tiled floor area, a frame around its edge and a scattered ring of wall blocks, all from
 * static state. setStyle loads one of three sprite sets and builds two row-major grids: floor
 * sprite ids, and a larger padded grid of wall ids. The draw methods read those grids and draw
 * nothing while no set is loaded. reset should run first so that no set counts as loaded and the
 * frame sprites are in memory; release unloads everything.
 */
package app.actor;

import app.render.sprite.SpriteManager;
import app.tables2.LcgRandom;

public final class TileRenderer {
  /**
   * Id of the loaded set, from 0 to 2, or -1 when none is loaded; every draw method checks it.
   */
  private static int mPrevFloorsID;
  private static int mWidth;
  private static int mHeight;
  private static int mBaseID;
  private static int mBaseIDWalls;
  private static int mNumRows;
  private static int mNumCols;
  private static int[] mFloors;
  private static int mWallsRowSize;
  private static int mWallsNumRows;
  private static int mWallsOffsetPlusX;
  private static int mWallsOffsetPlusY;
  /**
   * Padded by mWallsOffsetPlusX columns and mWallsOffsetPlusY rows on each side; entries with bit
   * 23 set are taken cells that are never drawn.
   */
  private static int[] mWalls;

  public static void reset() {
    mPrevFloorsID = -1;
    mWidth = 0;
    mHeight = 0;
    SpriteManager.loadRange(363, 8);
  }

  public static void drawTiles(int startX, int startY) {
    if (mPrevFloorsID == -1) {
      return;
    }

    int pos = 0;
    // The floor sprite's width is the spacing on both axes, and pos walks mFloors in the order it
    // was filled.
    int drawSpacing = SpriteManager.getSpriteWidth(mBaseID);

    for (int i = 0, ay = startY; i < mNumRows; i++, ay += drawSpacing) {
      for (int k = 0, ax = startX; k < mNumCols; k++, ax += drawSpacing, pos++) {
        SpriteManager.drawSprite(mFloors[pos], ax, ay);
      }
    }
  }

  public static void drawBorder(int actualW, int actualH) {
    if (mPrevFloorsID == -1) {
      return;
    }

    int tileWidth = SpriteManager.getSpriteWidth(mBaseID);

    // Frame pieces sit on the outer ring of tile positions, so the right column and the bottom row
    // start (count - 1) tiles in.
    int C_right = actualW + (mNumCols - 1) * tileWidth; // The x val for the right column
    int C_bottom = actualH + (mNumRows - 1) * tileWidth; // The y val for the bottom row

    // Draw border top and bottom (middle sections)
    int drawPos = actualW + tileWidth; // X pos
    for (int i = 1; i < mNumCols - 1; i++, drawPos += tileWidth) {
      SpriteManager.drawSprite(370, drawPos, actualH);
      SpriteManager.drawSprite(363, drawPos, C_bottom);
    }
    // Draw border left and right (middle sections)
    drawPos = actualH + tileWidth; // Reset Y pos
    for (int i = 1; i < mNumRows - 1; i++, drawPos += tileWidth) {
      SpriteManager.drawSprite(364, actualW, drawPos);
      SpriteManager.drawSprite(367, C_right, drawPos);
    }
    // Draw border corners
    SpriteManager.drawSprite(366, actualW, actualH);
    SpriteManager.drawSprite(369, C_right, actualH);
    SpriteManager.drawSprite(365, actualW, C_bottom);
    SpriteManager.drawSprite(368, C_right, C_bottom);
  }

  public static void drawCells(int actualX, int actualY) {
    if (mPrevFloorsID == -1) {
      return;
    }

    int tileWidth = SpriteManager.getSpriteWidth(mBaseIDWalls);

    // Stepping back 8 columns and 6 rows of wall tiles places the grid's unpadded region at the
    // given point.
    actualX -= (mWallsOffsetPlusX * tileWidth);
    actualY -= (mWallsOffsetPlusY * tileWidth);

    int arrayPos = 0;
    for (int i = 0, ay = actualY; i < mWallsNumRows; i++, ay += tileWidth) {
      for (int k = 0, ax = actualX; k < mWallsRowSize; k++, ax += tileWidth, arrayPos++) {
        int value = mWalls[arrayPos];
        // Bit 23 marks cells under the floor, or cells claimed by a neighbouring two-cell block.
        if ((value & (1 << 23)) == 0) {
          SpriteManager.drawSprite(value, ax, ay);
        }
      }
    }
  }

  private static void clearStyle() {
    // Unload the previous tileset
    switch (mPrevFloorsID) {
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
      default:
        break;
    }
    mPrevFloorsID = -1;
  }

  public static void setStyle(int floorsID, int widthInPixels, int heightInPixels) {
    boolean newSet = false;
    // Sprites are reloaded only when the set changes; an unknown id leaves no set loaded.
    if (floorsID != mPrevFloorsID) {
      clearStyle();
      // Load up the requested tileset
      switch (floorsID) {
        case 0:
          SpriteManager.loadRange(371, 17);
          SpriteManager.loadRange(388, 12);
          mBaseID = 371;
          mBaseIDWalls = 388;
          break;
        case 1:
          SpriteManager.loadRange(400, 17);
          SpriteManager.loadRange(417, 12);
          mBaseID = 400;
          mBaseIDWalls = 417;
          break;
        case 2:
          SpriteManager.loadRange(429, 17);
          SpriteManager.loadRange(446, 12);
          mBaseID = 429;
          mBaseIDWalls = 446;
          break;
        default:
          floorsID = -1;
          break;
      }

      mPrevFloorsID = floorsID;
      newSet = true;
    }

    // Sizes are shifted down by 16, and each 128 units of the result make one tile, so 1024 << 16
    // gives 8 columns; the grids are rebuilt only when the size or the set changes.
    widthInPixels = (widthInPixels >> 16);
    heightInPixels = (heightInPixels >> 16);

    if (mWidth != widthInPixels || mHeight != heightInPixels || newSet) {
      mWidth = widthInPixels;
      mHeight = heightInPixels;

      mNumCols = mWidth >> 7;
      mNumRows = mHeight >> 7;

      mFloors = new int[mNumCols * mNumRows];

      int arrayPos = 0;
      for (int i = 0; i < mNumRows; i++) {
        // colGrade counts down from 3 on even rows and from 1 on odd rows, then wraps to 3, so
        // every fourth column gets the alternate piece: row 0 at k = 3, row 1 at k = 1.
        int colGrade = ((i & 1) == 0) ? 3 : 1;
        for (int k = 0; k < mNumCols; k++) {
          int cellID = 0;

          if (i == 0) {
            if (k == 0) {
              cellID = 0; // top-left corner
            } else if (k == mNumCols - 1) {
              cellID = 1; // top-right corner
            } else {
              cellID = (colGrade == 0) ? 4 : 5; // Top middle
            }
          } else if (i == mNumRows - 1) {
            if (k == 0) {
              cellID = 2; // bottom-left corner
            } else if (k == mNumCols - 1) {
              cellID = 3; // bottom-right corner
            } else {
              cellID = (colGrade == 0) ? 6 : 7; // bottom middle
            }
          } else if (k == 0) {
            cellID = (colGrade == 0) ? 8 : 9; // left side middle
          } else if (k == mNumCols - 1) {
            cellID = (colGrade == 0) ? 10 : 11; // right side middle
          } else {
            // (k + i) & 3 cycles the inner cells through ids 13 to 16, so offsets 0 to 16 cover
            // the 17 loaded floor sprites.
            cellID = (colGrade == 0) ? 12 : ((k + i) & 3) + 13; // Middle, 12 & 13-16
          }

          mFloors[arrayPos++] = cellID + mBaseID;

          colGrade--;
          if (colGrade < 0) {
            colGrade = 3;
          }
        }
      }

      // Setup the cell system
      mWallsOffsetPlusX = 8;
      mWallsOffsetPlusY = 6;
      mWallsRowSize = mNumCols + (mWallsOffsetPlusX * 2);
      mWallsNumRows = mNumRows + (mWallsOffsetPlusY * 2);
      mWalls = new int[mWallsRowSize * mWallsNumRows];
      // Cells under the floor are marked as taken so that the fill below leaves them empty.
      for (int i = 0; i < mNumRows; i++) {
        for (int k = 0; k < mNumCols; k++) {
          mWalls[mWallsOffsetPlusX + ((mWallsOffsetPlusY + i) * mWallsRowSize) + k] = (1 << 23);
        }
      }
      // Fill the surrounding free space with random blocks
      for (int i = 0; i < mWallsNumRows; i++) {
        for (int k = 0; k < mWallsRowSize; k++) {
          int pos = (mWallsRowSize * i) + k;

          if ((mWalls[pos] & (1 << 23)) != 0) {
            continue; // Already taken, leave it empty
          }
          boolean small = false;
          boolean wide = false;
          boolean tall = false;

          small = k < mWallsRowSize - 1 && (mWalls[pos + 1] & (1 << 23)) == 0;
          tall = i < mWallsNumRows - 1 && (mWalls[pos + mWallsRowSize] & (1 << 23)) == 0;

          // Bits 4 to 6 of the random value pick the shape: ID 0 gives a block spanning right and
          // ID 1 a block spanning down. Bits 0 and 1 pick one of four variants, giving offsets 0
          // to 11.
          int rand = LcgRandom.nextShort();
          int ID = (rand >> 4) & 7;
          rand = rand & 3;

          wide = ID == 1 && tall;
          small = ID == 0 && small;

          if (small) {
            mWalls[pos] = mBaseIDWalls + 8 + rand;
            // The partner cell lies later in row-major order, so marking it makes the loop skip
            // it.
            mWalls[pos + 1] |= (1 << 23);
          } else if (wide) {
            mWalls[pos] = mBaseIDWalls + 4 + rand;
            mWalls[pos + mWallsRowSize] |= (1 << 23);
          } else {
            mWalls[pos] = mBaseIDWalls + rand;
          }
        }
      }
    }
  }

  /**
   * Unloads the current set and the frame sprites that reset loaded.
   */
  public static void release() {
    mFloors = null;
    clearStyle();
    SpriteManager.unloadRange(363, 8);
  }
}
