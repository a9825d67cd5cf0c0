/*
 * Submits a score for a named leaderboard once the player is signed in to the score service. The
 * string id is matched against LeaderboardConfig.leaderboardIds, and the matching position selects
 * the numeric id that is sent with the user id and score.
 */
package app.leaderboard.soap;

import app.task.Task;
import app.task.TaskCallback;
import app.game.LeaderboardConfig;
import app.game.ServiceFactory;

/**
 * Reports one score, and fails with the report's code and message when the report fails.
 */
public final class SubmitScoreTask implements TaskCallback
{
  private LeaderboardConfigurator config;
  private String leaderboardId;
  private long score;

  public SubmitScoreTask()
  {
  }

  public SubmitScoreTask(LeaderboardConfigurator config, String leaderboardId, long score)
  {
    this.config = config;
    this.leaderboardId = leaderboardId;
    this.score = score;
  }

  @Override
  public final void onComplete(Task task)
  {
    // Sign-in is checked first, so a signed-out player gets code 1 even for an invalid id.
    if (!config.auth.isLoggedIn())
    {
      task.fail(1, "Could not report score.");
      return;
    }

    // find leaderboard index
    int leaderboardIndex = -1;
    // A null or unknown id fails with code 5 before anything is sent.
    if (leaderboardId != null)
    {
      for (int i = 0; i < LeaderboardConfigurator.numericIds.length; i++)
      {
        if (leaderboardId.equals(LeaderboardConfig.leaderboardIds[i]))
        {
          leaderboardIndex = i;
          break;
        }
      }
    }

    if (leaderboardIndex < 0)
    {
      task.fail(5, "Invalid leaderboard ID.");
      return;
    }

    // submit score
    int numericId = LeaderboardConfigurator.numericIds[leaderboardIndex];

    // The long score is cast to int, which keeps only its low 32 bits: 4294967297 is sent as 1.
    Task reportRequest = ServiceFactory.service.createReportScoreRequest(
    	config.auth.getUserId(), 
    	(int)score, 
    	numericId);
    reportRequest.dispatch();

    if (reportRequest.isSucceeded())
      task.markSucceeded();
    else
      task.fail(reportRequest.getResultCode(), reportRequest.getMessage());
  }
}
