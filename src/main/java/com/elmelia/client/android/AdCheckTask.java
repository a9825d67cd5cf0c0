/*
 * Checks once for an ad on a timer thread and hands the result to the UI thread. A found ad goes
 * to AdCheckSuccessRunnable. A miss goes to AdCheckRetryRunnable, which adds to the elapsed time
 * and may schedule another one-shot AdCheckTask through AdPlayer.scheduleAdCheck. The content is
 * stored in adPlayer.adContent before the handoff, so the UI-side runnable reads it from there.
 */
package com.elmelia.client.android;

import java.util.TimerTask;

// polls the controller for an ad that has become available
final class AdCheckTask extends TimerTask {

    final AdPlayer adPlayer;
    private final long delay;

    AdCheckTask(AdPlayer adPlayer, long delay) {
        this.adPlayer = adPlayer;
        this.delay = delay;
    }

    @Override
    public final void run() {
        // Called on the timer thread, not the UI thread.
        adPlayer.adContent = adPlayer.controller.getAd();
        if (adPlayer.adContent != null) {
            try {
                // If posting to the UI thread throws, the activity is finished.
                adPlayer.activity.runOnUiThread(new AdCheckSuccessRunnable(this));
            } catch (Exception e) {
                AdLog.Logger.info(this, "caught expception:" + e.toString());
                adPlayer.activity.finish();
            }
        } else {
            try {
                // The same delay is passed on, so every retry waits as long as the first check
                // did.
                adPlayer.activity.runOnUiThread(new AdCheckRetryRunnable(this, delay));
            } catch (Exception e) {
                AdLog.Logger.info(this, "caught expception:" + e.toString());
                adPlayer.controller.activity.finish();
            }
        }
    }
};
