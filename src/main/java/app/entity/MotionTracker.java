package app.entity;

import app.leaderboard.service.ScoreSubmitter;

/**
 * Per-frame accumulator for actor physics state. Collects position offsets, contact velocity
 * changes, angular velocity, a collision flag and an orientation quadrant; the averaged values are
 * read back afterwards.
 */
public final class MotionTracker {

    /** Number of samples accumulated this frame. */
    private int sampleCount;

    /** Accumulated position offset. */
    private int sumX, sumY;

    /** Accumulated velocity delta from contact reactions. */
    private int sumDx, sumDy;

    /** Accumulated angular velocity from contacts. */
    private int spinSum;

    /** Accumulated absolute contact deltas. */
    private int sumAbsDx, sumAbsDy;

    /** Maximum contact force (weighted by collision-type table). */
    private int maxForce;

    /** Weights indexed by collision type for impact force. */
    private static final int[] WEIGHTS = {500, 100, 250, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 0};

    /** Whether a sample was added with its collision flag set. */
    private boolean flagged;

    /** Orientation quadrant (0–3) for world↔local transforms. */
    private int quadrant;

    /**
     * Converts a world-space vector to the character's local frame based on the current quadrant.
     *
     * @param wx world X
     * @param wy world Y
     * @return local X
     */
    public final int toLocalX(int wx, int wy) {
        // Quadrants rotate by quarter turns; any other value yields 0.
        switch (quadrant) {
            case 0:
                return wx;
            case 1:
                return wy;
            case 2:
                return -wx;
            case 3:
                return -wy;
            default:
                return 0;
        }
    }

    /**
     * Rotates a vector from world coordinates into the character's local frame.
     *
     * @param wx world X
     * @param wy world Y
     * @return local Y
     */
    public final int toLocalY(int wx, int wy) {
        switch (quadrant) {
            case 0:
                return wy;
            case 1:
                return -wx;
            case 2:
                return -wy;
            case 3:
                return wx;
            default:
                return 0;
        }
    }

    /** Resets all accumulators. The quadrant is kept. */
    public final void reset() {
        sampleCount = 0;
        flagged = false;
        sumX = 0;
        sumY = 0;
        sumDx = 0;
        sumDy = 0;
        sumAbsDx = 0;
        sumAbsDy = 0;
        spinSum = 0;
        maxForce = 0;
    }

    /**
     * Sets the orientation quadrant from a 16-bit heading, rounded to the nearest quarter turn.
     *
     * @param angle raw heading value
     */
    public final void setQuadrant(int angle) {
        // Adding 8192 before taking the top two bits of the 16-bit angle rounds to the nearest
        // quarter turn; for example, 0xE000 becomes quadrant 0 after it wraps.
        quadrant = ((angle + 8192 & 0xFFFF) >> 14);
    }

    /**
     * Rotates a local-frame vector into world space for the current quadrant, which is the inverse
     * of toLocalX/toLocalY.
     */
    public final void addRotatedContact(int a, int b, int type) {
        switch (quadrant) {
            case 0:
                addContact(a, b, type);
                break;
            case 1:
                addContact(-b, a, type);
                break;
            case 2:
                addContact(-a, -b, type);
                break;
            case 3:
                addContact(b, -a, type);
                break;
        }
    }

    /**
     * Adds a manual position offset. Used by {@link CollisionResolver} to push an actor out of
     * a contact.
     */
    public final void addOffset(int x, int y) {
        sumX += x;
        sumY += y;
    }

    /** Adds a contact reaction vector. */
    public final void addContact(int x, int y, int type) {
        sumDx += x;
        sumDy += y;
        sumAbsDx += Math.abs(x);
        sumAbsDy += Math.abs(y);
        // The type indexes WEIGHTS; a negative type skips weighting, and a type past the table's
        // end throws an exception.
        if (type >= 0 && WEIGHTS[type] > 0) {
            int f = ScoreSubmitter.magnitudeFixed(x, y) >> 16;
            if (f > 1000) {
                if (f > 8000) {
                    f = 8000;
                }
                // Magnitudes are clamped to 1000..8000 and mapped linearly to 0..weight; for
                // example, f = 4500 with weight 500 gives 250.
                f = (f - 1000) * WEIGHTS[type] / 7000;
                if (f > maxForce) {
                    maxForce = f;
                }
            }
        }
    }

    /** Counts one sample and optionally marks a collision. */
    public final void addSample(boolean hasCollision) {
        sampleCount++;
        if (hasCollision) {
            flagged = true;
        }
    }

    public final boolean hasSamples() {
        return sampleCount > 0;
    }

    /** Whether a sample was added with its collision flag set. */
    public final boolean isFlagged() {
        return flagged;
    }

    /**
     * All averages divide by sampleCount, so hasSamples() must be true first, or an
     * ArithmeticException is thrown.
     */
    public final int averageX() {
        return sumX / sampleCount;
    }

    /**
     * Adds a local-frame offset rotated into world space by the quadrant.
     */
    public final void translateLocal(int lx, int ly) {
        switch (quadrant) {
            case 0:
                sumX += lx;
                sumY += ly;
                break;
            case 1:
                sumX -= ly;
                sumY += lx;
                break;
            case 2:
                sumX -= lx;
                sumY -= ly;
                break;
            case 3:
                sumX += ly;
                sumY -= lx;
                break;
        }
    }

    public final int averageY() {
        return sumY / sampleCount;
    }

    public final int averageDx() {
        return sumDx / sampleCount;
    }

    public final int averageDy() {
        return sumDy / sampleCount;
    }

    /** Averaged angular velocity from contact reactions. */
    public final int averageSpin() {
        return spinSum / sampleCount;
    }

    public final int averageAbsDx() {
        return sumAbsDx / sampleCount;
    }

    public final int averageAbsDy() {
        return sumAbsDy / sampleCount;
    }

    /** Weighted maximum contact impact force. */
    public final int maxForceValue() {
        return maxForce;
    }

    /** Adds an angular velocity contribution. */
    public final void addSpin(int rho) {
        spinSum += rho;
    }
}
