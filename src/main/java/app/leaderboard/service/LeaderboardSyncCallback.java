package app.leaderboard.service;

import app.jobs.CompletionListener;
import app.jobs.Job;

/**
 * A dispatcher callback which succeeds only while the game service is signed in.
 */
public final class LeaderboardSyncCallback implements CompletionListener {
    private LeaderboardService session;

    /**
     * Constructs a LeaderboardSyncCallback for the specified LeaderboardService.
     */
    public LeaderboardSyncCallback(LeaderboardService session)
    {
        this.session = session;
    }

    /**
     * Succeeds if the game service is signed in, fails otherwise.
     *
     * @param job the job whose result needs to be returned
     * (see {@link app.jobs.CompletionListener CompletionListener})
     * @see app.jobs.CompletionListener#onComplete(Job)
     */
    @Override
    public final void onComplete(Job job)
    {
        // Nothing is synced here; the job only reports whether the game service is signed in.
        if (!session.gameService.isAuthenticated())
            job.fail(1, "Could not sync leaderboards.");
        else
            job.succeed();
    }
}
