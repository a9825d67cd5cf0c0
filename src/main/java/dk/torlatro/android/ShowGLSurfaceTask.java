package dk.torlatro.android;

/**
 * Adding surface to the ROOT layout as Runnable.
 */
final class ShowGLSurfaceTask implements Runnable {

	@Override
	public final void run() {
		// Counts as a pushed view. The surface must not already have a parent.
		PMActivity.instance.addViewToLayout( PMActivity.instance.surface );
	}
}
