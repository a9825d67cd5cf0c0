/*
 * Logs in each service that is not yet signed in, then syncs players and scores unless the main
 * service's login failed.
 */
package app.social2;

import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;

public final class SignInAction implements TaskCallback
{
    private ActivityHandler[] services;
    
    public SignInAction(ActivityHandler[] services)
    {
        this.services = services;
    }
    
    @Override
    public final void onDone(Task task)
    {
        Task mainTask = null;
        
        for (int i = 0; i < services.length; i++)
        {
            if (!services[i].auth.isAuthenticated())
            {
                Task at = services[i].auth.login();
                
                // Only the main service's login result decides success; failures of other services
                // are ignored.
                if (services[i].auth == GameServices.auth)
                {
                    mainTask = at;
                }
                
                at.cancel();
            }
        }
        
        // mainTask is null when the main service was already signed in, so sync runs then too.
        if (mainTask == null ||
            mainTask.isSucceeded())
        {
            GameServices.syncServices(services);
            task.complete();
        }
        else
        {
            task.finishWithError(mainTask.getCode(), mainTask.getMessage());
        }
    }
}
