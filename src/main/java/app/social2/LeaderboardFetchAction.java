/*
 * Fetches a page of leaderboard scores for a Task from GameServices.fetchLeaderboard. The inner
 * fetch is cancelled at once, and its outcome is copied to the outer task: code and message on
 * failure, data on success. Code 5 means no service has a leaderboard, and code 1 means the chosen
 * one is not signed in.
 */
package app.social2;

import d.a.a.a.events.ObjectTask;
import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;

public final class LeaderboardFetchAction implements TaskCallback
{
    private String id;
    private ActivityHandler[] services;
    private int offset;
    private int limit;
    private boolean friendsOnly;
    
    public LeaderboardFetchAction(ActivityHandler[] services, String id, int offset, int limit, boolean friendsOnly)
    {
        this.id = id;
        this.services = services;
        this.offset = offset;
        this.limit = limit;
        this.friendsOnly = friendsOnly;
    }
    
    @Override
    public final void onDone(Task task)
    {
        ActivityHandler handler = null;
        
        // There is no break, so when several services have a leaderboard, the last one in the
        // array is used.
        for (int i = 0; i < services.length; i++)
        {
            if (services[i].leaderboards != null)
            {
                handler = services[i];
            }
        }
        
        if (handler == null)
        {
            task.finishWithError(5, "Cannot get leaderboard because no leaderboard service exists.");
        }
        else if (!handler.auth.isAuthenticated())
        {
            task.finishWithError(1, "Cannot get leaderboard because no leaderboard service is not authenticated.");
        }
        else
        {
            ObjectTask ltask = handler.leaderboards
                .fetchScores(id, offset, limit, friendsOnly);
            ltask.cancel();
            
            // Copying the data requires the outer task to be an ObjectTask, which fetchLeaderboard
            // creates.
            if (!ltask.isSucceeded())
            {
                task.finishWithError(ltask.getCode(), ltask.getMessage());
            }
            else
            {
                ((ObjectTask) task).setData(ltask.getData());
                task.complete();
            }
        }
    }
}
