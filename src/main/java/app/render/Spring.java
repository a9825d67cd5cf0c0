/*
 * Damped spring that eases value, in 16.16, toward 65536 once engaged, or toward 0 before that.
 * update applies friction and then the spring force, and kick knocks velocity sharply negative.
 */
package app.render;

public final class Spring {
    private int velocity;
    private boolean engaged;
    private int value;

    public final void engage() {
        engaged = true;
    }

    public final void update(int dt) {
        int target = engaged ? 65536 : 0;
        int momentum = this.velocity * 30;
        int damping = (momentum * dt) >> 12;
        // Friction larger than the velocity zeroes it instead of reversing its direction.
        if (Math.abs(damping) < Math.abs(this.velocity)) {
            this.velocity -= damping;
        } else {
            this.velocity = 0;
        }

        int diff = target - this.value;
        int accel = diff * 3400;
        this.velocity += (accel * dt) >> 12;
        this.value += (this.velocity * dt) >> 12;
    }

    public final void kick() {
        velocity -= 1300000;
    }

    public final int getValue() {
        return value;
    }
}
