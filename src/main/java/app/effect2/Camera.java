/*
 * Tracks a view rectangle over a world, keeping its corner within the world plus a margin on each
 * side, and converts between world and screen coordinates. The constructor fixes the view size and
 * margins. setPosition clamps the corner and caches its scaled form, which toScreenX and toScreenY
 * subtract. lookAt either jumps or stores a target, and update eases the corner part of the way
 * toward an actor or the stored target on each call.
 */
package app.effect2;

public final class Camera {

    private int x;

    private int y;

    private int screenX;

    private int screenY;

    private boolean hasTarget;

    private int targetX;

    private int targetY;

    private int worldWidth;

    private int worldHeight;

    private int viewWidth;

    private int viewHeight;

    private int marginX;

    private int marginY;

    public Camera(int worldWidth, int worldHeight) {
        this.worldWidth = worldWidth;
        this.worldHeight = worldHeight;
        this.viewWidth = 78642900;
        this.viewHeight = 44236631;
        // When the world plus 416<<16 is still narrower than the view, the margin becomes half the
        // spare width, so the clamp pins the view to the world centre; at equality both branches
        // give 208<<16.
        if (this.worldWidth+416 * 65536 < this.viewWidth) {
            this.marginX = (this.viewWidth - this.worldWidth) >> 1;
        } else {
            this.marginX = 208 * 65536;
        }
        if (this.worldHeight+288 * 65536 < this.viewHeight) {
            this.marginY = (this.viewHeight - this.worldHeight) >> 1;
        } else {
            this.marginY = 144 * 65536;
        }
    }

    /**
     * Multiplies by 52429 in long arithmetic and keeps the high 32 bits, so large inputs do not
     * overflow int; the shift is arithmetic, so negative results round toward minus infinity.
     * fromCells divides by the same factor and undoes this up to truncation.
     */
    public static int toCells(int value) {
        return (int) (value*52429l>>32);
    }

    public static int toCellCount(int value) {
        return (int) (value*52429l>>32);
    }

    public static int fromCells(int value) {
        return (int) (((long)value<<32)/52429l);
    }

    public static int fromCellCount(int value) {
        return (int) (((long)value<<32)/52429l);
    }

    private int clampX(int value) {
        if (value<-marginX) {
            return -marginX;
        }
        // The view's right edge may not pass worldWidth+marginX; when the margin centres a narrow
        // world, both bounds equal -marginX and the result is fixed.
        if (viewWidth+value>worldWidth+marginX) {
            return worldWidth+marginX-viewWidth;
        }
        return value;
    }

    private int clampY(int value) {
        if (value<-marginY) {
            return -marginY;
        }
        if (viewHeight+value>worldHeight+marginY) {
            return worldHeight+marginY-viewHeight;
        }
        return value;
    }

    public final int getCenterX() {
        return this.x + (this.viewWidth >> 1);
    }

    public final void setPosition(int newX, int newY) {
        x = clampX(newX);
        y = clampY(newY);
        screenX = (int) (this.x*52429l>>32);
        screenY = (int) (this.y*52429l>>32);
    }

    public final void lookAt(int centerX, int centerY, boolean immediate) {
        // Targets are stored as clamped corner positions, the given centre minus half the view.
        targetX = clampX(centerX-(viewWidth>>1));
        targetY = clampY(centerY-(viewHeight>>1));
        if (!immediate) {
            hasTarget = true;
        } else {
            setPosition(targetX, targetY);
        }
    }

    /**
     * Each call moves the corner by dx*speed*delta>>16, a share of the remaining gap: following an
     * actor with delta 16 gives 256*16 = 4096, one sixteenth of the gap, and a stored target moves
     * twice as fast.
     */
    public final void update(int delta,Actor target) {
        if (target!=null||hasTarget) {
            int dy;
            int dx;
            int speed;
            if (target==null) {
                dx = this.targetX-this.x;
                dy = this.targetY-this.y;
                speed = 256*2;
            } else {
                dx = clampX(target.getX()-(viewWidth>>1))-this.x;
                dy = clampY(target.getY()-(viewHeight>>1))-this.y;
                speed = 128*2;
            }
            speed *= delta;
            setPosition((int)(((long)dx*speed)>>16)+x ,(int)(((long)dy*speed)>>16)+y);
        }
    }

    public final int getCenterY() {
        return this.y+(this.viewHeight>>1);
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }
    public final int toScreenX(int value) {
        return (int) (value*52429l>>32)-this.screenX;
    }

    public final int toScreenY(int value) {
        return (int) (value*52429l>>32)-this.screenY;
    }

    public final int toWorldX(int value) {
        return (int) (((long)value<<32)/52429l)+this.x;
    }

    public final int toWorldY(int value) {
        return (int) (((long)value<<32)/52429l)+this.y;
    }
}
