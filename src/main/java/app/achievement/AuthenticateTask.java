/*
 * Authenticates each group's game service that is not yet signed in, waiting on each
 * authentication job in turn. Only the primary service's outcome decides the job: its failure is
 * passed on with its code and message, while failures of other services do not stop the task. On
 * success it runs a full sync before marking the job succeeded.
 */
package app.achievement;

import app.jobs.CompletionListener;
import app.jobs.Job;

public final class AuthenticateTask
    implements CompletionListener
{
    private ServiceGroup[] services;
    
    public AuthenticateTask()
    {
    }
    
    public AuthenticateTask(ServiceGroup[] services)
    {
        this.services = services;
    }
    
    /**
     * Authenticates all services that are not yet authenticated, then syncs them.
     */
    @Override
    public final void onComplete(Job job)
    {
        // Authenticate all services that are not yet authenticated.
        Job primary = null;
        // primary stays null when the primary service was already authenticated, which the later
        // check treats as success.
        for (int i = 0; i < services.length; i++) {
            if (services[i].gameService.isAuthenticated())
                continue;
            Job authenticateJob = services[i].gameService.authenticate();
            if (services[i].gameService == Achievements.primaryService) {
                primary = authenticateJob;
            }
            authenticateJob.finish();
        }
        
        // check primary results
        if (null != primary && !primary.isSucceeded()) {
            job.fail(primary.getErrorCode(), primary.getErrorMessage());
            return;
        }
        
        Achievements.syncServices(services);
        job.succeed();
    }
}
