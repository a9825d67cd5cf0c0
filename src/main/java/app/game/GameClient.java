package app.game;

/**
 * Game service factory class.
 */
public final class GameClient
{
    /** Current services instance */
    private static GameSession instance;
    
    
    /** Get services instance
     * 
     * @return services instance
     */
    public static GameSession getInstance()
    {
        // Null until createServices has been called.
        return instance;
    }
    
    /** Instantiate the Facebook game service instance */
    public static GameSession createServices()
    {
        // Create facebook instance
        FacebookService facebook = new FacebookService();

        // Create service point
        instance = new GameSession();
        
        // Set basic values
        instance.social         = facebook;
        // With no leaderboard service, leaderboard fetch and score submission skip this session.
        instance.leaderboards   = null;
        instance.publisher      = new FacebookPublisher(facebook);
        // The same FacebookService object serves as both the social provider and the session
        // provider.
        instance.sessionProvider= facebook;
        return instance;
    }
}
