/*
 * Keeps a table of sprites, each a rectangle on one of a set of textures, and loads textures into
 * OpenGL only when needed. loadSpriteTable must run first: it reads every sprite entry plus each
 * texture's format and data reference, and leaves all textures unloaded. Draw calls funnel into
 * drawSpriteFull, which loads a missing texture on first use, folds the sprite's own flags into
 * flip, rotation and alpha, and hands the result to GraphicsBridge.drawImage. Sprites share
 * textures, so loading or unloading by sprite index acts on the whole texture and so on every
 * sprite placed on it.
 */
package app.graphics2;

import app.leaderboard.service.ScoreSubmitter;
import app.storage.BfcFileReader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;

public final class TextureStore
{
    private static int spriteCount;
    private static int textureCount;
    public static SpriteEntry[] sprites;
    public static Texture[] textures;
    /**
     * The low four bits of each entry choose the decode path in loadTexture; the value 2 also
     * makes drawSpriteFull skip the sprite.
     */
    public static byte[] textureFormats;
    private static short[] dataOffsets;
    private static short[] dataSizes;
    /**
     * One-slot scratch array shared by every glGenTextures and glDeleteTextures call; each caller
     * fills or reads slot 0 right next to its GL call.
     */
    private static int[] glIds = new int[1];

    /**
     * A negative index stands for no sprite and gives 0; an index at or past the sprite count
     * throws.
     */
    public static int getSpriteWidth(final int spriteIndex)
    {
        return (spriteIndex >= 0) ? sprites[spriteIndex].width : 0;
    }

    /**
     * Reads from file 4278 two counts, then eight shorts per sprite in field order, then per
     * texture one format byte and two shorts; all arrays are sized from the counts and are null
     * until this runs.
     */
    public static void loadSpriteTable()
    {
        BfcFileReader.openFile((short) 4278);
        TextureStore.spriteCount = BfcFileReader.readShort();
        TextureStore.textureCount = BfcFileReader.readShort();
        TextureStore.sprites = new SpriteEntry[TextureStore.spriteCount];
        TextureStore.textures = new Texture[TextureStore.textureCount];
        TextureStore.textureFormats = new byte[TextureStore.textureCount];
        TextureStore.dataOffsets = new short[TextureStore.textureCount];
        TextureStore.dataSizes = new short[TextureStore.textureCount];
        for (int i = 0; i < TextureStore.spriteCount; ++i)
        {
            TextureStore.sprites[i] = new SpriteEntry();
            TextureStore.sprites[i].textureIndex = BfcFileReader.readShort();
            TextureStore.sprites[i].width = BfcFileReader.readShort();
            TextureStore.sprites[i].height = BfcFileReader.readShort();
            TextureStore.sprites[i].flags = BfcFileReader.readShort();
            TextureStore.sprites[i].offsetX = BfcFileReader.readShort();
            TextureStore.sprites[i].offsetY = BfcFileReader.readShort();
            TextureStore.sprites[i].texX = BfcFileReader.readShort();
            TextureStore.sprites[i].texY = BfcFileReader.readShort();
        }
        for (int i = 0; i < TextureStore.textureCount; ++i)
        {
            TextureStore.textureFormats[i] = BfcFileReader.readByte();
            TextureStore.dataOffsets[i] = BfcFileReader.readShort();
            TextureStore.dataSizes[i] = BfcFileReader.readShort();
        }
    }

    /**
     * Loads the textures behind sprites start to start+count-1; sprites sharing a texture cost one
     * load, because loadTexture returns early for a texture already loaded.
     */
    public static void loadRange(int start, int count)
    {
        for (int end = count + start; start < end; ++start)
        {
            loadSprite(start);
        }
    }

    public static void drawSprite(final int spriteIndex, final int x, final int y)
    {
        drawSpriteFull(spriteIndex, x, y, false, 0, 255, 65536, 65536);
    }

    public static void drawSpriteRotated(final int spriteIndex, final int x, final int y, final int angle)
    {
        drawSpriteFull(spriteIndex, x, y, false, angle, 255, 65536, 65536);
    }

    public static void drawSpriteAlpha(final int spriteIndex, final int x, final int y, final int angle, final int alpha)
    {
        drawSpriteFull(spriteIndex, x, y, false, angle, alpha, 65536, 65536);
    }

    public static void drawSpriteScaled(final int spriteIndex, final int x, final int y, final int angle, final int alpha, final int scale)
    {
        drawSpriteFull(spriteIndex, x, y, false, angle, alpha, scale, scale);
    }

