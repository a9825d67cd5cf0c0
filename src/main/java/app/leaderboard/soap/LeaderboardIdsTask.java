/*
 * Provides the friend-list request for the score service: getRequest returns an undispatched
 * ArrayTask, with the session's requests as dispatcher, whose completion runs FetchFriendsTask.
 */
package app.leaderboard.soap;

import app.task.ArrayTask;
import app.game.SessionProvider;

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
}
