/*
 * Holds one sprite's position, depth, scale, rotation, flip, visibility and alpha. A caller sets
 * each value through a numeric type code, and draw converts the stored values in a single call to
 * the texture cache.
 */
package app.anim2;

import app.leaderboard.service.FriendsCallback;
import gl.texture.TextureCache;

public final class SpriteState {
    /**
     * Fixed-point factor with 16 fractional bits. draw multiplies posY and depth by it and shifts
     * right by 16 before adding them to the screen centre.
     */
    private static int unit = FriendsCallback.fixedDivide(65536, 2236962);
    private short posX;
    private short posY;
    private short depth;
    private int scale;
    private int scaleX;
    private int scaleY;
    private short angle;
    private boolean flipX;
    private boolean visible;
    private short alpha;

    public SpriteState() {
        reset();
    }

    public void reset() {
        posX = 0;
        posY = 0;
        depth = 0;
        // 4096 is the default for every scale; draw shifts it left by 4, so the texture cache
        // receives 65536.
        scale = 4096;
        scaleX = scale;
        scaleY = scale;
        angle = 0;
        flipX = false;
        visible = true;
        alpha = 255;
    }

    // The sprite is always drawn around the fixed screen centre (640, 376)
    public void draw(int centerX, int centerY) {
        if(visible) {
            TextureCache.drawFrame(posX, 640 + (unit * posY >> 16), 376 + (depth * unit >> 16), flipX, angle, alpha, scaleX << 4, scaleY << 4);
        }
    }

    public void setAttribute(int type, short value) {
        switch (type) {
            case 0:
                posX = value;
                break;
            case 1:
                posY = value;
                break;
            case 2:
                depth = value;
                break;
            case 3:
                // Scale values are read as unsigned 16-bit, and type 3 overwrites both per-axis
                // scales set by types 9 and 10.
                scale = value & 0xffff;
                scaleX = scale;
                scaleY = scale;
                break;
            case 4:
                if (value < 360 && value >= 0) {
                    angle = value;
                } else {
                    // Any other angle is wrapped into 0..359, e.g. -90 gives (36000 - 90) % 360 =
                    // 270. The 36000 offset keeps the sum positive for every short.
                    angle = (short) ((36000 + value) % 360);
                }
                break;
            case 5:
                flipX = value == 1;
                break;
            case 6:
                visible = value == 1;
                break;
            case 8:
                alpha = value;
                break;
            case 9:
                scaleX = value & 0xffff;
                break;
            case 10:
                scaleY = value & 0xffff;
                break;
        }
    }
}
