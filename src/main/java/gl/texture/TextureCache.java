/*
 * Loads a sprite atlas index and draws frames, by number, as textured quads. load reads the frame
 * table and per-texture headers from one asset file, and it must run first because it allocates
 * every array the other methods index. Textures are created lazily: drawFrame or loadFrame calls
 * createTexture, which reads pixel data, uploads it to OpenGL and stores a Texture in that
 * texture's slot, and unloadFrame deletes it again. Several frames can point at one slot, so
 * loading or unloading one frame affects every frame on that texture.
 */
package gl.texture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLUtils;

import app.leaderboard.service.FriendsCallback;
import app.storage3.AssetFileCache;

import java.nio.ByteBuffer;

public final class TextureCache {
	/**
	 * One record per frame, indexed by frame number, giving its texture slot, size, source
	 * rectangle, flag word, draw offset and the texture coordinates that drawFrame caches.
	 */
	public static Actor[] frames;

	/**
	 * Indexed by texture slot; a null entry means the slot isn't uploaded.
	 */
	public static Texture[] textures;

	/**
	 * Per-slot format byte from the index; only its low four bits choose the decode path in
	 * createTexture.
	 */
	public static byte[] formats;

	private static int[] idBuffer = new int[1];

	private static int frameCount;

	private static int textureCount;

	/**
	 * Per-slot value passed to AssetFileCache.openFile or readFile as the file that holds the
	 * slot's pixel data.
	 */
	private static short[] dataOffsets;

	private static short[] dataSizes;

	/**
	 * A negative frame index gives 0 instead of an array error; getFrameHeight, loadFrame,
	 * unloadFrame and drawFrame skip negatives the same way.
	 */
	public static int getFrameWidth(int paramInt) {
		if (paramInt >= 0) {
			return (int) TextureCache.frames[paramInt].width;
		}
		return 0;
	}

	public static void load() {
		// Reads the frame count, the texture count, eight shorts per frame, then one format byte
		// and two shorts per texture, so the read order must match the asset layout exactly.
		AssetFileCache.openFile((short) 4278);
		frameCount = AssetFileCache.readShort();
		textureCount = AssetFileCache.readShort();
		TextureCache.frames = new Actor[frameCount];
		textures = new Texture[textureCount];
		TextureCache.formats = new byte[textureCount];
		dataOffsets = new short[textureCount];
		dataSizes = new short[textureCount];
		for (int i = 0; i < frameCount; i++) {
			TextureCache.frames[i] = new Actor();
			TextureCache.frames[i].textureIndex = AssetFileCache.readShort();
			TextureCache.frames[i].width = AssetFileCache.readShort();
			TextureCache.frames[i].height = AssetFileCache.readShort();
			TextureCache.frames[i].flags = AssetFileCache.readShort();
			TextureCache.frames[i].srcX = AssetFileCache.readShort();
			TextureCache.frames[i].srcY = AssetFileCache.readShort();
			TextureCache.frames[i].offsetX = AssetFileCache.readShort();
			TextureCache.frames[i].offsetY = AssetFileCache.readShort();
		}
		for (int i = 0; i < textureCount; i++) {
			TextureCache.formats[i] = AssetFileCache.readByte();
			dataOffsets[i] = AssetFileCache.readShort();
			dataSizes[i] = AssetFileCache.readShort();
		}
	}

	/**
	 * Loads the textures of frames first through first+count-1; a frame whose texture is already
	 * loaded costs nothing because createTexture returns early.
	 */
	public static void loadRange(int paramInt1, int paramInt2) {
		for (int i = 0; i < paramInt2; i++) {
			TextureCache.loadFrame(paramInt1 + i);
		}
	}

	/**
	 * Shorthands for drawFrame with no mirroring, using angle 0, alpha 255 and scale 65536 on both
	 * axes unless given; the six-argument form uses one scale for both axes.
	 */
	public static void draw(int paramInt1, int paramInt2, int paramInt3) {
		TextureCache.drawFrame(paramInt1, paramInt2, paramInt3, false, 0, 255,
				65536, 65536);
	}

	public static void draw(int paramInt1, int paramInt2, int paramInt3,
			int paramInt4) {
		TextureCache.drawFrame(paramInt1, paramInt2, paramInt3, false,
				paramInt4, 255, 65536, 65536);
	}

	public static void draw(int paramInt1, int paramInt2, int paramInt3,
			int paramInt4, int paramInt5) {
		TextureCache.drawFrame(paramInt1, paramInt2, paramInt3, false,
				paramInt4, paramInt5, 65536, 65536);
	}

	public static void draw(int paramInt1, int paramInt2, int paramInt3,
			int paramInt4, int paramInt5, int paramInt6) {
		TextureCache.drawFrame(paramInt1, paramInt2, paramInt3, false,
				paramInt4, paramInt5, paramInt6, paramInt6);
	}

