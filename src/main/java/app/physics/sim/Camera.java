/*
 * Tracks a view of 1280 by 752 pixels over a world, with every position in 16.16 fixed point and
 * x, y at the view's top-left corner. Every position change goes through clampX and clampY and
 * caches whole-pixel copies that toScreenX and toScreenY subtract. followTarget eases the view
 * toward an actor or a stored target.
 */
package app.physics.sim;

public final class Camera {
    private int x;
    private int y;
    private int fixedX;
    private int fixedY;
    private boolean hasTarget;
    private int targetX;
    private int targetY;
    private int worldWidth;
    private int worldHeight;
    private int viewWidth;
    private int viewHeight;
    private int maxPanX;
    private int maxPanY;

    public Camera(int worldWidth, int worldHeight) {
        this.worldWidth = worldWidth;
        this.worldHeight = worldHeight;
        this.viewWidth = 1280 << 16;
        this.viewHeight = 752 << 16;
        // A world smaller than the view is centred; otherwise a fixed overscroll margin is allowed
        if (this.worldWidth + (416 << 16) < this.viewWidth) {
            // E.g. for a world 800 pixels wide, 800 + 416 < 1280, so maxPanX is 240 pixels and
            // clampX pins x to -240, centring the world.
            this.maxPanX = this.viewWidth - this.worldWidth >> 1;
        } else {
            this.maxPanX = 208 << 16;
        }
        if (this.worldHeight + (288 << 16) < this.viewHeight) {
            this.maxPanY = this.viewHeight - this.worldHeight >> 1;
        } else {
            this.maxPanY = 144 << 16;
        }
    }

    public static int fixedToPixels(int fixed) {
        // Multiplying by 2^16 and then shifting right by 32 equals an arithmetic shift right by
        // 16, which keeps the whole-pixel part; e.g. 0x28000 gives 2.
        return (int) ((long) fixed * (1L << 16) >> 32);
    }

    public static int fixedToPixelsAlt(int fixed) {
        return (int) ((long) fixed * (1L << 16) >> 32);
    }

    public static int pixelsToFixed(int pixels) {
        // Equals pixels << 16, the inverse of fixedToPixels apart from the dropped fraction.
        return (int) (((long) pixels << 32) / (1L << 16));
    }

    public static int pixelsToFixedAlt(int pixels) {
        return (int) (((long) pixels << 32) / (1L << 16));
    }

    private int clampX(int x) {
        // The view may sit up to maxPanX left of the world, and its right edge at most maxPanX
        // past the world's width.
        if (x < -this.maxPanX) x = -this.maxPanX;
        else if (this.viewWidth + x > this.worldWidth + this.maxPanX) {
            x = this.worldWidth + this.maxPanX - this.viewWidth;
        }
        return x;
    }

    private int clampY(int y) {
        if (y < -this.maxPanY) y = -this.maxPanY;
        else if (this.viewHeight + y > this.worldHeight + this.maxPanY) {
            y = this.worldHeight + this.maxPanY - this.viewHeight;
        }
        return y;
    }

    public int centerX() {
        return this.x + (this.viewWidth >> 1);
    }

    public void setPosition(int x, int y) {
        this.x = clampX(x);
        this.y = clampY(y);
        // Whole-pixel copies used by toScreenX and toScreenY.
        this.fixedX = (int) ((long) this.x * (1L << 16) >> 32);
        this.fixedY = (int) ((long) this.y * (1L << 16) >> 32);
    }

    public void setTarget(int x, int y, boolean force) {
        // The target is the top-left that centres the given point, already clamped. Without force
        // it is only recorded for followTarget.
        this.targetX = clampX(x - (this.viewWidth >> 1));
        this.targetY = clampY(y - (this.viewHeight >> 1));
        if (!force) this.hasTarget = true;
        else this.setPosition(this.targetX, this.targetY);
    }

    public void followTarget(int speed, Actor target) {
        int alpha;
        int newY;
        int newX;
        // A given actor takes priority over the stored target.
        if (target != null || this.hasTarget) {
            if (target == null) {
                newX = this.targetX - this.x;
                newY = this.targetY - this.y;
                alpha = 512;
            } else {
                newX = clampX(target.getX() - (this.viewWidth >> 1)) - this.x;
                newY = clampY(target.getY() - (this.viewHeight >> 1)) - this.y;
                alpha = 256;
            }
            // Each call moves step/65536 of the remaining distance. Speed 16 gives 8192, an
            // eighth, toward the stored target, or 4096, a sixteenth, toward an actor.
            int step = alpha * speed;
            setPosition((int) ((long) newX * step >> 16) + this.x, (int) ((long) newY * step >> 16) + this.y);
        }
    }

    public int centerY() {
        return this.y + (this.viewHeight >> 1);
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public final int toScreenX(int x) {
        return (int) ((long) x * (1L << 16) >> 32) - this.fixedX;
    }

    public final int toScreenY(int y) {
        return (int) ((long) y * (1L << 16) >> 32) - this.fixedY;
    }

    public final int toWorldX(int x) {
        // Screen pixels are shifted up to fixed point and offset by the camera's top-left.
        return (int) (((long) x << 32) / (1L << 16)) + this.x;
    }

    public final int toWorldY(int y) {
        return (int) (((long) y << 32) / (1L << 16)) + this.y;
    }
}
