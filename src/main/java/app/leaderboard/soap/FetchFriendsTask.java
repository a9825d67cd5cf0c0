package app.leaderboard.soap;

import app.task.ArrayTask;
import app.task.Task;
import app.task.TaskCallback;
import app.game.GameClient;
import app.game.GameSession;
import app.game.ItemList;
import app.game.LeaderboardInfo;
import app.game.ServiceFactory;
import app.leaderboard.service.LeaderboardEntry;
import app.xml.XmlElement;

public final class FetchFriendsTask implements TaskCallback
{
  private LeaderboardIdsTask owner;

  public FetchFriendsTask()
  {
  }

  public FetchFriendsTask(LeaderboardIdsTask owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onComplete(Task task)
  {
    GameSession session = GameClient.getSession();
    // Fails unless signed in with the score service; the game session's friend list is optional
    // and an empty list is still sent.
    if (!owner.auth.isSignedIn())
    {
      task.fail(1, "Could not get friends, not authenticated.");
    }
    else
    {
      ItemList list = new ItemList();

      if (session != null &&
          session.auth.isSignedIn())
      {
        ArrayTask friendsTask = session.sessionProvider.getRequest();
        friendsTask.dispatch();
        if (friendsTask.isSucceeded())
        {
          // Friends from a failed request are dropped, so the list may be empty.
          list.addAll((LeaderboardInfo[])friendsTask.getItems());
        }
      }

      LeaderboardInfo[] networkFriends = list.toArray();

      // Sends the friend list to the score service; its result does not affect this task.
      Task updateTask =
        ServiceFactory.service
          .createBatchRequest(owner.auth.getUserId(), networkFriends);
      updateTask.dispatch();

      ((ArrayTask)task).setItems(networkFriends);
      task.markSucceeded();
    }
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
