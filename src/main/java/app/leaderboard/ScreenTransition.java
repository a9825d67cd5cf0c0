/*
 * Runs one screen fade at a time, kept in static state. start picks a mode and direction, tick
 * moves progress between 0 and 65536, and render draws an overlay whose strength follows progress.
 * Mode 1 draws a translucent tiled background, mode 2 adds a rotating wipe sprite at the screen
 * center, and mode 0 ends on the next tick without drawing. Direction 2 fades in toward 65536 and
 * direction 1 fades out toward 0.
 */
package app.leaderboard;

import app.render.sprite.SpriteManager;
import app.tables2.LcgRandom;

public final class ScreenTransition {
    private static final int SPRITE_BG = 621;
    private static final int SPRITE_WIPE = 622;
    private static final int ANGLE_RANDOM_SPAN = 8192;
    private static final int ANGLE_OFFSET = 4096;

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
        SpriteManager.loadRange(SPRITE_BG, 2);
    }

    public static void tick(int ticks) {
        if (!active)
            return;

        switch (mode) {
            case 0:
                direction = 0;
                active = false;
                break;
            case 1:
                // Each call advances by a fixed dt of 4. Speed 256 moves 1024 per tick, so a full
                // fade takes 64 ticks.
                advance(4);
                break;
            case 2:
                advance(4);
                break;
        }
    }

    public static boolean start(int transitionMode, int direction, int speed) {
        // While a transition runs, a new request is ignored.
        if (active)
            return false;

        mode = transitionMode;
        ScreenTransition.direction = direction;
        ScreenTransition.speed = speed;
        active = true;

        switch (ScreenTransition.direction) {
            case 1:
                if (isComplete())
                    progress = 65536;
                break;
            case 2:
                // Fading in restarts from zero unless progress already sits at 65536, in which
                // case the next advance ends it at once.
                if (!isComplete())
                    progress = 0;

                if (mode == 2) {
                    // Masking gives 0..16383 and subtracting 8192 gives -8192..8191. Pushing away
                    // from zero by 4096 then leaves -12288..-4097 or 4096..12287, so the magnitude
                    // is at least 4096.
                    angle = (LcgRandom.nextShort() & 0x3FFF) - ANGLE_RANDOM_SPAN;
                    if (angle < 0)
                        angle -= ANGLE_OFFSET;
                    else
                        angle += ANGLE_OFFSET;
                }
                break;
        }
        return false;
    }

    public static int getMode() {
        return mode;
    }

    private static void advance(int dt) {
        switch (direction) {
            case 1:
                progress -= speed * dt;
                if (progress <= 0) {
                    active = false;
                    progress = 0;
                }
                break;
            case 2:
                progress += speed * dt;
                if (progress >= 65536) {
                    active = false;
                    progress = 65536;
                }
                break;
        }
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isComplete() {
        return progress == 65536;
    }

    public static void render() {
        if (progress <= 0)
            return;

        switch (mode) {
            case 1:
                renderFrame();
                break;
            case 2:
                renderFrame();

                // sweep runs 65536..131072 while fading in and 131072..196608 while fading out, so
                // the wipe keeps turning one way across both halves.
                int sweep = 65536;
                if (direction == 2)
                    sweep += progress;
                if (direction == 1)
                    sweep += 65536 - progress + 65536;

                // The low 16 bits of sweep*angle are a fraction of a turn, and *360 >> 16 turns
                // that into degrees: 16384 gives 90.
                int wipeAlpha = (int) ((long) sweep * angle >> 16) & 0xFFFF;
                int wipeDegrees = (wipeAlpha * 360) >> 16;
                int wipeAlphaMask = progress * 255 >> 16;
                // Subtraction binds before the shift: sweep 65536 gives 0 and 131072 gives 65536.
                int wipeX = (sweep >> 1) - (0x8000) << 1;

                SpriteManager.drawSprite(SPRITE_WIPE, 240, 160, wipeDegrees,
                        wipeAlphaMask, wipeX);
                break;
        }
    }

    private static void renderFrame() {
        PageLayout.fillBackground(progress * 255 >> 16);
    }
}
