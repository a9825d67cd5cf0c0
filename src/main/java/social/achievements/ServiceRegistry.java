package social.achievements;

/**
 * Represents the registry used to build our services for the game.
 */
public final class ServiceRegistry
{
	private static ServiceEntry instance;
	
	public static ServiceEntry getEntry()
	{
		// Null until createEntry has run.
		return instance;
	}
	
	/**
	 * This method creates a service list for games.
	 * 
	 * @return The created service entry.
	 */
	public static ServiceEntry createEntry()
	{
		FacebookService facebook = new FacebookService();        
		
		// Each call replaces the stored entry with fresh services.
		instance = new ServiceEntry();
		instance.socialService = facebook;
		
		// With no leaderboard, leaderboard requests fail with code 5 and score submissions are
		// skipped.
		instance.leaderboardService = null;
		instance.feedService = new FacebookFeedPublisher(facebook);		
		instance.friendsService = facebook;
		
		return instance;
	}
}
