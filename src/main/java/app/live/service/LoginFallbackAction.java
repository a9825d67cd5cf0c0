/*
 * Signs in through the current activity's fallback login, then with the live server. A signed-out
 * activity authenticator is logged in first. Its network id and name go to signInNetwork with the
 * session's current user id, and a non-empty returned id becomes the session's user id.
 */
package app.live.service;

import d.a.a.a.events.StringTask;
import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;
import app.live.sdk.core.network.ActivityHandler;
import app.live.sdk.core.network.ActivityRegistry;
import app.live.sdk.core.network.Authenticator;
import app.live.sdk.core.network.SoapClient;

/** Performs fallback login */
public final class LoginFallbackAction implements TaskCallback
{
	private LiveSession session;

	public LoginFallbackAction(LiveSession session)
	{
		this.session = session;
	}

	@Override
	public final void onDone(Task task)
	{
		ActivityHandler activity = ActivityRegistry.getCurrent();

		// chain request if activity exists
		// - split authentication, server login
		if (activity != null)
		{
			Authenticator auth = activity.authenticator;

			if (!auth.isAuthenticated())
				auth.loginFallback().cancel();

			// Checked again because the fallback login above may have left the authenticator
			// signed out.
			if (auth.isAuthenticated())
			{
				StringTask loginTask;
				loginTask = SoapClient.SOAP.signInNetwork(1, auth.getUserId(),
						auth.getUserName(), session.getUserId());
				loginTask.cancel();

				if (loginTask.isSucceeded())
				{
					String retId = loginTask.getText();

					// A null or empty reply leaves the session as it was rather than signing it in
					// with no id.
					if (retId != null && !retId.equals(""))
						session.setUserId(loginTask.getText());
				}
			}
		}

		// Decided by the session alone: an already signed-in session completes even if the server
		// call failed, and with no activity only such a session succeeds.
		if (session.isAuthenticated())
			task.complete();
		else
			task.finishWithError(1, "Unable to authenticate.");

	}
}
