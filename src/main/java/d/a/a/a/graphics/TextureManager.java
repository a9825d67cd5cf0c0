/*
 * Reads a sprite table from the asset archive and uploads the textures it refers to into OpenGL
 * only when first needed. loadSprites must run first, because it fills the static sprite, format,
 * file and size arrays that every other method indexes. drawSprite finds a sprite's texture and
 * loads it through loadTexture when its slot is null. It then applies the sprite's own mirror,
 * quarter-turn and alpha flags and passes cached texture coordinates to Renderer.drawImage.
 * unloadSprite deletes a texture's GL name and clears its slot, so the next draw loads it again.
 */
package d.a.a.a.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import app.achievement.FixedMath;

import d.a.a.a.storage.AssetArchive;

import java.nio.ByteBuffer;

public final class TextureManager {
      /**
       * Indexed by sprite number; several sprites may point at the same entry of textures through
       * textureIndex.
       */
      public static Actor[ ]    sprites;
      /**
       * Slots stay null until loadTexture fills them, and drawSprite, unloadSprite and unloadAll
       * all treat null as not loaded.
       */
      public static Texture[ ] textures;
   /**
    * The low four bits choose the loader in loadTexture and decide whether drawSprite draws at
    * all.
    */
   public static byte[ ]        textureFormats;
      /**
       * One-element array that carries a single GL texture name into glGenTextures and
       * glDeleteTextures, which take arrays.
       */
      private static int[ ]     glNameBuffer =  new int[ 1 ];
      private static int        textureCount;
      /**
       * Archive file numbers passed to AssetArchive.openFile or loadFile for each texture.
       */
      private static short[ ]   textureOffsets;
      private static short[ ]   textureSizes;
      private static int        spriteCount;
      
      /**
       * A negative index means no sprite and gives a size of 0, here and in getSpriteWidth.
       */
      public static int getSpriteHeight(final int index) {
            return index >= 0 ? sprites[index].height : 0;
      }
      
      public static int getSpriteWidth(final int index) {
            return index >= 0 ? sprites[index].width : 0;
      }
      
      /**
       * Negative indices are ignored, and a texture that is already loaded is not read again
       * because loadTexture checks its slot first.
       */
      public static void loadSprite(final int index) {
            if (index >= 0) {
                  loadTexture(sprites[index].textureIndex);
            }
      }
      
      /**
       * Reads file 4278 strictly in order: two counts, then eight shorts per sprite, then one byte
       * and two shorts per texture. Every table is allocated anew, so after another call no
       * texture counts as loaded.
       */
      public static void loadSprites() {
            AssetArchive.openFile((short)4278);
            spriteCount = AssetArchive.readShort();
            textureCount = AssetArchive.readShort();
            sprites = new Actor[spriteCount];
            textures = new Texture[textureCount];
            textureFormats = new byte[textureCount];
            textureOffsets = new short[textureCount];
            textureSizes = new short[textureCount];
            for (int i = 0; i < spriteCount; ++i) {
                  sprites[i] = new Actor();
                  sprites[i].textureIndex = AssetArchive.readShort();
                  sprites[i].width = AssetArchive.readShort();
                  sprites[i].height = AssetArchive.readShort();
                  sprites[i].flags = AssetArchive.readShort();
                  sprites[i].srcX = AssetArchive.readShort();
                  sprites[i].srcY = AssetArchive.readShort();
                  sprites[i].u0 = AssetArchive.readShort();
                  sprites[i].v0 = AssetArchive.readShort();
            }
            for (int j = 0; j < textureCount; ++j) {
                  textureFormats[j] = AssetArchive.readByte();
                  textureOffsets[j] = AssetArchive.readShort();
                  textureSizes[j] = AssetArchive.readShort();
            }
      }
      
      /**
       * Covers indices start to start+length-1, so a length of 0 or less loads nothing.
       */
      public static void loadSpriteRange(final int start, final int length) {
            for (int limit = start + length, i = start; i < limit; ++i) {
                  loadSprite(i);
            }
      }
      
      /**
       * The defaults are no flip, angle 0, alpha 255 and zoom 65536 on both axes.
       */
      public static void drawSprite(final int index, final int x, final int y) {
            drawSprite(index, x, y, false, 0, 255, 65536, 65536);
      }
      
      public static void drawSprite(final int index, final int x, final int y, final int angle) {
            drawSprite(index, x, y, false, angle, 255, 65536, 65536);
      }
      
