/*
 * Logs in every holder whose service is not yet authenticated, submitting each login in turn, and
 * then merges users and friends through SocialService.syncServices. Only the primary service's
 * outcome matters: if its login fails, the task fails with that code and message and no sync
 * happens, while failures of other services are ignored.
 */
package app.social;

import async.task.CompletionListener;
import async.task.Task;

public final class LoginTask implements CompletionListener
{
    private ActivityHolder[] services;
    
    public LoginTask(ActivityHolder[] services)
    {
        this.services = services;
    }
    
    public final void onFinished(Task task)
    {
        Task primaryTask;
        Task[] subtasks;
        
        primaryTask = null;
        subtasks = new Task[services.length];
        
        for (int ii = 0; ii < services.length; ++ii) {
            if (!services[ii].service.isAuthenticated()) {
                subtasks[ii] = services[ii].service.login();
                
                if (services[ii].service == SocialService.primaryService) {
                    primaryTask = subtasks[ii];
                }
                
                subtasks[ii].submit();
            }
        }
        
        // primaryTask stays null when the primary was already signed in, so the sync still runs.
        if (primaryTask != null) {
            if (!primaryTask.isSucceeded()) {
                task.fail(primaryTask.getResultCode(), primaryTask.getMessage());
                return;
            }
        }
        
        SocialService.syncServices(services);
        task.succeed();
    }
}
