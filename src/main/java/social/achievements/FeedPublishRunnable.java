/*
 * Runs on the UI thread and opens the Facebook feed dialog, with the post's fields copied from the
 * FeedPublishAction into a Bundle.
 */
package social.achievements;

import android.os.Bundle;

import dk.torlatro.android.PMActivity;
import task.AsyncTask;

final class FeedPublishRunnable implements Runnable {

	private FeedPublishAction action;
	/**
	 * Package-visible so that FeedPublishListener can finish this task when the dialog closes.
	 */
	final AsyncTask task;
	
	FeedPublishRunnable(FeedPublishAction action, AsyncTask task)
	{
		this.action = action;
		this.task = task;
	}
	
	@Override
	public final void run()
	{
		Bundle params = new Bundle();
	    params.putString("link", this.action.link);
	    params.putString("name", this.action.name);
	    params.putString("caption", this.action.caption);
	    params.putString("picture", this.action.picture);

	    // The listener receives this runnable, which is its only way to reach the task.
	    this.action.feedPublisher.service.facebook.dialog(PMActivity.instance, "feed", params, new FeedPublishListener(this));
	}
}
