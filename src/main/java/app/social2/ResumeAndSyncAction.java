/*
 * Tries to resume each service that is not signed in, then syncs players and scores unless the
 * main service's resume failed.
 */
package app.social2;

import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;

public final class ResumeAndSyncAction implements TaskCallback
{
    private ActivityHandler[] services;
    
    public ResumeAndSyncAction(ActivityHandler[] services)
    {
        this.services = services;
    }    
    
    @Override
    public final void onDone(Task task)
    {
        Task mainTask = null;
        Task[] rtasks = new Task[ services.length ];
        
        for (int i = 0; i < services.length; i++)
        {
            if (!services[i].auth.isAuthenticated())
            {
                rtasks[i] = services[i].auth.resume();
                rtasks[i].cancel();
                
                if (services[i].auth == GameServices.auth)
                {
                    mainTask = rtasks[i];
                }
            }
        }
        
        // mainTask stays null when the main service was already signed in, so sync still runs
        // then. Resume failures of other services are ignored.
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
