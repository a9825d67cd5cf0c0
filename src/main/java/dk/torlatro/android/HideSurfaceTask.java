package dk.torlatro.android;

import android.view.View;

/**
 * Hiding the GL surface as Runnable.
 */
final class HideSurfaceTask implements Runnable {

	@Override
	public final void run() {
		// INVISIBLE keeps the layout space, unlike GONE. Run when a pause reason is stored.
		PMActivity.instance.surface.setVisibility( View.INVISIBLE );
	}
}
