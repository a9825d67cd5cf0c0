/*
 * Signs off each authenticated game service, waiting on each job, then clears the current player.
 * Only the primary service's failure fails the job, with that job's code and message.
 */
package app.achievement;

import app.jobs.CompletionListener;
import app.jobs.Job;

public final class SignOutTask
    implements CompletionListener
{
    private ServiceGroup[] services;
    
    public SignOutTask()
    {
    }
    
    public SignOutTask(ServiceGroup[] services)
    {
        this.services = services;
    }
    
    @Override
    public final void onComplete(Job job)
    {
        Job[] signOutJobs = new Job[services.length];
        Job primary = null;
        for (int i = 0; i < services.length; i++)
        {
            if (!services[i].gameService.isAuthenticated())
            {
                continue;
            }
            signOutJobs[i] = services[i].gameService.signOff();
            if (services[i].gameService == Achievements.primaryService)
            {
                primary = signOutJobs[i];
            }
            signOutJobs[i].finish();
        }
        
        // clear current player
        Achievements.clearCurrentPlayer();
        
        // The player is cleared before this check, so even a failed sign-out leaves
        // isAuthenticated false and calls that read the current player unusable until the next
        // sync.
        if (null != primary && !primary.isSucceeded())
        {
            job.fail(primary.getErrorCode(), primary.getErrorMessage());
            return;
        }
        
        job.succeed();
    }
}
