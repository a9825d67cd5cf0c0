/*
 * Removes a given view from the activity layout on the UI thread and lowers viewCount, keeping the
 * index that RemoveLastViewTask uses aligned.
 */
package dk.torlatro.android;

import android.view.View;

/**
 * Removing a <code>View</code> object.
 */
final class RemoveViewTask implements Runnable {

	private View view;

	RemoveViewTask( View v ) {
		this.view = v;
	}

	@Override
	public final void run() {
		PMActivity.instance.viewCount--;
		PMActivity.instance.layout.removeView( view );
	}
}
