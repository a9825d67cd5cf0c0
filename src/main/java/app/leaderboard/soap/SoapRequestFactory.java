package app.leaderboard.soap;

import app.game.LeaderboardInfo;
import app.task.ArrayTask;
import app.task.ImageTask;
import app.task.SoundTask;
import app.task.StringTask;

/**
 * Factory class for creating various SOAP request Task Objects.
 *
 */
public final class SoapRequestFactory {
	/**
	 * ReportScoreRequest reads this field only when its task completes, so changing it also
	 * redirects requests that were created earlier but have not completed yet.
	 */
	public String serviceUrl;

	/**
	 * This opens a SOAP 1.2 envelope and its Body. Every message builder must append soapFooter
	 * after its element to close both. These fields are public and non-final, so reassigning them
	 * changes every message built afterwards.
	 */
	public static String soapHeader = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
		"<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">" +
		"<soap12:Body>";

	/**
	 * The footer must close exactly the elements that soapHeader opens, in reverse order.
	 */
	public static String soapFooter = "</soap12:Body></soap12:Envelope>";

	/**
	 * Constructor.
	 *
	 * @param serviceUrl the SOAP webservice url.
	 */
	public SoapRequestFactory(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	/**
	 * Create SOAP request for reporting a score
	 *
	 * @param userId the user id
	 * @param score the score
	 * @param leaderboardId the leaderboard id
	 * @return the ImageTask
	 */
	public final ImageTask createReportScoreRequest(String userId, int score, int leaderboardId) {
		// return task for sending a single highscore to the server as a SOAP message
		final ImageTask task = new ImageTask();

		// Nothing is sent yet. The SOAP message is built and posted only when this task completes,
		// using the values captured here.
		task.setCompletionListener(
			new ReportScoreRequest(this, userId, score, leaderboardId));

		return task;
	}

	/**
	 * Create SOAP request for a batch update.
	 *
	 * @param userId the user id
	 * @param allLeaderboards the leaderboards to send
	 * @return the SoundTask
	 */
	public final SoundTask createBatchRequest(String userId, LeaderboardInfo[] allLeaderboards) {
		// return task for sending a batch
		final SoundTask task = new SoundTask();

		task.setCompletionListener(
			new UpdateNetworkFriendsTask(this, userId, allLeaderboards));

		return task;
	}

	/**
	 * Create SOAP request for getting the friend rank.
	 *
	 * @param alias the login alias
	 * @param leaderboardId the leaderboard id
	 * @param friendId the id of a friend whose rank that we request
	 * @param startPosition the start position in the leaderboard list
	 * @param endPosition the end position in the leaderboard list
	 * @return the ArrayTask
	 */
	public final ArrayTask createRankRequest(String alias, int leaderboardId, int friendId, int startPosition, int endPosition) {
		// return task for getting and building a friends ranking
		final ArrayTask task = new ArrayTask();

		// The 0 here is fixed and does not depend on any argument of this method.
		task.setCompletionListener(new GetLeaderboardRangeTask(this, alias, leaderboardId, 0, friendId, startPosition, endPosition));

		return task;
	}

	/**
	 * Create SOAP request for verifying a login
	 *
	 * @param networkId the type of social network (not forwarded; network 1 is always used)
	 * @param networkUserId the user id in the social network
	 * @param networkDateOfBirth the date of birth as entered in the social network
	 * @param alias the optional desired alias if no alias was set in the social network
	 * @return the Task
	 */
	public final StringTask createAuthRequest(int networkId, String networkUserId, String networkDateOfBirth, String alias) {
		// return task for authenticating network user, and if necessary creating account
		final StringTask task = new StringTask();

		task.setCompletionListener(
			new NetworkSignInTask(this, 1, networkUserId, networkDateOfBirth, alias));

		return task;
	}
}
