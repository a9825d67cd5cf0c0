package app.leaderboard.soap;

import app.task.Task;
import app.task.TaskCallback;
import app.game.LeaderboardDefinitions;
import app.game.ServiceFactory;

/**
 * Reports one score and then succeeds whatever the report's outcome.
 */
public final class SubmitScoreTask implements TaskCallback
{
  private LeaderboardConfig config;
  private String leaderboardId;
  private long score;

  public SubmitScoreTask()
  {
  }

  public SubmitScoreTask(LeaderboardConfig config, String leaderboardId, long score)
  {
    this.config = config;
    this.leaderboardId = leaderboardId;
    this.score = score;
  }

  @Override
  public final void onComplete(Task task)
  {
    if (!config.auth.isSignedIn())
    {
      task.fail(1, "Could not report score.");
      return;
    }

    // find leaderboard index
    int leaderboardIndex = -1;
    if (leaderboardId != null)
    {
      for (int i = 0; i < LeaderboardConfig.numericIds.length; i++)
      {
        if (leaderboardId.equals(LeaderboardDefinitions.leaderboardIds[i]))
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
    int numericId = LeaderboardConfig.numericIds[leaderboardIndex];

    Task reportRequest = ServiceFactory.service.createReportScoreRequest(
    	config.auth.getUserId(), 
    	(int)score, 
    	numericId);
    reportRequest.dispatch();

    task.markSucceeded();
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
