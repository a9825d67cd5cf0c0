/*
 * Runs the same two-step sign-in as the fallback action, using the activity authenticator's
 * primary login. Success depends only on whether the live session ends up signed in.
 */
package app.live.service;

import d.a.a.a.events.StringTask;
import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;
import app.live.sdk.core.network.ActivityHandler;
import app.live.sdk.core.network.ActivityRegistry;
import app.live.sdk.core.network.Authenticator;
import app.live.sdk.core.network.SoapClient;

public final class LoginPrimaryAction implements TaskCallback
{

	private LiveSession session;

	public LoginPrimaryAction(LiveSession session)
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
				auth.loginPrimary().cancel();

			// Checked again since loginPrimary above may not have signed the authenticator in.
			if (auth.isAuthenticated())
			{
				StringTask loginTask;
				// Passes network type 1, the authenticator's id and name, and the session's prior
				// user id, which is null for a signed-out session.
				loginTask = SoapClient.SOAP.signInNetwork(1, auth.getUserId(),
						auth.getUserName(), session.getUserId());
				loginTask.cancel();

				if (loginTask.isSucceeded())
				{
					String retId = loginTask.getText();

					// Only a non-empty id signs the session in; a blank reply keeps its earlier
					// state.
					if (retId != null && !retId.equals(""))
						session.setUserId(loginTask.getText());
				}
			}
		}

		// A session signed in before this call completes even when the server sign-in fails.
		if (session.isAuthenticated())
			task.complete();
		else
			task.finishWithError(1, "Unable to authenticate.");

	}
}
