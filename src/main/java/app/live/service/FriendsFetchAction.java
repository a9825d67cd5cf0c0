/*
 * Fetches friends for a signed-in live session. The list comes from the current activity's friends
 * provider when that activity is signed in. Whatever list results is pushed to the server through
 * SoapClient and returned as the task's data.
 */
package app.live.service;

import d.a.a.a.events.ObjectTask;
import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;
import app.live.sdk.core.network.ActivityHandler;
import app.live.sdk.core.network.ActivityRegistry;
import app.live.sdk.core.network.FriendInfo;
import app.live.sdk.core.network.FriendList;
import app.live.sdk.core.network.SoapClient;

public final class FriendsFetchAction implements TaskCallback
{
	private FriendsRequest request;

	public FriendsFetchAction(FriendsRequest request)
	{
		this.request = request;
	}

	@Override
	public final void onDone(Task task)
	{
		ActivityHandler activity = ActivityRegistry.getCurrent();

		if (!request.session.isAuthenticated())
		{
			task.finishWithError(1,
					"Could not get friends, not authenticated.");
			return;
		}

		// Stays a freshly built FriendList when there is no signed-in activity or the provider
		// fetch fails, and that list is still sent and returned.
		FriendList friends = new FriendList();

		if (activity != null && activity.authenticator.isAuthenticated())
		{
			ObjectTask friendsTask = activity.friends.fetchFriends();
			friendsTask.cancel();

			if (friendsTask.isSucceeded())
			{
				friends.setFriends((FriendInfo[]) friendsTask.getData());
			}
		}

		// Get local friends
		FriendInfo[] friendArray = friends.getFriends();

		// Update server friends
		SoapClient.SOAP.updateFriends(request.session.getUserId(), friendArray).cancel();

		((ObjectTask) task).setData(friendArray);
		// The server update's outcome is never read, so the task completes whether or not that
		// upload succeeded.
		task.complete();
	}
}
