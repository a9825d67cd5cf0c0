package dk.torlatro.android;

import android.view.View;

/**
 * Adding a <code>View</code> to the ROOT
 * layout as a <code>Runnable</code>.
 */
final class AddViewTask implements Runnable {

	private View view;

	AddViewTask( View v ) {
		this.view = v;
	}

	@Override
	public final void run() {
		// Goes through addViewToLayout so that viewCount stays in step with the layout.
		PMActivity.instance.addViewToLayout( view );
	}
}
