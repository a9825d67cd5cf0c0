/*
 * Integrates a damped spring whose rest point is 0 until release() moves it to 0x10000; update
 * applies drag, then the spring force, then moves position, and damp() subtracts a fixed velocity
 * kick.
 */
package app.effects;

public final class SpringAnimator {
    private int position;
    private int velocity;
    private boolean released;

    public final void release() {
        released = true;
    }

    public final void update(int dt) {
        int target = released ? 0x10000 : 0;
        int damping = 0x1E;
        int drag = velocity * damping * dt >> 12;
        // Drag can stop the velocity but never reverse it.
        if (Math.abs(drag) < Math.abs(velocity))
            velocity -= drag;
        else
            velocity = 0;
        int spring = 3400;
        int force = (target - position) * spring * dt >> 12;
        velocity += force;
        position += velocity * dt >> 12;
    }

    public final void damp() {
        velocity -= 1300000;
    }

    public final int getPosition() {
        return position;
    }
}
