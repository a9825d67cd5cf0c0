package app.leaderboard.service;

import app.achievement.LeaderboardKeys;
import app.achievement.RemoteApi;
import app.jobs.CompletionListener;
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
                RemoteApi.client.createRangeQuery(
                    session.gameService.getErrorTitle(), (int)score, k).finish();
                // The job succeeds whether the submit request worked or not; only the sign-in and
                // ID checks can fail it.
                job.succeed();
            }
        }
    }
}
