/*
 * Logs the current activity's authenticator out when it is signed in, then clears the live session
 * and completes the task. The session is cleared and the task completed even when there is no
 * activity.
 */
package app.live.service;

import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;
import app.live.sdk.core.network.ActivityHandler;
import app.live.sdk.core.network.ActivityRegistry;

/** Performs user logout.*/
public final class LogoutAction implements TaskCallback
{
	private LiveSession session;

	public LogoutAction(LiveSession session)
	{
		this.session = session;
	}

	@Override
	public final void onDone(Task task)
	{
		ActivityHandler activity = ActivityRegistry.getCurrent();

		// The activity logout is started and its result is never read before the session is
		// cleared.
		if (activity != null && activity.authenticator.isAuthenticated())
			activity.authenticator.logout().start();

		session.clear();
		task.complete();
	}
}
