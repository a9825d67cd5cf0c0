/*
 * Builds and draws a tiled map area and its decorative surround, keeping all state in static
 * fields. init loads a fixed sprite range, rebuild loads a theme's sprite ranges and lays out the
 * tile and surround grids, the draw methods render them, and release frees everything. Each draw
 * method returns early until a known style has been built.
 */
package app.entity;

import app.graphics2.TextureStore;
import app.tables.LcgRandom;

public final class TileMap {
	private static int currentStyle;
	private static int lastColumn;
	private static int lastRow;
	private static int tileBase;
	private static int borderBase;
	private static int columns;
	private static int rows;
	private static int[] tileIndices;
	private static int paddedWidth;
	private static int paddedHeight;
	private static int padX;
	private static int padY;
	private static int[] cellFlags;

	public static void init() {
		currentStyle = -1;
		lastColumn = 0;
		lastRow = 0;
		TextureStore.loadRange(363, 8);
	}
	
	/**
	 * Draws the map grid row by row, stepping by the width of the theme's first tile sprite in
	 * both directions.
	 */
	public static void drawTiles(int x, int startY) {
		if (currentStyle == -1) {
			return;
		}
		int tileSize = TextureStore.getSpriteWidth(tileBase);
		int y = startY;
		int idx = 0;
		for (int j = 0; j < rows; j++) {
			int x2 = x;
			for (int i = 0; i < columns; i++) {
				TextureStore.drawSprite(tileIndices[idx++], x2, y);
				x2 = x2 + tileSize;
			}
			y = y + tileSize;
		}
	}

	/**
	 * Style and size are compared with the last call, so the grids are rebuilt only when one of
	 * them changes; an unknown style leaves the map unstyled.
	 */
	public static void rebuild(int style, int xWidth, int yHeight) {
		boolean dirty = false;
		if (style != currentStyle) {
			dirty = true;
			unloadStyle(); // Dispose current sprite table
			switch(style) {
			case 0: // Theme A
				TextureStore.loadRange(371, 17);
				TextureStore.loadRange(388, 12);
				tileBase = 371;
				borderBase = 388;
				break;
			case 1: // Theme B
				TextureStore.loadRange(400, 17);
				TextureStore.loadRange(417, 12);
				tileBase = 400;
				borderBase = 417;
				break;
			case 2: // Theme C
				TextureStore.loadRange(429, 17);
				TextureStore.loadRange(446, 12);
				tileBase = 429;
				borderBase = 446;
				break;
			default:
				style = -1;
				break;
			}
			currentStyle = style;
		}
		// Sizes are shifted down by 16 to pixel units, and the grid uses one tile per 128 pixels;
		// for example a width of 640 << 16 gives 5 columns.
		int pixelWidth = xWidth >> 16;
		int pixelHeight = yHeight >> 16;
		if (lastColumn != pixelWidth || lastRow != pixelHeight || dirty) {
			lastColumn = pixelWidth;
			lastRow = pixelHeight;
			columns = lastColumn >> 7;
			rows = lastRow >> 7;
			tileIndices = new int[columns * rows];
			int idx = 0;
			for (int row = 0; row < rows; row++) {
				// Counts down 3..0 along the row, starting at 3 on even rows and 1 on odd rows
				int alternating = (row & 1) == 0 ? 3 : 1;
				for (int col = 0; col < columns; col++) {
					// Tile offsets 0 to 3 are the corners, 4 to 7 the top and bottom edges, 8 to
					// 11 the left and right edges, and 12 to 16 the interior; where the counter
					// reaches 0 the first variant is used, so columns 3, 7 and so on take it on
					// even rows and columns 1, 5 and so on on odd rows.
					int resolvedIndex = 0;
					if (row == 0) {
						resolvedIndex = col == 0 ? 0 : (col == columns - 1 ? 1 : (alternating == 0 ? 4 : 5));
					} else if (row == rows - 1) {
						resolvedIndex = col == 0 ? 2 : (col == columns - 1 ? 3 : (alternating == 0 ? 6 : 7));
					} else {
						resolvedIndex = col == 0 ? (alternating == 0 ? 8 : 9) : (col == columns - 1 ? (alternating == 0 ? 10 : 11) : (alternating == 0 ? 12 : (col + row & 3) + 13));
					}
					tileIndices[idx++] = resolvedIndex + tileBase;
					if (--alternating < 0)
						alternating = 3;
				}
			}
			// The surround grid pads the map by 8 columns and 6 rows on each side; cells under the
			// map carry the 8388608 bit, which marks cells that draw nothing.
			padX = 8;
			padY = 6;
			paddedWidth = columns + padX * 2;
			paddedHeight = rows + padY * 2;
			cellFlags = new int[paddedWidth * paddedHeight];
			for (int row = 0; row < rows; row++) {
				idx = padX + (padY + row) * paddedWidth;
				for (int col = 0; col < columns; col++) {
					cellFlags[idx + col] = 8388608;
				}
			}
			// Every free cell gets a surround sprite. Random type 0 with a free right neighbour
			// places a horizontal double (offsets 8 to 11) and marks that neighbour covered, type
			// 1 with a free cell below places a vertical double (offsets 4 to 7), and anything
			// else places a single (offsets 0 to 3). Because the scan is row-major, covered cells
			// are visited later and skipped.
			for (int row = 0; row < paddedHeight; row++) {
				for (int col = 0; col < paddedWidth; col++) {
					idx = row * paddedWidth + col;
					if ((cellFlags[idx] & 8388608) == 0) {
						boolean doubleX = col < paddedWidth - 1 && (cellFlags[idx + 1] & 8388608) == 0;
						boolean doubleY = row < paddedHeight - 1 && (cellFlags[idx + paddedWidth] & 8388608) == 0;
						int randBits = LcgRandom.nextShort();
						int randType = randBits >> 4 & 7;
						int randIndex = randBits & 3;
						boolean vertical = randType == 1 && doubleY;
						boolean horizontal = randType == 0 && doubleX;
						if (horizontal) {
							cellFlags[idx] = borderBase + 8 + randIndex;
							cellFlags[idx + 1] = cellFlags[idx + 1] | 8388608;
						} else {
							if (vertical) {
								cellFlags[idx] = borderBase + 4 + randIndex;
								cellFlags[idx + paddedWidth] = cellFlags[idx + paddedWidth] | 8388608;
							} else {
								cellFlags[idx] = borderBase + 0 + randIndex;
							}
						}
					}
				}
			}
		}
	}

