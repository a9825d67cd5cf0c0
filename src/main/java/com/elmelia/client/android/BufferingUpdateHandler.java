/*
 * Copies each buffering percentage from the media player into the view's bufferPercentage field,
 * so the field always holds the latest one reported.
 */
package com.elmelia.client.android;

import android.media.MediaPlayer;

/**
 * Keeps the buffered percentage that getBufferPercentage() reports.
 */
final class BufferingUpdateHandler implements MediaPlayer.OnBufferingUpdateListener {

	private final VideoView view;

	BufferingUpdateHandler(VideoView view) {
		this.view = view;
	}

	@Override
	public final void onBufferingUpdate(MediaPlayer player, int percent) {
		// The value is stored as given, with no range check.
		view.bufferPercentage = percent;
	}
}
