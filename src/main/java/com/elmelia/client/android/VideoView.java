/*
 * Wraps a MediaPlayer in a SurfaceView and exposes the MediaPlayerControl operations. A player is
 * created only when both a surface holder and a source (URI or file descriptor) exist; otherwise
 * the source is only stored. playerState records what the player is doing, with -1 after a failed
 * open, 0 when idle, 1 right after prepareAsync, 3 after start and 4 after pause. targetState
 * records what callers asked for. Start, pause, seek and the position queries touch the player
 * only in a playback state, meaning a live player whose state is not -1, 0 or 1. Outside such a
 * state, start, pause and seek only record the request.
 */
package com.elmelia.client.android;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import java.io.FileDescriptor;
import java.io.IOException;

final class VideoView extends SurfaceView implements
		MediaController.MediaPlayerControl {
	String TAG = "VVidView";
	int videoWidth;
	int videoHeight;
	int surfaceFlags;
	int playbackFlags;

	// playback states
	int playerState = 0;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;

	// playerState is this view's current state.
	// targetState is the state that a method caller intends to reach.
	// For instance, regardless of the current state,
	// calling pause() intends to bring the object to a target state
	// of STATE_PAUSED.
	int targetState = 0;

	// settable by the client
	private Uri videoUri;
	private FileDescriptor videoFileDescriptor;
	private int cachedDuration;

	// All the stuff we need for playing and showing a video
	SurfaceHolder surfaceHolder = null;
	MediaPlayer mediaPlayer = null;
	int bufferPercentage;
	MediaPlayer.OnCompletionListener completionListener;
	MediaPlayer.OnPreparedListener preparedListener;
	MediaPlayer.OnErrorListener errorListener;
	int pendingSeekPosition;
	boolean canPauseFlag;
	boolean canSeekForwardFlag;
	private Context context;
	private MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new VideoSizeChangedHandler(this);

	private MediaPlayer.OnPreparedListener internalPreparedListener = new PreparedHandler(
			this);
	private MediaPlayer.OnCompletionListener internalCompletionListener = new CompletionHandler(
			this);

	private MediaPlayer.OnErrorListener internalErrorListener = new ErrorHandler(this);

	private MediaPlayer.OnInfoListener internalInfoListener = new InfoHandler(this);
	private MediaPlayer.OnBufferingUpdateListener internalBufferingListener = new BufferingUpdateHandler(
			this);
	private SurfaceHolder.Callback internalSurfaceCallback = new SurfaceCallbackHandler(this);

	public VideoView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Starts from the video size as bounded by the measure specs, then shrinks one side to
		// keep the aspect ratio: for a 640x360 video in 1000x1000, 640*1000 exceeds 1000*360, so
		// the height becomes 1000*360/640 = 562.
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);

		// keep the video's aspect ratio
		if (videoWidth > 0 && videoHeight > 0) {
			if (videoWidth * height > width * videoHeight) {
				height = width * videoHeight / videoWidth;
			} else if (videoWidth * height < width * videoHeight) {
				width = height * videoWidth / videoHeight;
			}
		}
		setMeasuredDimension(width, height);
	}

	private void initView() {
		videoWidth = 0;
		videoHeight = 0;
		getHolder().addCallback(internalSurfaceCallback);
		// The push-buffers surface type lets the MediaPlayer draw directly into the surface.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		playerState = 0;
		targetState = 0;
	}

	public final void setVideoURI(Uri uri) {
		// A pending seek from an earlier source is dropped so it is not applied to the new one.
		pendingSeekPosition = 0;
		videoUri = uri;
		openVideo();
		requestLayout();
		invalidate();
	}

	public final void setVideoFileDescriptor(FileDescriptor fd) {
		pendingSeekPosition = 0;
		videoFileDescriptor = fd;
		openVideo();
		requestLayout();
		invalidate();
	}

	public final void release() {
		// reset the media player to idle state
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			playerState = 0;
			targetState = 0;
		}
	}

	final void openVideo() {
		if (surfaceHolder == null) {
			// if there isn't a surface holder, show black screen
			return;
		}

		// With both a URI and a descriptor set, the URI wins in setDataSource below.
		if (videoUri == null && videoFileDescriptor == null) {
			// if there isn't a URI to play, stop
			return;
		}

		// Broadcasts the standard music-service pause command so other audio stops before the ad
		// plays.
		Intent pauseMusicIntent = new Intent("com.android.music.musicservicecommand");
		pauseMusicIntent.putExtra("command", "pause");
		context.sendBroadcast(pauseMusicIntent);

		// Passing false keeps targetState, so a start requested before the player existed is still
		// recorded.
		releasePlayer(false);
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.reset();
			mediaPlayer.setOnPreparedListener(internalPreparedListener);
			mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
			// Reset so getDuration queries the new player instead of returning the old length.
			cachedDuration = -1;
			mediaPlayer.setOnCompletionListener(internalCompletionListener);
			mediaPlayer.setOnErrorListener(internalErrorListener);
			mediaPlayer.setOnInfoListener(internalInfoListener);

			bufferPercentage = 0;
			mediaPlayer.setOnBufferingUpdateListener(internalBufferingListener);
			if (videoUri != null) {
				mediaPlayer.setDataSource(context, videoUri);
			} else {
				mediaPlayer.setDataSource(videoFileDescriptor);
			}
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setScreenOnWhilePlaying(true);
			mediaPlayer.prepareAsync();
			// State 1 marks the preparation as in progress. Until it changes, isInPlaybackState is
			// false, and start or seek only record the request.
			playerState = 1;
		} catch (IOException e) {
			Log.w(TAG, "Unable to open content: u=" + videoUri + ", f="
					+ videoFileDescriptor, e);
			// Both states are set to -1 and the internal error handler is called directly. The
			// player created above may still be stored in mediaPlayer.
			playerState = -1;
			this.targetState = -1;
			internalErrorListener.onError(mediaPlayer,
					MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Unable to open content: u=" + videoUri + ", f="
					+ videoFileDescriptor, e);
			playerState = -1;
			this.targetState = -1;
			internalErrorListener.onError(mediaPlayer,
					MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
	}

	public final void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		preparedListener = l;
	}

	public final void setOnCompletionListener(
			MediaPlayer.OnCompletionListener l) {
		completionListener = l;
	}

	public final void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		errorListener = l;
	}

	private void releasePlayer(boolean clearTargetState) {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			playerState = 0;
			if (clearTargetState) {
				targetState = 0;
			}
		}
	}

	/**
	 * Returns false, so the view itself never consumes touches. Toggling comes from the touch
	 * listener that EnableSkipRunnable installs.
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public final boolean onTrackballEvent(MotionEvent event) {
		return false;
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void start() {
		if (isInPlaybackState()) {
			mediaPlayer.start();
			playerState = STATE_PLAYING;
		}
		// The target is recorded even when the player is not ready, so the requested state is
		// kept.
		targetState = STATE_PLAYING;
	}

	@Override
	public final void pause() {
		if (isInPlaybackState()) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				playerState = STATE_PAUSED;
			}
		}
		// Recorded even when nothing was playing, so the last request is always kept as the
		// target.
		targetState = STATE_PAUSED;
	}

	@Override
	public final int getDuration() {
		if (isInPlaybackState()) {
			// Only a positive length is cached: a player that reports 0 or less is asked again on
			// the next call.
			if (cachedDuration > 0) {
				return cachedDuration;
			}
			cachedDuration = mediaPlayer.getDuration();
			return cachedDuration;
		}
		// Outside playback the cache is cleared and -1 is returned.
		cachedDuration = -1;
		return cachedDuration;
	}

	@Override
	public final int getCurrentPosition() {
		if (isInPlaybackState()) {
			return mediaPlayer.getCurrentPosition();
		}
		// Callers such as AdPlayer.sendTrackingEvents therefore see 0 before the video is
		// playable.
		return 0;
	}

	@Override
	public final void seekTo(int msec) {
		if (isInPlaybackState()) {
			mediaPlayer.seekTo(msec);
			pendingSeekPosition = 0;
		} else {
			// Kept for later when the player is not ready. Both setVideoURI and
			// setVideoFileDescriptor clear it.
			pendingSeekPosition = msec;
		}
	}

	@Override
	public final boolean isPlaying() {
		return isInPlaybackState() && mediaPlayer.isPlaying();
	}

	@Override
	public final int getBufferPercentage() {
		if (mediaPlayer != null) {
			return bufferPercentage;
		}
		return 0;
	}

	private boolean isInPlaybackState() {
		// States -1, 0 and 1 are excluded, so any other value with a live player counts as a
		// playback state.
		return (mediaPlayer != null) && (playerState != -1)
				&& (playerState != 0) && (playerState != 1);
	}

	@Override
	public final int getAudioSessionId() {
		return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
	}

	@Override
	public final boolean canPause() {
		return this.canPauseFlag;
	}

	@Override
	public final boolean canSeekBackward() {
		// Always false, whatever the player supports.
		return false;
	}

	@Override
	public final boolean canSeekForward() {
		return this.canSeekForwardFlag;
	}
}
