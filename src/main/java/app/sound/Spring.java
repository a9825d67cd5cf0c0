/*
 * Simulates a damped spring in fixed point whose rest point is 65536 after enable and 0 before;
 * kick adds a large negative velocity, and update never lets damping reverse the velocity.
 */
package app.sound;

public final class Spring {

    private boolean enabled;
    private int position;
    private int velocity;

    public void kick() {
        velocity += -1300000;
    }

    public void enable() {
        enabled = true;
    }

    public void update(int dt) {
        int targetPosition = enabled ? 65536 : 0;
        int dampening = velocity * 30 * dt >> 12;
        if (Math.abs(dampening) < Math.abs(velocity)) {
            velocity -= dampening;
        } else {
            velocity = 0;
        }
        velocity += ((targetPosition - position) * 3400 * dt >> 12);
        position += velocity * dt >> 12;
    }

    public int getPosition() {
        return position;
    }
}
