package app.game;

import app.task.Task;
import app.task.TaskCallback;

/** Connection and Synchronization Runnable */
public final class SyncAchievementsTask implements TaskCallback
{
    private GameSession[] services;

    /** Constructor */
    public SyncAchievementsTask(GameSession[] aServices)
    {
        this.services = aServices;
    }
    
    /** Public constructor */
    public SyncAchievementsTask()
    {
        
    }
    
    /** Connection Runnable
     * 
     */
    public final void onComplete(Task t)
    {
        Task primary = null;
        // Every logged-out session gets a login, but only the primary service's login can fail the
        // task.
        for (int cc=0; cc<services.length; cc++)
        {
            if (!services[cc].social.isLoggedIn())
            {
                Task login = services[cc].social.login();

                // GET LOGIN OBJECT FOR TRACKING PRIMARY SERVICE LOGIN OPERATION
                if (services[cc].social == AchievementManager.primaryService)
                    primary = login;

                login.dispatch();
            }
        }

        // LOGGED IN TO PRIMARY SERVICE?
        if (primary!=null)
        {
            // If the primary was already logged in, primary stays null and syncing goes ahead.
            // Failed logins on other sessions are ignored.
            if (!primary.isSucceeded())
            {
                t.fail(primary.getResultCode(), primary.getMessage());
                return;
            }
        }

        // MAKE USERS
        AchievementManager.syncAll(services);
        
        // TELL SELF WE SUCCEEDED
        t.markSucceeded();
    }
}
