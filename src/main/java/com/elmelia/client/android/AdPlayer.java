/*
 * Builds and drives the ad screen: a black vertical layout holding a row with a label and a skip
 * button, a video view, and a "Learn more" button. loadAd either shows an available ad at once or,
 * for the preapp type, opens a progress dialog and polls through AdCheckTask until an ad arrives
 * or time runs out. showAd builds the views, starts a timer that later enables skipping, and posts
 * the video setup to the UI thread. The player callbacks clear the preparing flag and start
 * playback on prepare, finish the activity on error, and wait one second after completion before
 * reporting the end. The helper tasks and runnables read and write the package-private fields
 * directly, and their work touching views is posted to the UI thread.
 */
package com.elmelia.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers itself as the controller's listener and as the video view's prepared, completion and
 * error listener. Later it also becomes the touch listener of the video view.
 */
final class AdPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, View.OnTouchListener, AdController.AdControllerListener {

    Activity activity;
    AdController controller;
    VideoView videoView;
    /**
     * Filled by loadAd or AdCheckTask; read by the tracking calls.
     */
    AdData.AdContent adContent;
    /**
     * Keys are the second argument of createButton ("bElmelia", "bSkip", "bLearnMore"), not the
     * button text.
     */
    Map<String, View> viewsByName = new HashMap<String, View>();
    /**
     * Milliseconds of failed ad checks, summed by AdCheckRetryRunnable.
     */
    long elapsedTime = 0;

    // set while the video is being prepared; keeps playback from being resumed too early
    private final AtomicBoolean preparing = new AtomicBoolean(false);

    /**
     * Opened in startVideo and closed and nulled in release.
     */
    private FileInputStream fileInput;

    private LinearLayout rootLayout;


