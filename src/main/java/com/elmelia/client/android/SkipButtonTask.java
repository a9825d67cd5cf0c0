/*
 * Timer task scheduled by showAd after the skip delay. It posts EnableSkipRunnable to the UI
 * thread, together with the touch listener it holds, and only logs an exception if posting fails.
 */
package com.elmelia.client.android;

import android.view.View;

import java.util.TimerTask;

final class SkipButtonTask extends TimerTask {
    /**
     * Read by EnableSkipRunnable to reach the views and the controller.
     */
    final AdPlayer adPlayer;

    // touch listener installed on the video once skipping is allowed
    private final View.OnTouchListener listener;

    SkipButtonTask(AdPlayer adPlayer, View.OnTouchListener listener) {
        this.adPlayer = adPlayer;
        this.listener = listener;
    }

    @Override
    public final void run() {
        try {

             adPlayer.activity.runOnUiThread(new EnableSkipRunnable(this, listener));

        } catch (Exception e) {
            AdLog.Logger.info(this, "caught expception:" + e.toString());
        }
    }
}
