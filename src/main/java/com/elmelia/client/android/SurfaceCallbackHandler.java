package com.elmelia.client.android;

import android.view.SurfaceHolder;

/**
 * Opens the video once the view's surface exists, and releases the player when it goes.
 */
final class SurfaceCallbackHandler implements SurfaceHolder.Callback {

	private final VideoView view;

	SurfaceCallbackHandler(VideoView view) {
		this.view = view;
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		// Stored before openVideo runs, so opening can use the new surface.
		view.surfaceHolder = holder;
		view.openVideo();
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared first, so no destroyed surface is kept while the player is released.
		view.surfaceHolder = null;
		view.release();
	}
}
