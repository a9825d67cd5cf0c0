/*
 * Calls signIn on each game service that is not yet authenticated, waiting on each job. Only the
 * primary service's failure fails the job; otherwise every group is synced and the job succeeds.
 */
package app.achievement;

import app.jobs.CompletionListener;
import app.jobs.Job;

public final class SignInTask
    implements CompletionListener
{
    private ServiceGroup[] services;
    
    public SignInTask()
    {
    }
    
    public SignInTask(ServiceGroup[] services)
    {
        this.services = services;
    }
    
    @Override
    public final void onComplete(Job job)
    {
        Job[] authenticateJobs = new Job[services.length];
        Job primary = null;
        for (int i = 0; i < services.length; i++)
        {
            if (services[i].gameService.isAuthenticated())
                continue;
            authenticateJobs[i]= services[i].gameService.signIn();
            authenticateJobs[i].finish();
            if (services[i].gameService == Achievements.primaryService)
            {
                primary = authenticateJobs[i];
            }
        }
        // primary is null when the primary service was already signed in, which counts as success.
        if (null != primary && !primary.isSucceeded()) {
            job.fail(primary.getErrorCode(), primary.getErrorMessage());
            return;
        }
        Achievements.syncServices(services);
        job.succeed();
    }
}