	public static void release() {
		tileIndices = null;
		unloadStyle(); // Dispose current sprite table
		TextureStore.unloadRange(363, 8);
	}
	
	/**
	 * Draws the surround starting padX tiles left of and padY tiles above the given origin,
	 * skipping marked cells and stepping by the width of the first surround sprite.
	 */
	public static void drawCells(int x, int startY) {
		if (currentStyle == -1) {
			return;
		}
		int tileSize = TextureStore.getSpriteWidth(borderBase);
		int x2 = x - padX * tileSize;
		int y = startY - padY * tileSize;
		int idx = 0;
		for (int row = 0; row < paddedHeight; row++) {
			int x3 = x2;
			for (int col = 0; col < paddedWidth; col++) {
				int spriteIndex = cellFlags[idx++];
				if ((spriteIndex & 8388608) == 0)
					TextureStore.drawSprite(spriteIndex, x3, y);
				x3 = x3 + tileSize;
			}
			y = y + tileSize;
		}
	}
	
	/**
	 * Unloads the ranges loaded for the current style and marks the map unstyled, which makes the
	 * draw methods return early.
	 */
	private static void unloadStyle() {
		switch(currentStyle) {
		case 0: // Theme A
			TextureStore.unloadRange(371, 17);
			TextureStore.unloadRange(388, 12);
			break;
		case 1: // Theme B
			TextureStore.unloadRange(400, 17);
			TextureStore.unloadRange(417, 12);
			break;
		case 2: // Theme C
			TextureStore.unloadRange(429, 17);
			TextureStore.unloadRange(446, 12);
			break;
		}
		currentStyle = -1;
	}
	
	/**
	 * Draws the fixed frame sprites from the init range over the map's outer tiles, with edge
	 * pieces along the inner columns and rows and the four corners placed separately.
	 */
	public static void drawBorder(int x, int y) {
		if (currentStyle == -1) {
			return;
		}
		int tileSize = TextureStore.getSpriteWidth(tileBase);
		int bottomY = y + (rows - 1) * tileSize;
		int rightX = x + (columns - 1) * tileSize;
		int x2 = x + tileSize;
		for (int col = 1; col < columns -1; col++) {
			TextureStore.drawSprite(370, x2, y);
			TextureStore.drawSprite(363, x2, bottomY);
			x2 = x2 + tileSize;
		}
		int y2 = y + tileSize;
		for (int row = 1; row < rows -1; row++) {
			TextureStore.drawSprite(364, x, y2);
			TextureStore.drawSprite(367, rightX, y2);
			y2 = y2 + tileSize;
		}
		TextureStore.drawSprite(366, x, y);
		TextureStore.drawSprite(369, rightX, y);
		TextureStore.drawSprite(365, x, bottomY);
		TextureStore.drawSprite(368, rightX, bottomY);
	}
}
