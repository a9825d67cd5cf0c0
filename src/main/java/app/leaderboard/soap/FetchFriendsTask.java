/*
 * Collects the player's social-network friends and registers them with the score service, as the
 * completion step of LeaderboardIdsTask.getRequest. If the social session is signed out or its
 * request fails, an empty list is used and still sent.
 */
package app.leaderboard.soap;

import app.task.ArrayTask;
import app.task.Task;
import app.task.TaskCallback;
import app.game.GameClient;
import app.game.GameSession;
import app.game.ItemList;
import app.game.LeaderboardInfo;
import app.game.ServiceFactory;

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
    GameSession session = GameClient.getInstance();
    if (!owner.auth.isLoggedIn())
    {
      task.fail(1, "Could not get friends, not authenticated.");
    }
    else
    {
      ItemList list = new ItemList();

      if (session != null &&
          session.social.isLoggedIn())
      {
        ArrayTask friendsTask = session.sessionProvider.getRequest();
        friendsTask.dispatch();
        if (friendsTask.isSucceeded())
        {
          list.addAll((LeaderboardInfo[])friendsTask.getItems());
        }
      }

      LeaderboardInfo[] networkFriends = list.toArray();

      // The task succeeds with networkFriends whatever this request returns; the completed task
      // must be an ArrayTask or the cast below throws.
      Task updateTask =
        ServiceFactory.service
          .createBatchRequest(owner.auth.getUserId(), networkFriends);
      updateTask.dispatch();

      ((ArrayTask)task).setItems(networkFriends);
      task.markSucceeded();
    }
  }
}
