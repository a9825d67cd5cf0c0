/*
 * Wraps the native PMGraphics drawing layer as static calls and loads the rflib native library
 * when the class is first used. Most methods forward their arguments unchanged. drawText draws
 * strings glyph by glyph from BitmapFont data and SpriteManager textures. setGlContext stores the
 * GL context that SpriteManager uses for every texture upload and deletion. The screen size is
 * fixed at 480 by 320 in setScreen and fillScreen.
 */
package app.render.sprite;

import app.social.LeaderboardFetchTask;

import dk.torlatro.android.PMGraphics;

import javax.microedition.khronos.opengles.GL10;

public final class Renderer
{
    /**
     * Must be set through setGlContext before any sprite texture is created or deleted.
     */
    public static GL10 gl;
    /**
     * Picks format code 1 rather than 2 for 5551 textures, both here and in
     * SpriteManager.createTexture.
     */
    public static boolean useNativeFormat;

    static{
        System.loadLibrary("rflib");
        useNativeFormat = true;
    }
    public static final void init()
    {
        PMGraphics.init();
    }

    public static final void setColor(int p0)
    {
        PMGraphics.setColor(p0);
    }

    public static final void setClip(int x, int y, int width, int height)
    {
        PMGraphics.setClip(x, y, width, height);
    }

    public static final void drawImage(int texture, int format, short imageW, short imageH, short u, short v, int tileX1, int tileY1, int tileX2, int tileY2, int x, int y, boolean flipX, int rotation, int transparency, int scaleX, int scaleY)
    {
        PMGraphics.drawImage(texture, format, imageW, imageH, u, v, tileX1, tileY1, tileX2, tileY2, x, y, flipX, rotation, transparency, scaleX, scaleY);
    }

    public static final void setScreen(int p0, int p1, boolean p2)
    {
        PMGraphics.setScreen(480, 320, p0, p1, p2);
    }

    /**
     * Requires the font to have been loaded by BitmapFont.loadFont. The whole string is skipped
     * when its line lies fully above or below the clip rectangle.
     */
    public static void drawText(int x, int y, String text, int font) {
        int imgWidth;
        int imgHeight;
        int numChars = text.length();
        if (BitmapFont.glyphHeight[font] + y < getClipY() || getClipHeight() + getClipY() < y) {
            return;
        } else {
            // 32768 centers the text horizontally
            if (x == 32768) {
                x = (PMGraphics.getTargetWidth() - BitmapFont.textWidth(text, font)) / 2;
            }
            SpriteManager.loadSpriteTexture(BitmapFont.textureIndex[font]);
            int textureIndex = SpriteManager.sprites[BitmapFont.textureIndex[font]].texture;
            byte b = SpriteManager.textureFlags[textureIndex];
            // The low four bits of the texture flags pick the draw format: codes 0 and 12 give 2,
            // code 13 gives 1 or 2 depending on useNativeFormat, and any other code leaves 0.
            int format = b & 15;
            byte pixelFormat = 0;
            if (format != 0) {
                if (format != 12) {
                    if (format == 13) {
                        pixelFormat = (byte) (Renderer.useNativeFormat ? 1 : 2);
                    }
                } else {
                    pixelFormat = 2;
                }
            } else {
                pixelFormat = 2;
            }
            for (int i = 0; i < numChars; i++) {
                int advance;
                short c = (short) (text.charAt(i) & 255);
                // Once x passes the target width, the rest of the string is skipped, and character
                // 15 is dropped without moving x.
                if (x > PMGraphics.getTargetWidth() || c == 15) {
                    advance = x;
                } else {
                    int glyph = BitmapFont.charToGlyph[font][c];
                    // The next x is computed before the glyph check, so characters with no glyph
                    // still advance by the default width set in loadFont.
                    advance = BitmapFont.glyphAdvance[font] == null ? x + BitmapFont.advance[font] + BitmapFont.spacing[font] : x + BitmapFont.glyphAdvance[font][c] + BitmapFont.spacing[font];
                    if (glyph != -1) {
                        imgHeight = BitmapFont.glyphHeight[font];
                        if (BitmapFont.glyphAdvance[font] == null) {
                            imgWidth = BitmapFont.advance[font];
                        } else {
                            imgWidth = BitmapFont.glyphAdvance[font][c];
                        }
                        Texture tex2 = SpriteManager.textures[textureIndex];
                        int u = LeaderboardFetchTask.multiplyFixed(BitmapFont.glyphX[font][glyph] << 16, tex2.invWidth);
                        // Rows are glyphHeight+1 pixels apart, matching the gap that loadFont
                        // subtracted. Pixel offsets are shifted left 16 and scaled by the
                        // texture's reciprocal size.
                        int v = LeaderboardFetchTask.multiplyFixed((BitmapFont.glyphHeight[font] + 1) * BitmapFont.glyphRow[font][glyph] << 16, tex2.invHeight);
                        int u2 = u + LeaderboardFetchTask.multiplyFixed(imgWidth << 16, tex2.invWidth);
                        int v2 = v + LeaderboardFetchTask.multiplyFixed(imgHeight << 16, tex2.invHeight);
                        // Alpha 255 and scales of 65536, which is one in 16.16 fixed point, draw
                        // the glyph unrotated at its pixel size.
                        drawImage(tex2.glId, pixelFormat, (short) imgWidth, (short) imgHeight, (short) 0, (short) 0, 0 + u, 0 + v, 0 + u2, 0 + v2, x, y, false, 0, 255, 65536, 65536);
                    }
                }
                x = advance;
            }
        }
    }
    
    public static final void deinit()
    {
        PMGraphics.deinit();
    }
    /**
     * Only a renderer string containing PowerVR changes useNativeFormat, setting it false; any
     * other string keeps the value from the static initialiser.
     */
    public static void setGlContext(GL10 gl2) 
    {
        Renderer.gl = gl2;
        String name = Renderer.gl.glGetString(GL10.GL_RENDERER);
        if (name.contains("PowerVR")) {
            Renderer.useNativeFormat = false;
        } else if (!name.contains("PixelFlinger")) {
            name.contains("FIMG");
        }
    }


    public static final void beginFrame() {
        PMGraphics.beginFrame();
    }
    
    public static final void clear() {
        PMGraphics.clear();
    }

    

    public static final void flush() {
        PMGraphics.flush();
    }
    
    public static final int getClipX() {
        return PMGraphics.getClipX();
    }
    
    public static final int getClipY() {
        return PMGraphics.getClipY();
    }
    
    public static final int getClipWidth() {
        return PMGraphics.getClipWidth();
    }
    
    public static final int getClipHeight() {
        return PMGraphics.getClipHeight();
    }

    public static final void clearDirtyFlag() {
        PMGraphics.setDirty(false);
    }

    public static final void setBlackColor() {
        PMGraphics.setColor(0, 0, 0);
    }

    public static final void fillScreen() {
        PMGraphics.fillRect(0, 0, 480, 320);
    }
}
