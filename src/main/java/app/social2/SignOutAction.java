/*
 * Logs out each signed-in service and clears the current player. Only the main service's logout
 * decides the result.
 */
package app.social2;

import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;

public final class SignOutAction implements TaskCallback
{
    private ActivityHandler[] services;
    
    public SignOutAction(ActivityHandler[] services)
    {
        this.services = services;
    }
    
    @Override
    public final void onDone(Task task)
    {
        Task[] tasks = new Task[services.length];
        
        Task mainTask = null;

        for (int i = 0; i < services.length; i++)
        {
            if (services[i].auth.isAuthenticated())
            {
                tasks[i] = services[i].auth.logout();

                if (services[i].auth == GameServices.auth)
                {
                    mainTask = tasks[i];
                }

                tasks[i].cancel();
            }
        }

        // The player is cleared whatever the logout results, so isSignedIn turns false even when
        // the main logout fails.
        GameServices.clearCurrentPlayer();

        // With no signed-in services, nothing is logged out and the task completes.
        if (mainTask == null ||
            mainTask.isSucceeded())
        {
            task.complete();
        }
        else
        {
            task.finishWithError(mainTask.getCode(), mainTask.getMessage());
        }
    }
}
