/*
 * Draws pseudo-random numbers from one shared 48-bit linear congruential state.
 */
package app.tables2;

public final class LcgRandom {

    public static long seed = 0L;

    public static final int nextByte() {
        seed = ((25214903917L * seed) + 11) & 0xFFFFFFFFFFFFL;
        // Returns the top 8 of 48 bits (0-255); from seed 0 the state becomes 11, giving 0.
        return (int)(seed >>> 40);
    }

    public static final int nextShort() {
        seed = ((25214903917L * seed) + 11) & 0xFFFFFFFFFFFFL;
        return (int)(seed >>> 32);
    }

}
