/*
 * Collects the corrections an object receives over a step, so averages can be read back. It keeps
 * summed position offsets, summed velocity changes with their absolute sums, summed rotation and a
 * count of samples. It also keeps a flag for any flagged sample and the largest weighted impulse
 * seen. direction, a quarter turn chosen by setDirection, lets vectors be mapped into and out of a
 * rotated frame.
 */
package app.physics.sim;

import app.leaderboard.service.FriendsCallback;

public final class Tracker {
    /**
     * Weight per type index, so the index must be below 17. Zero-weight types never raise the
     * peak.
     */
    private static final int[] WEIGHTS = {
            500, 100, 250, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 0
    };

    private int samples;
    private int sumX;
    private int sumY;
    private int totalDx;
    private int totalDy;
    private int totalRotation;
    private int totalAbsDx;
    private int totalAbsDy;
    private int peak;
    private int direction;
    private boolean flagged;

    /**
     * direction is kept across resets.
     */
    public final void reset() {
        this.totalDx = 0;
        this.totalDy = 0;
        this.samples = 0;
        this.sumX = 0;
        this.sumY = 0;
        this.totalRotation = 0;
        this.totalAbsDx = 0;
        this.totalAbsDy = 0;
        this.flagged = false;
        this.peak = 0;
    }

    public final void addRotation(int amount) {
        this.totalRotation += amount;
    }

    public final void addOffset(int dx, int dy) {
        this.sumX += dx;
        this.sumY += dy;
    }

    public final void accumulate(int dx, int dy, int index) {
        this.totalDx += dx;
        this.totalDy += dy;
        this.totalAbsDx += Math.abs(dx);
        this.totalAbsDy += Math.abs(dy);

        // A negative index means no type, and only the sums change.
        if (index >= 0 && WEIGHTS[index] > 0) {
            // Integer part of the impulse size. Example: 4500 with weight 250 gives
            // (4500-1000)*250/7000 = 125. Anything above 8000 counts as 8000, so the peak never
            // exceeds the weight.
            int mag = FriendsCallback.fixedMagnitude(dx, dy) >> 16;

            if (mag > 1000) {
                int severity = (mag > 8000 ? 8000 : mag) - 1000;
                int candidate = severity * WEIGHTS[index] / 7000;

                if (candidate > this.peak) {
                    this.peak = candidate;
                }
            }
        }
    }

    public final void addSample(boolean hit) {
        this.samples++;
        if (hit) {
            this.flagged = true;
        }
    }

    public final int getRotatedX(int x, int y) {
        switch (this.direction) {
            case 0:
                return x;
            case 1:
                return y;
            case 2:
                return -x;
            case 3:
                return -y;
            default:
                return 0;
        }
    }

    public final void setDirection(int a) {
        // Rounds a 16-bit angle to the nearest quarter turn: 20000 gives 1, and 60000 wraps to 0.
        this.direction = ((a + 8192) & 65535) >> 14;
    }

    /**
     * Rotates the opposite way to getRotatedX and getRotatedY. A vector mapped by those and passed
     * here is therefore recorded in its original frame; addRotatedOffset does the same for
     * offsets.
     */
    public final void accumulateRotated(int x, int y, int index) {
        switch (this.direction) {
            case 0:
                this.accumulate(x, y, index);
                break;
            case 1:
                this.accumulate(-y, x, index);
                break;
            case 2:
                this.accumulate(-x, -y, index);
                break;
            case 3:
                this.accumulate(y, -x, index);
                break;
        }
    }

    public final boolean hasSamples() {
        return this.samples > 0;
    }

    public final int getRotatedY(int x, int y) {
        switch (this.direction) {
            case 0:
                return y;
            case 1:
                return -x;
            case 2:
                return -y;
            case 3:
                return x;
            default:
                return 0;
        }
    }

    public final boolean isFlagged() {
        return this.flagged;
    }

    /**
     * Every average divides by samples, so check hasSamples first; with no samples it throws
     * ArithmeticException.
     */
    public final int averageX() {
        return this.sumX / this.samples;
    }

    public final void addRotatedOffset(int dx, int dy) {
        switch (this.direction) {
            case 0:
                this.sumX += dx;
                this.sumY += dy;
                break;
            case 1:
                this.sumX -= dy;
                this.sumY += dx;
                break;
            case 2:
                this.sumX -= dx;
                this.sumY -= dy;
                break;
            case 3:
                this.sumX += dy;
                this.sumY -= dx;
                break;
        }
    }

    public final int averageY() {
        return this.sumY / this.samples;
    }

    public final int averageDx() {
        return this.totalDx / this.samples;
    }

    public final int averageDy() {
        return this.totalDy / this.samples;
    }

    public final int averageRotation() {
        return this.totalRotation / this.samples;
    }

    public final int averageAbsDx() {
        return this.totalAbsDx / this.samples;
    }

    public final int averageAbsDy() {
        return this.totalAbsDy / this.samples;
    }

    public final int getPeak() {
        return this.peak;
    }
}
