/*
 * Collects one actor's contact corrections over a step: position offsets, velocity impulses, turn
 * and a sample count. The averages divide each sum by the sample count. accumulateSample also
 * keeps a peak value weighted by SPEED_WEIGHTS, indexed by the weight argument. rot_mod, set by
 * setDirection, picks the quarter turn used by the rotate methods. reset clears the sums but
 * leaves rot_mod unchanged.
 */
package app.actor;

import app.social.LeaderboardFetchTask;

public final class MotionAccumulator {
    /**
     * 17 entries; a weight index of 17 or more throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] SPEED_WEIGHTS = {500, 100, 250, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 0};

    private int samples;
    private int sum_x;
    private int sum_y;
    private int sum_dx;
    private int sum_dy;
    private int rot_x;
    private int sum_adx;
    private int sum_ady;
    private int max_val;
    private int rot_mod;
    private boolean flag;

    public final void reset() {
        samples = 0;
        sum_x = 0;
        sum_y = 0;
        sum_dx = 0;
        sum_dy = 0;
        sum_adx = 0;
        sum_ady = 0;
        rot_x = 0;
        flag = false;
        max_val = 0;
    }

    public final void addTurn(int rotValue) {
        rot_x += rotValue;
    }

    public final void addOffset(int x, int y) {
        sum_x += x;
        sum_y += y;
    }

    public final void accumulateSample(int x, int y, int weight) {
        sum_dx += x;
        sum_dy += y;
        sum_adx += Math.abs(x);
        sum_ady += Math.abs(y);
        // The sums are updated before this check, so samples with a negative or zero weight still
        // count in the averages, just not in the peak.
        if (weight < 0 || SPEED_WEIGHTS[weight] <= 0) return;
        // The shift by 16 keeps the integer part of the 16.16 length.
        int sqMag = LeaderboardFetchTask.lengthFixed(x, y) >> 16;
        // magnitudes between 1000 and 8000 scale linearly up to the weight
        if (sqMag > 1000) {
            if (sqMag > 8000) sqMag = 8000;
            sqMag -= 1000;
            // For example, magnitude 4500 with weight 500 gives (4500-1000)*500/7000 = 250.
            sqMag = sqMag * SPEED_WEIGHTS[weight] / 7000;
            if (sqMag > max_val) max_val = sqMag;
        }
    }

    public final void recordSample(boolean setFlag) {
        samples++;
        if (setFlag) flag = true;
    }

    /**
     * rotateX and rotateY turn opposite to rotateAccumulate and addRotated: with rot_mod 1 they
     * give (y, -x), while the others use (-y, x). rot_mod values outside 0 to 3 give 0.
     */
    public final int rotateX(int x, int y) {
        int result;
        switch (rot_mod) {
            case 1:
                result = y;
                break;
            case 2:
                result = -x;
                break;
            case 3:
                result = -y;
                break;
            case 0:
                result = x;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    // quarter turn index from a 16-bit angle
    public final void setDirection(int directionMask) {
        // Adding 8192 rounds to the nearest quarter; for example 0xC000 gives 0xE000>>14 = 3, and
        // angles near 0 or 65535 give 0.
        this.rot_mod = (directionMask + 8192 & 65535) >> 14;
    }

    /**
     * Applies the quarter turn before accumulating; rot_mod values outside 0 to 3 add nothing.
     */
    public final void rotateAccumulate(int x, int y, int weight) {
        switch (rot_mod) {
            case 1:
                accumulateSample(-y, x, weight);
                break;
            case 2:
                accumulateSample(-x, -y, weight);
                break;
            case 3:
                accumulateSample(y, -x, weight);
                break;
            case 0:
                accumulateSample(x, y, weight);
        }
    }

    public final boolean hasSamples() {
        return samples > 0;
    }

    public final int rotateY(int x, int y) {
        int result;
        switch (rot_mod) {
            case 1:
                result = -x;
                break;
            case 2:
                result = -y;
                break;
            case 3:
                result = x;
                break;
            case 0:
                result = y;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    public final boolean isFlagged() {
        return flag;
    }

    /**
     * The averages throw ArithmeticException when samples is 0; hasSamples reports whether a
     * division is possible.
     */
    public final int averageX() {
        return sum_x / samples;
    }

    public final void addRotated(int x, int y) {
        switch (rot_mod) {
            case 1:
                sum_x -= y;
                sum_y += x;
                break;
            case 2:
                sum_x -= x;
                sum_y -= y;
                break;
            case 3:
                sum_x += y;
                sum_y -= x;
                break;
            case 0:
                sum_x += x;
                sum_y += y;
        }
    }

    public final int averageY() {
        return sum_y / samples;
    }

    public final int averageDx() {
        return sum_dx / samples;
    }

    public final int averageDy() {
        return sum_dy / samples;
    }

    /**
     * Mean turn per sample, collected through addTurn.
     */
    public final int averageTurn() {
        return rot_x / samples;
    }

    public final int averageAbsDx() {
        return sum_adx / samples;
    }

    public final int averageAbsDy() {
        return sum_ady / samples;
    }

    /**
     * Highest weighted magnitude since the last reset, or 0 if none reached the threshold.
     */
    public final int peakSpeed() {
        return max_val;
    }
}
