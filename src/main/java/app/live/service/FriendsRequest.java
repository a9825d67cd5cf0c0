/*
 * Supplies friends for a live session: fetchFriends returns an ObjectTask on the session's state
 * queue whose FriendsFetchAction callback fills its data with a FriendInfo array.
 */
package app.live.service;

import d.a.a.a.events.ObjectTask;
import app.live.sdk.core.network.FriendsProvider;

public final class FriendsRequest implements FriendsProvider
{
	public LiveSession session;

	public FriendsRequest(LiveSession session)
	{
		this.session = session;
	}

	@Override
	public final ObjectTask fetchFriends()
	{
		ObjectTask action = new ObjectTask();
		action.setQueue(session.state);
		action.setCallback(new FriendsFetchAction(this));
		return action;
	}
}
