/*
 * Keeps one static ActivityHandler. createSlot builds a new one each call: a single
 * ResultDispatcher serves as both authenticator and friends provider, a FacebookPublisher wraps
 * that same dispatcher, and leaderboards stays unset.
 */
package app.social2;

/**
 * Holds the current service slot.
 */
public final class ActivityRegistry
{
    private static ActivityHandler slot;
    
    public static ActivityHandler getSlot()
    {
        return slot;
    }
    
    public static ActivityHandler createSlot()
    {
        ResultDispatcher dispatcher = new ResultDispatcher();
        
        slot = new ActivityHandler();
        slot.auth = dispatcher;
        slot.leaderboards = null;
        slot.publisher = new FacebookPublisher(dispatcher);
        slot.friends = dispatcher;
        
        return slot;
    }
}