	/**
	 * Draws a frame at a position with a mirror flag, an angle in degrees, an alpha and x and y
	 * scales, folding the frame's own flags into these before GraphicsRenderer.drawImage.
	 */
	public static void drawFrame(int paramInt1, int paramInt2, int paramInt3,
			boolean paramBoolean, int paramInt4, int paramInt5, int paramInt6,
			int paramInt7) {
		int i5;
		int i7;
		if (paramInt1 >= 0) {
			Actor localActor = TextureCache.frames[paramInt1];
			Texture localTexture = textures[localActor.textureIndex];
			// A missing texture is created on demand; if createTexture can't build it, as for a
			// format it has no case for, nothing is drawn.
			if (localTexture == null) {
				TextureCache.loadFrame(paramInt1);
				localTexture = textures[localActor.textureIndex];
				if (localTexture == null) {
					return;
				}
			}
			boolean k = paramBoolean;
			int m = paramInt4;
			int n = paramInt5;
			// 0xFF00 is the default: no turn, no mirror, full alpha
			if ((0xFFFF & localActor.flags) != 65280) {
				// bit 0: mirror, bits 1-2: quarter turns, high byte: alpha
				int i8 = (localActor.flags & 0x6) >> 1;
				k ^= (localActor.flags & 0x1) > 0;
				m += i8 * 90;
				// Alpha is scaled by the high flag byte: alpha 255 with high byte 0x80 gives 255 *
				// 0x8000 >> 16 = 127.
				n = n * (localActor.flags & 0xFF00) >> 16;
				if ((i8 & 0x1) == 1) {
					// odd quarter turns swap the scales
					i5 = paramInt6;
				} else {
					i5 = paramInt7;
					paramInt7 = paramInt6;
				}
			} else {
				i5 = paramInt7;
				paramInt7 = paramInt6;
			}
			// Brings the angle into 0..359 because % keeps the sign: -90 becomes 270.
			i7 = m % 360;
			if (i7 < 0)
				i7 += 360;
			// Frames whose texture format has low nibble 2 are not drawn.
			if ((formats[localActor.textureIndex] & 0xF) != 2) {
				// A u0 of -1 marks coordinates not yet computed, so they are worked out once per
				// frame; the sum comes before the shift, so u1 is (srcX + width) << 16 times
				// uScale.
				if (localActor.u0 == -1) {
					localActor.u0 = FriendsCallback.fixedMultiply(
							localActor.srcX << 16, localTexture.uScale);
					localActor.v0 = FriendsCallback.fixedMultiply(
							localActor.srcY << 16, localTexture.vScale);
					localActor.u1 = FriendsCallback.fixedMultiply(
							localActor.srcX + localActor.width << 16,
							localTexture.uScale);
					localActor.v1 = FriendsCallback.fixedMultiply(
							localActor.srcY + localActor.height << 16,
							localTexture.vScale);
				}
				GraphicsRenderer.drawImage(localTexture.textureId,
						localTexture.format, localActor.width, localActor.height,
						localActor.offsetX, localActor.offsetY, localActor.u0,
						localActor.v0, localActor.u1, localActor.v1,
						paramInt2, paramInt3, k, i7, n,
						paramInt7, i5);
			}
		}
	}

	public static int getFrameHeight(int paramInt) {
		if (paramInt >= 0) {
			return (int) TextureCache.frames[paramInt].height;
		}
		return 0;
	}

	/**
	 * Rebuilds every texture that is currently loaded: each slot is cleared and createTexture at
	 * once uploads it again under a new texture name, while slots never loaded stay empty.
	 */
	public static void unloadAll() {
		for (int i = 0; i < textures.length; i++) {
			if (textures[i] != null) {
				textures[i] = null;
				TextureCache.createTexture(i);
			}
		}
		System.gc();
	}

	public static void unloadRange(int paramInt1, int paramInt2) {
		for (int i = 0; i < paramInt2; i++) {
			TextureCache.unloadFrame(paramInt1 + i);
		}
	}

	public static void drawScaled(int paramInt1, int paramInt2, int paramInt3,
			int paramInt4) {
		TextureCache.drawFrame(paramInt1, paramInt2, paramInt3, false, 0, 255,
				paramInt4, paramInt4);
	}

	public static void loadFrame(int paramInt) {
		if (paramInt >= 0) {
			TextureCache.createTexture(TextureCache.frames[paramInt].textureIndex);
		}
	}

