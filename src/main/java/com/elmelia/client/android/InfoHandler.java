package com.elmelia.client.android;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Logs the player's info events; none of them changes the view.
 */
final class InfoHandler implements MediaPlayer.OnInfoListener {

	private final VideoView view;

	InfoHandler(VideoView view) {
		this.view = view;
	}

	@Override
	public final boolean onInfo(MediaPlayer player, int what, int extra) {
		Log.v(view.TAG, "Info: " + what + "," + extra);
		// Returning false leaves every info event unhandled, whatever its code.
		return false;
	}
}
