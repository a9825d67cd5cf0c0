/*
 * Drives a screen fade held as a 16.16 fraction from 0 to 65536. start sets the mode, direction
 * and per-tick speed, tick moves progress toward one end and stops there, and draw paints the
 * fade, plus a spinning sprite in mode 2. All state is static, so only one fade exists, and start
 * does nothing while one is running.
 */
package app.render;

import app.graphics.SpriteManager;
import app.math.RandomLcg;

public final class Countdown {
    private static int direction;
    private static boolean running;
    private static int mode;
    private static int speed;
    private static int angle;
    private static int progress;

    public static void init() {
        progress = 0;
        mode = 0;
        running = false;
        SpriteManager.preloadRange(621, 2);
    }

    /**
     * Mode 0 finishes on the first tick. Modes 1 and 2 step by speed times four each tick,
     * whatever dt is.
     */
    public static void tick(int dt) {
        if (running) {
            switch (mode) {
                case 0:
                    direction = 0;
                    running = false;
                    break;
                case 1:
                    advance(4);
                    break;
                case 2:
                    advance(4);
                    break;
            }
        }
    }

    public static boolean start(int targetMode, int targetDirection, int targetSpeed) {
        if (!running) {
            mode = targetMode;
            direction = targetDirection;
            speed = targetSpeed;
            running = true;
            switch (targetDirection) {
                case 1:
                    if (isFull()) progress = 65536;
                    break;
                case 2:
                    // Fading in from a partial value restarts from empty.
                    if (!isFull()) progress = 0;
                    if (targetMode == 2) {
                        // Masking gives 0..16383 and centring gives -8192..8191. Then 4096 is
                        // added away from zero, so the spin magnitude is 4096..12287; a masked 0
                        // becomes -12288.
                        angle = (RandomLcg.nextShort() & 0x3FFF) - 8192;
                        if (angle < 0) angle -= 4096;
                        else angle += 4096;
                    }
                    break;
            }
        }
        return false;
    }

    public static int getMode() {
        return mode;
    }

    private static void advance(int multiplier) {
        switch (direction) {
            case 1:
                progress -= speed * multiplier;
                if (progress <= 0) {
                    running = false;
                    progress = 0;
                }
                break;
            case 2:
                progress += speed * multiplier;
                // Clamping to exactly 65536 keeps isFull true, since it compares for equality
                // only.
                if (progress >= 65536) {
                    running = false;
                    progress = 65536;
                }
                break;
        }
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean isFull() {
        return progress == 65536;
    }

    public static void draw() {
        if (progress > 0) {
            switch (mode) {
                case 1:
                    drawProgress();
                    break;
                case 2:
                    drawProgress();
                    // Sweep rises through 65536..131072 during a fade in and on through
                    // 131072..196608 during a fade out, so the sprite keeps turning one way across
                    // both phases. For example, fading in at progress 32768 gives sweep 98304.
                    int sweep = 65536;
                    if (direction == 2) sweep += progress;
                    if (direction == 1) sweep += 65536 - progress + 65536;
                    // Scales sweep by angle in 16.16 and wraps to one turn of 65536. The draw call
                    // maps that turn to degrees and progress to alpha 0..255. It also passes sweep
                    // minus 65536 with the low bit cleared, so sweep 98304 passes 32768.
                    int drawAngle = (int) (((long) sweep * angle) >> 16) & 0xFFFF;
                    SpriteManager.drawSprite(622, 400, 240, (drawAngle * 360) >> 16, progress * 255 >> 16, ((sweep >> 1) - 32768) << 1);
                    break;
            }
        }
    }

    private static void drawProgress() {
        // Progress 32768 gives alpha 127.
        Painter.fillBackground(progress * 255 >> 16);
    }
}
