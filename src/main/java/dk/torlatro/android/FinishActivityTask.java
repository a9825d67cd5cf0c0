package dk.torlatro.android;

/**
 * Finishing an activity by Runnable.
 */
final class FinishActivityTask implements Runnable {

	@Override
	public final void run() {
		// instance is cleared in onDestroy, which can happen before this runs.
		if ( PMActivity.instance != null ) {
			PMActivity.instance.finish();
		}
	}
}
