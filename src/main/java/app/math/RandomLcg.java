package app.math;

/** Deterministic 48-bit linear congruential generator. Seed via {@link #seed}. */
public final class RandomLcg {
	public static long seed;

	public static final int nextByte() {
		// Same multiplier, increment and 48-bit mask as java.util.Random.
		seed = (seed * 0x5DEECE66DL + 0xBL) & 0xFFFFFFFFFFFFL;
		// Top 8 of the 48 bits, a value from 0 to 255.
		return (int) (seed >>> 0x28);
	}

	public static final int nextShort() {
		seed = (seed * 0x5DEECE66DL + 0xBL) & 0xFFFFFFFFFFFFL;
		// Top 16 bits, a value from 0 to 65535.
		return (int) (seed >>> 0x20);
	}
}
