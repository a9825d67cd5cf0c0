/*
 * Runs on the UI thread once a polled ad is available: it closes the waiting dialog and starts
 * showing the ad.
 */
package com.elmelia.client.android;

final class AdCheckSuccessRunnable implements Runnable {

     private AdCheckTask task;

     AdCheckSuccessRunnable(AdCheckTask task) {
        this.task = task;
     }

    public final void run() {
        // The dialog is closed before showAd so the progress box does not sit over the player
        // being built.
        task.adPlayer.controller.hideDialog(7);
        task.adPlayer.showAd();
    }
}
