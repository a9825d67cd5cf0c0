/*
 * Reports the end of the ad on the UI thread: it hands event 3 to the controller, then sends the
 * URLs for the end tracking event.
 */
package com.elmelia.client.android;

final class EndWaitRunnable implements Runnable{

	private EndWaitTask task;
	
	EndWaitRunnable(EndWaitTask task)
	{
		this.task = task;
	}
	
	@Override
    public final void run() {
        task.adPlayer.controller.handleEvent(3);
        AdPlayer.sendTrackingEvents(task.adPlayer.adContent, task.adPlayer.videoView, AdLog.TrackingEvent.tae);
    }
}