      public static void drawSprite(final int index, final int x, final int y, final int angle, final int alpha) {
            drawSprite(index, x, y, false, angle, alpha, 65536, 65536);
      }
      
      /**
       * The single zoom value scales both axes equally.
       */
      public static void drawSprite(final int index, final int x, final int y, final int angle, final int alpha, final int zoom) {
            drawSprite(index, x, y, false, angle, alpha, zoom, zoom);
      }
      
      /**
       * A sprite whose texture still cannot be loaded, for example one with a format no loader
       * handles, is skipped without error.
       */
      public static void drawSprite(final int index, final int x, final int y, final boolean flipped, int angle, int alpha, final int zoomX, final int zoomY) {
            if (index >= 0) {
                  final Actor sprite = sprites[index];
                  Texture texture = textures[sprite.textureIndex];
                  // The texture is loaded on the first draw, and the slot is read again afterwards
                  // because loadSprite fills it in place.
                  if (texture == null) {
                        loadSprite(index);
                        texture = textures[sprite.textureIndex];
                        if (texture == null) return;
                  }
                  boolean mirrored = flipped;
                  int fx = zoomX;
                  int fy = zoomY;
                  // 0xFF00 marks a sprite without mirroring, rotation or alpha flags
                  if ((sprite.flags & 0xFFFF) != 0xFF00) {
                        // Bits 1-2 count quarter turns, bit 0 toggles mirroring and the high byte
                        // scales alpha. For example, flags 0x8003 give rotation 1, flip the
                        // mirror, add 90 degrees and give alpha 0x8000*255>>16 = 127.
                        final int rotation = (sprite.flags & 0x6) >> 1;
                        mirrored ^= (sprite.flags & 0x1) > 0;
                        angle += rotation * 90;
                        alpha = (sprite.flags & 0xFF00) * alpha >> 16;
                        // An odd number of quarter turns swaps the axes, so the two zoom factors
                        // are swapped to keep each one on the sprite's own width or height.
                        if ((rotation & 0x1) == 0x1) {
                              fx = zoomY;
                              fy = zoomX;
                        }
                  }
                  // Brings the angle into the range 0 to 359: -90 stays -90 after the remainder
                  // and becomes 270 after the correction, and 450 becomes 90.
                  angle %= 360;
                  if (angle < 0) {
                        angle += 360;
                  }
                  // A texture whose format has a low nibble of 2 is never drawn by this method.
                  if ((textureFormats[sprite.textureIndex] & 0xF) != 0x2) {
                        // Texture coordinates are computed once and cached on the sprite
                        if (sprite.x0 == -1) {
                              // Multiplies pixel positions by the texture's reciprocal size, so
                              // srcX 64 on a texture padded to 256 wide gives 16384, a quarter of
                              // 65536.
                              sprite.x0 = FixedMath.mul(sprite.srcX << 16, texture.invWidth);
                              sprite.y0 = FixedMath.mul(sprite.srcY << 16, texture.invHeight);
                              // Addition binds tighter than the shift, so the right and bottom
                              // edges are (srcX + width) and (srcY + height), each shifted by 16.
                              sprite.x1 = FixedMath.mul(sprite.srcX + sprite.width << 16, texture.invWidth);
                              sprite.y1 = FixedMath.mul(sprite.srcY + sprite.height << 16, texture.invHeight);
                        }
                        Renderer.drawImage(texture.glId, texture.alphaMode, sprite.width, sprite.height, sprite.u0, sprite.v0, sprite.x0, sprite.y0, sprite.x1, sprite.y1, x, y, mirrored, angle, alpha, fx, fy);
                  }
            }
      }
      
      /**
       * Behaves the same as the zoom overload with angle 0 and alpha 255.
       */
      public static void drawSpriteScaled(final int index, final int x, final int y, final int zoom) {
            drawSprite(index, x, y, false, 0, 255, zoom, zoom);
      }
      
