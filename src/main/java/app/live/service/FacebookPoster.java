/*
 * Offers the live session as a Facebook service. post builds a task on the session's state queue
 * whose FacebookPostAction callback does the work, so posts share that queue with the login and
 * logout tasks.
 */
package app.live.service;

import d.a.a.a.events.Task;
import app.live.sdk.core.network.ActivityHandler;
import app.live.sdk.core.network.ActivityRegistry;
import app.live.sdk.core.network.FacebookService;

public final class FacebookPoster implements FacebookService
{
	public LiveSession session;

	public FacebookPoster(LiveSession session)
	{
		this.session = session;
	}

	@Override
	public final Task post(String linkurl, String imageurl, String name,
			String description)
	{
		Task task = new Task();
		task.setQueue(session.state);
		task.setCallback(new FacebookPostAction(this, linkurl, imageurl, name,
				description));
		return task;
	}

	@Override
	public final boolean isAvailable()
	{
		ActivityHandler activity = ActivityRegistry.getCurrent();

		// Evaluated left to right, so a signed-out session or a null activity stops before
		// activity.facebook is touched.
		return session.isAuthenticated() && activity != null
				&& activity.facebook.isAvailable();
	}
}
