/*
 * Animates three slot indicators in sequence. start enters state 1, whose first update with
 * positive delta engages every spring and moves to state 2 with a delay of 600. State 2 kicks one
 * slot every 200 units of delta, marks slots below count as loaded, and enters state 3 after the
 * last slot. draw renders sprite 362 for loaded slots and 361 for the others, and spawns a
 * particle once at each newly loaded slot.
 */
package app.actor;

import app.leaderboard.ParticleEmitter;
import app.leaderboard.SoundGroups;
import app.leaderboard.SpringAnimator;
import app.render.sprite.SpriteManager;

public final class LaunchSequence {
    private int timer;
    private int index;
    private int slot_count = 3;
    private boolean[] loaded = new boolean[slot_count];
    private SpringAnimator[] slots = new SpringAnimator[slot_count];
    private int state;
    private int count;
    private int pending;

    public LaunchSequence() {
        for (int i = 0; i < slot_count; i++) {
            loaded[i] = false;
            slots[i] = new SpringAnimator();
        }
        timer = 0;
        // -1 means no particle is due.
        pending = -1;
    }

    public final void setCount(int i) {
        count = i;
    }

    public final void draw(int x, int y) {
        // Spacing is 320/256 = 1.25 sprite widths. With width 40 the spacing is 50, startX is -50,
        // and the slots sit at x-50, x and x+50.
        int spacing = SpriteManager.getSpriteWidth(361) * 320 >> 8;
        // slots are centred around x
        int startX = -((slot_count - 1) * spacing) >> 1;
        for (int i = 0; i < slot_count; i++) {
            int spriteId = loaded[i] ? 362 : 361;
            int slotX = x + startX;
            SpriteManager.drawSpriteScaled(spriteId, slotX, y, slots[i].getPosition());
            // pending is set in update and consumed by the next draw, so each loaded slot spawns
            // its particle once.
            if (pending == i) {
                ParticleEmitter.getEmitter(13).spawn(Camera.pixelsToFixed(slotX), Camera.pixelsToFixedScaled(y), 0, 0, 0, 0, 65536, 0, 0, 0, -1, 0);
                pending = -1;
            }
            startX += spacing;
        }
    }

    public final boolean isActive() {
        // True only during states 1 and 2.
        return state != 0 && state != 3;
    }

    public final int totalWidth() {
        int width = SpriteManager.getSpriteWidth(361);
        // One sprite plus two spacings; width 40 gives 140.
        return width + (width * 320 >> 8) * (slot_count - 1);
    }

    public final void update(int delta) {
        // The springs only step once start has been called.
        if (state != 0) {
            for (int i = 0; i < slot_count; i++) {
                slots[i].step(delta);
            }
        }
        switch (state) {
            default:
                return;

            case 1:
                timer -= delta;
                if (timer < 0) {
                    for (int i = 0; i < slot_count; i++) {
                        slots[i].engage();
                    }

                    index = 0;
                    state = 2;
                    // Adding to the timer, rather than assigning it, carries the overshoot into
                    // the next delay.
                    timer += 600;
                    SoundGroups.getVolume(58);
                }
                return;

            case 2:
                timer -= delta;
                break;
        }
        // Only state 2 reaches this point; the other states return earlier. At most one slot is
        // kicked per update, even when the timer is far below zero.
        if (timer < 0) {
            timer += 200;
            slots[index].kick();
            // Slots below count are marked loaded and call SoundGroups.getVolume with 60; later
            // slots call it with 57.
            if (index < count) {
                loaded[index] = true;
                pending = index;
                SoundGroups.getVolume(60);
            } else {
                SoundGroups.getVolume(57);
            }
            index++;
            if (index >= slot_count) state = 3;
        }
    }

    public final int getProgress() {
        // Clamped to count, so it never exceeds the number of loadable slots.
        return index < count ? index : count;
    }

    public final void start() {
        state = 1;
    }
}
