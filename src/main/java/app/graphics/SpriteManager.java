package app.graphics;

import app.bundle.BfcReader;
import app.game.FixedMath;
import app.texture.TextureSize;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Sprite and texture manager.
 * Loads the sprite and texture tables from the game data pack,
 * creates GL textures on demand and draws sprites with transforms.
 */
public final class SpriteManager {
    public static SpriteInfo[] sprites;

    public static TextureSize[] textures;

    public static byte[] textureFormats;
    private static int spriteCount;
    private static int textureCount;

    private static short[] textureDataIds;

    private static short[] textureFlags;

    /** Single-element int buffer used as out-param for GL texture ids. */
    private static int[] glIdHolder = new int[1];
    /**
     * Gets the width of a sprite.
     *
     * @param spriteIndex  sprite index (0-based)
     * @return width in pixels
     */
    public static int getSpriteWidth(int spriteIndex) {
        // A negative index yields 0, so a font table still at -1 after init measures as zero
        // width.
        return spriteIndex >= 0 ? (int) sprites[spriteIndex].width : 0;
    }

    /**
     * Loads the sprite descriptor table from the game data pack (asset 4278).
     * Reads sprite count, texture count, then per-sprite info
     * (dimensions, flags, offsets) and per-texture info
     * (format, data asset ID, flags).
     */
    public static void loadSprites() {
        // The read order must match the pack layout exactly: two counts, then eight shorts per
        // sprite, then one byte and two shorts per texture.
        BfcReader.openFile((short) 4278);
        spriteCount = BfcReader.readShort();
        textureCount = BfcReader.readShort();
        sprites = new SpriteInfo[spriteCount];
        textures = new TextureSize[textureCount];
        SpriteManager.textureFormats = new byte[textureCount];
        textureDataIds = new short[textureCount];
        textureFlags = new short[textureCount];
        for (int i = 0; i < spriteCount; i++) {
            sprites[i] = new SpriteInfo();
            sprites[i].textureIndex = BfcReader.readShort();
            sprites[i].width = BfcReader.readShort();
            sprites[i].height = BfcReader.readShort();
            sprites[i].flags = BfcReader.readShort();
            sprites[i].offsetX = BfcReader.readShort();
            sprites[i].offsetY = BfcReader.readShort();
            sprites[i].originX = BfcReader.readShort();
            sprites[i].originY = BfcReader.readShort();
        }

        for (int i = 0; i < textureCount; i++) {
            SpriteManager.textureFormats[i] = BfcReader.readByte();
            textureDataIds[i] = BfcReader.readShort();
            textureFlags[i] = BfcReader.readShort();
        }
    }
    /**
     * Creates the GPU textures for all sprites in a range.
     *
     * @param firstIndex  first sprite index to preload
     * @param count       number of sprites to preload
     */
    public static void preloadRange(int firstIndex,int count) {
        // The range is half-open: sprites firstIndex to firstIndex+count-1.
        for (int i = firstIndex; i < count + firstIndex; i++) {
            preloadSprite(i);
        }
    }
    /**
     * Unloads all textures in a range.
     *
     * @param firstIndex  first sprite index to unload
     * @param count       number of sprites to unload
     */
    public static void unloadRange(int firstIndex,int count) {
        for (int i = firstIndex; i < count + firstIndex; i++) {
            unloadSprite(i);
        }
    }
    /**
     * Draws a sprite with scaling (no rotation, fully opaque, not mirrored).
     *
     * @param spriteIndex  sprite index to draw (-1 = skip)
     * @param x            X screen position
     * @param y            Y screen position
     * @param scale        16.16 fixed-point scale factor applied to both X and Y
     */
    public static void drawSpriteScaled(int spriteIndex, int x, int y, int scale) {
        SpriteManager.drawSprite(spriteIndex, x, y, false, 0, 255, scale, scale);
    }
    /**
     * Draws a sprite at full scale with no rotation.
     *
     * @param spriteIndex  sprite index to draw
     * @param x            X screen position
     * @param y            Y screen position
     */
    public static void drawSprite(int spriteIndex,int x,int y) {
        SpriteManager.drawSprite(spriteIndex, x, y, false, 0, 255, 65536, 65536);
    }
    /**
     * Draws a sprite with rotation.
     *
     * @param spriteIndex  sprite index to draw
     * @param x            X screen position
     * @param y            Y screen position
     * @param rotation     rotation in degrees
     */
    public static void drawSprite(int spriteIndex,int x,int y,int rotation) {
        SpriteManager.drawSprite(spriteIndex, x, y, false, rotation, 255, 65536, 65536);
    }
    /**
     * Draws a sprite with rotation and a custom alpha value.
     *
     * @param spriteIndex  sprite index to draw
     * @param x            X screen position
     * @param y            Y screen position
     * @param rotation     rotation in degrees
     * @param alpha        alpha value (0 = fully transparent, 255 = fully opaque)
     */
    public static void drawSprite(int spriteIndex,int x,int y,int rotation,int alpha) {
        SpriteManager.drawSprite(spriteIndex, x, y, false, rotation, alpha, 65536, 65536);
    }
    /**
     * Draws a sprite with rotation, alpha, and a unified scale factor.
     *
     * @param spriteIndex  sprite index to draw
     * @param x            X screen position
     * @param y            Y screen position
     * @param rotation     rotation in degrees
     * @param alpha        alpha value (0-255)
     * @param scale        16.16 fixed-point scale factor applied to both X and Y
     */
    public static void drawSprite(int spriteIndex,int x,int y,int rotation,int alpha,int scale) {
        SpriteManager.drawSprite(spriteIndex, x, y, false, rotation, alpha, scale, scale);
    }
    /**
     * Core sprite drawing method. All other drawSprite overloads delegate to this.
     * Applies the sprite's flags (mirroring, quarter-turn rotation, alpha),
     * creates the texture if needed and computes UVs lazily.
     *
     * @param spriteIndex  sprite index (-1 = skip)
     * @param x            screen X position
     * @param y            screen Y position
     * @param mirrored     if true, flip horizontally
     * @param rotation     rotation in degrees (converted to 0-360 range)
     * @param alpha        alpha value (0-255)
     * @param scaleX       16.16 fixed-point horizontal scale
     * @param scaleY       16.16 fixed-point vertical scale
     */
    public static void drawSprite(int spriteIndex, int x, int y, boolean mirrored, int rotation, int alpha, int scaleX, int scaleY) {
        if (spriteIndex >= 0) {
            SpriteInfo sprite = sprites[spriteIndex];
            // Textures are cached per texture index and shared by every sprite that points at the
            // same index. Creation happens lazily on first draw.
            TextureSize texture = textures[sprite.textureIndex];
            if (texture == null) {
                SpriteManager.preloadSprite(spriteIndex);
                texture = textures[sprite.textureIndex];
                // If the format is not one that createTexture handles, the texture stays null and
                // the draw is dropped.
                if (texture == null) {
                    return;
                }
            }

            int fixedX = scaleX;
            int fixedY = scaleY;
            // Bit 0 toggles mirroring, bits 1-2 add quarter turns, and the high byte scales alpha.
            // A flags value of exactly 65280 leaves all of these unapplied.
            if ((sprite.flags & 0xFFFF) != 65280) {
                int flipRotation = (sprite.flags & 6) >> 1;
                mirrored = mirrored ^ (sprite.flags & 1) > 0;
                rotation += flipRotation * 90;
                alpha = alpha * (sprite.flags & 0xFF00) >> 16;
                // An odd number of quarter turns swaps the sprite's axes, so the X and Y scales
                // are exchanged to keep the requested on-screen scaling.
                if ((flipRotation & 1) == 1) {
                    fixedX = scaleY;
                    fixedY = scaleX;
                }
            }

            // This normalises the angle into 0..359. Java's % keeps the sign, so -90 becomes 270
            // only after the correction on the next line.
            rotation %= 360;
            rotation = rotation < 0 ? rotation + 360 : rotation;
            // Format 2 textures are never drawn by this method.
            if ((SpriteManager.textureFormats[sprite.textureIndex] & 0xF) != 2) {
                // A value of -1 means the UVs have not been computed yet. They are cached on the
                // sprite from the texture scale that is current on first draw.
                if (sprite.fixedX0 == -1) {
                    sprite.fixedX0 = FixedMath.multiplyFixed(sprite.offsetX << 16, texture.scaleX);
                    sprite.fixedY0 = FixedMath.multiplyFixed(sprite.offsetY << 16, texture.scaleY);
                    sprite.fixedX1 = FixedMath.multiplyFixed(sprite.offsetX + sprite.width << 16, texture.scaleX);
                    sprite.fixedY1 = FixedMath.multiplyFixed(sprite.offsetY + sprite.height << 16, texture.scaleY);
                }

                GlGraphics.drawImage(texture.size, texture.index, sprite.width, sprite.height, sprite.originX, sprite.originY, sprite.fixedX0, sprite.fixedY0, sprite.fixedX1, sprite.fixedY1, x, y, mirrored, rotation, alpha, fixedX, fixedY);
            }
        }
    }
    /**
     * Gets the height of a sprite.
     *
     * @param spriteIndex  sprite index (0-based)
     * @return height in pixels
     */
    public static int getSpriteHeight(int spriteIndex) {
        return spriteIndex >= 0 ? (int) sprites[spriteIndex].height : 0;
    }
    /**
     * Forgets every loaded texture and creates it again,
     * then runs the garbage collector.
     */
    public static void releaseAllTextures() {
        // Only textures that were already loaded are rebuilt. The reference is dropped first so
        // that createTexture does not skip the slot.
        for (int i = 0; i < textures.length; i++) {
            if (textures[i] != null) {
                textures[i] = null;
                SpriteManager.createTexture(i);
            }
        }

        System.gc();
    }
    /**
     * Forces creation of a GPU texture for a sprite if not already created.
     *
     * @param spriteIndex  sprite index (0-based, -1 = no-op)
     */
    public static void preloadSprite(int spriteIndex) {
        if (spriteIndex >= 0) {
            SpriteManager.createTexture(sprites[spriteIndex].textureIndex);
        }
    }
    /**
     * Unloads a specific sprite's GPU texture to free memory.
     *
     * @param spriteIndex  sprite index (0-based, -1 = no-op)
     */
    public static void unloadSprite(int spriteIndex) {
        if (spriteIndex >= 0) {
            short textureIndex = sprites[spriteIndex].textureIndex;
            TextureSize texture = textures[textureIndex];
            if (texture != null) {
                // The size field holds the GL texture name passed to glDeleteTextures.
                glIdHolder[0] = texture.size;
                GlGraphics.gl.glDeleteTextures(1, glIdHolder, 0);
                // Clearing the slot lets the next draw or preload create the texture again.
                textures[textureIndex] = null;
            }
        }
    }
    /**
     * Creates a GPU texture from pixel data in the game assets.
     * Supports decoded bitmaps and raw RGB565, RGBA8888 and RGBA5551 data,
     * selecting the OpenGL upload path per format.
     *
     * @param textureIndex  index into the textures array
     */
    private static void createTexture(int textureIndex) {
        // This does nothing if the texture already exists, so repeated preload calls are cheap.
        if (textures[textureIndex] == null) {
            int glError;
            switch (SpriteManager.textureFormats[textureIndex] & 0xF) {
                // Android Bitmap format
                case 0:
                    GlGraphics.gl.glGenTextures(1, glIdHolder, 0);
                    byte[] pngData = BfcReader.loadFile(SpriteManager.textureDataIds[textureIndex]);
                    BitmapFactory.Options bitmapFactory = new BitmapFactory.Options();
                    // Scaling and dithering are turned off so the decoded pixels match the atlas
                    // coordinates one to one.
                    bitmapFactory.inScaled = false;
                    bitmapFactory.inDither = false;
                    bitmapFactory.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap converted = BitmapFactory.decodeByteArray(pngData, 0, pngData.length, bitmapFactory);
                    GLUtils.getInternalFormat(converted);
                    short texWidth = (short) converted.getWidth();
                    short texHeight = (short) converted.getHeight();
                    TextureSize textureSize = new TextureSize(glIdHolder[0], texWidth, texHeight);
                    // Index 2 marks textures with alpha and 0 marks opaque ones. Later draws use
                    // this value as their format code.
                    textureSize.index = (byte) (converted.hasAlpha() ? 2 : 0);
                    textures[textureIndex] = textureSize;
                    // The texture coordinates assume the padded power-of-two size, as the raw
                    // formats below upload it, so the bitmap is copied into its top-left corner.
                    if (textureSize.textureWidth != texWidth || textureSize.textureHeight != texHeight) {
                        Bitmap padded = Bitmap.createBitmap(textureSize.textureWidth, textureSize.textureHeight,
                                converted.hasAlpha() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                        new Canvas(padded).drawBitmap(converted, 0, 0, null);
                        converted = padded;
                    }
                    GlGraphics.gl.glBindTexture(GL10.GL_TEXTURE_2D, textureSize.size);
                    // Linear filtering for minification and magnification, and clamp-to-edge
                    // wrapping on both axes, so neighbouring atlas cells do not bleed in at the
                    // borders.
                    GlGraphics.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                    GlGraphics.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                    GlGraphics.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                    GlGraphics.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, converted, 0);
                    glError = GlGraphics.gl.glGetError();
                    if (glError != 0) {
                        String string = "Texture load error " + glError;
                    }
                    GlGraphics.gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
                    break;
                // RGB565 format
                case 11:
                    GlGraphics.gl.glGenTextures(1, glIdHolder, 0);
                    BfcReader.openFile(SpriteManager.textureDataIds[textureIndex]);
                    // The width and height in the header are stored with the opposite byte order,
                    // so they are swapped before use.
                    texWidth = BfcReader.swapBytes(BfcReader.readShort());
                    texHeight = BfcReader.swapBytes(BfcReader.readShort());
                    textureSize = new TextureSize(glIdHolder[0], texWidth, texHeight);
                    textureSize.index = 0;
                    textures[textureIndex] = textureSize;
                    // The destination buffer uses the TextureSize dimensions, which can be larger
                    // than the source image. Each source row is copied at its own stride into the
                    // wider destination stride. For example, width 100 with textureWidth 128 reads
                    // 200 bytes per row and advances 256.
                    byte[] rgb565Data = new byte[textureSize.textureWidth * textureSize.textureHeight * 2];
                    int srcOffset = texWidth << 1;
                    int dstOffset = textureSize.textureWidth << 1;
                    int dstPos = 0;
                    for (int row = 0; row < texHeight; row++) {
                        BfcReader.readBytes(rgb565Data, dstPos, srcOffset);
                        dstPos += dstOffset;
                    }
                    ByteBuffer rgb565Buffer = ByteBuffer.wrap(rgb565Data);
                    GlGraphics.gl.glBindTexture(GL10.GL_TEXTURE_2D, textureSize.size);
                    GlGraphics.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                    GlGraphics.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                    GlGraphics.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                    GlGraphics.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                    GlGraphics.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, textureSize.textureWidth, textureSize.textureHeight, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, rgb565Buffer);
                    glError = GlGraphics.gl.glGetError();
                    if (glError != 0) {
                        String string = "Texture load error " + glError;
                    }
                    GlGraphics.gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
                    break;
                // RGBA8888 format
                case 12:
                    GlGraphics.gl.glGenTextures(1, glIdHolder, 0);
                    BfcReader.openFile(SpriteManager.textureDataIds[textureIndex]);
                    texWidth = BfcReader.swapBytes(BfcReader.readShort());
                    texHeight = BfcReader.swapBytes(BfcReader.readShort());
                    textureSize = new TextureSize(glIdHolder[0], texWidth, texHeight);
                    textureSize.index = 2;
                    textures[textureIndex] = textureSize;
                    byte[] rgba8888Data = new byte[textureSize.textureWidth * textureSize.textureHeight * 4];
                    srcOffset = texWidth << 2;
                    dstOffset = textureSize.textureWidth << 2;
                    dstPos = 0;
                    for (int row = 0; row < texHeight; row++) {
                        BfcReader.readBytes(rgba8888Data, dstPos, srcOffset);
                        dstPos += dstOffset;
                    }
                    ByteBuffer rgba8888Buffer = ByteBuffer.wrap(rgba8888Data);
                    GlGraphics.gl.glBindTexture(GL10.GL_TEXTURE_2D, textureSize.size);
                    GlGraphics.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                    GlGraphics.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                    GlGraphics.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                    GlGraphics.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                    GlGraphics.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, textureSize.textureWidth, textureSize.textureHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, rgba8888Buffer);
                    glError = GlGraphics.gl.glGetError();
                    if (glError != 0) {
                        String string = "Texture load error " + glError;
                    }
                    GlGraphics.gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
                    break;
                // RGBA5551 format
                case 13:
                    GlGraphics.gl.glGenTextures(1, glIdHolder, 0);
                    BfcReader.openFile(SpriteManager.textureDataIds[textureIndex]);
                    texWidth = BfcReader.swapBytes(BfcReader.readShort());
                    texHeight = BfcReader.swapBytes(BfcReader.readShort());
                    textureSize = new TextureSize(glIdHolder[0], texWidth, texHeight);
                    // The draw mode follows GlGraphics.useAltFormat, matching the choice drawText
                    // makes for format 13.
                    textureSize.index = (byte) (GlGraphics.useAltFormat ? 1 : 2);
                    textures[textureIndex] = textureSize;
                    byte[] rgba5551Data = new byte[textureSize.textureWidth * textureSize.textureHeight * 2];
                    srcOffset = texWidth << 1;
                    dstOffset = textureSize.textureWidth << 1;
                    dstPos = 0;
                    for (int row = 0; row < texHeight; row++) {
                        BfcReader.readBytes(rgba5551Data, dstPos, srcOffset);
                        dstPos += dstOffset;
                    }
                    ByteBuffer rgba5551Buffer = ByteBuffer.wrap(rgba5551Data);
                    GlGraphics.gl.glBindTexture(GL10.GL_TEXTURE_2D, textureSize.size);
                    GlGraphics.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                    GlGraphics.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                    GlGraphics.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                    GlGraphics.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                    GlGraphics.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, textureSize.textureWidth, textureSize.textureHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_5_5_5_1, rgba5551Buffer);
                    glError = GlGraphics.gl.glGetError();
                    if (glError != 0) {
                        String string = "Texture load error " + glError;
                    }
                    GlGraphics.gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
                    break;
                default:
                    break;
            }
        }
    }
}
