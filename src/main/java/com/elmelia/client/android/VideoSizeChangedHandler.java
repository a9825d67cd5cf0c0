package com.elmelia.client.android;

import android.media.MediaPlayer;

/**
 * Takes the clip's size once the player knows it, so that onMeasure keeps its aspect ratio.
 */
final class VideoSizeChangedHandler implements MediaPlayer.OnVideoSizeChangedListener {

	private final VideoView view;

	VideoSizeChangedHandler(VideoView view) {
		this.view = view;
	}

	@Override
	public final void onVideoSizeChanged(MediaPlayer player, int width, int height) {
		view.videoWidth = width;
		view.videoHeight = height;
		// A 0 width or height means the size is not known yet, so the surface keeps its current
		// size.
		if (width != 0 && height != 0) {
			view.getHolder().setFixedSize(width, height);
		}
	}
}
