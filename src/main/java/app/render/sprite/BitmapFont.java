/*
 * Keeps glyph metrics for two fonts in parallel static arrays indexed by font number. init must
 * run before loadFont, and both must run before textWidth or Renderer.drawText read the arrays.
 * loadFont maps each byte character to a glyph index and a width, then lays the glyphs out in rows
 * across the font's sprite texture, wrapping when a glyph would pass the texture width. textWidth
 * adds up the per-character widths plus spacing, or uses a fixed advance for fonts not yet loaded.
 */
package app.render.sprite;

import app.storage2.AssetArchive;

public final class BitmapFont
{
    public static short[][] charToGlyph;
    public static int[] advance;
    public static int[] glyphHeight;
    public static int[] spacing;
    public static int[] lineWidth;
    protected static int[] textureIndex;
    protected static short[][] glyphX;
    protected static byte[][] glyphAdvance;
    protected static byte[][] glyphRow;
    private static int[] cursor;
    private static boolean[] loaded;

    /**
     * Characters are masked to their low byte. Unloaded example: 5 characters, advance 8 and
     * spacing 1 give 5*9-1 = 44. An empty string gives minus one spacing on either path.
     */
    public static int textWidth(String str, int font) {
        int w;
        if (!loaded[font]) {
            w = str.length() * (advance[font] + spacing[font]) - spacing[font];
        } else {
            int len = str.length();
            w = 0;
            for (int i = 0; i < len; i++) {
                char c = (char)(str.charAt(i) & 0xFF);
                w += glyphAdvance[font][c];
            }
            /**
             * add letter spacing to total line size
             */
            w += (len - 1) * spacing[font];
        }
        return w;
    }

    /**
     * A texture index of -1 marks a font with no sprite, and SpriteManager's size and load methods
     * treat a negative index as empty.
     */
    public static void init(){
        charToGlyph = new short[2][];
        advance = new int[2];
        glyphHeight = new int[2];
        spacing = new int[2];
        lineWidth = new int[2];
        loaded = new boolean[2];
        textureIndex = new int[2];
        for (int i = 0; i < 2; i++)
        {
            textureIndex[i] = -1;
        }
        cursor = new int[2];
        glyphX = new short[2][];
        glyphAdvance = new byte[2][];
        glyphRow = new byte[2][];
    }
    public static void loadFont(int font, short spriteId, short dataId, byte width, short charLookupId)
    {
        short[] lookup;
        byte[] widths;
        int glyphCount;
        int textureWidth;
        short cursorX;
        int smallY;
        int i;
        charToGlyph[font] = new short[256];
        glyphAdvance[font] = new byte[256];
        widths = AssetArchive.loadBytes(dataId);
        lookup = AssetArchive.readShortArray(charLookupId);
        glyphCount = lookup.length;
        textureIndex[font] = spriteId;
        SpriteManager.loadSpriteTexture(textureIndex[font]);
        glyphX[font] = new short[glyphCount];
        glyphRow[font] = new byte[glyphCount];

        for (short i1= 0; i1 < 256; i1=(short)(i1 + 1))
        {
            charToGlyph[font][i1] = -1;
            glyphAdvance[font][i1] = (byte)width;
        }
        textureWidth = SpriteManager.getSpriteWidth(textureIndex[font]);

        cursorX = 0;
        smallY = 0;
        // Layout trace for texture width 64 and widths 30, 30, 10: the first two glyphs land at x
        // 0 and 31 on row 0. For the third, 62+10 exceeds 64, so it wraps to x 0 on row 1. Each
        // glyph reserves one extra pixel column.
        for (i=0; i < glyphCount; i=(short)(i+1))
        {
            char c = (char)lookup[i];
            charToGlyph[font][c] = (short)i;
            glyphAdvance[font][c] = (byte)widths[i];

            // wrap to the next glyph row when the glyph does not fit
            if ((int)(cursorX + widths[i]) > textureWidth)
            {
                cursorX = 0;
                smallY++;
            }
            glyphRow[font][i] = (byte)smallY;
            glyphX[font][i] = (short)cursorX;
            cursorX += widths[i] + 1;
        }
        // Each row's height is the texture height divided by the row count, minus a one-pixel gap,
        // and drawText steps rows by glyphHeight+1.
        glyphHeight[font] = SpriteManager.getSpriteHeight(textureIndex[font]) / (smallY + 1) - 1;
        advance[font] = SpriteManager.getSpriteWidth(textureIndex[font]) / glyphCount;
        spacing[font] = 0;
        cursor[font] = 0;
        loaded[font] = true;

        if (!loaded[font])
        {
            advance[font] = 0;
        }
    }

}
