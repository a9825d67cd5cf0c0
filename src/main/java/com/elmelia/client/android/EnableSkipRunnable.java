/*
 * Runs on the UI thread once the skip delay has passed. It lets the video be toggled by touch and
 * turns the skip button into a working "Skip" button. The click handler does the same three steps
 * as the back key in AdPlayer.onKeyDown when skipping is allowed: handle event 1, send the skip
 * tracking URLs, and pause the video.
 */
package com.elmelia.client.android;

import android.view.View;
import android.widget.Button;

final class EnableSkipRunnable implements Runnable {
    final SkipButtonTask skipButtonTask;
    private final View.OnTouchListener listener;

    EnableSkipRunnable(SkipButtonTask skipButtonTask, View.OnTouchListener listener) {
        this.skipButtonTask = skipButtonTask;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Touch toggling is only enabled from this point on, not while the skip button is still
        // locked.
        this.skipButtonTask.adPlayer.videoView.setOnTouchListener(this.listener);
        ((Button) this.skipButtonTask.adPlayer.viewsByName.get("bSkip")).setText("Skip");
        ((Button) this.skipButtonTask.adPlayer.viewsByName.get("bSkip")).setClickable(true);
        ((Button) this.skipButtonTask.adPlayer.viewsByName.get("bSkip"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        skipButtonTask.adPlayer.controller.handleEvent(1);
                        AdPlayer.sendTrackingEvents(skipButtonTask.adPlayer.adContent, skipButtonTask.adPlayer.videoView,
                                AdLog.TrackingEvent.tsk);
                        // pauseVideo posts to the UI thread, so the pause happens after this click
                        // handler returns.
                        skipButtonTask.adPlayer.pauseVideo();
                    }
                });
    }
}
