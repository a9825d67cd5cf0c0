package app.engine;

import android.os.SystemClock;

/** Millisecond clock measured from class initialization. */
public final class ElapsedClock
{
	private static long startMillis;
	
	static
	{	
		// Uses the monotonic clock, so changes to the system clock do not shift the elapsed value.
		startMillis = SystemClock.elapsedRealtime();
	}
	
	public static long elapsedMillis()
	{
		return SystemClock.elapsedRealtime() - startMillis;
	}
}
