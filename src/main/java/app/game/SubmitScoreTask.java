package app.game;

import app.task.Task;
import app.task.TaskCallback;

/** Submit score runnable */
public final class SubmitScoreTask implements TaskCallback
{
    /** Score store */
    private ScoreEntry store;
    
    /** Score value */
    private long value;
    
    /** Available services */
    private GameSession[] services;
    
    /** Constructor
     * 
     * @param p_aServices available services
     * @param p_store score store
     * @param p_value score value
     */
    public SubmitScoreTask(GameSession[] p_aServices, ScoreEntry p_store, long p_value)
    {
        this.store = p_store;
        value = p_value;
        services = p_aServices;
    }
    
    /** Public constructor */
    public SubmitScoreTask()
    {
        
    }
    
    /**
     * If the stored score is better, the task succeeds without contacting any service or saving
     * anything.
     */
    public final void onComplete(Task t)
    {
        // IF OLD SCORE IS BETTER, DO NOTHING
        if (store.isBetterThan(value))
        {
            t.markSucceeded();
            return;
        }

        // SETTHE STORED SCORE
        store.setScore(value);

        // SUBMIT TO SERVICES
        int nService;
        // Slots match the services by index and stay null for skipped services. The local score is
        // already updated even if no service is reachable.
        Task[] taskWait = new Task[services.length];
        for (nService=0; nService<services.length; nService++)
        {
            // DO WE HAVE LEADERBOARD SERVICE?
            if (services[nService].leaderboards!=null)
            {
                // ARE WE LOGGED IN TO THE SERVICE? - IF NOT THEN THE SLOT WILL SYNCHRONIZE LATER
                if (services[nService].social.isLoggedIn())
                {
                    ServiceApi leaderboard = services[nService].leaderboards;
                    Task lt = leaderboard.submitScore(store.getId(), value);
                    // start lets the submissions run together, and the loop below waits for each
                    // one.
                    lt.start();
                    taskWait[nService] = lt;
                }
            }
        }

        // WAIT FOR EVERYTHING TO FINISH
        for (nService=0; nService<services.length; nService++)
        {
            // Submission results are not checked; the task succeeds once all of them have
            // finished.
            if (taskWait[nService]!=null)
                taskWait[nService].waitUntilFinished();
        }

        // SAVE USER DATA
        AchievementManager.saveUsers();
        
        // TELL SELF WE SUCCEEDED
        t.markSucceeded();
    }
}
