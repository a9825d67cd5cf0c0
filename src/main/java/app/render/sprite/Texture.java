/*
 * Holds a GL texture name, its size rounded up to powers of two, and the fixed-point reciprocals
 * of that size, which turn pixel positions into texture coordinates.
 */
package app.render.sprite;

import app.social.LeaderboardFetchTask;

public final class Texture {

    public int glId;
    public short width;
    public short height;
    public int invWidth;
    public int invHeight;
    public int flags;

    public Texture(int texHandle, short width, short height) {
        this.glId = texHandle;
        this.width = nextPowerOfTwo(width);
        this.height = nextPowerOfTwo(height);
        this.invWidth = LeaderboardFetchTask.divideFixed(0x10000, this.width << 16);
        this.invHeight = LeaderboardFetchTask.divideFixed(0x10000, this.height << 16);
    }

    /**
     * Spreads the top set bit of length-1 downward and adds one, so 100 becomes 128, 64 stays 64
     * and 0 stays 0.
     */
    private static short nextPowerOfTwo(short length) {
        short power = (short) (length - 1);
        power |= power >> 1;
        power |= power >> 2;
        power |= power >> 4;
        power |= power >> 8;
        power |= power >> 16;
        return (short) (power + 1);
    }
}