    /**
     * Every public draw helper ends here, filling in no flip, angle 0, alpha 255 and scale 65536
     * on both axes where it takes no argument.
     */
    public static void drawSpriteFull(final int spriteIndex, final int x, final int y, boolean flipH, int rotation, int alpha, int scaleX, int scaleY)
    {
        // A negative index draws nothing, matching the size getters.
        if (spriteIndex < 0)
        {
            return;
        }
        final SpriteEntry sprite = TextureStore.sprites[spriteIndex];
        Texture texture = TextureStore.textures[sprite.textureIndex];
        // Lazy load: a texture dropped by unloadSprite is rebuilt on the next draw; if its format
        // has no loader the slot stays null and the call ends without drawing.
        if (texture == null)
        {
            loadSprite(spriteIndex);
            texture = TextureStore.textures[sprite.textureIndex];
            if (texture == null)
            {
                return;
            }
        }
        // Flags whose low 16 bits equal 0xFF00 leave flip, rotation, alpha and scale untouched;
        // otherwise bit 0 toggles the flip, bits 1 and 2 add quarter turns, and the high byte
        // scales alpha.
        if ((sprite.flags & 0xFFFF) != 0xFF00)
        {
            int rotStep = (sprite.flags & 0x6) >> 1;
            flipH ^= ((sprite.flags & 0x1) > 0);
            rotation += rotStep * 90;
            // The multiplication happens before the shift: alpha 255 with high byte 0x80 gives 255
            // * 32768 >> 16 = 127, and with 0xFF it gives 254.
            alpha = alpha * (sprite.flags & 0xFF00) >> 16;
            // a quarter turn swaps the two scale axes
            if ((rotStep & 0x1) == 0x1)
            {
                final int swap = scaleX;
                scaleX = scaleY;
                scaleY = swap;
            }
        }
        // Java's remainder keeps the sign, so the second step is needed: -90 stays -90 after % 360
        // and then becomes 270.
        int normalizedAngle = rotation % 360;
        if (normalizedAngle < 0)
        {
            normalizedAngle += 360;
        }
        final int texMode = TextureStore.textureFormats[sprite.textureIndex] & 0xF;
        if (texMode == 2)
        {
            return;
        }
        // Edge values are computed once, while fixedLeft still reads -1, and reused by every later
        // draw; offset plus size is added before the shift because + binds tighter than <<, then
        // each is multiplied by the texture's scale.
        if (sprite.fixedLeft == -1)
        {
            sprite.fixedLeft = ScoreSubmitter.multiplyFixed(sprite.offsetX << 16, texture.scaleX);
            sprite.fixedTop = ScoreSubmitter.multiplyFixed(sprite.offsetY << 16, texture.scaleY);
            sprite.fixedRight = ScoreSubmitter.multiplyFixed(sprite.offsetX + sprite.width << 16, texture.scaleX);
            sprite.fixedBottom = ScoreSubmitter.multiplyFixed(sprite.offsetY + sprite.height << 16, texture.scaleY);
        }
        GraphicsBridge.drawImage(texture.glId, texture.blendMode, sprite.width, sprite.height, sprite.texX, sprite.texY, sprite.fixedLeft, sprite.fixedTop, sprite.fixedRight, sprite.fixedBottom, x, y, flipH, normalizedAngle, alpha, scaleX, scaleY);
    }

    /**
     * Same convention as getSpriteWidth: a negative index gives 0.
     */
    public static int getSpriteHeight(final int spriteIndex)
    {
        return (spriteIndex >= 0) ? sprites[spriteIndex].height : 0;
    }

    /**
     * Drops every loaded texture and builds it again from the data file, each under a new name
     * from glGenTextures; textures that were never loaded stay unloaded.
     */
    public static void releaseTextures()
    {
        // every texture that was loaded is dropped and loaded again
        for (int i = 0; i < TextureStore.textures.length; ++i)
        {
            if (TextureStore.textures[i] != null)
            {
                TextureStore.textures[i] = null;
                loadTexture(i);
            }
        }
        // Requests a collection once the loop has let go of its decoded bitmaps and pixel buffers.
        System.gc();
    }

    /**
     * Mirror of loadRange: each sprite's texture is deleted from GL and its slot cleared, so other
     * sprites on the same texture lose it too until drawn or loaded again.
     */
    public static void unloadRange(int start, int count)
    {
        for (int end = count + start; start < end; ++start)
        {
            unloadSprite(start);
        }
    }

    public static void drawSpriteScaledBy(final int spriteIndex, final int x, final int y, final int scale)
    {
        drawSpriteFull(spriteIndex, x, y, false, 0, 255, scale, scale);
    }

    public static void loadSprite(final int spriteIndex)
    {
        if (spriteIndex >= 0)
        {
            loadTexture(TextureStore.sprites[spriteIndex].textureIndex);
        }
    }

