package app.game;

import app.task.Task;
import app.task.TaskCallback;

/** Resume runnable */
public final class LoadAchievementsTask implements TaskCallback
{
    private GameSession[] services;

    /** Constructor */
    public LoadAchievementsTask(GameSession[] aServices)
    {
        this.services = aServices;
    }
    
    /** Public constructor */
    public LoadAchievementsTask()
    {
        
    }

    @Override
    public final void onComplete(Task t)
    {
        Task primary = null;
        Task[] tasks = new Task[services.length];
        // Only logged-out sessions are resumed, and only the primary's resume can fail the task.
        for (int cc=0; cc<services.length; cc++)
        {
            if (!services[cc].social.isLoggedIn())
            {
                tasks[cc] = services[cc].social.resume();
                tasks[cc].dispatch();

                // CHECK TASK TO SEE IF IT WAS THE PRIMSRY SERVICE LOGIN OPERATION
                if (services[cc].social == AchievementManager.primaryService)
                    primary = tasks[cc];
            }
        }

        // LOGGED IN TO PRIMARY SERVICE?
        if (primary != null)
        {
            // If the primary was already logged in, there is no resume to check and syncing goes
            // ahead.
            if (!primary.isSucceeded())
            {
                t.fail(primary.getResultCode(), primary.getMessage());
                return;
            }
        }

        // MAKE USER PROFILES
        AchievementManager.syncAll(services);

        // TELL SELF WE SUCCEEDED
        t.markSucceeded();
    }
}
