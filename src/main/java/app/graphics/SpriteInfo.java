package app.graphics;

/**
 * One sprite of the sprite table (data file 4278): which texture it sits in, its size, flags,
 * position in the texture and origin, plus its texture coordinates, computed on first draw.
 */
public final class SpriteInfo {
    /**
     * The fields follow the order of the eight s16 values per sprite that MakeData writes into
     * table 4278.
     */
    public short textureIndex;
    public short width;
    public short height;
    public short flags;
    public short offsetX;
    public short offsetY;
    public short originX;
    public short originY;

    /** 16.16 texture coordinates; -1 until SpriteManager.drawSprite computes them. */
    public int fixedX0 = -1;
    public int fixedY0 = -1;
    public int fixedX1 = -1;
    public int fixedY1 = -1;
}
