/*
 * Sums the position corrections and velocity impulses that an actor collects from its contacts, so
 * their averages can be applied later. Only recordFlag counts contacts, and the average getters
 * divide by that count, so callers must check hasSamples first. A quarter-turn quadrant set by
 * setQuadrant lets callers add samples in a rotated frame and read components back.
 */
package app.effect2;

import app.achievement.FixedMath;

public final class MotionAccumulator {

    // Bonus weight per collision type; zero means no bonus for that type.
    private static final int[] BONUS_TABLE = {500, 100, 250, 0,0,0,0,0,0,0,0,0,0,0,0, 100, 0};

    private int sampleCount;
    private int sumX, sumY;      
    private int sumDx, sumDy;    
    private int sumRotation;      
    private int sumAbsDx, sumAbsDy;
    private boolean flagged;      
    private int peakBonus;         
    private int quadrant;     

    /**
     * quadrant is not cleared, so the frame survives a reset.
     */
    public final void reset() {
        sampleCount = 0;
        sumX = sumY = 0;
        sumDx = sumDy = 0;
        sumAbsDx = sumAbsDy = 0;
        sumRotation = 0;
        flagged = false;
        peakBonus = 0;
    }

    public final void addRotation(int angle) {
        sumRotation += angle;
    }

    public final void addOffset(int dx, int dy) {
        sumX += dx;
        sumY += dy;
    }

    public final void addSample(int dx, int dy, int type) {
        sumDx += dx;
        sumDy += dy;
        sumAbsDx += Math.abs(dx);
        sumAbsDy += Math.abs(dy);
        // The bonus grows linearly from 0 at length 1000 to the full weight at 8000 and above. For
        // example, type 0 (weight 500) at 4500 gives 3500*500/7000 = 250. Only the largest bonus
        // since reset is kept.
        if (type >= 0 && BONUS_TABLE[type] > 0) {
            int dist = FixedMath.length(dx, dy) >> 16;
            if (dist > 1000) {
                if (dist > 8000) dist = 8000;
                int bonus = (dist - 1000) * BONUS_TABLE[type] / 7000;
                if (bonus > peakBonus) peakBonus = bonus;
            }
        }
    }

    public final void recordFlag(boolean flag) {
        sampleCount++;
        if (flag) flagged = true;
    }

    /**
     * rotateVector and rotateComponent undo the rotation used by addRotatedSample and moveRotated.
     * Quadrant 1 sends local (a,b) to (-b,a), and from that rotateVector returns a and
     * rotateComponent returns b.
     */
    public final int rotateVector(int dx, int dy) {
        switch (quadrant) {
            case 0: return  dx;
            case 1: return  dy;
            case 2: return -dx;
            case 3: return -dy;
            default: return 0;
        }
    }

    /**
     * For example, 0x4000 becomes 0x5FFF >> 14 = 1, and 0x2001 already reaches 1.
     */
    public final void setQuadrant(int angle) {
        // Rounds a 16-bit angle to the nearest quarter turn, biased so 0x2000 still maps to 0 and
        // 0xE001 wraps to 0.
        quadrant = ((angle + 0x1FFF) & 0xFFFF) >> 14;
    }

    public final void addRotatedSample(int value, int dx, int type) {
        switch (quadrant) {
            case 0: addSample(value, dx, type); break;
            case 1: addSample(-dx, value, type); break;
            case 2: addSample(-value, -dx, type); break;
            case 3: addSample(dx, -value, type); break;
        }
    }

    public final boolean hasSamples() {
        return sampleCount > 0;
    }

    public final int rotateComponent(int dx, int dy) {
        switch (quadrant) {
            case 0: return  dy;
            case 1: return -dx;
            case 2: return -dy;
            case 3: return  dx;
            default: return 0;
        }
    }

    public final boolean isFlagged() {
        return flagged;
    }

    public final void moveRotated(int dx, int dy) {
        switch (quadrant) {
            case 0: sumX += dx;  sumY += dy;  break;
            case 1: sumX -= dy;  sumY += dx;  break;
            case 2: sumX -= dx;  sumY -= dy;  break;
            case 3: sumX += dy;  sumY -= dx;  break;
        }
    }

    public final int averageX() {
        return sumX / sampleCount;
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

    public final int averageRotation() {
        return sumRotation / sampleCount;
    }

    public final int averageAbsDx() {
        return sumAbsDx / sampleCount;
    }

    public final int averageAbsDy() {
        return sumAbsDy / sampleCount;
    }

    public final int peakBonus() {
        return peakBonus;
    }
}