    public static void unloadSprite(final int spriteIndex)
    {
        if (spriteIndex >= 0)
        {
            final int textureIndex = TextureStore.sprites[spriteIndex].textureIndex;
            final Texture texture = TextureStore.textures[textureIndex];
            // A texture already unloaded is skipped, so unloading twice, or unloading two sprites
            // on one texture, deletes the GL name only once.
            if (texture != null)
            {
                TextureStore.glIds[0] = texture.glId;
                GraphicsBridge.gl.glDeleteTextures(1, TextureStore.glIds, 0);
                TextureStore.textures[textureIndex] = null;
            }
        }
    }

    /**
     * Builds the GL texture for one slot unless it is already loaded; formats other than 0, 11, 12
     * and 13 leave the slot null.
     */
    private static void loadTexture(final int textureIndex)
    {
        if (TextureStore.textures[textureIndex] != null)
        {
            return;
        }
        final int format = TextureStore.textureFormats[textureIndex] & 0xF;
        switch (format)
        {
            case 0:
            {
                // Format 0 holds an encoded image that BitmapFactory decodes; the other formats
                // hold a raw pixel block.
                GraphicsBridge.gl.glGenTextures(1, TextureStore.glIds, 0);
                final byte[] imageData = BfcFileReader.loadFile(TextureStore.dataOffsets[textureIndex]);
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // inScaled false keeps the bitmap at its stored pixel size instead of scaling it
                // to screen density.
                options.inScaled = false;
                options.inDither = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                final Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
                final int fmt = GLUtils.getInternalFormat(bitmap);
                final short texWidth = (short)bitmap.getWidth();
                final short texHeight = (short)bitmap.getHeight();
                final Texture texObj = new Texture(TextureStore.glIds[0], texWidth, texHeight);
                // The blend mode follows whether the decoded bitmap reports alpha: 2 if it does, 0
                // if not.
                texObj.blendMode = (bitmap.hasAlpha() ? 2 : 0);
                // The Texture is registered before the upload, so later draws find it even when
                // glGetError reports a failure.
                TextureStore.textures[textureIndex] = texObj;
                GraphicsBridge.gl.glBindTexture(3553, texObj.glId);
                GraphicsBridge.gl.glTexParameterf(3553, 10241, 9729.0f);
                GraphicsBridge.gl.glTexParameterf(3553, 10240, 9729.0f);
                GraphicsBridge.gl.glTexParameterf(3553, 10242, 33071.0f);
                GraphicsBridge.gl.glTexParameterf(3553, 10243, 33071.0f);
                // GLUtils uploads the bitmap at its own width and height, while the Texture fields
                // hold the padded sizes.
                GLUtils.texImage2D(3553, 0, bitmap, 0);
                int error = GraphicsBridge.gl.glGetError();
                if (error != 0)
                {
                    final String msg = "Texture load error " + error;
                }
                // Unbinding leaves no texture bound for the next GL call.
                GraphicsBridge.gl.glBindTexture(3553, 0);
                break;
            }
            case 13:
            {
                GraphicsBridge.gl.glGenTextures(1, TextureStore.glIds, 0);
                BfcFileReader.openFile(TextureStore.dataOffsets[textureIndex]);
                // The raw block starts with the width and then the height, each passed through
                // swapBytes, followed by pixel rows of two bytes per pixel.
                final short rawWidth = BfcFileReader.swapBytes(BfcFileReader.readShort());
                final short rawHeight = BfcFileReader.swapBytes(BfcFileReader.readShort());
                final Texture texObj2 = new Texture(TextureStore.glIds[0], rawWidth, rawHeight);
                // The blend mode here depends on GraphicsBridge.useNativeBlit: 1 when set, 2
                // otherwise.
                texObj2.blendMode = (GraphicsBridge.useNativeBlit ? 1 : 2);
                TextureStore.textures[textureIndex] = texObj2;
                // The buffer spans the padded size; rows are read at the raw width but placed at
                // the padded stride, so the padding stays zero. Example: raw 100 by 60 pads to 128
                // by 64, giving a 16384-byte buffer, 200 bytes read per row and rows 256 bytes
                // apart.
                final byte[] bufData = new byte[texObj2.width * texObj2.height * 2];
                final int rowBytes = rawWidth << 1;
                final int texStride = texObj2.width << 1;
                int rowOffset = 0;
                for (int y = 0; y < rawHeight; ++y)
                {
                    BfcFileReader.readBytes(bufData, rowOffset, rowBytes);
                    rowOffset += texStride;
                }
                final ByteBuffer byteBuffer = ByteBuffer.wrap(bufData);
                GraphicsBridge.gl.glBindTexture(3553, texObj2.glId);
                GraphicsBridge.gl.glTexParameterf(3553, 10241, 9729.0f);
                GraphicsBridge.gl.glTexParameterf(3553, 10240, 9729.0f);
                GraphicsBridge.gl.glTexParameterf(3553, 10242, 33071.0f);
                GraphicsBridge.gl.glTexParameterf(3553, 10243, 33071.0f);
                // The upload uses the padded width and height, matching the buffer layout built
                // above.
                GraphicsBridge.gl.glTexImage2D(3553, 0, 6408, texObj2.width, texObj2.height, 0, 6408, 32820, byteBuffer);
                int error2 = GraphicsBridge.gl.glGetError();
                if (error2 != 0)
                {
                    final String msg2 = "Texture load error " + error2;
                }
                GraphicsBridge.gl.glBindTexture(3553, 0);
                break;
            }
            case 11:
            {
                GraphicsBridge.gl.glGenTextures(1, TextureStore.glIds, 0);
                BfcFileReader.openFile(TextureStore.dataOffsets[textureIndex]);
                final short rawWidth2 = BfcFileReader.swapBytes(BfcFileReader.readShort());
                final short rawHeight2 = BfcFileReader.swapBytes(BfcFileReader.readShort());
                final Texture texObj3 = new Texture(TextureStore.glIds[0], rawWidth2, rawHeight2);
                // Two bytes per pixel as in format 13, but always blend mode 0, with a different
                // GL format and pixel type.
                texObj3.blendMode = 0;
                TextureStore.textures[textureIndex] = texObj3;
                final byte[] bufData2 = new byte[texObj3.width * texObj3.height * 2];
                final int rowBytes2 = rawWidth2 << 1;
                final int texStride2 = texObj3.width << 1;
                int rowOffset2 = 0;
                for (int y2 = 0; y2 < rawHeight2; ++y2)
                {
                    BfcFileReader.readBytes(bufData2, rowOffset2, rowBytes2);
                    rowOffset2 += texStride2;
                }
                final ByteBuffer byteBuffer2 = ByteBuffer.wrap(bufData2);
                GraphicsBridge.gl.glBindTexture(3553, texObj3.glId);
                GraphicsBridge.gl.glTexParameterf(3553, 10241, 9729.0f);
                GraphicsBridge.gl.glTexParameterf(3553, 10240, 9729.0f);
                GraphicsBridge.gl.glTexParameterf(3553, 10242, 33071.0f);
                GraphicsBridge.gl.glTexParameterf(3553, 10243, 33071.0f);
                GraphicsBridge.gl.glTexImage2D(3553, 0, 6407, texObj3.width, texObj3.height, 0, 6407, 33635, byteBuffer2);
                int error3 = GraphicsBridge.gl.glGetError();
                if (error3 != 0)
                {
                    final String msg3 = "Texture load error " + error3;
                }
                GraphicsBridge.gl.glBindTexture(3553, 0);
                break;
            }
            case 12:
            {
                GraphicsBridge.gl.glGenTextures(1, TextureStore.glIds, 0);
                BfcFileReader.openFile(TextureStore.dataOffsets[textureIndex]);
                final short rawWidth3 = BfcFileReader.swapBytes(BfcFileReader.readShort());
                final short rawHeight3 = BfcFileReader.swapBytes(BfcFileReader.readShort());
                final Texture texObj4 = new Texture(TextureStore.glIds[0], rawWidth3, rawHeight3);
                texObj4.blendMode = 2;
                TextureStore.textures[textureIndex] = texObj4;
                // Four bytes per pixel: the 100 by 60 example gives 400 bytes read per row, a
                // 512-byte stride and a 32768-byte buffer, always with blend mode 2.
                final byte[] bufData3 = new byte[texObj4.width * texObj4.height * 4];
                final int rowBytes3 = rawWidth3 << 2;
                final int texStride3 = texObj4.width << 2;
                int rowOffset3 = 0;
                for (int y3 = 0; y3 < rawHeight3; ++y3)
                {
                    BfcFileReader.readBytes(bufData3, rowOffset3, rowBytes3);
                    rowOffset3 += texStride3;
                }
                final ByteBuffer byteBuffer3 = ByteBuffer.wrap(bufData3);
                GraphicsBridge.gl.glBindTexture(3553, texObj4.glId);
                GraphicsBridge.gl.glTexParameterf(3553, 10241, 9729.0f);
                GraphicsBridge.gl.glTexParameterf(3553, 10240, 9729.0f);
                GraphicsBridge.gl.glTexParameterf(3553, 10242, 33071.0f);
                GraphicsBridge.gl.glTexParameterf(3553, 10243, 33071.0f);
                GraphicsBridge.gl.glTexImage2D(3553, 0, 6408, texObj4.width, texObj4.height, 0, 6408, 5121, byteBuffer3);
                int error4 = GraphicsBridge.gl.glGetError();
                if (error4 != 0)
                {
                    final String msg4 = "Texture load error " + error4;
                }
                GraphicsBridge.gl.glBindTexture(3553, 0);
                break;
            }
        }
    }
}
