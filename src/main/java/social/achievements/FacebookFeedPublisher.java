/*
 * Adapts FacebookService to FeedService. Publishing becomes a FeedPublishAction task on the
 * service's own queue, and authentication is the service's login state.
 */
package social.achievements;

import task.AsyncTask;

public final class FacebookFeedPublisher implements FeedService {	
	FacebookService service;
	
	public FacebookFeedPublisher(FacebookService service) {
		this.service = service;
	}
	
	@Override
	public final AsyncTask publish(String link, String name, String caption, String desc) {
		AsyncTask task = new AsyncTask();
		// This is the same queue FacebookService uses for its login, logout, resume and friends
		// tasks.
		task.setQueue(this.service.taskQueue);
		task.setCallback(new FeedPublishAction(this, link, name, caption, desc));
		return task;
	}
	
	@Override
	public final boolean isAuthenticated() {
		return this.service.isAuthenticated();
	}
}
