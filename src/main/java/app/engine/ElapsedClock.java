package app.engine;

/** Millisecond clock measured from class initialization. */
public final class ElapsedClock
{
	private static long startMillis;
	
	static
	{	
		// Uses wall-clock time, so changes to the system clock shift the elapsed value.
		startMillis = System.currentTimeMillis();
	}
	
	public static long elapsedMillis()
	{
		return System.currentTimeMillis() - startMillis;
	}
}
