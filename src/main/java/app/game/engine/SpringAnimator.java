/*
 * Damped spring in 16.16 fixed point: step pulls position towards 65536 once start is called, and
 * towards 0 before that; applyImpulse kicks velocity negative so the value dips and springs back.
 */
package app.game.engine;

public final class SpringAnimator {
    private boolean running;
    private int position;
    private int velocity;

    public final void start() {
        running = true;
    }

    // Damped spring towards 65536 while running, otherwise towards 0.
    public final void step(int dt) {
        int target = running ? 65536 : 0;
        int damp = (velocity * 30 * dt) >> 12;
        // Damping is capped so it can stop the velocity but never reverse it.
        if (Math.abs(damp) < Math.abs(velocity)) {
            velocity -= damp;
        } else {
            velocity = 0;
        }
        velocity = velocity + (((target - position) * 3400 * dt) >> 12);
        position += (velocity * dt) >> 12;
    }

    public final void applyImpulse() {
        velocity -= 1300000;
    }

    public final int getPosition() {
        return position;
    }
}
