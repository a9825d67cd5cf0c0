/*
 * Shows rising, fading numbers from a fixed pool of sixteen reusable slots held in one static
 * array. initPool must run before spawn, tick, render or deactivateAll, because all of them index
 * the array. spawn fills the first idle slot. tick moves each active slot through fade-in, hold
 * and fade-out and then back to idle. render draws every active slot's digits at that slot's
 * current scale and alpha. After releasePool, the other methods need initPool to run again.
 */
package app.effect2;

import d.a.a.a.graphics.TextureManager;

public final class DamageText {

    private static final int POOL_SIZE = 0x10;
    private static final int STATE_IDLE = 0;
    /**
     * One in 16.16 fixed point. Fade-in clamps volume to this value, and render maps it to alpha
     * 255.
     */
    private static final int VALUE_FULL = 0x10000;
    /**
     * Frame of digit 0: digit d is drawn with frame SPRITE_BASE + d, and this frame's width sets
     * the spacing between digits.
     */
    private static final int SPRITE_BASE = 346;

    // State transitions
    private static final int STATE_FADE_IN = 1;
    private static final int STATE_HOLD = 2;
    private static final int STATE_FADE_OUT = 3;

    private static DamageText[] pool;

    private int x;
    private int y;
    private int state;
    /**
     * Opacity in 16.16 fixed point, ranging from 0 to VALUE_FULL.
     */
    private int volume;
    /**
     * Scale in 16.16 fixed point, passed to drawSprite and used to scale the digit gap. spawn sets
     * it to 32768, half the sprite width per digit, and it grows by 200 every tick for the text's
     * whole life.
     */
    private int timer;
    private int holdTime;
    /**
     * Decimal digits stored least significant first; at most five are kept.
     */
    private byte[] digits = new byte[5];
    private int digitCount = 0;

    public static void initPool() {
        pool = new DamageText[POOL_SIZE];
        for (int i = 0; i < POOL_SIZE; i++) {
            pool[i] = new DamageText();
        }
    }

    /**
     * Ticks per state: fade-in reaches VALUE_FULL on the 33rd tick (32 × 2000 = 64000), hold
     * counts 500 down by 4 for 125 ticks, and fade-out ends on the 110th tick (109 × 600 = 65400
     * is still below 65536).
     */
    public static void tick(int dt) {
        for (int i = 0; i < POOL_SIZE; i++) {
            if (pool[i].state == STATE_IDLE) {
                continue;
            }
            DamageText text = pool[i];
            // Growth happens in every active state, including hold and fade-out.
            text.timer += 200;

            switch (text.state) {
                case STATE_FADE_IN:
                    text.volume += 2000;
                    if (text.volume >= VALUE_FULL) {
                        text.volume = VALUE_FULL;
                        text.state = STATE_HOLD;
                        text.holdTime = 500;
                    }
                    break;

                case STATE_HOLD:
                    text.holdTime -= 4;
                    if (text.holdTime <= 0) {
                        text.holdTime = 0;
                        text.state = STATE_FADE_OUT;
                    }
                    break;

                case STATE_FADE_OUT:
                    text.volume -= 600;
                    if (text.volume <= 0) {
                        text.volume = 0;
                        text.state = STATE_IDLE;
                    }
                    break;
            }
        }
    }

    /**
     * When every slot is active, nothing is spawned and the value is dropped.
     */
    public static void spawn(int x, int y, int value) {
        for (int i = 0; i < POOL_SIZE; i++) {
            if (pool[i].state == STATE_IDLE) {
                DamageText text = pool[i];
                text.volume = 0;
                text.state = STATE_FADE_IN;
                text.x = x;
                text.y = y;
                text.digitCount = 0;
                text.timer = 32768;

                // 347 gives digits 7,4,3 with count 3. 0 gives one digit 0. 123456 keeps only
                // 6,5,4,3,2.
                for (int d = 0; d < 5; d++) {
                    text.digitCount++;
                    text.digits[d] = (byte) (value % 10);
                    value /= 10;
                    if (value == 0) {
                        break;
                    }
                }
                break;
            }
        }
    }

    public static void render(RenderContext textures) {
        for (int i = 0; i < POOL_SIZE; i++) {
            if (pool[i].state == STATE_IDLE) {
                continue;
            }
            DamageText text = pool[i];
            if (text.state == STATE_IDLE || text.digitCount <= 0) {
                continue;
            }

            // A sprite width of 10 at timer 32768 gives a gap of 5.
            int charGap = TextureManager.getSpriteWidth(SPRITE_BASE) * text.timer >> 16;
            // Shifts the start right by half the row width so the number is centred on the
            // returned x. With 3 digits and gap 5, the digits land at +5, 0 and -5. Because startX
            // moves left, the most significant digit ends up leftmost.
            int startX = textures.loadTexture(text.x)
                         + ((text.digitCount - 1) * charGap >> 1);
            int renderY = textures.getTextureOffset(text.y);

            for (int d = 0; d < text.digitCount; d++) {
                int frameIndex = text.digits[d] + SPRITE_BASE;
                int flags = 0;
                // Volume 65536 gives alpha 255, and 32768 gives 127.
                int alpha = text.volume * 255 >> 16;
                int scale = text.timer;

                TextureManager.drawSprite(frameIndex, startX, renderY, flags, alpha, scale);
                startX -= charGap;
            }
        }
    }

    public static void releasePool() {
        for (int i = 0; i < POOL_SIZE; i++) {
            pool[i] = null;
        }
        pool = null;
    }

    /**
     * Only the state is reset. spawn rewrites every field a new text uses.
     */
    public static void deactivateAll() {
        for (int i = 0; i < POOL_SIZE; i++) {
            pool[i].state = STATE_IDLE;
        }
    }
}
