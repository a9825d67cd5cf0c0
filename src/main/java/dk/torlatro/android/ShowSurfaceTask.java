package dk.torlatro.android;

import android.view.View;

/**
 * Showing the GL surface as Runnable.
 */
final class ShowSurfaceTask implements Runnable {

	@Override
	public final void run() {
		// Run when the last pause reason is cleared, undoing HideSurfaceTask.
		PMActivity.instance.surface.setVisibility( View.VISIBLE );
	}
}
