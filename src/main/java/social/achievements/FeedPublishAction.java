/*
 * Task handler that publishes one feed post. It fails at once when no user is logged in, and
 * otherwise hands a FeedPublishRunnable to the UI thread and waits on the task.
 */
package social.achievements;

import dk.torlatro.android.PMActivity;
import task.AsyncTask;
import task.TaskHandler;

final class FeedPublishAction implements TaskHandler {

	final FacebookFeedPublisher feedPublisher;
	
	final String name;
	final String link;
	final String caption;
	final String picture;
	
	/**
	 * The last argument is stored as picture, and FeedPublishRunnable sends it under that key.
	 */
	FeedPublishAction(FacebookFeedPublisher feedPublisher, String link, String name, String caption, String picture)
	{
		this.feedPublisher = feedPublisher;
		this.link = link;
		this.name = name;
		this.caption = caption;
		this.picture = picture;
	}
	
	@Override
	public final void onTaskReady(AsyncTask t) {
		if (!this.feedPublisher.service.isAuthenticated())
		{
			// Code 1 is the not-logged-in failure, as in LeaderboardRequest.
			t.fail(1, "Unable to publish, facebook not logged in!");
		}
		else
		{
			PMActivity.instance.runOnUiThread(new FeedPublishRunnable(this, t));
			// The dialog's listener succeeds or fails the task.
			t.awaitCompletion();
		}
	}
}