      /**
       * Each branch gets a GL name, stores the Texture in its slot before uploading, binds it,
       * sets four parameters, uploads the pixels and unbinds by binding 0. Any format other than
       * 0, 11, 12 or 13 leaves the slot null.
       */
      private static void loadTexture(final int index) {
            if (textures[index] == null) {
                  switch (textureFormats[index] & 0xF) {
                        // Raw RGB 5-6-5 pixels
                        case 11: {
                              Renderer.gl.glGenTextures(1, glNameBuffer, 0);
                              AssetArchive.openFile(textureOffsets[index]);
                              short width = (short)AssetArchive.readShort();
                              short height = (short)AssetArchive.readShort();
                              // Both sizes go through swapBytes before use, because the stored
                              // bytes are in the opposite order from what readShort returns.
                              width = AssetArchive.swapBytes(width);
                              height = AssetArchive.swapBytes(height);
                              final Texture texture = new Texture(glNameBuffer[0], width, height);
                              texture.alphaMode = 0;
                              textures[index] = texture;
                              // The buffer is sized for the padded power-of-two texture at two
                              // bytes per pixel, not for the source image.
                              final byte[] pixelData = new byte[texture.width * texture.height * 2];
                              int dstOffset = 0;
                              final int srcRowSize = width << 1;
                              final int dstRowSize = texture.width << 1;
                              // Each source row lands at the start of a padded row, and the right
                              // and bottom padding stay zero. For example, a 100x60 image becomes
                              // a 128x64 texture of 16384 bytes, with 200 bytes read into each
                              // 256-byte row.
                              for (int row = 0; row < height; ++row) {
                                    AssetArchive.read(pixelData, dstOffset, srcRowSize);
                                    dstOffset += dstRowSize;
                              }
                              final ByteBuffer buffer = ByteBuffer.wrap(pixelData);
                              Renderer.gl.glBindTexture(3553, texture.glId);
                              Renderer.gl.glTexParameterf(3553, 10241, 9729.0f);
                              Renderer.gl.glTexParameterf(3553, 10240, 9729.0f);
                              Renderer.gl.glTexParameterf(3553, 10242, 33071.0f);
                              Renderer.gl.glTexParameterf(3553, 10243, 33071.0f);
                              Renderer.gl.glTexImage2D(3553, 0, 6407, texture.width, texture.height, 0, 6407, 33635, buffer);
                              final int error = Renderer.gl.glGetError();
                              if (error != 0) {
                                    new StringBuilder().append("Texture load error ").append(error).toString();
                              }
                              Renderer.gl.glBindTexture(3553, 0);
                              break;
                        }
                        // Raw RGBA 8-8-8-8 pixels
                        case 12: {
                              Renderer.gl.glGenTextures(1, glNameBuffer, 0);
                              AssetArchive.openFile(textureOffsets[index]);
                              short width = (short)AssetArchive.readShort();
                              short height = (short)AssetArchive.readShort();
                              width = AssetArchive.swapBytes(width);
                              height = AssetArchive.swapBytes(height);
                              final Texture texture = new Texture(glNameBuffer[0], width, height);
                              texture.alphaMode = 2;
                              textures[index] = texture;
                              // This format uses four bytes per pixel, so the row sizes shift by 2
                              // instead of 1.
                              final byte[] pixelData = new byte[texture.width * texture.height * 4];
                              int dstOffset = 0;
                              final int srcRowSize = width << 2;
                              final int dstRowSize = texture.width << 2;
                              for (int row = 0; row < height; ++row) {
                                    AssetArchive.read(pixelData, dstOffset, srcRowSize);
                                    dstOffset += dstRowSize;
                              }
                              final ByteBuffer buffer = ByteBuffer.wrap(pixelData);
                              Renderer.gl.glBindTexture(3553, texture.glId);
                              Renderer.gl.glTexParameterf(3553, 10241, 9729.0f);
                              Renderer.gl.glTexParameterf(3553, 10240, 9729.0f);
                              Renderer.gl.glTexParameterf(3553, 10242, 33071.0f);
                              Renderer.gl.glTexParameterf(3553, 10243, 33071.0f);
                              Renderer.gl.glTexImage2D(3553, 0, 6408, texture.width, texture.height, 0, 6408, 5121, buffer);
                              final int error = Renderer.gl.glGetError();
                              if (error != 0) {
                                    new StringBuilder().append("Texture load error ").append(error).toString();
                              }
                              Renderer.gl.glBindTexture(3553, 0);
                              break;
                        }
                        // Raw RGBA 5-5-5-1 pixels
                        case 13: {
                              Renderer.gl.glGenTextures(1, glNameBuffer, 0);
                              AssetArchive.openFile(textureOffsets[index]);
                              short width = (short)AssetArchive.readShort();
                              short height = (short)AssetArchive.readShort();
                              width = AssetArchive.swapBytes(width);
                              height = AssetArchive.swapBytes(height);
                              final Texture texture = new Texture(glNameBuffer[0], width, height);
                              // The alpha mode here depends on Renderer.fastBlend: it is 1 when
                              // that is set, and otherwise 2, as for the 8-8-8-8 format.
                              texture.alphaMode = (Renderer.fastBlend ? 1 : 2);
                              textures[index] = texture;
                              final byte[] pixelData = new byte[texture.width * texture.height * 2];
                              int dstOffset = 0;
                              final int srcRowSize = width << 1;
                              final int dstRowSize = texture.width << 1;
                              for (int row = 0; row < height; ++row) {
                                    AssetArchive.read(pixelData, dstOffset, srcRowSize);
                                    dstOffset += dstRowSize;
                              }
                              final ByteBuffer buffer = ByteBuffer.wrap(pixelData);
                              Renderer.gl.glBindTexture(3553, texture.glId);
                              Renderer.gl.glTexParameterf(3553, 10241, 9729.0f);
                              Renderer.gl.glTexParameterf(3553, 10240, 9729.0f);
                              Renderer.gl.glTexParameterf(3553, 10242, 33071.0f);
                              Renderer.gl.glTexParameterf(3553, 10243, 33071.0f);
                              Renderer.gl.glTexImage2D(3553, 0, 6408, texture.width, texture.height, 0, 6408, 32820, buffer);
                              final int error = Renderer.gl.glGetError();
                              if (error != 0) {
                                    new StringBuilder().append("Texture load error ").append(error).toString();
                              }
                              Renderer.gl.glBindTexture(3553, 0);
                              break;
                        }
                        // Encoded image decoded through BitmapFactory
                        case 0: {
                              Renderer.gl.glGenTextures(1, glNameBuffer, 0);
                              // The whole file is read at once and decoded with no density scaling
                              // or dithering, preferring RGB 5-6-5.
                              final byte[] fileData = AssetArchive.loadFile(textureOffsets[index]);
                              final BitmapFactory.Options options = new BitmapFactory.Options();
                              options.inScaled = false;
                              options.inDither = false;
                              options.inPreferredConfig = Bitmap.Config.RGB_565;
                              final Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length, options);
                              GLUtils.getInternalFormat(bitmap);
                              final short width = (short)bitmap.getWidth();
                              final short height = (short)bitmap.getHeight();
                              final Texture texture = new Texture(glNameBuffer[0], width, height);
                              // Alpha mode 2 is used only when the decoded bitmap reports alpha;
                              // otherwise it is 0.
                              texture.alphaMode = (bitmap.hasAlpha() ? 2 : 0);
                              textures[index] = texture;
                              Renderer.gl.glBindTexture(3553, texture.glId);
                              Renderer.gl.glTexParameterf(3553, 10241, 9729.0f);
                              Renderer.gl.glTexParameterf(3553, 10240, 9729.0f);
                              Renderer.gl.glTexParameterf(3553, 10242, 33071.0f);
                              Renderer.gl.glTexParameterf(3553, 10243, 33071.0f);
                              GLUtils.texImage2D(3553, 0, bitmap, 0);
                              final int error = Renderer.gl.glGetError();
                              if (error != 0) {
                                    new StringBuilder().append("Texture load error ").append(error).toString();
                              }
                              Renderer.gl.glBindTexture(3553, 0);
                              break;
                        }
                        default:
                              break;
                  }
            }
      }
      
      // Drops every loaded texture and loads it again
      public static void unloadAll() {
            // Only slots that were loaded are rebuilt, each with a newly generated GL name, and
            // slots that were never drawn stay null.
            for (int i = 0; i < textures.length; ++i) {
                  if (textures[i] != null) {
                        textures[i] = null;
                        loadTexture(i);
                  }
            }
            System.gc();
      }
      
      /**
       * Clearing the texture affects every sprite that shares this textureIndex, and the next
       * drawSprite of any of them loads it again.
       */
      public static void unloadSprite(final int index) {
            if (index >= 0) {
                  final int textureIndex = sprites[index].textureIndex;
                  final Texture texture = textures[textureIndex];
                  if (texture != null) {
                        TextureManager.glNameBuffer[0] = texture.glId;
                        Renderer.gl.glDeleteTextures(1, TextureManager.glNameBuffer, 0);
                        textures[textureIndex] = null;
                  }
            }
      }
      
      /**
       * Uses the same index range rule as loadSpriteRange.
       */
      public static void unloadSpriteRange(final int start, final int length) {
            for (int limit = start + length, i = start; i < limit; ++i) {
                  unloadSprite(i);
            }
      }
}
