package app.texture;

import app.game.FixedMath;

public final class TextureSize
{
    public int size;
    public int scaleX;
    public int scaleY;

    public short textureWidth;  //NOTE: Padded up to the nearest power of two.
    public short textureHeight; //NOTE: Padded up to the nearest power of two.

    public int index;

    public TextureSize() {}

    public TextureSize(int sz, short neededWidth, short neededHeight)
    {
        size = sz;
        textureWidth = roundUpPow2(neededWidth);
        textureHeight = roundUpPow2(neededHeight);
        // Fixed-point reciprocal with 16 fraction bits; a width of 256 gives 65536 / 256 = 256,
        // that is 1/256.
        scaleX = FixedMath.divideFixed(1 << 16, textureWidth << 16);
        scaleY = FixedMath.divideFixed(1 << 16, textureHeight << 16);
    }

    // Round up to the next power of 2.
    private static short roundUpPow2(short v)
    {
        // Subtracting first keeps an exact power of two unchanged: 64 becomes 63, spreads to 63,
        // then back to 64. An input of 0 gives 0.
        v--;
        v |= v >> 1;
        v |= v >> 2;
        v |= v >> 4;
        v |= v >> 8;
        // Short is widened to int here, so this shift adds nothing for 16-bit values.
        v |= v >> 16;
        v++;
        return v;
    }
}
