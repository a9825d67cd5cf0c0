package e.a.a.a.timing;

/** Static millisecond stopwatch based on {@link System#currentTimeMillis()}. */
public final class Stopwatch {

    /**
     * Wall-clock based, so changing the system clock shifts every elapsed value.
     */
    private static long startMillis = System.currentTimeMillis();

    /** Returns elapsed milliseconds since the static class was loaded. */
    public static long elapsedMillis() {
        return System.currentTimeMillis() - startMillis;
    }
}
