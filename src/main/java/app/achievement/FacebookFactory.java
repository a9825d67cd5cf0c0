/*
 * Declares three asynchronous operations, posting a score, fetching a leaderboard range and saving
 * a profile, each returned as a job.
 */
package app.achievement;

import app.jobs.Job;
import app.jobs.ObjectJob;

public abstract interface FacebookFactory
{
  public abstract Job submitScore(String leaderboardId, long value);

  public abstract ObjectJob getLeaderboardRange(String leaderboardId, int rangeStart, int rangeEnd, boolean filtered);

  public abstract Job saveProfile(Profile profile);
}
