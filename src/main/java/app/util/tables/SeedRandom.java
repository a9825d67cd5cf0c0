package app.util.tables;

public final class SeedRandom
{
    public static long seed = 0L;

    // 48-bit linear congruential step, top 8 bits returned.
    public static final int nextByte()
    {
        // Keeps the seed within 48 bits after each multiply-and-add step.
        seed = seed * 25214903917L + 11L & 281474976710655L;
        return (int)(seed >>> 40);
    }

    // 48-bit linear congruential step, top 16 bits returned.
    public static final int nextWord()
    {
        seed = seed * 25214903917L + 11L & 281474976710655L;
        return (int)(seed >>> 32);
    }
}
