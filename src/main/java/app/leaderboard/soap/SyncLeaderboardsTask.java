/*
 * Completion step for leaderboard sync that does no network work: it fails with code 1 while the
 * score service is signed out and succeeds otherwise.
 */
package app.leaderboard.soap;

import app.task.Task;
import app.task.TaskCallback;

public final class SyncLeaderboardsTask implements TaskCallback
{
  private LeaderboardConfigurator config;

  public SyncLeaderboardsTask()
  {
  }

  public SyncLeaderboardsTask(LeaderboardConfigurator config)
  {
    this.config = config;
  }

  @Override
  public final void onComplete(Task task)
  {
    if (!config.auth.isLoggedIn())
    {
      task.fail(1, "Could not sync leaderboards.");
      return;
    }

    task.markSucceeded();
  }
}
