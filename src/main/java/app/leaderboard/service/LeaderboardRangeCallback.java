package app.leaderboard.service;

import app.jobs.CompletionListener;
import app.jobs.Job;
import app.jobs.ObjectJob;
import app.jobs.StringJob;
import app.soap.NetworkFriendsUpdateCommand;
import app.soap.SoapConstants;
import app.xml.XmlElement;

/**
 * A job completion listener that requests ranges for the given leaderboard.
 */
public final class LeaderboardRangeCallback implements CompletionListener {
	/**
	 * Client holding the server endpoint.
	 */
	private SoapClient client;

	/**
	 * ID of the player the request is made for.
	 */
	private String userId;

	/**
	 * ID of the leaderboard to receive the ranges.
	 */
	private int leaderboardId;

	/**
	 * Range around the player; always set to 0.
	 */
	private int range;

	/**
	 * The first entry to return by rank.
	 */
	private int start;

	/**
	 * The last entry to return by rank.
	 */
	private int end;

	/**
	 * Nonzero to request only the player's friends.
	 */
	private int friendsOnly;

	/**
	 * Creates an empty callback.
	 */
	public LeaderboardRangeCallback()
	{
	}

	/**
	 * Constructs a LeaderboardRangeCallback with the specified parameters.
	 * The given range is ignored and 0 is used instead.
	 */
	public LeaderboardRangeCallback(SoapClient client, String userId, int leaderboardId,
								int range, int start, int end, int friendsOnly)
	{
		this.client = client;
		this.userId = userId;
		this.leaderboardId = leaderboardId;
		// The range is always sent as 0, whatever the caller passed.
		this.range = 0;
		this.start = start;
		this.end = end;
		this.friendsOnly = friendsOnly;
	}

	/**
	 * Gets the part of the specified leaderboard between the first and last
	 * ranks from the server.
	 *
	 * @param job the job whose result needs to be returned
	 * (see {@link app.jobs.CompletionListener CompletionListener})
	 * @see app.jobs.CompletionListener#onComplete(Job)
	 */
	@Override
	public final void onComplete(Job job)
	{
		ObjectJob objectJob = (ObjectJob)job;
		// The user ID is put into the XML as is; characters like '<' or '&' in it are not escaped.
		String request = SoapClient.envelopeHeader
			+ "<GetLeaderboardInRange xmlns=\"http://scores.example/live/\">"
			+ "<OsaoUserId>" + userId + "</OsaoUserId>"
			+ "<LeaderboardId>" + leaderboardId + "</LeaderboardId>"
			+ "<Range>" + range + "</Range>"
			+ "<Start>" + start + "</Start>"
			+ "<End>" + end + "</End>"
			+ "<friendsOnly>" + friendsOnly + "</friendsOnly>"
			+ "</GetLeaderboardInRange>"
			+ SoapClient.envelopeFooter;
		// Post the request and wait for the response
		StringJob stringJob = NetworkFriendsUpdateCommand.sendRequest(client.endpoint,
			request, SoapConstants.SOAP_CONTENT_TYPE);
		// Blocks until the reply arrives, so this must run on a dispatcher thread, not the
		// caller's.
		stringJob.finish();
		if (!stringJob.isSucceeded())
		{
			// The transport's error code and message are passed through unchanged.
			objectJob.fail(stringJob.getErrorCode(), stringJob.getErrorMessage());
			return;
		}
		String response = stringJob.getText();
		XmlElement document = new XmlElement(response);
		// Assumes the result element exists; a reply without it leaves result null and the next
		// line throws.
		XmlElement result = XmlElement.findElement(document, "GetLeaderboardInRangeResult");
		XmlElement resultChild = result.getChild();
		LeaderboardEntry entries[] = LeaderboardRangeCallback.parseScores(resultChild);

		objectJob.setData(entries);
		job.succeed();
	}

  /**
   * Same grow-and-trim scheme as parseIntArray: 10 slots, doubled when full, trimmed at the end.
   */
  public static LeaderboardEntry[] parseScores(XmlElement array)
  {
    LeaderboardEntry[] result;
    LeaderboardEntry[] buffer;
    int count;

    if (array == null)
    {
      return new LeaderboardEntry[0];
    }

    count = 0;
    result = new LeaderboardEntry[10];
    while (array.parseNext())
    {
      if (count == result.length)
      {
        buffer = new LeaderboardEntry[2 * result.length];
        for (int i = 0; i < result.length; i++)
        {
          buffer[i] = result[i];
        }
        result = buffer;
      }

      // A missing child yields a null slot, not a skipped one.
      result[count++] = parseEntry(array.getChild());
    }

    if (count < result.length)
    {
      buffer = new LeaderboardEntry[count];
      for (int i = 0; i < count; i++)
      {
        buffer[i] = result[i];
      }
      result = buffer;
    }

    return result;
  }

  /**
   * Unknown tags are ignored; fields with no matching tag keep their defaults.
   */
  private static LeaderboardEntry parseEntry(XmlElement element)
  {
    if (element == null)
    {
      return null;
    }

    LeaderboardEntry result = new LeaderboardEntry();
    while (element.parseNext())
    {
      String name = element.getName();
      if (name.equals("OsaoId"))
      {
        result.playerId = element.getText();
      }
      else if (name.equals("Rank"))
      {
        // Rank and Score must be integer text or parsing throws.
        result.rank = Integer.parseInt(element.getText());
      }
      else if (name.equals("UserName"))
      {
        result.userName = element.getText();
      }
      else if (name.equals("Score"))
      {
        result.score = Integer.parseInt(element.getText());
      }
    }

    return result;
  }

}
