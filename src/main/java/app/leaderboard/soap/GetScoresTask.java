/*
 * Reads a range of scores for a named leaderboard, as a task completion step. It checks sign-in,
 * finds the position of the string id in LeaderboardConfig.leaderboardIds, and uses that position
 * to pick the numeric id and flags. It then dispatches a rank request through
 * ServiceFactory.service. Each returned RankedScore becomes a ScoreWithInfo that pairs player info
 * with a score entry.
 */
package app.leaderboard.soap;

import app.task.ArrayTask;
import app.task.Task;
import app.task.TaskCallback;
import app.game.LeaderboardConfig;
import app.game.LeaderboardInfo;
import app.game.ScoreEntry;
import app.game.ScoreWithInfo;
import app.game.ServiceFactory;

public final class GetScoresTask implements TaskCallback
{
  private LeaderboardConfigurator config;
  private String leaderboardId;
  private int startRank;
  private int rangeSize;
  private boolean friendsOnly;

  public GetScoresTask()
  {
  }

  public GetScoresTask(
    LeaderboardConfigurator config,
    String leaderboardId,
    int startRank,
    int rangeSize,
    boolean friendsOnly)
  {
    this.leaderboardId = leaderboardId;
    this.config = config;
    this.startRank = startRank;
    this.rangeSize = rangeSize;
    this.friendsOnly = friendsOnly;
  }

  @Override
  public final void onComplete(Task task)
  {
    if (!config.auth.isLoggedIn())
    {
      task.fail(1, "Could not report score, the player was not authenticated.");
      return;
    }

    // find leaderboard index
    int leaderboardIndex = -1;
    // A null id skips the search and is rejected with code 5 below; if an id repeats, the first
    // matching position wins.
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

    // request the scores in range
    int numericId = LeaderboardConfigurator.numericIds[leaderboardIndex];
    // The request takes the flag as an int, 1 or 0.
    int friendsOnly = this.friendsOnly ? 1 : 0;
    
    // startRank is zero-based, while the request takes one-based bounds: startRank 0 and rangeSize
    // 10 send start 1 and end 11.
    ArrayTask rankRequest = ServiceFactory.service.createRankRequest(
    	config.auth.getUserId(), 
    	numericId, 
    	startRank + 1, 
    	startRank + rangeSize + 1,
    	friendsOnly
    	);

    rankRequest.dispatch();

    if (rankRequest.isSucceeded())
    {
    	// The rank request's items must be RankedScore objects, or this cast throws.
    	RankedScore[] rankedScores = (RankedScore[])rankRequest.getItems();

    	ScoreWithInfo[] result = new ScoreWithInfo[rankedScores.length];
    	for (int i = 0; i < rankedScores.length; i++)
    	{
    		LeaderboardInfo info = new LeaderboardInfo(
    			rankedScores[i].playerId,
    			rankedScores[i].userName,
    			0
    			);
    		ScoreEntry entry = new ScoreEntry(
    			leaderboardId,
    			LeaderboardConfig.leaderboardFlags[leaderboardIndex]);

    		entry.setScore(rankedScores[i].score);
    		result[i] = new ScoreWithInfo(info, entry);
    	}

    	((ArrayTask)task).setItems(result);
    	task.markSucceeded();
    }
    else
    {
      task.fail(rankRequest.getResultCode(), rankRequest.getMessage());
    }
  }
}
