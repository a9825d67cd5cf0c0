package app.leaderboard.soap;

import app.task.ArrayTask;
import app.game.SessionProvider;
import app.xml.XmlElement;

/**
 * Builds friend-list requests on the auth session's queue.
 */
public final class LeaderboardIdsTask implements SessionProvider
{
  public AuthSession auth;

  public LeaderboardIdsTask()
  {
  }

  public LeaderboardIdsTask(AuthSession auth)
  {
    this.auth = auth;
  }

  @Override
  public final ArrayTask getRequest()
  {
    ArrayTask result = new ArrayTask();
    result.setDispatcher(auth.requests);
    result.setCompletionListener(new FetchFriendsTask(this));
    return result;
  }

  /**
   * Reads integer children into an array that doubles from 10 slots, then trims to the exact
   * count; null input gives an empty array.
   */
  public static int[] parseIntArray(XmlElement array)
  {
    int[] result;
    int[] buffer;
    int count;

    if (array == null)
    {
      return new int[0];
    }

    count = 0;
    result = new int[10];
    while (array.parseNext())
    {
      if (count == result.length)
      {
        buffer = new int[2 * result.length];
        for (int i = 0; i < result.length; i++)
        {
          buffer[i] = result[i];
        }
        result = buffer;
      }

      // A non-numeric element throws NumberFormatException.
      result[count++] = Integer.parseInt(array.getText());
    }

    if (count < result.length)
    {
      buffer = new int[count];
      for (int i = 0; i < count; i++)
      {
        buffer[i] = result[i];
      }
      result = buffer;
    }

    return result;
  }
}
