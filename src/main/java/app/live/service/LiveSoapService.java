package app.live.service;

import d.a.a.a.events.PlainTask;
import d.a.a.a.events.ObjectTask;
import d.a.a.a.events.ReadyTask;
import d.a.a.a.events.StringTask;
import app.live.sdk.core.network.FriendInfo;

/** Provides LiveServer SOAP interface */
public final class LiveSoapService
{
	// Root soap envelope 
	public static String soapHeader = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
			+ "<soap12:Body>";

	/**
	 * Each request is written between soapHeader and this footer, so they must stay a matching
	 * pair.
	 */
	public static String soapFooter = "</soap12:Body></soap12:Envelope>";

	public String endpoint;

	public LiveSoapService(String endpoint)
	{
		this.endpoint = endpoint;
	}

	/** Escapes XML markup characters in a value placed into an envelope */
	static String escapeXml(Object value)
	{
		// Only &, < and > are replaced, which is enough for element text but not for attribute
		// values. A null value becomes the text "null".
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;");
	}

	/**
	 * Reports a highest score to the LiveServer
	 * 
	 * @param userId
	 *          server-side user id
	 * @param score
	 *          the reported high score
	 * @param boardId
	 *          id of the leaderboard
	 * @return a PlainTask that performs the request
	 */
	public final PlainTask reportScore(String userId, int score, int boardId)
	{
		// The task has no queue set. The caller decides how it runs, and the action classes call
		// cancel() to run it and wait.
		PlainTask task = new PlainTask();
		task.setCallback(new ReportScoreAction(this, userId, score, boardId));
		return task;
	}

	/**
	 * Sends an updates friends action to LiveServer
	 * 
	 * @param userId
	 *          server-side user id
	 * @param friends
	 *          array of all current friends
	 * @return a ReadyTask that performs the request
	 */
	public final ReadyTask updateFriends(String userId, FriendInfo[] friends)
	{
		ReadyTask task = new ReadyTask();
		task.setCallback(new FriendsUpdateAction(this, userId, friends));
		return task;
	}

	/**
	 * Requests a range of leaderboard scores from the server
	 * 
	 * @param userId
	 *          server-side user id
	 * @param leaderboardId
	 *          which leaderboard to get
	 * @param start
	 *          position of first score to return
	 * @param end
	 *          position of last score to return
	 * @param friendsOnly
	 *          indicates whether to limit the query to friends only
	 * @return an ObjectTask that contains the results of the query if it
	 *         succeeded
	 */
	public final ObjectTask getLeaderboardRange(String userId,
			int leaderboardId, int start, int end, int friendsOnly)
	{
		ObjectTask task = new ObjectTask();
		// The range is always 0, and the action itself also forces 0.
		task.setCallback(new LeaderboardRangeAction(this, userId, leaderboardId, 0, start, end,
				friendsOnly));
		return task;
	}

	/**
	 * Performs a user signin from a network
	 * 
	 * @param networkId
	 *          network service provider type id; the request always sends 1
	 * @param networkUserId
	 *          The network id of the current user
	 * @param networkUsername
	 *          The username of the current user
	 * @param existingAccountId
	 *          The user's existing account id, if any
	 * @return a StringTask that holds the signed-in user id once the network
	 *         signin has completed
	 */
	public final StringTask signInNetwork(int networkId, String networkUserId,
			String networkUsername, String existingAccountId)
	{
		StringTask task = new StringTask();
		// The networkId argument is ignored and 1 is always sent.
		task.setCallback(new NetworkSignInAction(this, 1, networkUserId,
				networkUsername, existingAccountId));
		return task;
	}

}
