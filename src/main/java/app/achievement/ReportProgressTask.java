/*
 * Reports one progress value for the current player to every authenticated group that has a
 * leaderboard service. The value is marked reported in the player's progress store before any
 * service is called, so a second call with the same value succeeds at once without contacting
 * services. All report jobs are started first and awaited afterwards, then players are saved; the
 * job succeeds whatever the individual report jobs return.
 */
package app.achievement;

import app.jobs.CompletionListener;
import app.jobs.Job;

public final class ReportProgressTask
    implements CompletionListener
{
    private ServiceGroup[] services;
    private ProgressStore progressStore;
    private long progress;
    
    public ReportProgressTask()
    {
    }
    
    public ReportProgressTask(ServiceGroup[] services,
        ProgressStore progressStore, long progress)
    {
        this.progressStore = progressStore;
        this.progress = progress;
        this.services = services;
    }
    
    @Override
    public final void onComplete(Job job)
    {
        if (progressStore.isReported(progress)) {
            job.succeed();
            return;
        }
        progressStore.markReported(progress);
        
        // Slots stay null for skipped groups, and the waiting loop only touches filled ones.
        Job[] reportJobs = new Job[services.length];
        for (int i = 0; i < services.length; i++) {
            if (services[i].leaderboardService == null)
                continue;
            if (services[i].gameService.isAuthenticated())
            {
                reportJobs[i] = services[i].leaderboardService.reportProgress(
                    progressStore.getPlayerId(), progress);
                reportJobs[i].start3();
            }
        }
        for (int i = 0; i < services.length; i++) {
            if (null != reportJobs[i])
                reportJobs[i].awaitCompletion();
        }
        
        Achievements.saveState();
        job.succeed();
    }
}
