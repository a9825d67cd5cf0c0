/*
 * Raises a score's stored progress, reports it to every authenticated holder that has a
 * leaderboard, then saves all users.
 */
package app.social;

import async.task.CompletionListener;
import async.task.Task;

public final class ProgressUpdateTask implements CompletionListener
{
    private Score store;
    private long amount;
    private ActivityHolder[] services;
    
    public ProgressUpdateTask(
        ActivityHolder[] services,
        Score store,
        long amount
    ) {
        this.store = store;
        this.amount = amount;
        this.services = services;
    }
    
    public final void onFinished(Task task)
    {
        // Nothing is stored or sent when the score has already reached amount; the task succeeds
        // at once.
        if (store.hasReached(amount)) {
            task.succeed();
            return;
        }
            
        store.setProgress(amount);

        // Indexed like services; slots stay null for skipped holders, and the second loop awaits
        // only the filled ones after all of them have been started.
        Task[] tasks = new Task[services.length];
        
        for (int ii = 0; ii < services.length; ++ii) {
            if (services[ii].leaderboard != null && services[ii].service.isAuthenticated()) {
                tasks[ii] = services[ii].leaderboard.submitProgress(store.getAchievementId(), amount);
                tasks[ii].start4();
            }
        }

        for (int ii = 0; ii < services.length; ++ii) {
            if (tasks[ii] != null) {
                tasks[ii].await();
            }
        }
        
        SocialService.saveUsers();
        task.succeed();
    }
}
