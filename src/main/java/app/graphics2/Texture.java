/*
 * Holds a GL texture name, a blend mode and a size rounded up to powers of two; the constructor
 * derives both scale fields with ScoreSubmitter.divideFixed from 65536 and each padded size
 * shifted left 16.
 */
package app.graphics2;

import app.leaderboard.service.ScoreSubmitter;

public final class Texture
{
    public int blendMode;
    public int glId;
    public short width;
    public short height;
    public int scaleX;
    public int scaleY;

    public Texture()
    {
    }

    public Texture(final int textureName, final short texWidth, final short texHeight)
    {
        this.glId = textureName;
        this.width = nextPowerOfTwo(texWidth);
        this.height = nextPowerOfTwo(texHeight);
        this.scaleX = ScoreSubmitter.divideFixed(65536, this.width << 16);
        this.scaleY = ScoreSubmitter.divideFixed(65536, this.height << 16);
    }

    /**
     * Bit smearing: 100 becomes 99, then 127, then 128; powers of two are kept, and 0 stays 0.
     */
    private static short nextPowerOfTwo(short value)
    {
        --value;
        value |= (short)(value >> 1);
        value |= (short)(value >> 2);
        value |= (short)(value >> 4);
        value |= (short)(value >> 8);
        value |= (short)(value >> 16);
        ++value;
        return value;
    }
}
