package app.graphics;

import app.bundle.BfcReader;

/**
 * Bitmap font renderer.
 *
 * Supports two ways of measuring text:
 * - fixedAdvance: uniform-width cell for all characters
 * - proportionalAdvance: per-character widths via width table
 *
 * Two font tables (0 and 1) can be loaded, each from its own font sprite.
 */
public final class BitmapFont {
    /** Lookup table: character code -> glyph index. -1 = unmapped. */
    public static short[][] charToGlyph;

    /** Fixed horizontal advance per character (when proportional is false). */
    public static int[] charAdvance;

    /** Pixel height of each glyph row, without the 1px gap below it. */
    public static int[] lineHeight;

    /** Extra horizontal gap inserted between characters. */
    public static int[] drawOffset;

    /** Spacing field, not used by this class. */
    public static int[] spacing;

    /** If true, characters use per-glyph widths from the width table. */
    private static boolean[] proportional;

    /** Per-font offset, reset to 0 when a font is loaded. */
    private static int[] scrollOffset;

    /** Sprite index used as the font sheet for each font table. */
    protected static int[] textureIndex;

    /** X position of each glyph within the font sheet row. */
    protected static short[][] glyphPositions;

    /** Width of each glyph (pixels), indexed by character code. */
    protected static byte[][] glyphWidths;

    /** Row number (0-based) in font sheet where each glyph lives. */
    protected static byte[][] glyphRows;
    /**
     * Calculates the pixel width of a string for a given font.
     *
     * @param text          the string to measure
     * @param fontId        0 or 1 (font table index)
     * @return pixel width of the rendered string
     */
    public static int textWidth(String text,int fontId) {
        // Fixed mode counts n cells plus n-1 gaps. For example, 5 chars with advance 8 and offset
        // 2 give 5*10-2 = 48. An empty string yields -drawOffset in both branches, which is 0
        // after loadFont.
        int textWidthValue = 0;
        int length = text.length();
        int i = 0;
        if (!proportional[fontId]) {
            // fixed advance
            textWidthValue = length * (charAdvance[fontId] + drawOffset[fontId]) - drawOffset[fontId];
        } else {
            // proportional advance
            int widthSum = 0;
            for (i = 0; i < length; i++) {
                // Only the low byte indexes the 256-entry tables, so code 0x141 reads the entry
                // for 0x41.
                int c = text.charAt(i) & 0xFF;
                int widthVal = glyphWidths[fontId][c];
                widthSum += widthVal;
            }
            textWidthValue = widthSum + (length - 1) * drawOffset[fontId];
        }

        return textWidthValue;
    }

    /**
     * Initializes font tables to their default (invalid) state.
     * Must be called once before any loadFont() calls.
     */
    public static void init() {
        // These arrays must exist before loadFont writes into them. Texture index -1 means no
        // sheet, so preload and size queries become no-ops.
        charToGlyph = new short[2][];
        charAdvance = new int[2];
        lineHeight = new int[2];
        drawOffset = new int[2];
        spacing = new int[2];
        proportional = new boolean[2];
        textureIndex = new int[2];
        for (int i = 0; i < 2; i++) {
            textureIndex[i] = -1;
        }

        scrollOffset = new int[2];
        glyphPositions = new short[2][];
        glyphWidths = new byte[2][];
        glyphRows = new byte[2][];
    }
    /**
     * Loads and configures a font into a table slot (0 or 1).
     *
     * @param fontId        0 or 1 (font table index)
     * @param texture        sprite index for the font sheet texture
     * @param widthData      resource ID containing raw pixel-width data (one byte per glyph)
     * @param defaultWidth   width used for characters that are not in the character map
     * @param charMapData    resource ID containing the list of character codes
     */
    public static void loadFont(int fontId,short texture,short widthData,byte defaultWidth,short charMapData) {
        short glyphIndex = 0;

        // The tables hold 256 entries because every lookup uses only the low byte of a char.
        charToGlyph[fontId] = new short[256];
        glyphWidths[fontId] = new byte[256];
        byte[] widths = BfcReader.loadFile(widthData);
        short[] charMap = BfcReader.readShortArray(charMapData);
        int length = charMap.length;
        textureIndex[fontId] = texture;
        SpriteManager.preloadSprite(textureIndex[fontId]);
        glyphPositions[fontId] = new short[length];
        glyphRows[fontId] = new byte[length];
        // Defaults are filled first so unmapped codes keep glyph -1 and defaultWidth, while mapped
        // codes overwrite them below.
        for (int i = 0; i < 256; i++, i = (short) i) {
            charToGlyph[fontId][i] = -1;
            glyphWidths[fontId][i] = defaultWidth;
        }

        short pixelsRemaining = 0;
        int fontSheetWidth = SpriteManager.getSpriteWidth(textureIndex[fontId]);
        int row = 0;
        // Glyphs are packed left to right with a 1px gap and wrap to a new row when they would
        // pass the sheet width. For example, with sheet width 64 and widths 30, 30, 10, the glyphs
        // land at x 0, 31, then x 0 on row 1. A charMap code repeated later overrides the earlier
        // mapping.
        for (short glyphNum = 0; glyphNum < length; glyphNum++, glyphNum = (short) glyphNum) {
            glyphIndex = charMap[glyphNum];
            charToGlyph[fontId][glyphIndex] = (short) glyphNum;
            glyphWidths[fontId][glyphIndex] = widths[glyphNum];
            // wrap to the next sheet row when the glyph does not fit
            if (widths[glyphNum] + pixelsRemaining > fontSheetWidth) {
                pixelsRemaining = 0;
                row++;
            }

            glyphRows[fontId][glyphNum] = (byte) row;
            glyphPositions[fontId][glyphNum] = pixelsRemaining;
            pixelsRemaining += widths[glyphNum];
            pixelsRemaining += (short)(short)1;
        }

        // The sheet height is split evenly over the rows, minus the 1px gap. For example, height
        // 40 with 2 rows gives 19.
        lineHeight[fontId] = SpriteManager.getSpriteHeight(textureIndex[fontId]) / (row + 1) - 1;
        // An empty charMap makes length 0, and this division then throws ArithmeticException.
        charAdvance[fontId] = SpriteManager.getSpriteWidth(textureIndex[fontId]) / length;
        drawOffset[fontId] = 0;
        scrollOffset[fontId] = 0;
        proportional[fontId] = true;
        if (!proportional[fontId]) {
            charAdvance[fontId] = 0;
        }
    }
}
