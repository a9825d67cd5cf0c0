/*
 * Records progress on an achievement's score and reports the amount to every signed-in
 * leaderboard, then saves the players.
 */
package app.social2;

import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;

public final class UnlockAchievementAction implements TaskCallback
{
    private ScoreInfo progress;
    private long amount;
    private ActivityHandler[] services;
    
    public UnlockAchievementAction(ActivityHandler[] services, ScoreInfo progress, long amount)
    {
        this.progress = progress;
        this.amount = amount;
        this.services = services;
    }
    
    @Override
    public final void onDone(Task task)
    {
        // An amount already recorded ends the task at once, with no submission and no save.
        if (progress.isRecorded(amount))
        {
            task.complete();
        }
        else
        {
            progress.record(amount);
        
            Task[] tasks = new Task[ services.length ];
            
            for (int i = 0; i < services.length; i++)
            {
                // Services without a leaderboard or not signed in get no task, which leaves a null
                // slot that the wait loop skips.
                if (services[ i ].leaderboards != null &&
                    services[ i ].auth.isAuthenticated())
                {
                    tasks[i] = services[i].leaderboards
                        .submitScore(progress.getLeaderboardId(), amount);
                    
                    // All submissions are started before any is waited on.
                    tasks[i].start5();
                }
            }
            
            for (int i = 0; i < tasks.length; i++)
            {
                if (tasks[i] != null)
                {
                    tasks[i].waitUntilFinished();
                }
            }
            
            // Submission results are not checked, so the recorded progress is saved even if a
            // submission failed.
            GameServices.savePlayers();
        
            task.complete();
        }
    }
}
