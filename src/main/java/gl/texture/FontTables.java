/*
 * Holds glyph tables for two fonts, indexed by font number, built from a character list and an
 * advance-width list read through AssetFileCache. init must run first to allocate the arrays.
 * loadFont then maps each character code to its glyph index, advance and position in the font's
 * texture frame. measureWidth sums those advances to size a string.
 */
package gl.texture;

import app.storage3.AssetFileCache;

public final class FontTables
{
  protected static int[] fontIds = null;
  public static int[] sizes;
  protected static short[][] glyphOffsets = null;
  public static short[][] glyphIndex = null;
  public static int[] ascent = null;
  private static boolean[] loaded;
  private static int[] cursor = null;
  protected static byte[][] glyphRows = null;
  public static int[] baseAdvance = null;
  protected static byte[][] glyphAdvances = null;
  public static int[] spacing = null;
  
  public static void loadFont(int font, short frameId, short advancesFile, byte defaultAdvance, short charsFile)
  {
    // Every code starts unmapped (-1) with the default advance, and listed characters then
    // overwrite their own entries, so listed codes must lie in 0-255.
    glyphIndex[font] = new short[256];
    glyphAdvances[font] = new byte[256];
    byte[] advances = AssetFileCache.readFile(advancesFile);
    short[] chars = AssetFileCache.readShortArray(charsFile);
    int count = chars.length;
    fontIds[font] = frameId;
    TextureCache.loadFrame(fontIds[font]);
    glyphOffsets[font] = new short[count];
    glyphRows[font] = new byte[count];
    short ch = 0;
    while (true)
    {
      if (ch < 256)
      {
        glyphIndex[font][ch] = -1;
        glyphAdvances[font][ch] = defaultAdvance;
        ch = (short)(ch + 1);
        continue;
      }
      int frameWidth = TextureCache.getFrameWidth(fontIds[font]);
      short x = 0;
      int row = 0;
      short index = 0;
      while (true)
      {
        if (index < count)
        {
          short code = chars[index];
          glyphIndex[font][code] = index;
          glyphAdvances[font][code] = advances[index];
          // Glyphs wrap to the next row when they would pass the frame's width.
          if (frameWidth < x + advances[index])
          {
            x = 0;
            row++;
          }
          glyphRows[font][index] = (byte)row;
          glyphOffsets[font][index] = x;
          // A one-pixel gap follows each glyph.
          x = (short)(x + advances[index] + 1);
          index = (short)(index + 1);
          continue;
        }
        // Each row is ascent+1 pixels tall; a 40-pixel frame holding two rows gives an ascent of
        // 19.
        ascent[font] = (-1 + TextureCache.getFrameHeight(fontIds[font]) / (row + 1));
        baseAdvance[font] = (TextureCache.getFrameWidth(fontIds[font]) / count);
        spacing[font] = 0;
        cursor[font] = 0;
        loaded[font] = true;
        if (!loaded[font]) {
          baseAdvance[font] = 0;
        }
        return;
      }
    }
  }
  
  public static int measureWidth(String text, int font)
  {
    if (!loaded[font]) {
      // For a font that is not loaded, every character takes baseAdvance.
      return text.length() * (baseAdvance[font] + spacing[font]) - spacing[font];
    }
    int length = text.length();
    int width = 0;
    for (int k = 0;; k++)
    {
      if (k < length)
      {
        // Only the low byte of each char is used, to match the 256-entry tables.
        int c = 0xFF & text.charAt(k);
        width += glyphAdvances[font][c];
      }
      else
      {
        // Spacing is added between characters, not after the last one; an empty string yields
        // -spacing.
        return width + spacing[font] * (-1 + length);
      }
    }
  }
  
  public static void init()
  {
    glyphIndex = new short[2][];
    baseAdvance = new int[2];
    ascent = new int[2];
    spacing = new int[2];
    sizes = new int[2];
    loaded = new boolean[2];
    fontIds = new int[2];
    for (int i = 0; i < 2; i++) {
      fontIds[i] = -1;
    }
    cursor = new int[2];
    glyphOffsets = new short[2][];
    glyphAdvances = new byte[2][];
    glyphRows = new byte[2][];
  }
}
