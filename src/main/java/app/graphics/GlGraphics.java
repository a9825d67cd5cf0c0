/*
 * Thin static front over PMGraphics for frames, clipping, colour and image calls, plus drawText,
 * which draws a string as one textured quad per glyph using BitmapFont's tables and
 * SpriteManager's textures. setGl must be given the live GL context before any texture is created,
 * since SpriteManager's texture creation and unloading go through the gl field. It also sets
 * useAltFormat from the renderer name, which both drawText and SpriteManager read when choosing
 * the draw mode for format 13 textures. A font slot must be loaded through BitmapFont before
 * drawText uses it.
 */
package app.graphics;

import app.game.FixedMath;
import app.texture.TextureSize;

import dk.torlatro.android.PMGraphics;

import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL graphics utility.
 * Delegates most operations to PMGraphics and adds bitmap-font
 * text drawing and the shared GL context.
 */
public final class GlGraphics {
    public static final void initGraphics() {
        PMGraphics.init();
    }

    public static final void setColor(int rgb) {
        PMGraphics.setColor(rgb);
    }

    public static final void setClip(int x, int y, int w, int h) {
        PMGraphics.setClip(x, y, w, h);
    }
    public static GL10 gl;
    /**
     * Draws a string using a bitmap font.
     *
     * @param x       X position (32768 = center horizontally)
     * @param y       Y position
     * @param text    String to draw
     * @param font    Font index
     */
    public static void drawText(int x,int y,String text,int font) {
        short glyphId = 0;
        byte textureFormatCode = 0;
        int textWidth = text.length();
        int clipHeight = PMGraphics.getClipHeight();
        int clipY = PMGraphics.getClipY();
        // Skips the whole string when its line band does not overlap the clip band; with clipY 0,
        // clipHeight 480 and lineHeight 12, y = -20 gives -8 < 0 and nothing is drawn.
        if (BitmapFont.lineHeight[font] + y >= clipY && clipHeight + clipY >= y) {
            if (x == 32768) {
                // 32768 marks centring on the target width, e.g. width 800 and text width 200 give
                // x = 300.
                x = (PMGraphics.getTargetWidth() - BitmapFont.textWidth(text,font)) / 2;
            }

            // Creates the font sheet texture if needed, so the textures lookup below is not null.
            SpriteManager.preloadSprite(BitmapFont.textureIndex[font]);
            short glTextureId = SpriteManager.sprites[BitmapFont.textureIndex[font]].textureIndex;
            // Formats 0 and 12 use draw mode 2, format 13 uses 1 or 2 by useAltFormat, and any
            // other format leaves 0.
            switch (SpriteManager.textureFormats[glTextureId] & 0xF) {
                case 0:
                case 12:
                    textureFormatCode = 2;
                    break;
                case 13:
                    textureFormatCode = (byte) (useAltFormat ? 1 : 2);
                    break;
            }
            for (int index = 0; index < textWidth; index++) {
                int charCode = text.charAt(index) & 0xFF;
                // Skipped characters do not advance x, so once x passes the right edge every later
                // character is skipped too.
                if (x > PMGraphics.getTargetWidth() || charCode == 15) {
                    continue;
                }

                glyphId = BitmapFont.charToGlyph[font][charCode];
                // The next pen position is glyph width, or charAdvance without a width table, plus
                // drawOffset; unmapped characters still advance it.
                int xPosition = BitmapFont.glyphWidths[font] == null ? x + BitmapFont.charAdvance[font] + BitmapFont.drawOffset[font] : x + BitmapFont.glyphWidths[font][charCode] + BitmapFont.drawOffset[font];
                if (glyphId != -1) {
                    int u0 = 0;
                    int v0 = 0;
                    int u1 = 0;
                    int v1 = 0;
                    int glyphHeight = BitmapFont.lineHeight[font];
                    int glyphWidth = 0;
                    if (BitmapFont.glyphWidths[font] == null) {
                        glyphWidth = BitmapFont.charAdvance[font];
                    } else {
                        glyphWidth = BitmapFont.glyphWidths[font][charCode];
                    }
                    TextureSize texture = SpriteManager.textures[glTextureId];
                    // Sheet pixels become 16.16 values scaled into texture space; each sheet row
                    // is lineHeight + 1 pixels tall because loadFont left a 1px gap, so row 2 with
                    // lineHeight 11 starts at pixel 24.
                    u0 = FixedMath.multiplyFixed(BitmapFont.glyphPositions[font][glyphId] << 16, texture.scaleX);
                    v0 = FixedMath.multiplyFixed(BitmapFont.glyphRows[font][glyphId] * (BitmapFont.lineHeight[font] + 1) << 16, texture.scaleY);
                    u1 = u0 + FixedMath.multiplyFixed(glyphWidth << 16, texture.scaleX);
                    v1 = v0 + FixedMath.multiplyFixed(glyphHeight << 16, texture.scaleY);
                    // Drawn at the pen position with origin 0, no flip, no rotation, full alpha
                    // and unit scale 65536.
                    GlGraphics.drawImage(texture.size, textureFormatCode, (short) glyphWidth, (short) glyphHeight, (short) 0, (short) 0, 0 + u0, 0 + v0, u1 + 0, v1 + 0, x, y, false, 0, 255, 65536, 65536);
                }
                x = xPosition;
            }
        }
    }

    public static final void drawImage(int textureSize, int textureIndex, short spriteW, short spriteH, short originX, short originY, int u1, int v1, int u2, int v2, int posX, int posY, boolean flip, int angle, int alpha, int scaleX, int scaleY) {
        PMGraphics.drawImage(textureSize, textureIndex, spriteW, spriteH, originX, originY, u1, v1, u2, v2, posX, posY, flip, angle, alpha, scaleX, scaleY);
    }

    public static final void setScreen(int width, int height, boolean fit) {
        // Draws against a fixed 800x480 virtual screen mapped onto the real size.
        PMGraphics.setScreen(800, 480, width, height, fit);
    }

    public static void setGl(GL10 newGl) {
        gl = newGl;
        // 7937 = GL_RENDERER
        String renderer = newGl.glGetString(7937);
        // Only PowerVR clears useAltFormat; every other renderer keeps the initial true.
        if (renderer.contains("PowerVR")) {
            useAltFormat = false;
        } else if (!renderer.contains("PixelFlinger")) {
            renderer.contains("FIMG");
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

    public static final void deinit() {
        PMGraphics.deinit();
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

    public static final void setDirty() {
        PMGraphics.setDirty(false);
    }

    public static final void setBlack() {
        PMGraphics.setColor(0, 0, 0);
    }

    /**
     * Covers the whole 800x480 virtual screen.
     */
    public static final void fillScreen() {
        PMGraphics.fillRect(0, 0, 800, 480);
    }

    /** Cleared on PowerVR renderers; selects the draw mode for format 13 textures. */
    public static boolean useAltFormat;

    static {
        // Loads the native library on first use of this class.
        System.loadLibrary("rflib");
        useAltFormat = true;
    }
}
