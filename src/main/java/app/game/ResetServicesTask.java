/*
 * Completion callback behind AchievementManager.resetServices. It dispatches logout for each
 * service whose social side is logged in, and clears the manager's current user whatever the
 * outcome. It then reports the primary service's logout result, or success if the primary was
 * already logged out.
 */
package app.game;

import app.task.Task;
import app.task.TaskCallback;

/** Logout runnable */
public final class ResetServicesTask implements TaskCallback
{
    private GameSession[] services;

    public ResetServicesTask(GameSession[] aServices)
    {
        this.services = aServices;
    }
    
    /** Public constructor */
    public ResetServicesTask()
    {
        
    }
    
    public final void onComplete(Task t)
    {
        Task primary = null;
        Task[] tasks = new Task[services.length];

        for (int cc=0; cc<services.length; cc++)
        {
            if (services[cc].social.isLoggedIn())
            {
                tasks[cc] = services[cc].social.logout();
                tasks[cc].dispatch();
                if (services[cc].social == AchievementManager.primaryService)
                    primary = tasks[cc];
            }
        }

        // DO WE HAVE A PRIMARY SERVICE THAT CHECKS TO SEE WHETHER LOGOUT SUCCEEDED?
        AchievementManager.clearCurrentUser();
        // The current user is already cleared at this point, so a failed primary logout still
        // leaves isReady false.
        if (primary != null)
        {
            if (!primary.isSucceeded())
            {
                t.fail(primary.getResultCode(), primary.getMessage());
                return;
            }
        }

        t.markSucceeded();
    }
}