	/**
	 * Deletes the OpenGL texture and clears the slot, so any frame on that slot reloads it on its
	 * next drawFrame.
	 */
	public static void unloadFrame(int paramInt) {
		if (paramInt >= 0) {
			short s = TextureCache.frames[paramInt].textureIndex;
			Texture localTexture = textures[s];
			if (localTexture != null) {
				idBuffer[0] = localTexture.textureId;
				GraphicsRenderer.gl.glDeleteTextures(1, idBuffer, 0);
				textures[s] = null;
			}
		}
	}

	/**
	 * Does nothing if the slot is already loaded or its format's low nibble isn't 0, 11, 12 or 13.
	 * Cases 11 to 13 read raw pixels and case 0 decodes an image file; each stores the Texture
	 * before uploading and binds it with linear filtering and edge clamping.
	 */
	private static void createTexture(int paramInt) {
		if (textures[paramInt] != null) {
			return;
		}
		switch (formats[paramInt] & 0xF) {
		case 11: {
			GraphicsRenderer.gl.glGenTextures(1, idBuffer, 0);
			AssetFileCache.openFile(dataOffsets[paramInt]);
			// Width and height are stored in the opposite byte order to readShort, so each is
			// swapped.
			short s12 = AssetFileCache.swapBytes(AssetFileCache.readShort());
			short s13 = AssetFileCache.swapBytes(AssetFileCache.readShort());
			Texture localTexture13 = new Texture(idBuffer[0], s12, s13);
			localTexture13.format = 0;
			textures[paramInt] = localTexture13;
			// Copies each source row to the start of a padded row and leaves the rest zero: at two
			// bytes per pixel, width 100 padded to 128 reads 200 bytes per row and steps 256.
			int n16 = s12 << 1;
			int i17 = localTexture13.paddedWidth << 1;
			byte[] arrayOfByte5 = new byte[localTexture13.paddedWidth
					* localTexture13.paddedHeight * 2];
			int i18 = 0;
			for (int i19 = 0; i19 < s13; i19++) {
				AssetFileCache.readBytes(arrayOfByte5, i18, n16);
				i18 += i17;
			}
			ByteBuffer localByteBuffer5 = ByteBuffer.wrap(arrayOfByte5);
			GraphicsRenderer.gl.glBindTexture(3553, localTexture13.textureId);
			GraphicsRenderer.gl.glTexParameterf(3553, 10241, 9729.0F);
			GraphicsRenderer.gl.glTexParameterf(3553, 10240, 9729.0F);
			GraphicsRenderer.gl.glTexParameterf(3553, 10242, 33071.0F);
			GraphicsRenderer.gl.glTexParameterf(3553, 10243, 33071.0F);
			// Uploads the padded buffer as RGB with 5-6-5 packed 16-bit pixels.
			GraphicsRenderer.gl.glTexImage2D(3553, 0, 6407,
					localTexture13.paddedWidth, localTexture13.paddedHeight, 0,
					6407, 33635, localByteBuffer5);
			int i20 = GraphicsRenderer.gl.glGetError();
			if (i20 != 0) {
				String str5 = "Texture load error " + i20;
			}
			GraphicsRenderer.gl
					.glBindTexture(3553, 0);
			break;
		}
		case 12: {
			GraphicsRenderer.gl.glGenTextures(1, idBuffer, 0);
			AssetFileCache.openFile(dataOffsets[paramInt]);
			short s10 = AssetFileCache.swapBytes(AssetFileCache.readShort());
			short s11 = AssetFileCache.swapBytes(AssetFileCache.readShort());
			Texture localTexture10 = new Texture(idBuffer[0], s10, s11);
			localTexture10.format = 2;
			textures[paramInt] = localTexture10;
			// Four bytes per pixel here, so width*4 bytes are read per row and rows are
			// paddedWidth*4 bytes apart.
			int n13 = s10 << 2;
			int i14 = localTexture10.paddedWidth << 2;
			byte[] arrayOfByte3 = new byte[localTexture10.paddedWidth
					* localTexture10.paddedHeight * 4];
			int i15 = 0;
			for (int i16 = 0; i16 < s11; i16++) {
				AssetFileCache.readBytes(arrayOfByte3, i15, n13);
				i15 += i14;
			}
			ByteBuffer localByteBuffer3 = ByteBuffer.wrap(arrayOfByte3);
			GraphicsRenderer.gl
					.glBindTexture(3553, localTexture10.textureId);
			GraphicsRenderer.gl.glTexParameterf(3553, 10241, 9729.0F);
			GraphicsRenderer.gl.glTexParameterf(3553, 10240, 9729.0F);
			GraphicsRenderer.gl.glTexParameterf(3553, 10242, 33071.0F);
			GraphicsRenderer.gl.glTexParameterf(3553, 10243, 33071.0F);
			GraphicsRenderer.gl.glTexImage2D(3553, 0, 6408,
					localTexture10.paddedWidth, localTexture10.paddedHeight, 0,
					6408, 5121, localByteBuffer3);
			int i17 = GraphicsRenderer.gl.glGetError();
			if (i17 != 0) {
				String str3 = "Texture load error " + i17;
			}
			GraphicsRenderer.gl
					.glBindTexture(3553, 0);
			break;
		}
		case 13: {
			GraphicsRenderer.gl.glGenTextures(1, idBuffer, 0);
			AssetFileCache.openFile(dataOffsets[paramInt]);
			short s7 = AssetFileCache.swapBytes(AssetFileCache.readShort());
			short s8 = AssetFileCache.swapBytes(AssetFileCache.readShort());
			Texture localTexture7 = new Texture(idBuffer[0], s7, s8);
			localTexture7.format = (GraphicsRenderer.useAlternateBlend ? 1 : 2);
			textures[paramInt] = localTexture7;
			int n10 = s7 << 1;
			int i11 = localTexture7.paddedWidth << 1;
			byte[] arrayOfByte2 = new byte[localTexture7.paddedWidth
					* localTexture7.paddedHeight * 2];
			int i12 = 0;
			for (int i13 = 0; i13 < s8; i13++) {
				AssetFileCache.readBytes(arrayOfByte2, i12, n10);
				i12 += i11;
			}
			ByteBuffer localByteBuffer2 = ByteBuffer.wrap(arrayOfByte2);
			GraphicsRenderer.gl.glBindTexture(3553, localTexture7.textureId);
			GraphicsRenderer.gl.glTexParameterf(3553, 10241, 9729.0F);
			GraphicsRenderer.gl.glTexParameterf(3553, 10240, 9729.0F);
			GraphicsRenderer.gl.glTexParameterf(3553, 10242, 33071.0F);
			GraphicsRenderer.gl.glTexParameterf(3553, 10243, 33071.0F);
			// Uploaded as RGBA with 5-5-5-1 packed 16-bit pixels, two bytes per pixel as in case
			// 11.
			GraphicsRenderer.gl.glTexImage2D(3553, 0, 6408,
					localTexture7.paddedWidth, localTexture7.paddedHeight, 0,
					6408, 32820, localByteBuffer2);
			int i14 = GraphicsRenderer.gl.glGetError();
			if (i14 != 0) {
				String str2 = "Texture load error " + i14;
			}
			GraphicsRenderer.gl
					.glBindTexture(3553, 0);
			break;
		}
		case 0: {
			GraphicsRenderer.gl.glGenTextures(1, idBuffer, 0);
			byte[] arrayOfByte1 = AssetFileCache
					.readFile(dataOffsets[paramInt]);
			BitmapFactory.Options localOptions1 = new BitmapFactory.Options();
			// Decodes without density scaling or dithering so the bitmap keeps the file's pixel
			// size, preferring RGB 565.
			localOptions1.inScaled = false;
			localOptions1.inDither = false;
			localOptions1.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap localBitmap1 = BitmapFactory.decodeByteArray(arrayOfByte1, 0,
					arrayOfByte1.length, localOptions1);
			GLUtils.getInternalFormat(localBitmap1);
			short s3 = (short) localBitmap1.getWidth();
			short s4 = (short) localBitmap1.getHeight();
			Texture localTexture4 = new Texture(idBuffer[0], s3, s4);
			localTexture4.format = (localBitmap1.hasAlpha() ? 2 : 0);
			textures[paramInt] = localTexture4;
			// An image that isn't already a power of two in size is drawn at the top left of a
			// blank padded bitmap, ARGB 8888 if it has alpha, so uScale and vScale still line up.
			if (localTexture4.paddedWidth != s3 || localTexture4.paddedHeight != s4) {
				Bitmap localPadded = Bitmap.createBitmap(localTexture4.paddedWidth,
						localTexture4.paddedHeight, localBitmap1.hasAlpha()
								? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
				new Canvas(localPadded).drawBitmap(localBitmap1, 0, 0, null);
				localBitmap1 = localPadded;
			}
			GraphicsRenderer.gl.glBindTexture(3553, localTexture4.textureId);
			GraphicsRenderer.gl.glTexParameterf(3553, 10241, 9729.0F);
			GraphicsRenderer.gl.glTexParameterf(3553, 10240, 9729.0F);
			GraphicsRenderer.gl.glTexParameterf(3553, 10242, 33071.0F);
			GraphicsRenderer.gl.glTexParameterf(3553, 10243, 33071.0F);
			GLUtils.texImage2D(3553, 0, localBitmap1, 0);
			int n = GraphicsRenderer.gl.glGetError();
			if (n != 0) {
				String str1 = "Texture load error " + n;
			}
			GraphicsRenderer.gl
					.glBindTexture(3553, 0);
			break;
		}
		}
	}
}
