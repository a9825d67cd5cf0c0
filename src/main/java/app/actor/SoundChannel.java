package app.actor;

import app.render.sprite.SpriteManager;

/**
 * Pool of floating number popups, each drawn as a row of digit sprites
 * that fades in, holds and fades out.
 */
public final class SoundChannel {
    /**
     * Fixed pool of 16 popups. State 0 is free, 1 is fading in, 2 is holding, and 3 is fading out.
     */
    private static SoundChannel[] channels;
    private int state;
    private int volume;
    private int level;
    private int holdTime;
    private int frequency;
    private int pan;
    /**
     * Digits are stored least significant first. Only the first digitCount entries are valid.
     */
    private byte[] digits = new byte[5];
    private int digitCount = 0;

    /**
     * Creates the fixed pool of 16 popups.
     */
    public static void initChannels() {
        SoundChannel.channels = new SoundChannel[16];
        for (int i = 0; i < 16; ++i) {
            SoundChannel.channels[i] = new SoundChannel();
        }
    }

    /**
     * Advances all active popups by one step; the argument is not used.
     */
    public static void updateChannels(int elapsedTicks) {
        for (int i = 0; i < 16; ++i) {
            if (SoundChannel.channels[i].state != 0) {
                final SoundChannel channel = SoundChannel.channels[i];
                // The scale grows by 200 per step from 32768, which is half size. After 100 steps
                // it is 52768.
                channel.level += 200;
                switch (channel.state) {
                    case 1:
                        // Fading in takes 33 steps: 32 * 2000 = 64000, and the 33rd step clamps
                        // the value to 65536.
                        channel.volume += 2000;
                        if (channel.volume >= 65536) {
                            channel.volume = 65536;
                            channel.state = 2;
                            channel.holdTime = 500;
                            break;
                        }
                        break;
                    case 2:
                        // Holding lasts 125 steps, since 500 / 4 = 125.
                        channel.holdTime -= 4;
                        if (channel.holdTime <= 0) {
                            channel.holdTime = 0;
                            channel.state = 3;
                            break;
                        }
                        break;
                    case 3:
                        // Fading out takes 110 steps, because 65536 / 600 rounds up to 110. The
                        // popup is then freed.
                        channel.volume -= 600;
                        if (channel.volume <= 0) {
                            channel.volume = 0;
                            channel.state = 0;
                            break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Plays a popup indicator at the specified position displaying
     * the given numeric score value. The score is decomposed into individual
     * digits for rendering with the number sprite set.
     */
    public static void play(int x, int y, int value) {
        int nextValue = value;
        // The first free slot is taken. When all 16 are busy, the popup is silently dropped.
        for (int i = 0; i < 16; ++i) {
            if (SoundChannel.channels[i].state == 0) {
                final SoundChannel ch = SoundChannel.channels[i];
                ch.volume = 0;
                ch.state = 1;
                ch.frequency = x;
                ch.pan = y;
                ch.digitCount = 0;
                ch.level = 32768;
                // At most five digits are kept, the five lowest. So 123456 shows as 23456, and 0
                // still shows one digit.
                for (int j = 0; j < 5; ++j) {
                    ++ch.digitCount;
                    ch.digits[j] = (byte) (nextValue % 10);
                    nextValue /= 10;
                    if (nextValue == 0) {
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Draws all active popups.
     */
    public static void render(Camera cam) {
        for (int i = 0; i < 16; ++i) {
            if (SoundChannel.channels[i].state != 0) {
                final SoundChannel channel = SoundChannel.channels[i];
                if (channel.state != 0 && channel.digitCount > 0) {
                    // x0 is the digit width at the current scale, with 65536 meaning full size.
                    int x0 = SpriteManager.getSpriteWidth(346) * channel.level >> 16;
                    // Drawing starts at the rightmost digit, half the row's width right of center,
                    // and steps left. This matches the least-significant-first order of digits.
                    int x = (x0 * (channel.digitCount - 1) >> 1) + cam.toScreenX(channel.frequency);
                    final int y = cam.toScreenY(channel.pan);
                    for (int j = 0; j < channel.digitCount; ++j) {
                        // Alpha maps volume 0 to 65536 onto 0 to 255.
                        SpriteManager.drawSprite(channel.digits[j] + 346, x, y, 0, channel.volume * 255 >> 16, channel.level);
                        x -= x0;
                    }
                }
            }
        }
    }

    /**
     * Releases all popups and clears the pool array.
     */
    public static void releaseChannels() {
        // After this, every other method fails until initChannels runs again.
        for (int i = 0; i < 16; ++i) {
            SoundChannel.channels[i] = null;
        }
        SoundChannel.channels = null;
    }

    /**
     * Deactivates all popups immediately.
     */
    public static void stopAll() {
        for (int i = 0; i < 16; ++i) {
            SoundChannel.channels[i].state = 0;
        }
    }
}
