/*
 * Runs a three-slot reveal. After start, the first tick that drives the timer below zero engages
 * all slot springs; then one more slot is kicked every 200 time units until all three are done. A
 * kicked slot counts as won when its index is below limit. state is 0 idle, 1 waiting, 2 revealing
 * and 3 finished; tick advances it, and draw lays out the slots using the won flags and a one-shot
 * particle burst for the slot won most recently.
 */
package app.game.effects;

import app.graphics.SpriteManager;
import app.render.ParticleSystem;
import app.render.Spring;
import app.render.SoundGroups;

public final class ItemRoulette {

    private int state;

    private boolean[] spun;

    private int count;

    private int timer;

    private Spring[] slots;

    private int current;

    private int limit;

    private int lastSpun;

    public ItemRoulette() {}

    public ItemRoulette(byte ignored) {
        count = 3;
        spun = new boolean[count];
        slots = new Spring[count];
        for (int i = 0; i < count; i++) {
            spun[i] = false;
            slots[i] = new Spring();
        }
        timer = 0;
        lastSpun = -1;
    }

    public final void setLimit(int value) {
        limit = value;
    }

    public final boolean isRunning() {
        return state != 0 && state != 3;
    }

    public final void start() {
        state = 1;
    }

    public final void tick(int elapsed) {
        if (state != 0) {
            for (int i = 0; i < count; i++) {
                slots[i].update(elapsed);
            }
        }

        switch (state) {
        case 1: {
            timer -= elapsed;
            if (timer < 0) {
                for (int i = 0; i < count; i++) {
                    slots[i].engage();
                }
                current = 0;
                state = 2;
                // Adds to the timer rather than resetting it, so overshoot carries over; a timer
                // of 0 and elapsed 16 leave 584 before the first kick.
                timer += 600;
                SoundGroups.play(58);
            }
            break;
        }

        case 2: {
            timer -= elapsed;
            if (timer < 0) {
                timer += 200;
                Spring spring = slots[current];
                spring.kick();
                if (current < limit) {
                    spun[current] = true;
                    lastSpun = current;
                    SoundGroups.play(60);
                } else {
                    SoundGroups.play(57);
                }
                current++;
                if (current >= count) {
                    state = 3;
                }
            }
            break;
        }

        default:
            break;
        }
    }

    public final void draw(int x, int y) {
        // Slots sit 1.25 sprite widths apart (320/256), and offset starts half the total spread to
        // the left so the row is centered on x.
        int itemSpacing = SpriteManager.getSpriteWidth(361) * 320 >> 8;
        int offset = -((count - 1) * itemSpacing) >> 1;

        int idx = 0;
        while (idx < count) {
            int frame = 361;
            if (spun[idx]) {
                frame = 362;
            }

            int drawX = x + offset;
            SpriteManager.drawSpriteScaled(frame, drawX, y, slots[idx].getValue());
            if (lastSpun == idx) {
                int wx = Camera.toFixed(x + offset);
                int wy = Camera.toFixedScaled(y);
                ParticleSystem.get(13).addParticle(wx, wy, 0, 0, 0, 0, 65536, 0, 0, 0, -1, 0);
                // Clearing lastSpun makes the burst fire only once per won slot.
                lastSpun = -1;
            }
            idx++;
            offset += itemSpacing;
        }
    }

    public final int getSpan() {
        int idx = SpriteManager.getSpriteWidth(361);
        return idx + (idx * 320 >> 8) * (count - 1);
    }

    public final int getFilled() {
        // Number of won slots so far, capped at limit.
        return current < limit ? current : limit;
    }
}
