/*
 * Checks BitmapFont against font 1's data read straight from the bundle. The expected width of
 * "Play" is summed glyph by glyph, then the text is drawn centred and pixels inside and just
 * outside the expected box are tested. The drawn colour is the one ShadowPMGraphics.colorOf gives
 * for the font sheet's texture size.
 */
package app.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.bundle.BfcReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowPMGraphics;
import start.GameHost;

@RunWith(RobolectricTestRunner.class)
public class BitmapFontTest {
    /** Text is measured with the shipped font's widths and drawn from the font sheet, centred by x 32768. */
    @Test
    public void textIsMeasuredAndDrawnWithTheShippedFont() throws Exception {
        // Three frames let GameHost load the shipped data before BitmapFont and SpriteManager are
        // read.
        GameHost.launch(800, 480, null).frames(3);
        // font 1 as GameController loads it: one width per code of the character map
        byte[] widths = BfcReader.loadFile((short) 0xA5AE);
        short[] codes = BfcReader.readShortArray((short) 0xEB72);
        String text = "Play";
        int width = 0;
        for (char c : text.toCharArray()) {
            // Linear search for the glyph whose code equals the character; a character absent from
            // the map would run past the array's end and throw.
            int glyph = 0;
            while (codes[glyph] != c) {
                glyph++;
            }
            width += widths[glyph];
        }
        assertEquals(width, BitmapFont.textWidth(text, 1));
        int height = BitmapFont.lineHeight[1];
        assertTrue(height > 8);

        GlGraphics.setClip(0, 0, 800, 480);
        GlGraphics.setBlack();
        GlGraphics.fillScreen();
        GlGraphics.drawText(32768, 200, text, 1);
        // Centring at x 32768 puts the left edge at (800 - width) / 2; a 100-pixel text would
        // start at 350.
        int left = (800 - width) / 2;
        int sheet = ShadowPMGraphics.colorOf(SpriteManager.textures[SpriteManager.sprites[665].textureIndex].size);
        // Pixels one in from the top-left and bottom-right corners must carry the sheet colour,
        // while pixels just past the left, right and bottom edges stay the cleared 0.
        assertEquals(sheet, ShadowPMGraphics.pixel(left + 1, 201));
        assertEquals(sheet, ShadowPMGraphics.pixel(left + width - 2, 200 + height - 2));
        assertEquals(0, ShadowPMGraphics.pixel(left - 2, 201));
        assertEquals(0, ShadowPMGraphics.pixel(left + width + 1, 201));
        assertEquals(0, ShadowPMGraphics.pixel(left + 1, 200 + height + 1));
    }
}
