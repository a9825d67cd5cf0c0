package com.elmelia.client.android;

import android.media.MediaPlayer;

/**
 * Marks the view's player prepared (state 2), tells the view's listener, then acts on a seek or a
 * start that was requested while preparing.
 */
final class PreparedHandler implements MediaPlayer.OnPreparedListener {

	private final VideoView view;

	PreparedHandler(VideoView view) {
		this.view = view;
	}

	@Override
	public final void onPrepared(MediaPlayer player) {
		view.playerState = 2;
		view.canPauseFlag = true;
		view.canSeekForwardFlag = true;
		view.videoWidth = player.getVideoWidth();
		view.videoHeight = player.getVideoHeight();
		if (view.preparedListener != null) {
			view.preparedListener.onPrepared(player);
		}
		// A seek requested before the player was ready is applied now; 0 counts as no seek
		// pending.
		if (view.pendingSeekPosition != 0) {
			view.seekTo(view.pendingSeekPosition);
		}
		// isPlaying() stops a second start if the listener has already started playback.
		if (view.targetState == 3 && !view.isPlaying()) {
			view.start();
		}
	}
}
