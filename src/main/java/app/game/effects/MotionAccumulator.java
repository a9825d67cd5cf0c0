/*
 * Collects the pushes and impulses that contacts apply to one body and reports them as averages
 * per contact. Collision code calls addSample once per contact, together with addOffset and
 * accumulate. Readers check hasSamples before using the mean getters, which divide by the sample
 * count. A quarter-turn rotation set by setRotation lets callers convert vectors into and out of a
 * turned frame.
 */
package app.game.effects;

import app.game.FixedMath;

public final class MotionAccumulator {

    /**
     * Per-type weights for peak; types with weight 0 never raise it.
     */
    private static final int[] weights = {500, 100, 250, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 0};

    private int count;
    private int offsetX;
    private int offsetY;
    private int sumX;
    private int sumY;
    private int sumAbsX;
    private int sumAbsY;
    private int addedTime;
    private int rotation;
    private boolean flagged;
    private int peak;

    /**
     * rotation is kept across reset.
     */
    public final void reset() {
        count = 0;
        offsetX = 0;
        offsetY = 0;
        sumX = 0;
        sumY = 0;
        sumAbsX = 0;
        sumAbsY = 0;
        addedTime = 0;
        flagged = false;
        peak = 0;
    }

    public final void addSample(boolean flag) {
        count++;
        if (flag) {
            flagged = true;
        }
    }

    public final void addOffset(int x, int y) {
        offsetX += x;
        offsetY += y;
    }

    public final void addRotatedOffset(int x, int y) {
        switch (rotation) {
            case 0:
                offsetX += x;
                offsetY += y;
                break;
            case 1:
                offsetX -= y;
                offsetY += x;
                break;
            case 2:
                offsetX -= x;
                offsetY -= y;
                break;
            case 3:
                offsetX += y;
                offsetY -= x;
                break;
            default:
                break;
        }
    }

    public final void accumulate(int dx, int dy, int type) {
        sumX += dx;
        sumY += dy;
        sumAbsX += Math.abs(dx);
        sumAbsY += Math.abs(dy);
        // Impulses above 1000 whole units raise peak linearly, up to the type's weight at 8000 or
        // more; 4500 with weight 500 gives (3500*500)/7000 = 250.
        if (type >= 0 && MotionAccumulator.weights[type] > 0) {
            int hyp = FixedMath.hypotFixed(dx, dy) >> 16;
            if (hyp > 1000) {
                int capped = hyp > 8000 ? 8000 : hyp;
                int val = ((capped - 1000) * MotionAccumulator.weights[type]) / 7000;
                if (val > peak) {
                    peak = val;
                }
            }
        }
    }

    /**
     * Maps a vector from the turned frame back, the inverse of rotatedX and rotatedY: with
     * rotation 1 those give (y, -x), and this turns that back into (x, y).
     */
    public final void accumulateRotated(int x, int y, int type) {
        switch (rotation) {
            case 0:
                accumulate(x, y, type);
                break;
            case 1:
                accumulate(-y, x, type);
                break;
            case 2:
                accumulate(-x, -y, type);
                break;
            case 3:
                accumulate(y, -x, type);
                break;
            default:
                break;
        }
    }

    public final void addTime(int timeMs) {
        addedTime += timeMs;
    }

    public final int rotatedX(int x, int y) {
        int nx;
        switch (rotation) {
            default:
                nx = 0;
                break;
            case 0:
                nx = x;
                break;
            case 1:
                nx = y;
                break;
            case 2:
                nx = -x;
                break;
            case 3:
                nx = -y;
                break;
        }
        return nx;
    }

    public final int rotatedY(int x, int y) {
        int ny;
        switch (rotation) {
            default:
                ny = 0;
                break;
            case 0:
                ny = y;
                break;
            case 1:
                ny = -x;
                break;
            case 2:
                ny = -y;
                break;
            case 3:
                ny = x;
                break;
        }
        return ny;
    }

    /**
     * Rounds a 16-bit angle to the nearest quarter turn by adding an eighth (8192) first; 20000
     * gives 1 and 60000 wraps to 0.
     */
    public final void setRotation(int angleMilli) {
        rotation = ((angleMilli + 8192) & 0xFFFF) >> 14;
    }

    public final boolean hasSamples() {
        return count > 0;
    }

    public final boolean isFlagged() {
        return flagged;
    }

    /**
     * With no samples, count is 0 and this integer division throws ArithmeticException, as do the
     * other mean getters.
     */
    public final int getOffsetX() {
        return offsetX / count;
    }

    public final int getOffsetY() {
        return offsetY / count;
    }

    public final int getMeanX() {
        return sumX / count;
    }

    public final int getMeanY() {
        return sumY / count;
    }

    public final int getMeanAbsX() {
        return sumAbsX / count;
    }

    public final int getMeanAbsY() {
        return sumAbsY / count;
    }

    public final int getMeanTime() {
        return addedTime / count;
    }

    public final int getPeak() {
        return peak;
    }
}
