/*
 * Holds the drawable state of one timeline sprite, set field by field through numeric property
 * ids, and draws it with TextureManager.drawSprite only while it is visible.
 */
package app.timeline;

import app.achievement.FixedMath;
import d.a.a.a.graphics.TextureManager;

public final class Sprite {

    private static int positionScale = FixedMath.div(65536, 2796203);

    // property ids as used by setProperty
    private short textureId;   // 0x0000
    private short x;           // 0x0001
    private short y;           // 0x0002

    private int scale;         // 0x0003
    private int scaleX;        // 0x0009
    private int scaleY;        // 0x000A
    private short rotation;    // 0x0004
    private boolean flipped;   // 0x0005
    private boolean visible;   // 0x0006
    private short alpha;       // 0x0008

    public Sprite() {
        reset();
    }

    public final void reset() {
        this.textureId = 0;
        this.x = 0;
        this.y = 0;
        // The default scale of 4096 becomes 65536 after the shift by 4 in draw.
        this.scale = 4096;
        this.scaleX = this.scale;
        this.scaleY = this.scale;
        this.rotation = 0;
        this.flipped = false;
        this.visible = true;
        this.alpha = 255;
    }

    public final void draw(int originX, int originY) {
        if (visible) {
            // x and y are multiplied by positionScale, the bits above 16 are kept, and the result
            // is placed relative to 480, 270.
            int px = this.x * positionScale;
            int py = positionScale * this.y;
            int sx = scaleX<<4;
            int sy = scaleY<<4;
            short rotation = this.rotation;
            short alpha = this.alpha;
            TextureManager.drawSprite(this.textureId, (px>>16) + 480, (py>>16) + 270, this.flipped, rotation, alpha, sx, sy);
        }
    }

    public final void setProperty(int property, short value) {
        switch (property) {
            case 0: {this.textureId = value; break;}
            case 1: {this.x = value; break;}
            case 2: {this.y = value; break;}
            // Scales arrive as shorts, so the mask restores the unsigned 0..65535 range; -1
            // becomes 65535.
            case 3: {this.scale = value&0xFFFF; this.scaleX = this.scale; this.scaleY = this.scale; break;}
            // Angles outside 0..359 are brought into range by adding 36000 first: -90 gives 35910
            // % 360 = 270, and 400 gives 40.
            case 4: {this.rotation = (short) ((value<360 && value>=0)?value:((36000 + value) % 360)); break;}
            // Only the value 1 sets flipped or visible; any other value clears it. Property 7 is
            // not stored here, because Timeline applies it to the draw order.
            case 5: {this.flipped = value==1?true:false; break;}
            case 6: {this.visible = value==1?true:false; break;}
            case 8: {this.alpha = value; break;}
            case 9: {this.scaleX = value&0xFFFF; break;}
            case 10: {this.scaleY = value&0xFFFF; break;}
        }
    }
}
