/*
 * Advances a 16.16 spring on each step call. Velocity first loses 30/4096 of itself per unit of
 * dt, then gains 3400/4096 of the distance to the target, and position moves by velocity*dt/4096.
 * kick adds a large negative velocity.
 */
package app.leaderboard;

/**
 * Damped spring whose position moves toward 65536 once engaged and toward 0 otherwise.
 */
public final class SpringAnimator {

    private static final int DAMPING = 3400;
    private static final int OPEN_POSITION = 65536;
    private static final int KICK_IMPULSE = -1_300_000;

    private boolean engaged;
    private int position;
    private int springVelocity;

    public final void engage() {
        engaged = true;
    }

    // ---- Tick ---------------------------------------------------------

    public final void step(int dt) {
        int target = engaged ? OPEN_POSITION : 0;

        int damp = (springVelocity * 30 * dt) >> 12;
        // Damping that would reverse the velocity zeroes it instead.
        if (Math.abs(damp) < Math.abs(springVelocity)) {
            springVelocity -= damp;
        } else {
            springVelocity = 0;
        }

        springVelocity += (DAMPING * (target - position) * dt) >> 12;
        position += (springVelocity * dt) >> 12;
    }

    public final void kick() {
        springVelocity += KICK_IMPULSE;
    }

    public final int getPosition() {
        return position;
    }
}
