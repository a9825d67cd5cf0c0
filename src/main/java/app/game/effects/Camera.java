package app.game.effects;

public final class Camera {
    private int scrollX;
    private int scrollY;
    private int tileX;
    private int tileY;
    private boolean dirty;               // true once focusOn called; stepToward reads target fields
    private int targetX;
    private int targetY;
    private int worldWidth;               // total playfield width
    private int worldHeight;              // total playfield height
    private int viewWidth;                // view width
    private int viewHeight;               // view height
    private int maxPanX;                // maximum horizontal camera overflow at left/right edges of playfield
    private int maxPanY;

    public Camera() { }

    // worldWidth, worldHeight: size of the playfield.
    public Camera(int worldWidth, int worldHeight) {
        this.worldWidth = worldWidth;
        this.worldHeight = worldHeight;
        // View and world values are in 16.16 fixed point units, the same units the pixel
        // conversions below expect.
        viewWidth = 65535750;
        viewHeight = 39321450;

        maxPanX = 208<<16;
        // When the world plus both overflows is narrower than the view, the overflow is widened so
        // the view is centred on the world.
        if (worldWidth+(maxPanX<<1) < viewWidth)
            maxPanX = (viewWidth-worldWidth)>>1;
        maxPanY = 144<<16;
        if (this.worldHeight+(maxPanY<<1) < viewHeight)
            maxPanY = (viewHeight-this.worldHeight)>>1;
    }

    public static int toPixel(int x) {
        // 52429/2^32 is about 1/81920, so this is the 16.16 value divided by 65536 and then by
        // 1.25; for example 81920<<16 becomes 65536.
        return (int)(((long)x*52429L)>>32);
    }

    public static int toPixelScaled(int x) {
        return (int)(((long)x*52429L)>>32);
    }

    public static int toFixed(int x) {
        // Inverse of toPixel, exact up to rounding toward zero.
        return (int)(((long)x<<32)/52429L);
    }

    public static int toFixedScaled(int x) {
        return (int)(((long)x<<32)/52429L);
    }

    private int clampX(int x) {
        if (x < -maxPanX) // bound to left side of playfield
            x = -maxPanX;
        else
        if (x+viewWidth > worldWidth+maxPanX) // bound to right side of playfield
            x = worldWidth+maxPanX-viewWidth;
        return x;
    }

    private int clampY(int y) {
        if (y < -maxPanY) // bound to top side of playfield
            y = -maxPanY;
        else
        if (y+viewHeight > worldHeight+maxPanY) // bound to bottom side of playfield
            y = worldHeight+maxPanY-viewHeight;
        return y;
    }

    public final int getCenterX() {
        return scrollX+(viewWidth>>1);
    }

    // Sets the scroll position, clamped to the playfield, and updates the pixel position.
    public final void moveTo(int x, int y) {
        scrollX = clampX(x);
        scrollY = clampY(y);
        tileX = (int)(((long)scrollX*52429L)>>32);
        tileY = (int)(((long)scrollY*52429L)>>32);
    }

    // Centres the camera on world pos (x, y), either at once or by panning in later steps.
    public final void focusOn(int x, int y, boolean instant) {
        targetX = clampX(x-(viewWidth>>1));
        targetY = clampY(y-(viewHeight>>1));

        if (!instant)
            dirty = true;
        else
            moveTo(targetX, targetY);
    }

    // Move the camera toward `target` if non-null
    // Or use the pan set by focusOn.
    // The speed multiplier tunes how quickly the camera catches up each call.
    public final void stepToward(int pixelSpeed, Actor target) {
        if (target != null || dirty) {
            int speed = 256;
            int cameraSpeedX, cameraSpeedY;

            if (target == null) {
                speed *= 2;
                // Without a target the camera pans toward the focusOn point at double speed.
                cameraSpeedX = targetX-scrollX;
                cameraSpeedY = targetY-scrollY;
            }
            else {
                cameraSpeedX = target.getX()-(viewWidth>>1);
                cameraSpeedY = target.getY()-(viewHeight>>1);
                cameraSpeedX = clampX(cameraSpeedX);
                cameraSpeedY = clampY(cameraSpeedY);

                cameraSpeedX -= scrollX;
                cameraSpeedY -= scrollY;
            }

            speed *= pixelSpeed; // apply speed multiplier
            // The gap is scaled by speed/65536 each call; for example pixelSpeed 32 with a focus
            // point moves 1/4 of the remaining gap. The dirty flag is never cleared, so panning
            // continues on later calls.
            cameraSpeedX = (int)(((long)cameraSpeedX*speed)>>16);
            cameraSpeedY = (int)(((long)cameraSpeedY*speed)>>16);

            moveTo(scrollX+cameraSpeedX, scrollY+cameraSpeedY);
        }
    }

    public final int getCenterY() {
        return scrollY+(viewHeight>>1);
    }

    public final int getScrollX() {
        return scrollX;
    }

    public final int getScrollY() {
        return scrollY;
    }

    public final int toScreenX(int x) {
        // Converts world coordinates to screen pixels relative to the scroll position cached by
        // moveTo.
        return (int)(((long)x*52429L)>>32)-tileX;
    }

    public final int toScreenY(int y) {
        return (int)(((long)y*52429L)>>32)-tileY;
    }

    public final int fromScreenX(int x) {
        return (int)(((long)x<<32)/52429L)+scrollX;
    }

    public final int fromScreenY(int y) {
        return (int)(((long)y<<32)/52429L)+scrollY;
    }
}
