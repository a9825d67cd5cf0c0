package timeline;

import app.game.FixedMath;
import app.graphics.SpriteManager;

public final class Sprite {
    private static int angleScale = FixedMath.divideFixed(65536, 2796203); // fixed-point scale applied to the offsets when drawing
    private short frame;
    private short offsetX;
    private short offsetY;
    private int baseScale;
    private int scaleX;
    private int scaleY;
    private short rotation;
    private boolean mirrored;
    private boolean visible;
    private short opacity;

    public Sprite() {
        reset();
    }

    public final void reset() {
        frame = 0;
        offsetX = 0;
        offsetY = 0;
        baseScale = 4096;
        scaleX = baseScale;
        scaleY = baseScale;
        rotation = 0;
        mirrored = false;
        visible = true;
        opacity = 255;
    }

    // the sprite is always drawn relative to the point (400, 240)
    public final void draw(int anchorX, int anchorY) {
        // The anchor arguments are not used; offsets are scaled by angleScale and added to the
        // fixed point (400, 240).
        if (visible)
            SpriteManager.drawSprite(frame, ((offsetX*angleScale)>>16)+400, ((offsetY*angleScale)>>16)+240, mirrored, rotation, opacity, scaleX<<4, scaleY<<4);
    }

    public final void setProperty(int id, short value) {
        switch (id) {
            case 0: // set frame
                frame = value;
                break;
            case 8: // set opacity
                opacity = value;
                break;
            case 3: // set scale
                // Setting a common scale overwrites both axis scales, so per-axis scales must be
                // set after it.
                baseScale = value & 0xFFFF;
                scaleX = baseScale;
                scaleY = baseScale;
                break;
            case 9: // set x scale
                scaleX = value & 0xFFFF;
                break;
            case 10: // set y scale
                scaleY = value & 0xFFFF;
                break;
            case 2: // set y offset
                offsetY = value;
                break;
            case 1: // set x offset
                offsetX = value;
                break;
            case 4: // set rotation
                // Adding 36000 keeps the remainder non-negative for values down to -36000; for
                // example -90 becomes 270.
                rotation = ((value < 360) && value >= 0) ?
                    value // already in range
                    : (short)((36000+value)%360); // wrap into 0..359
                break;
            case 5: // set mirrored
                mirrored = (value == 1);
                break;
            case 6: // set visible
                visible = (value == 1);
                break;
            default:
            break;
        }
    }
}
