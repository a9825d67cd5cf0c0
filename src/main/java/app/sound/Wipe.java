/*
 * Runs one screen transition at a time through static state: start sets mode, direction and speed
 * when none is active, update moves progress between 0 and 65536, and render draws a fading
 * backdrop, plus a spinning sprite at screen centre in mode 2. Direction 1 runs progress down to
 * 0, direction 2 up to 65536, ending there.
 */
package app.sound;

import app.util2.SeedRandom;
import d.a.a.a.graphics.TextureManager;

public final class Wipe {

    private static boolean active;
    private static int progress;
    private static int mode;
    private static int direction;
    private static int speed;
    private static int angle;

    public static void reset() {
        progress = 0;
        mode = 0;
        active = false;
        TextureManager.loadSpriteRange(621, 2);
    }

    /**
     * Calls made while a transition runs are ignored, and the result is false either way.
     * Direction 2 restarts from 0 unless already full; in mode 2 it also picks a random spin of
     * magnitude 4096 to 12288 on a 65536 turn scale.
     */
    public static boolean start(int newMode, int newDirection, int newSpeed) {
        if (!active) {
            mode = newMode;
            direction = newDirection;
            speed = newSpeed;
            active = true;
            switch (direction) {
                case 1 -> {
                    if (isComplete()) progress = 65536;
                }
                case 2 -> {
                    if (!isComplete()) progress = 0;
                    if (mode == 2) {
                        angle = (SeedRandom.nextShort() & 16383) - 8192;
                        angle = angle < 0 ? angle - 4096 : angle + 4096;
                    }
                }
            }
        }
        return false;
    }

    public static void update(int dt) {
        if (active) {
            switch (mode) {
                // Mode 0 finishes on the first update without moving progress.
                case 0 -> {
                    active = false;
                    direction = 0;
                }
                // Modes 1 and 2 step progress by speed*4 per call, whatever dt is.
                case 1, 2 -> advance(4);
            }
        }
    }

    public static int getMode() {
        return mode;
    }

    private static void advance(int dt) {
        switch (direction) {
            case 1 -> {
                progress -= speed * dt;
                if (progress <= 0) {
                    active = false;
                    progress = 0;
                }
            }
            case 2 -> {
                progress += speed * dt;
                if (progress >= 65536) {
                    active = false;
                    progress = 65536;
                }
            }
        }
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isComplete() {
        return progress == 65536;
    }

    public static void render() {
        if (progress <= 0) return;
        switch (mode) {
            case 1 -> renderProgress();
            case 2 -> {
                renderProgress();
                int wipeValue;
                if (direction == 2) {
                    wipeValue = progress + 65536;
                } else {
                    wipeValue = 65536;
                }
                if (direction == 1) wipeValue += 65536 - progress + 65536;
                // Scales the spin by wipeValue, keeps the low 16 bits as a turn fraction and
                // converts to degrees: wipeValue 65536 with angle 4096 gives 22.
                int rotatedSize = ((int) ((long) wipeValue * angle >> 16) & 0xFFFF) * 360 >> 16;
                int opacity = (progress * 255) >> 16;
                int heightWipe = ((wipeValue >> 1) - 32768) << 1;
                TextureManager.drawSprite(622, 480, 270, rotatedSize, opacity, heightWipe);
            }
        }
    }

    private static void renderProgress() {
        int opacity = (progress * 255) >> 16;
        SliderLayout.fillBackground(opacity);
    }
}
