/*
 * Runs one screen-wide transition at a time from static state: start arms it only while idle,
 * update moves progress between 0 and 65536, and draw renders it from progress each frame. Mode 1
 * draws a full-screen fill whose alpha follows progress, mode 2 adds a spinning, scaling sprite at
 * the screen centre, and mode 0 ends at the next update. Direction 2 drives progress up to 65536
 * and direction 1 down to 0.
 */
package app.game.engine;

import app.graphics2.TextureStore;
import app.tables.LcgRandom;

public final class SlideTransition {
    /**
     * 16.16 fraction: 0 draws nothing, and 65536 is full strength.
     */
    private static int progress = 0;
    private static int direction;
    private static int mode = 0;
    private static int angle;
    private static int speed;
    private static boolean active = false;

    public static void reset() {
        progress = 0;
        mode = 0;
        active = false;
        TextureStore.loadRange(621, 2);
    }

    public static void update(int dt) {
        if (active) {
            switch (mode) {
                case 0:
                    direction = 0;
                    active = false;
                    break;
                case 1:
                    // Each call moves progress by 4*speed whatever dt is, so speed 256 takes 64
                    // calls to go from 0 to 65536.
                    advanceProgress(4);
                    break;
                case 2:
                    advanceProgress(4);
                    break;
            }
        }
    }

    public static boolean start(int newMode, int newDirection, int newSpeed) {
        if (!active) {
            mode = newMode;
            direction = newDirection;
            speed = newSpeed;
            active = true;
            switch (direction) {
                case 1:
                    if (isComplete()) {
                        progress = 65536;
                    }
                    break;
                case 2:
                    if (!isComplete()) {
                        // Starting upwards restarts from 0 unless already complete.
                        progress = 0;
                    }
                    if (mode == 2) {
                        // Random spin in -8192..8191, pushed 4096 further from zero so its
                        // magnitude is at least 4096.
                        angle = (LcgRandom.nextShort() & 16383) - 8192;
                        if (angle < 0) {
                            angle -= 4096;
                        } else {
                            angle += 4096;
                        }
                    }
                    break;
            }
        }
        // Returns false whether or not the transition was armed; isActive reports that.
        return false;
    }

    public static int getMode() {
        return mode;
    }

    private static void advanceProgress(int i) {
        switch (direction) {
            case 1:
                progress -= i * speed;
                if (progress <= 0) {
                    active = false;
                    progress = 0;
                    return;
                }
                return;
            case 2:
                progress += i * speed;
                if (progress >= 65536) {
                    active = false;
                    progress = 65536;
                    return;
                }
                return;
            default:
                return;
        }
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isComplete() {
        return progress == 65536;
    }

    public static void draw() {
        if (progress > 0) {
            switch (mode) {
                case 1:
                    drawProgress();
                    return;
                case 2:
                    drawProgress();
                    int progress2 = 65536;
                    if (direction == 2) {
                        // progress2 rises over time in both directions (65536 to 131072 going up,
                        // 131072 to 196608 going down), so the spin keeps advancing; the last
                        // argument equals progress2-65536, e.g. 32768 at half progress going up.
                        progress2 = 65536 + progress;
                    }
                    if (direction == 1) {
                        progress2 += 65536 - progress + 65536;
                    }
                    TextureStore.drawSpriteScaled(622, 427, 240, ((int) ((long) progress2 * angle >> 16) & 65535) * 360 >> 16, (progress * 255) >> 16, ((progress2 >> 1) - 32768) << 1);
                    return;
                default:
                    return;
            }
        }
    }

    private static void drawProgress() {
        LayoutUtils.fillScreen((progress * 255) >> 16);
    }
}
