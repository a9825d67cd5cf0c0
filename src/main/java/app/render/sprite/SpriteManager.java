/*
 * Keeps the sprite and texture tables read from the asset archive, creates GL textures on demand,
 * and draws sprites through Renderer.drawImage. loadSprites must run first, since it reads each
 * sprite's texture slot, size, flags, source rectangle and origin, plus each texture's format
 * flags and archive entry. A texture is built by createTexture the first time a sprite using it is
 * loaded or drawn, decoded by the low four bits of its format flags. It stays in textures until
 * unloadSprite deletes it or releaseAll rebuilds it. Several sprites can share one texture slot,
 * so unloading one sprite drops the texture for all of them.
 */
package app.render.sprite;

import app.social.LeaderboardFetchTask;
import app.storage2.AssetArchive;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class SpriteManager
{

    /**
     * Indexed by sprite id; several entries may point at the same texture slot.
     */
    public static SpriteEntry[] sprites;
    /**
     * A null slot means the texture has not been created; createTexture and drawSpriteTransformed
     * test for this.
     */
    public static Texture[] textures; 
    /**
     * The low four bits choose the decoder in createTexture: 0 PNG, 11 RGB 565, 12 RGBA 8888, 13
     * RGBA 5551. Other codes create nothing.
     */
    public static byte[] textureFlags;
        
    private static int spriteCount;
    private static int textureCount;
    /**
     * The archive entry of each texture's pixel data, passed to loadBytes for PNG or to select for
     * the raw formats.
     */
    private static short[] textureOffsets;
    private static short[] textureParams;
    /**
     * A shared one-element array that receives names from glGenTextures and passes one to
     * glDeleteTextures. Each value is read right after the call that fills it.
     */
    static private int[] handleBuffer  = new int[1];

        
    /**
     * A negative index gives 0, which covers fonts whose texture index is still -1.
     */
    public static int getSpriteWidth(int index) {
         return index < 0 ? 0 : sprites[index].width;
    }

    /**
     * Reads archive entry 4278 in a fixed order that must match its layout: the sprite count, the
     * texture count, eight shorts per sprite, then one byte and two shorts per texture. Must run
     * before any other method here, because the tables are allocated in this call.
     */
    public static void loadSprites()
    {
        AssetArchive.select((short) 4278);
        spriteCount = AssetArchive.readShort();
        textureCount = AssetArchive.readShort();
        sprites = new SpriteEntry[spriteCount];
        textures = new Texture[textureCount];
        textureFlags = new byte[textureCount];
        textureOffsets = new short[textureCount];
        textureParams = new short[textureCount];
        for (int i = 0; i < spriteCount; i++)
        {
            sprites[i] = new SpriteEntry();
            sprites[i].texture = AssetArchive.readShort();
            sprites[i].width = AssetArchive.readShort();
            sprites[i].height = AssetArchive.readShort();
            sprites[i].flags = AssetArchive.readShort();
            sprites[i].srcX = AssetArchive.readShort();
            sprites[i].srcY = AssetArchive.readShort();
            sprites[i].originX = AssetArchive.readShort();
            sprites[i].originY = AssetArchive.readShort();
        }
        for (int j = 0; j < textureCount; j++)
        {
            textureFlags[j] = AssetArchive.readByte();
            textureOffsets[j] = AssetArchive.readShort();
            textureParams[j] = AssetArchive.readShort();
        }
    }

    /**
     * Loads textures for sprites first to first+count-1; a count of zero or less does nothing.
     * Sprites that share a texture create it only once.
     */
    public static void loadRange(int first, int count)
    {
        for (int i = first; i < count + first; i++)
        {
            loadSpriteTexture(i);
        }
    }
    
    /**
     * Draws at natural size, unrotated and fully opaque; 65536 is a scale of one in 16.16 fixed
     * point.
     */
    public static void drawSprite(int index, int x, int y)
    {
        drawSpriteTransformed(index, x, y, false, 0, 0xFF, 65536, 65536);
    }

    public static void drawSprite(int index, int x, int y, int rotate)
    {
        drawSpriteTransformed(index, x, y, false, rotate, 0xFF, 65536, 65536);
    }
    
    

    public static void drawSprite(int index, int x, int y, int rotate, int alpha)
    {
        drawSpriteTransformed(index, x, y, false, rotate, alpha, 65536, 65536);
    }

    public static void drawSprite(int index, int x, int y, int rotate, int alpha, int scale)
    {
        drawSpriteTransformed(index, x, y, false, rotate, alpha, scale, scale);
    }

    public static void drawSpriteScaled(int index, int x, int y, int scale)
    {
        drawSpriteTransformed(index, x, y, false, 0, 0xFF, scale, scale);
    }

    /**
     * A negative index draws nothing. A missing texture is created on demand; if the format code
     * has no decoder, the slot stays null and the sprite is skipped.
     */
    public static void drawSpriteTransformed(int index, int x, int y, boolean flipX, int rotate, int alpha, int scaleX, int scaleY)
    {
        if (index < 0)
            return;
        SpriteEntry sprite = sprites[index];
        Texture tex = textures[sprite.texture];
        if (tex == null)
        {
            loadSpriteTexture(index);
            tex = textures[sprite.texture];
            if (tex == null)
                return;
        }

        int temp;
        
        // 0xFF00 means no extra flip, rotation or alpha for this sprite
        if ((sprite.flags &  0x0000FFFF) != 0xFF00)
        {
            int t = (sprite.flags & 6) >> 1;
            flipX = flipX ^ ((sprite.flags & 1) > 0);
            rotate = rotate + t * 90;
            alpha = (sprite.flags & 0x0000FF00) * alpha >> 16;
            
            // swap the scales for 90 and 270 degree rotations
            if ((t & 1) == 1)       temp = scaleX;
            else{
                temp = scaleY;
                scaleY = scaleX;
            }
        } else{
            // drawImage receives scaleY then temp, so on this path and for even quarter turns the
            // two scales arrive in their original order.
            temp = scaleY;
            scaleY = scaleX;
        }
        // Normalises to 0..359, so -90 becomes 270 and 450 becomes 90.
        rotate %= 360;
        if(rotate < 0) rotate += 360;

        // Sprites on textures with format code 2 are not drawn.
        int f = textureFlags[sprite.texture] & 0xF;
        f = f == 2 ? 2 : 0;
        if (f == 2)
            return;
        // A u0 of -1 marks coordinates not yet computed. The source rectangle is converted once
        // and cached on the sprite for later draws.
        if (sprite.u0 == -1)
        {
           sprite.u0 =   LeaderboardFetchTask.multiplyFixed(sprite.srcX << 16, tex.invWidth);
           sprite.v0 =   LeaderboardFetchTask.multiplyFixed(sprite.srcY << 16, tex.invHeight);
           sprite.u1 =   LeaderboardFetchTask.multiplyFixed((sprite.srcX + sprite.width) << 16, tex.invWidth);
           sprite.v1 =   LeaderboardFetchTask.multiplyFixed((sprite.srcY + sprite.height) << 16, tex.invHeight);
        }
        
        // The texture's own flags, set when it was created, are passed as the pixel format.
        Renderer.drawImage(tex.glId, tex.flags, sprite.width, sprite.height, 
                sprite.originX, sprite.originY, 
                sprite.u0, sprite.v0, sprite.u1, sprite.v1, 
                x, y, flipX, rotate, alpha, scaleY, temp);
    }

    /**
     * Each sprite in the range deletes its texture, so sprites outside the range that share that
     * texture also lose it until it is recreated.
     */
    public static void unloadRange(int first, int count)
    {
        for (int i = first; i < count + first; i++)
        {
            unloadSprite(i);
        }
    }
    

    public static int getSpriteHeight(int index) {
        return index < 0 ? 0 : sprites[index].height;
    }

    /**
     * Each texture present is dropped and built again from the archive under a newly generated GL
     * name, while empty slots stay empty. A garbage collection is then requested.
     */
    public static void releaseAll() {
        for(int i = 0; i < textures.length; i++) {
            
            if(textures[i] != null)
            {
                textures[i] = null;
                createTexture(i);
            }
        }
        System.gc();
    }
    /**
     * Makes sure the sprite's texture exists. A negative index does nothing, and an existing
     * texture is kept.
     */
    public static void loadSpriteTexture(int index) {
        if (index >= 0) {
            SpriteEntry sprite = sprites[index];
            int texIdx = sprite.texture;
            createTexture(texIdx);
        }
    }

    /**
     * Deletes the GL texture and clears the slot, so the next draw or load of any sprite on that
     * slot rebuilds it from the archive.
     */
    public static void unloadSprite(int index)
    {
        if (index < 0)
            return;
        SpriteEntry sprite = sprites[index];
        int texIdx = sprite.texture;
        Texture textureEntry = textures[texIdx];
        if (textureEntry == null)
            return;
        handleBuffer[0] = textureEntry.glId;
        Renderer.gl.glDeleteTextures(1, handleBuffer, 0);
        textures[texIdx] = null;
    }
    
    
    /**
     * Returns at once if the slot is already filled. Needs Renderer.gl set with its context
     * current, since every branch calls GL.
     */
    private static void createTexture(int texIdx) 
    {
        if (textures[texIdx] != null) return;
        int flags = textureFlags[texIdx] & 0xF;
        switch(flags)
        {
            case 0:   {                                         /********* PNG */
                    Renderer.gl.glGenTextures(1, handleBuffer, 0);
                    byte[] bytes = AssetArchive.loadBytes(textureOffsets[texIdx]);
                    // The PNG is decoded unscaled and undithered, preferring RGB 565, and the
                    // texture is flagged 2 when the bitmap has alpha.
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inScaled = false;
                    opts.inDither =false;
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    
                    
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                    GLUtils.getInternalFormat(bitmap);
                    
                    short width =  (short)bitmap.getWidth();
                    short height = (short)bitmap.getHeight();
                    
                    Texture texture = new Texture(handleBuffer[0], width, height);
                    texture.flags = bitmap.hasAlpha() ? 0x2 : 0;
                    textures[texIdx] = texture;
                    Renderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.glId);
                    // Sets linear minify and magnify filtering with clamp-to-edge wrapping on both
                    // axes; every branch uses the same settings.
                    Renderer.gl.glTexParameterf(3553, 10241, 9729.0f);
                    Renderer.gl.glTexParameterf(3553, 10240, 9729.0f);
                    Renderer.gl.glTexParameterf(3553, 10242, 33071.0f);
                    Renderer.gl.glTexParameterf(3553, 10243, 33071.0f);
                    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
                    int error = Renderer.gl.glGetError();
                    if(error!= GL10.GL_NO_ERROR) {
                        String message = "Texture load error "+error;
                    }
                    // Unbinding keeps later GL texture calls from changing this texture.
                    Renderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
                    break;
                   }
            /************* RGB 565 */
            case 11:  {                                             
                    Renderer.gl.glGenTextures(1, handleBuffer, 0);
                    AssetArchive.select(textureOffsets[texIdx]);
                    byte[] data;
                    // Raw formats start with width and height stored byte-swapped, followed by
                    // rows of pixels.
                    short width = AssetArchive.swapBytes(AssetArchive.readShort());
                    short height = AssetArchive.swapBytes(AssetArchive.readShort());
                        
                    Texture texture = new Texture(handleBuffer[0], width, height);
                    texture.flags = 0;
                    textures[texIdx] = texture;
                    // The buffer is sized to the power-of-two padded texture, and each source row
                    // is copied to the start of a padded row, leaving the rest zero. Example: 100
                    // by 60 pads to 128 by 64, giving 16384 bytes, with 200 bytes read per row and
                    // rows 256 bytes apart.
                    data = new byte[texture.width * texture.height * 2];
                    int expectedDataSize = width << 1;
                    int dataStride = texture.width << 1;
                    int currentIndex = 0;
                    // copy each row into the power-of-two sized buffer
                    for(int _i = 0; _i < height; _i++)
                    {
                        AssetArchive.readInto(data, currentIndex, expectedDataSize);
                        currentIndex += dataStride;
                    }
                    ByteBuffer buffer = ByteBuffer.wrap(data);
                    Renderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.glId);
                    Renderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, 10241, 9729.0f);
                    Renderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, 10240, 9729.0f);
                    Renderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, 10242, 33071.0f);
                    Renderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, 10243, 33071.0f);
                    Renderer.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, texture.width, texture.height, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, buffer);
                    int error = Renderer.gl.glGetError();
                    if(error!= GL10.GL_NO_ERROR) {
                        String message = "Texture load error "+error;
                    }
                    Renderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, 0x0);
                    break;
                    }
            /******************* RGBA 8888 */
            case 12:  { 
                    Renderer.gl.glGenTextures(1, handleBuffer, 0);
                    AssetArchive.select(textureOffsets[texIdx]);
                    byte[] data;
                    short width = AssetArchive.swapBytes(AssetArchive.readShort());
                    short height = AssetArchive.swapBytes(AssetArchive.readShort());
                        
                    Texture texture = new Texture(handleBuffer[0], width, height);
                    texture.flags = 2;
                    textures[texIdx] = texture;
                    // Uses the same padded-row copy as RGB 565 but with four bytes per pixel; the
                    // texture is flagged 2.
                    data = new byte[texture.width * texture.height * 4];
                    int expectedDataSize = width << 2;
                    int dataStride = texture.width << 2;
                    int currentIndex = 0;
                    for(int i = 0; i < height; i++)
                    {
                        AssetArchive.readInto(data, currentIndex, expectedDataSize);
                        currentIndex += dataStride;
                    }
                    ByteBuffer buffer = ByteBuffer.wrap(data);
                    Renderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.glId);
                    Renderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, 10241, 9729.0f);
                    Renderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, 10240, 9729.0f);
                    Renderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, 10242, 33071.0f);
                    Renderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, 10243, 33071.0f);                  
                    Renderer.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, texture.width, texture.height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
                    int error = Renderer.gl.glGetError();
                    if(error!= GL10.GL_NO_ERROR) {
                        String message = "Texture load error "+error;
                    }
                    Renderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, 0x0);
                    break;
                  }
                /******************* RGBA 5551 */
            case 13:  {
                    Renderer.gl.glGenTextures(1, handleBuffer, 0);
                    AssetArchive.select(textureOffsets[texIdx]);
                    byte[] data;
                    short width = AssetArchive.swapBytes(AssetArchive.readShort());
                    short height = AssetArchive.swapBytes(AssetArchive.readShort());
                        
                    Texture texture = new Texture(handleBuffer[0], width, height);
                    // Uses format 1 when useNativeFormat holds and 2 otherwise, matching the
                    // choice in Renderer.drawText.
                    texture.flags = Renderer.useNativeFormat ? 1 : 2;
                    textures[texIdx] = texture;
                    data = new byte[texture.width * texture.height * 2];
                    int expectedDataSize = width << 1;
                    int dataStride = texture.width << 1;
                    int currentIndex = 0;
                    for(int i = 0; i < height; i++)
                    {
                        AssetArchive.readInto(data, currentIndex, expectedDataSize);
                        currentIndex += dataStride;
                    }
                    ByteBuffer buffer = ByteBuffer.wrap(data);
                    Renderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.glId);
                    Renderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, 10241, 9729.0f);
                    Renderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, 10240, 9729.0f);
                    Renderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, 10242, 33071.0f);
                    Renderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, 10243, 33071.0f);                  
                    Renderer.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, texture.width, texture.height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_5_5_5_1, buffer);
                    int error = Renderer.gl.glGetError();
                    if(error!= GL10.GL_NO_ERROR) {
                        String message = "Texture load error "+error;
                    }
                    Renderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, 0x0);
                    break;
                   } 
            // Other codes leave the slot null, so drawSpriteTransformed quietly skips the sprites
            // on it.
            default:
                    break;
        }
    }
    
}
