package app.social;

import async.task.CompletionListener;
import async.task.ResultTask;
import async.task.Task;

/**
 * Fetches scores from the holder that has a leaderboard and copies its results into the outer
 * task, which must be a ResultTask.
 */
public final class LeaderboardFetchTask implements CompletionListener
{
    private ActivityHolder[] services;
    private String leaderboardId;
    private int start;
    private int count;
    private boolean includeFriends;
    
    public LeaderboardFetchTask(
        ActivityHolder[] services,
        String leaderboardId,
        int start,
        int count,
        boolean includeFriends
    ) {
        this.leaderboardId = leaderboardId;
        this.services = services;
        this.start = 0;
        this.count = 50;
        this.includeFriends = includeFriends;
    }
    
    public final void onFinished(Task task)
    {
        ActivityHolder service = null;
        
        for (int ii = 0; ii < services.length; ++ii) {
            if (services[ii].leaderboard != null) {
                // the last holder with a leaderboard is used
                service = services[ii];
            }
        }
        
        // Code 5 means no holder has a leaderboard; code 1 means that holder's service is not
        // signed in.
        if (service == null) {
            task.fail(5, "Cannot get leaderboard because no leaderboard service exists.");
            return;
        }
        
        if (!service.service.isAuthenticated()) {
            task.fail(1, "Cannot get leaderboard because no leaderboard service is not authenticated.");
            return;
        }
        
        ResultTask subtask = service.leaderboard.fetchScores(leaderboardId, start, count, includeFriends);
        subtask.submit();
        
        // On failure, the subtask's code and message are passed through unchanged.
        if (subtask.isSucceeded()) {
            ((ResultTask)task).setResults(subtask.getResults());
            task.succeed();
        } else {
            task.fail(subtask.getResultCode(), subtask.getMessage());
        }
    }
}
