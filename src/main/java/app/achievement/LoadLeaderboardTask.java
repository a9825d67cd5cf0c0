/*
 * Fetches one page of a leaderboard from the service groups. It picks a group that has a
 * leaderboard service, checks that the group's game service is authenticated, waits on the load,
 * and copies the result data into the outer job, so the job passed in must be an ObjectJob or the
 * cast throws ClassCastException.
 */
package app.achievement;

import app.jobs.CompletionListener;
import app.jobs.Job;
import app.jobs.ObjectJob;

public final class LoadLeaderboardTask
    implements CompletionListener
{
    private ServiceGroup[] services;
    private String leaderboardId;
    private int rangeFirst;
    private int rangeMax;
    private boolean friendsOnly;
    
    public LoadLeaderboardTask()
    {
    }
    
    public LoadLeaderboardTask(ServiceGroup[] services, String leaderboardId,
        int rangeFirst, int rangeMax, boolean friendsOnly)
    {
        this.leaderboardId = leaderboardId;
        this.services = services;
        this.rangeFirst = rangeFirst;
        this.rangeMax = rangeMax;
        this.friendsOnly = friendsOnly;
    }
    
    @Override
    public final void onComplete(Job job)
    {
        ServiceGroup laderboardGroup = null;
        // The loop has no break, so when several groups carry a leaderboard service the last one
        // is used.
        for (int i = 0; i < services.length; i++) {
            if (services[i].leaderboardService != null) {
                laderboardGroup = services[i];
            }
        }
        // Fails with code 5 when no group has a leaderboard service and code 1 when the chosen one
        // is not authenticated; a failed load passes on the service's own code and message.
        if (laderboardGroup == null) {
            job.fail(5,
                "Cannot get leaderboard because no leaderboard service exists.");
            return;
        }
        if (!laderboardGroup.gameService.isAuthenticated()) {
            job.fail(1,
                "Cannot get leaderboard because no leaderboard service is not authenticated.");
            return;
        }
        ObjectJob results = laderboardGroup.leaderboardService.load(leaderboardId,
            rangeFirst, rangeMax, friendsOnly);
        results.finish();
        if (!results.isSucceeded()) {
            job.fail(results.getErrorCode(), results.getErrorMessage());
            return;
        }
        ((ObjectJob)job).setData(results.getData());
        job.succeed();
    }
}
