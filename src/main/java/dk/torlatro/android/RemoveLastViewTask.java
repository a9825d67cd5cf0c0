/*
 * Lowers viewCount, then removes the layout child at that new index, which is the most recently
 * added view, on the UI thread.
 */
package dk.torlatro.android;

/**
 * Removing the last added <code>View</code>.
 */
final class RemoveLastViewTask implements Runnable {

	@Override
	public final void run() {
		PMActivity.instance.viewCount--;
		PMActivity.instance.layout.removeViewAt( PMActivity.instance.viewCount );
	}
}
