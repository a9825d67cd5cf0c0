package app.util2;

public final class SeedRandom {

    public static long seed;

    // 48-bit linear congruential step, top 8 bits
    public static final int nextByte() {
        // Keeps the seed at 48 bits, so the shift by 40 leaves a value from 0 to 255.
        return (int) ((seed = seed * 25214903917L + 11L & 0xffffffffffffL) >>> 40);
    }

    // 48-bit linear congruential step, top 16 bits
    public static final int nextShort() {
        // Same step as nextByte; the shift by 32 leaves a value from 0 to 65535.
        return (int) ((seed = seed * 25214903917L + 11L & 0xffffffffffffL) >>> 32);
    }
}
