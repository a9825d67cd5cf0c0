/*
 * Gives up on waiting for an ad once enough failed checks add up, and otherwise schedules the next
 * check with the same delay.
 */
package com.elmelia.client.android;

final class AdCheckRetryRunnable implements Runnable {

    private AdCheckTask task;
    private final long delay;

    AdCheckRetryRunnable(AdCheckTask task, long delay) {
        this.task = task;
        this.delay = delay;
    }

    @Override
    public final void run() {
        // give up once no ad has arrived within 2000 ms in total
        task.adPlayer.elapsedTime += this.delay;
        if (task.adPlayer.elapsedTime > 2000) {
            task.adPlayer.controller.hideDialog(7);
            task.adPlayer.controller.handleEvent(5);
        } else {
            task.adPlayer.scheduleAdCheck(delay);
        }
    }
}
