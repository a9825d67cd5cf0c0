package com.elmelia.client.android;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Puts the view in the error state (-1) and hands the error to the view's listener.
 */
final class ErrorHandler implements MediaPlayer.OnErrorListener {

	private final VideoView view;

	ErrorHandler(VideoView view) {
		this.view = view;
	}

	@Override
	public final boolean onError(MediaPlayer player, int what, int extra) {
		Log.d(view.TAG, "Error: " + what + "," + extra);
		view.playerState = -1;
		view.targetState = -1;
		// With no listener the error counts as handled (true), so the player does not go on to
		// call its completion listener.
		return view.errorListener == null || view.errorListener.onError(player, what, extra);
	}
}
