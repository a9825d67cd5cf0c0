package app.leaderboard.soap;

import app.game.LeaderboardConfig;
import app.game.PlayerProfile;
import app.game.ServiceApi;
import app.task.ArrayTask;
import app.task.Task;

/**
 * Leaderboards on the score service; every request runs on the auth session's queue and fails
 * unless that session is signed in when it runs.
 */
public final class LeaderboardConfigurator implements ServiceApi
{
  /** The service's number for each board, in the order of LeaderboardConfig.leaderboardIds. */
  public static final int[] numericIds = new int[LeaderboardConfig.leaderboardIds.length];

  static
  {
    // The boards are numbered in that order, from 1.
    for (int i = 0; i < numericIds.length; i++)
    {
      numericIds[i] = i + 1;
    }
  }

  /**
   * Each task takes auth.requests when it is built, so replacing auth does not move tasks made
   * earlier.
   */
  public AuthSession auth;

  public LeaderboardConfigurator(AuthSession auth)
  {
    this.auth = auth;
  }

  @Override
  public final Task submitScore(String leaderboardId, long score)
  {
    Task result = new Task();
    result.setDispatcher(auth.requests);
    result.setCompletionListener(new SubmitScoreTask(this, leaderboardId, score));
    return result;
  }

  @Override
  public final ArrayTask requestLeaderboard(String leaderboardId, int pageIndex, int pageSize, boolean social)
  {
    ArrayTask result = new ArrayTask();
    result.setDispatcher(auth.requests);
    result.setCompletionListener(new GetScoresTask(this, leaderboardId, pageIndex, pageSize, social));
    return result;
  }

  @Override
  public final Task syncProfile(PlayerProfile profile)
  {
    // The profile itself is not sent; the task only checks the sign-in.
    Task result = new Task();
    result.setDispatcher(auth.requests);
    result.setCompletionListener(new SyncLeaderboardsTask(this));
    return result;
  }
}
