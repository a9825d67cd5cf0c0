/*
 * Posts a link to Facebook for a FacebookPoster once its task runs on the session queue. Both the
 * poster's live session and the current activity's own authenticator must be signed in. The post
 * is then handed to the activity's Facebook service, and that call's outcome is copied onto the
 * queued task.
 */
package app.live.service;

import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;
import app.live.sdk.core.network.ActivityHandler;
import app.live.sdk.core.network.ActivityRegistry;

public final class FacebookPostAction implements TaskCallback
{
	private FacebookPoster poster;
	private String linkurl;
	private String imageurl;
	private String name;
	private String description;

	public FacebookPostAction(FacebookPoster poster, String linkurl,
			String imageurl, String name, String description)
	{
		this.poster = poster;
		this.linkurl = linkurl;
		this.imageurl = imageurl;
		this.name = name;
		this.description = description;
	}

	@Override
	public final void onDone(Task task)
	{
		ActivityHandler activity = ActivityRegistry.getCurrent();

		// Checked before the activity side, so a signed-out live session fails without looking up
		// the activity's authenticator; both failures use code 1.
		if (!poster.session.isAuthenticated())
		{
			task.finishWithError(1,
					"Could not post to facebook.");
		}
		else if (activity == null || !activity.authenticator.isAuthenticated())
		{
			task.finishWithError(1,
					"Could not post to facebook.");
		}
		else
		{
			Task fbTask = activity.facebook.post(linkurl, imageurl,
					name, description);
			// The outcome is read directly after cancel(), and a failed post hands its own code
			// and message to the caller's task unchanged.
			fbTask.cancel();

			if (fbTask.isSucceeded())
			{
				task.complete();
			}
			else
			{
				task.finishWithError(fbTask.getCode(),
						fbTask.getMessage());
			}
		}
	}
}
