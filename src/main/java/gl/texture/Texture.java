/*
 * Records one uploaded OpenGL texture with its size rounded up to powers of two, plus the scales
 * drawFrame uses to turn source pixel positions into texture coordinates.
 */
package gl.texture;

import app.leaderboard.service.FriendsCallback;

public final class Texture {
	public int textureId;

	public int format;

	public short paddedWidth;

	public short paddedHeight;

	public int uScale;

	public int vScale;

	public Texture(int paramInt, short paramShort1, short paramShort2) {
		this.textureId = paramInt;
		this.paddedWidth = nextPowerOfTwo(paramShort1);
		this.paddedHeight = nextPowerOfTwo(paramShort2);
		this.uScale = FriendsCallback.fixedDivide(65536, this.paddedWidth << 16);
		this.vScale = FriendsCallback.fixedDivide(65536, this.paddedHeight << 16);
	}

	/**
	 * Spreads the top set bit of n-1 into every lower bit, then adds one: 100 gives 99, then 127,
	 * then 128; 64 stays 64; 0 gives 0.
	 */
	private static short nextPowerOfTwo(short paramShort) {
		paramShort = (short) (paramShort - 1);
		paramShort = (short) (paramShort | paramShort >> 1);
		paramShort = (short) (paramShort | paramShort >> 2);
		paramShort = (short) (paramShort | paramShort >> 4);
		paramShort = (short) (paramShort | paramShort >> 8);
		paramShort = (short) (paramShort | paramShort >> 16);
		paramShort = (short) (paramShort + 1);
		return paramShort;
	}
}
