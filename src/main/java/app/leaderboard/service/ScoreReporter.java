package app.leaderboard.service;

import app.achievement.FixedMath;
import app.achievement.LeaderboardKeys;
import app.achievement.RemoteApi;
import app.achievement.ScoreData;
import app.achievement.ScorePair;
import app.jobs.CompletionListener;
import app.jobs.Job;
import app.jobs.ObjectJob;

/**
 * A job completion listener that loads a range of a leaderboard and returns
 * each entry as a pair of player and score data.
 *
 */
public final class ScoreReporter implements CompletionListener {
    /**
     * Session for networked communication.
     */
    private LeaderboardService session;

    /**
     * Name of the leaderboard, looked up in the leaderboard key names.
     */
    private String leaderboardId;

    /**
     * Zero-based rank where the range starts.
     */
    private int rangeStart;

    /**
     * Number of entries after the start that are requested.
     */
    private int rangeEnd;

    public ScoreReporter()
    {
    }

    /**
     * Constructs a ScoreReporter for loading the scores on a leaderboard.
     */
    public ScoreReporter(LeaderboardService session, String leaderboardId, int rangeStart,
        int rangeEnd, boolean friendsOnly)
    {
        this.session = session;
        this.leaderboardId = leaderboardId;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.friendsOnly = friendsOnly;
    }

    /**
     * Called when the leaderboard pair data should be loaded.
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
            job.fail(1, "Could not report score, the player was not authenticated.");
        } else
        {
            int k;
            int i = -1;
            // The labelled break leaves the search at the first matching name; the names and the
            // ids arrays must have the same order and at least the same length.
            search:
            if (leaderboardId != null)
                for (k = 0; k < LeaderboardService.ids.length; k++)
                {
                    if (!leaderboardId.equals(LeaderboardKeys.names[k]))
                        continue;
                    i = k;
                    break search;
                }

            if (i < 0)
            {
                // Code 5 means a null or unknown leaderboard name; code 1 means not signed in.
                job.fail(5, "Invalid leaderboard ID.");
            } else
            {
                int j = LeaderboardService.ids[i];
                int friendsFlag = friendsOnly ? 1 : 0;
                // Converts the zero-based start to the server's one-based ranks: start 0 with 10
                // entries asks for ranks 1 to 11, eleven entries, since both ends count.
                ObjectJob rangeJob = RemoteApi.client.createLeaderboardRangeRequest(
                    session.gameService.getErrorTitle(), j, rangeStart + 1,
                    rangeStart + rangeEnd + 1, friendsFlag);
                rangeJob.finish();
                if (rangeJob.isSucceeded())
                {
                    // A null entry array from the range job would throw here, since its length is
                    // read.
                    LeaderboardEntry entries[] = (LeaderboardEntry[])rangeJob.getData();
                    ScorePair pairs[] =
                        new ScorePair[entries.length];
                    for (int index = 0; index < entries.length; index++)
                    {
                        // Each player is built with a last argument of 0; every score on the
                        // leaderboard gets the same name and key.
                        FixedMath player = new FixedMath(
                            entries[index].playerId, entries[index].userName, 0);
                        ScoreData data = new ScoreData(
                            leaderboardId, LeaderboardKeys.keys[i]);
                        data.setScore(entries[index].score);
                        pairs[index] = new ScorePair(player,
                            data);
                    }
                    ((ObjectJob)job).setData(pairs);
                    job.succeed();
                } else
                {
                    job.fail(rangeJob.getErrorCode(), rangeJob.getErrorMessage());
                }
            }
        }
    }

    /**
     * Whether only the player's friends are requested.
     */
    private boolean friendsOnly;

}
