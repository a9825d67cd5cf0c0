package app.leaderboard.service;

import app.achievement.LeaderboardKeys;
import app.achievement.RemoteApi;
import app.jobs.CompletionListener;
import app.jobs.ImageJob;
import app.jobs.Job;

/**
 * A job completion listener that will report high scores to a leaderboard.
 *
 */
public final class ScoreSubmitter implements CompletionListener {
    /**
     * Login session for networked communication.
     */
    private LeaderboardService session;

    /**
     * Leaderboard that will be receiving the score submission.
     */
    private String leaderboardId;

    /**
     * Score to report to the server.
     */
    private long score;

    public ScoreSubmitter()
    {
    }

    /**
     * Constructs a ScoreSubmitter with a session.
     */
    public ScoreSubmitter(LeaderboardService session, String leaderboardId, long score)
    {
        this.session = session;
        this.leaderboardId = leaderboardId;
        this.score = score;
    }

    /**
     * Submits the score to the leaderboard.
     *
     * @param job the job whose result needs to be returned
     * (see {@link app.jobs.CompletionListener CompletionListener})
     * @see app.jobs.CompletionListener#onComplete(Job)
     */
    @Override
    public final void onComplete(Job job)
    {
        if (!session.gameService.isAuthenticated())
        {
            job.fail(1, "Could not report score.");
        } else
        {
            int i = -1;
            if (leaderboardId != null)
            {
                // Takes the first name that matches; the index picks the server ID from ids at the
                // same position.
                for (int j = 0; j < LeaderboardService.ids.length; j++)
                {
                    if (!leaderboardId.equals(LeaderboardKeys.names[j]))
                        continue;
                    i = j;
                    break;
                }
            }

            if (i < 0)
            {
                job.fail(5, "Invalid leaderboard ID.");
            } else
            {
                int k = LeaderboardService.ids[i];
                // The score is cast to int, so values above Integer.MAX_VALUE wrap around.
                ImageJob report = RemoteApi.client.createRangeQuery(
                    session.gameService.getErrorTitle(), (int)score, k);
                report.finish();
                if (report.isSucceeded())
                {
                    job.succeed();
                } else
                {
                    job.fail(report.getErrorCode(), report.getErrorMessage());
                }
            }
        }
    }

  // Square root built one decimal digit per power of 100, returned shifted
  // into 16.16 fixed point.
  public static long integerSqrt(long n)
  {
    long base = 0, powOf10 = 1;
    long quotient = n;
    while (quotient > 0)
    {
      // Ends with base as the highest power of 100 not above n, e.g. n=1234 gives base 100.
      long next = 100 * powOf10;
      quotient = n / next;
      base = powOf10;
      powOf10 = next;
    }

    long sqrtOfN = 0;
    for (; base > 0; base /= 100)
    {
      // Each pass adds one digit: for 1234, head 12 gives 3, then head 1234 gives 35.
      long head = n / base;
      long min = 10 * sqrtOfN;
      for (long x = min; x < 10 + min && x * x <= head; x++)
      {
        sqrtOfN = x;
      }
    }

    // Shifting by 8 puts a root of a 16.16 value back into 16.16.
    return sqrtOfN << 8;
  }

  public static int multiplyFixed(int a, int b)
  {
    // The long product keeps the 32 high bits before the shift; the result is truncated to int.
    return (int)(((long)a * (long)b) >> 16);
  }

  public static int divideFixed(int a, int b)
  {
    // Division by zero returns Integer.MAX_VALUE instead of throwing.
    return b == 0
      ? Integer.MAX_VALUE
      :(int)(((long)a << 16) / b);
  }

  public static int magnitudeFixed(int vecX, int vecY)
  {
    long x = vecX;
    long y = vecY;
  	// Each square is shifted back to 16.16 before summing.
  	return (int)integerSqrt(
  	  (x * x >> 16) +
      (y * y >> 16)
    );
  }
}
