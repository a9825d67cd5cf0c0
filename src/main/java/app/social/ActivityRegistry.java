/*
 * Builds one Facebook dispatcher and exposes it as every capability except leaderboard, which
 * stays null, keeping the holder as the static current one.
 */
package app.social;

public final class ActivityRegistry
{
    private static ActivityHolder current;
    
    public static ActivityHolder getCurrent()
    {
        return current;
    }

    /**
     * Each call replaces current with a new holder; getCurrent returns null before the first call.
     */
    public static ActivityHolder create()
    {
        ActivityDispatcher service = new ActivityDispatcher();
        
        current = new ActivityHolder();
        current.service = service;
        current.leaderboard = null;
        current.publisher = new FeedPublisher(service);
        current.friends = service;

        return current;
    }
}