    AdPlayer(Activity activity, AdController controller) {
        this.activity = activity;
        this.controller = controller;
        // Registered before any layout is built, so controller callbacks can reach this object
        // from construction on.
        controller.setListener(this);

        rootLayout = new LinearLayout(activity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        rootLayout.setBackgroundColor(0xFF000000);
    }

    /**
     * Builds a styled button and stores it in viewsByName under the given key, replacing any
     * earlier view stored under that key. The button is not added to any layout here.
     */
    private void createButton(String text, String buttonValue, boolean clickable) {
        Button button = new Button(this.activity);
        button.setText(text);
        GradientDrawable normalBackground = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{-1433892728, -1439485133});
        normalBackground.setCornerRadius(10.0F);
        GradientDrawable pressedBackground = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{-13421773, -7829368});
        pressedBackground.setCornerRadius(10.0F);
        StateListDrawable background = new StateListDrawable();
        int[] pressedState = {16842919};
        int[] defaultState = new int[0];
        // The pressed state is added first because a StateListDrawable uses the first entry that
        // matches, and the empty state set matches every state.
        background.addState(pressedState, pressedBackground);
        background.addState(defaultState, normalBackground);
        button.setBackgroundDrawable(background);
        button.setTextSize(15.0F);
        button.setPadding(10, 0, 10, 0);
        button.setTextColor(-1426063361);
        viewsByName.put(buttonValue, button);
        button.setClickable(clickable);
    }

    final void loadAd() {
        adContent = controller.getAd();
        if (adContent != null) {
            showAd();
        } else {
            // Only preapp ads wait for content. For every other type a missing ad goes straight to
            // handleEvent(5).
            if (controller.adType == AdType.preapp) {
                controller.activity.showDialog(7);
                // The first check runs 300 ms later. Retries reuse that delay until
                // AdCheckRetryRunnable's total passes its limit.
                scheduleAdCheck(300);
                return;
            }
            controller.handleEvent(5);
        }
    }

    final void showAd() {
        // The skip button starts with this text, and it is not clickable. EnableSkipRunnable later
        // replaces the text with "Skip".
        String buttonValue = controller.adType == AdType.preapp ? "Loading app ..." : "";
        createButton("Ads by ExampleAds", "bElmelia", false);
        // onKeyDown reads this button's clickable flag to decide whether back acts as skip.
        createButton(buttonValue, "bSkip", false);
        createButton("Learn more", "bLearnMore", true);
        ((Button) viewsByName.get("bLearnMore")).setOnClickListener(new View.OnClickListener() {

            public final void onClick(View view) {
                // The tracking URLs are sent before the event is handled, while the video view
                // still reports its position.
                sendTrackingEvents(adContent, videoView, AdLog.TrackingEvent.tcl);
                controller.handleEvent(2);
            }
        });
        new LinearLayout(this.activity).setOrientation(LinearLayout.HORIZONTAL);
        TableLayout tableLayout = new TableLayout(this.activity);
        // Stretching all columns lets the label and the skip button share the row width.
        tableLayout.setStretchAllColumns(true);
        tableLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TableRow tableRow = new TableRow(this.activity);
        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.addView(this.viewsByName.get("bElmelia"));
        tableRow.addView(this.viewsByName.get("bSkip"));
        tableLayout.addView(tableRow);
        rootLayout.addView(tableLayout);

        this.videoView = new VideoView(this.activity);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, 10);
        layoutParams.setMargins(1, 2, 1, 2);
        layoutParams.weight = 1.0F;
        this.videoView.setLayoutParams(layoutParams);
        this.videoView.setOnPreparedListener(this);
        this.videoView.setOnCompletionListener(this);
        this.videoView.setOnErrorListener(this);

        rootLayout.addView(this.videoView);
        rootLayout.addView(viewsByName.get("bLearnMore"));        
        // The delay is in milliseconds: for example, a skipAfterSeconds of 5 enables skipping
        // after 5000 ms. This object is both the player and the touch listener that SkipButtonTask
        // passes on.
        new Timer("ChangeSkipButton", true).schedule(new SkipButtonTask(this, this), 1000 * AdLog.skipAfterSeconds.get());
        AdLog.Logger.debug(this, "Allow skip after " + 1000 * AdLog.skipAfterSeconds.get() + "ms.");
        // startVideo returns true as soon as setup has been posted to the UI thread. A failure
        // inside that posted code is only logged.
        if (!this.startVideo()) {
            activity.finish();
        } else {
            controller.handleEvent(4);
        }
    }

    void scheduleAdCheck(long delay) {
        // Each call creates a daemon Timer that runs one AdCheckTask once.
        new Timer("AdCheckTimer", true).schedule(new AdCheckTask(this, delay), delay);
    }

    @Override
    public final void resume() {
        resumeVideo();
    }

    @Override
    public final void pause() {
        pauseVideo();
    }

    private boolean startVideo() {
        // Set before anything is posted, so a resume arriving before onPrepared cannot start an
        // unprepared video.
        preparing.set(true);
        try {
            if (adContent.fileName != null) {
                // A file named in the content takes priority. The url is used only when no stream
                // could be opened.
                fileInput = AdLog.openAdFile(this.activity, adContent.fileName);
            }
            // Without a readable file the url branch below is used; with neither, setup fails.
            if (fileInput == null && adContent.url == null) {
                throw new FileNotFoundException(adContent.fileName);
            }
            // Final copies are captured so the UI-thread runnable sees the values as they were at
            // setup time.
            final FileInputStream input = fileInput;
            final String inputUrl = adContent.url;
            activity.runOnUiThread(new Runnable() {
                public final void run() {
                    try {
                        if (input != null) {
                            AdLog.Logger.info(this, "requested file=" + activity.getFilesDir().getAbsolutePath() + "/" + adContent.fileName);
                            videoView.setVideoFileDescriptor(input.getFD());
                        } else {
                            AdLog.Logger.info(this, "requested url=" + inputUrl);
                            videoView.setVideoURI(Uri.parse(inputUrl));
                        }
                        // Sent right after the source is set. Before playback, VideoView reports
                        // position 0, so the tracked seek time is 0.
                        sendTrackingEvents(adContent, videoView, AdLog.TrackingEvent.tvi);
                    } catch (Exception e1) {
                        AdLog.Logger.info(this, e1.toString());
                    }
                }
            });
            return true;
        } catch (Exception e) {
            AdLog.Logger.info(this, "Error setting up video to run. " + e.toString());
            return false;
        }
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        AdLog.Logger.error(this, "OnError called");
        activity.finish();
        // Returning true reports the error as handled to the MediaPlayer listener contract.
        return true;
    }

    @Override
    public final void onPrepared(MediaPlayer player) {
        AdLog.Logger.verbose(this, "Prepared called");
        // Cleared before resumeVideo, whose posted runnable checks this flag before starting
        // playback.
        preparing.set(false);
        resumeVideo();
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        AdLog.Logger.verbose(this, "Completion called");
        // The end is reported one second after completion, by EndWaitTask on a daemon timer.
        new Timer("WaitForABitAtEnd", true).schedule(new EndWaitTask(this), 1000);        
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean toKeepBack = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MUTE:
                toKeepBack = false;
                break;
            case KeyEvent.KEYCODE_HOME:
                toKeepBack = false;
                activity.finish();
                break;
            case KeyEvent.KEYCODE_BACK:
                if (((Button) viewsByName.get("bSkip")).isClickable()) {
                    // Once skipping is allowed, back does the same as the skip button and returns
                    // false. If skipping is not allowed yet, the case falls through to default and
                    // back is consumed.
                    controller.handleEvent(1);
                    sendTrackingEvents(adContent, videoView,
                            AdLog.TrackingEvent.tsk);
                    toKeepBack = false;
                    pauseVideo();
                    break;
                }
                // back is ignored while skipping is not allowed yet
            default:
                AdLog.Logger.verbose(this, "Ignoring " + event.toString() + "button");
                toKeepBack = true;
                break;
        }
        return toKeepBack;
    }

    @Override
    public final void release() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.release();
        }
        if (fileInput != null) {
            try {
                fileInput.close();
            } catch (Exception e) {
                AdLog.Logger.info(this, "Error while closing the ad's file input stream: " + e);
            }
            fileInput = null;
        }
    }

    @Override
    public final Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
            default:
                dialog = null;
                break;
            case 7:
                dialog = new ProgressDialog(this.activity);
                dialog.setMessage("Loading...");
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                break;
        }
        return dialog;
    }

    final void pauseVideo() {
        // Posted to the UI thread, so timer threads and key handlers can call this.
        activity.runOnUiThread(new Runnable() {
            public final void run() {
                try {
                    if ((videoView != null) && videoView.isPlaying()) {
                        videoView.pause();
                    }
                } catch (Exception e) {
                    AdLog.Logger.info(this, "Caught exception trying to resume video - " + e);
                }
            }
        });
    }

    private void resumeVideo() {
        activity.runOnUiThread(new Runnable() {
            public final void run() {
                try {
                    // While preparing is set this does nothing. onPrepared clears the flag and
                    // calls this method again.
                    if (videoView != null && !videoView.isPlaying() && !preparing.get()) {
                        videoView.start();
                    }
                } catch (Exception e) {
                    AdLog.Logger.verbose(this, "Caught exception trying to resume video - " + e);
                }
            }
        });
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        try {
            activity.runOnUiThread(new Runnable() {
                public final void run() {
                    try {
                        if (videoView.isPlaying()) {
                            videoView.pause();
                        } else {
                            videoView.start();
                        }
                    } catch (Exception e) {
                        AdLog.Logger.verbose(this, "Caught exception trying to respond to touch - " + e);
                    }
                }
            });
        } catch (Exception e) {
            AdLog.Logger.info(this, "caught expception:" + e.toString());
        }
        return false;
    }

    final View getView() {
        return this.rootLayout;
    }

    /**
     * Sends nothing unless the content, its URL map and the list for this event are all present.
     * The position is in whole seconds: 12345 ms gives 12, and a negative value becomes 0. The
     * video view is read only when such a list exists.
     */
    static void sendTrackingEvents(AdData.AdContent adContent, VideoView videoView, AdLog.TrackingEvent trackingEvent) {
        if ((adContent != null) && (adContent.trackingUrls != null)) {
            if (adContent.trackingUrls.get(trackingEvent) == null) {
                return;
            }
            int posn = videoView.getCurrentPosition()/1000;
            if (posn < 0) {
                posn = 0;
            }
            Iterator<String> urlIterator = adContent.trackingUrls.get(trackingEvent)
                    .iterator();
            while (true) {
                if (!urlIterator.hasNext()) {
                    return;
                }
                // Each URL gets the formatted position inserted and is prepared by AdLog, then
                // sent in its own TrackingRequest.
                String url = AdLog.insertSeekTime(urlIterator.next(), AdLog.formatSeconds(posn));
                String preparedUrl = AdLog.prepareUrl(url);
                new TrackingRequest().send(new String[]{preparedUrl});
            }
        }
    }
}
