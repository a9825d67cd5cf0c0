package com.elmelia.client.android;

import android.media.MediaPlayer;

/**
 * Marks the clip played to its end (state 5) and tells the view's listener.
 */
final class CompletionHandler implements MediaPlayer.OnCompletionListener {

	private final VideoView view;

	CompletionHandler(VideoView view) {
		this.view = view;
	}

	@Override
	public final void onCompletion(MediaPlayer player) {
		view.playerState = 5;
		// The target is set to 5 as well, so PreparedHandler, which starts only at target 3, will
		// not restart playback.
		view.targetState = 5;
		if (view.completionListener != null) {
			view.completionListener.onCompletion(player);
		}
	}
}
