/*
 * Restores sign-in for every holder not yet authenticated by submitting its resume task, then
 * syncs users and friends through SocialService.syncServices. As with login, only a failed primary
 * resume fails the task and skips the sync; failures of other services are ignored.
 */
package app.social;

import async.task.CompletionListener;
import async.task.Task;

public final class ResumeTask implements CompletionListener
{
    private ActivityHolder[] services;
    
    public ResumeTask(ActivityHolder[] services)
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
                subtasks[ii] = services[ii].service.resume();
                subtasks[ii].submit();
                
                if (services[ii].service == SocialService.primaryService) {
                    primaryTask = subtasks[ii];
                }
            }
        }
        
        // Null when the primary was already authenticated; the sync then runs on the existing
        // state.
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
