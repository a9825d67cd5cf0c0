/*
 * Runs one global fade at a time in static state: start records state, kind and step only while
 * idle, tick advances progress, and render draws it. Kind 1 lowers progress to 0 and kind 2 raises
 * it to 0x10000, clearing active at either end. State 1 draws background tiles with alpha from
 * progress, and state 2 also draws a spinning frame 622.
 */
package app.effects;

import app.util.tables.SeedRandom;
import gl.texture.TextureCache;

public final class Transition {
    private static int state;
    private static int progress;
    private static int angle;
    private static int kind;
    private static int step;
    private static boolean active;

    public static void reset() {
        progress = 0;
        state = 0;
        active = false;
        TextureCache.loadRange(621, 2);
    }

    public static void tick(int dt) {
        if (!active)
            return;
        switch (state) {
            // State 0 draws nothing and ends on the first tick.
            case 0:
                kind = 0;
                active = false;
                break;
            case 1:
                // advance ignores dt, so progress moves step*4 per tick: with step 0x400 a full
                // fade takes 16 ticks.
                advance(4);
                break;
            case 2:
                advance(4);
                break;
        }
    }

    public static boolean start(int state, int kind, int step) {
        if (!active) {
            Transition.state = state;
            Transition.kind = kind;
            Transition.step = step;

            active = true;
            switch (Transition.kind) {
                case 1:
                    if (isFull())
                        progress = 0x10000;
                    break;
                case 2:
                    // Kind 2 restarts from zero unless already full, in which case the next
                    // advance ends it at once.
                    if (!isFull())
                        progress = 0;
                    if (Transition.state == 2) {
                        // The mask gives 0..16383, centered to -8192..8191, then pushed 4096 away
                        // from zero, so the spin factor lies in -12288..-4097 or 4096..12287.
                        angle = (SeedRandom.nextWord() & 0x3FFF) - 8192;
                        if (angle < 0)
                            angle -= 4096;
                        else
                            angle += 4096;
                    }
                    break;
            }
        }
        return false;
    }

    public static int getState() {
        return state;
    }

    private static void advance(int scale) {
        switch (kind) {
            default:
                return;
            case 1:
                progress -= step * scale;
                if (progress > 0)
                    return;
                active = false;
                progress = 0;
                break;
            case 2:
                progress += step * scale;
                if (progress < 0x10000)
                    return;
                active = false;
                progress = 0x10000;
                break;
        }
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isFull() {
        return progress == 0x10000;
    }

    public static void render() {
        if (progress <= 0)
            return;
        switch (state) {
            case 1:
                drawBar();
                break;
            case 2:
                int phase;
                drawBar();
                if (kind == 2)
                    phase = 0x10000 + progress;
                else
                    phase = 0x10000;
                if (kind == 1)
                    phase += 0x10000 - progress + 0x10000;
                // phase*angle>>16 wraps to one 65536 turn and is scaled to degrees: angle 4096 at
                // phase 0x18000 gives 6144, that is 33.
                int _angle = ((int) ((long) phase * angle >> 16) & 0xFFFF) * 360 >> 16;
                int _alpha = (progress * 255) >> 16;
                // Clears phase's low bit and subtracts 0x10000, giving 0x8000 at phase 0x18000.
                int _mirror = ((phase >> 1) - 32768) << 1;
                // (640, 376) is the middle of the 1280 by 752 area that fillBackground covers.
                TextureCache.draw(622, 640, 376, _angle, _alpha, _mirror);
        }
    }

    private static void drawBar() {
        LayoutUtil.fillBackground(progress * 255 >> 16);
    }
}
