package app.tables;

public final class LcgRandom {
    public static long seed = 0;

    /**
     * Returns a selection from a Linear Congruential Generator...<br>
     * The formula for this is X(n + 1) = (a*Xn + c) mod 2^48<br>
     */
    public static final int nextByte() {
        // One LCG step with a 48-bit mask; the shared static seed makes the sequence repeatable
        // from a given start.
        seed = (seed * 25214903917L + 11L) & 0xffffffffffffL;
        // Top 8 of the 48 bits, range 0 to 255.
        return (int) (seed >>> 40);
    }

    public static final int nextShort() {
        seed = (seed * 25214903917L + 11L) & 0xffffffffffffL;
        // Top 16 of the 48 bits, range 0 to 65535.
        return (int) (seed >>> 32);
    }
}
