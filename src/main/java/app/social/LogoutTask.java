/*
 * Logs out every authenticated holder, submitting each service's logout in turn, then clears
 * SocialService's current user. Only the primary service's logout result can fail the task; the
 * others are ignored.
 */
package app.social;

import async.task.CompletionListener;
import async.task.Task;

public final class LogoutTask implements CompletionListener
{
    private ActivityHolder[] services;
    
    public LogoutTask(ActivityHolder[] services)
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
            if (services[ii].service.isAuthenticated()) {
                subtasks[ii] = services[ii].service.logout();
                
                if (services[ii].service == SocialService.primaryService) {
                    primaryTask = subtasks[ii];
                }
                
                subtasks[ii].submit();
            }
        }
        
        // Cleared before the primary result is checked, so the current user is gone even when the
        // task fails.
        SocialService.clearCurrentUser();
        
        if (primaryTask != null) {
            if (!primaryTask.isSucceeded()) {
                task.fail(primaryTask.getResultCode(), primaryTask.getMessage());
                return;
            }
        }
        
        task.succeed();
    }
}
