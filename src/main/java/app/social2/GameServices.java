/*
 * Static entry point over an array of service handlers, with entry 0 as the main service. The main
 * authenticator picks the current player from a list loaded at class initialization. Sign-in,
 * resume, sign-out, publishing, leaderboard fetches and achievement unlocks each return a Task
 * whose callback works across all handlers. Sign-in and resume finish by calling syncServices,
 * which selects or adds the player, submits scores and saves. The current player is cleared on
 * sign-out, and the player list is saved after syncs and achievement changes.
 */
package app.social2;

import d.a.a.a.events.ObjectTask;
import d.a.a.a.events.Task;

public final class GameServices
{
    /**
     * This array holds a single handler. Its authenticator decides the current player and the
     * outcome of sign-in, resume and sign-out.
     */
    private static ActivityHandler[] services =
    {
        SoapClient.createHandler()
    };
    
    /**
     * Static fields initialize top to bottom, so this line must follow services.
     */
    public static Authenticator auth = services[ 0 ].auth;   
	
	private static PlayerStore store = new PlayerStore();
	/**
	 * A new player replaces this array with a longer copy rather than growing it in place.
	 */
	private static Player[] players = store.loadPlayers();
	
	public static void clearCurrentPlayer()
	{
		currentPlayer = null;
	}
	
	/**
	 * Requires a current player. Only syncServices sets one, and sign-out clears it.
	 */
	public static String getCurrentPlayerId()
	{
	    return currentPlayer.getId();
	}
	
	public static void savePlayers()
	{
	    store.save(players);
	}
	
	/**
	 * Check if any of the services has a publisher that is signed in.
	 * @return
	 */
	public static boolean canPublish()
	{
	    // Tests the publisher's own sign-in state, whereas PublishStoryAction chooses by the
	    // service's authenticator.
	    for (int i = 0; i < services.length; i++)
	    {
	        if (services[i].publisher != null && services[i].publisher.isAuthenticated())
	        {
	            return true;
	        }
	    }
	    
	    return false;
	}
	
	public static Task publishStory(String link, String name, String caption, String picture)
	{
	    Task task = new Task();
	    task.setCallback(new PublishStoryAction(services, link, name, caption, picture));
	    return task;
	}
	
	/**
     * Logs into all services.
     * @return
     */
	public static Task signIn()
	{
	    Task task = new Task();
	    task.setCallback(new SignInAction(services));
	    return task;
	}
	
	/**
	 * Selects or creates the current player for the main service, submits scores,
	 * gathers friends and saves the players.
	 */
	public static void syncServices(ActivityHandler[] services)
	{
	    FriendList list = new FriendList();
	    
	    for (int i = 0; i < services.length; i++)
        {
            ActivityHandler service = services[i];
            
            // Identity comparison, so only the main service's authenticator selects the player.
            if (service.auth == auth)
            {
                String id = auth.getUserId();
                
                boolean found = false;
                
                // Linear search by user ID. With no match, the new Player is placed at the end of
                // a copy one longer; for example, 3 players become 4 with the new one at index 3.
                for (int j = 0; j < players.length; j++)
                {
                    if (players[j].getId().equals(id))
                    {
                        found = true;
                        currentPlayer = players[j];
                        break;
                    }
                }
                
                if (!found)
                {
                    Player[] newPlayers = new Player[players.length + 1];
                    for (int j = 0; j < players.length; j++)
                    {
                        newPlayers[ j ] = players[ j ];
                    }
                    
                    currentPlayer = new Player(id);
                    newPlayers[ players.length ] = currentPlayer;
                    players = newPlayers;
                }
                
                // Both branches submit. submitScore skips services with no leaderboard or no
                // sign-in, and skips all of them while no player is current.
                submitScore(service);
            }
            else
            {
                submitScore(service);
            }
            
            // A service without friends support, or whose fetch fails or yields null data, adds an
            // empty batch.
            FriendInfo[] friends = new FriendInfo[ 0 ];
            
            if (service.friends != null)
            {
                ObjectTask task = service.friends.getFriends();
                task.cancel();
                if (task.isSucceeded())
                {
                    friends = (FriendInfo[]) task.getData();
                    if (friends == null) friends = new FriendInfo[ 0 ];
                }
            }
            
            list.add(friends);
        }
	    
	    FriendInfo[] myFriends = list.toArray();
	    
	    // Saving here persists a player created above.
	    savePlayers();
	}
	
	private static void submitScore(ActivityHandler service)
	{
        if (currentPlayer != null &&
            service.auth.isAuthenticated() &&
            service.leaderboards != null)
        {
            service.leaderboards
                .submitScore(currentPlayer)
                .cancel();
        }
	}
	
	public static Task resumeSession()
	{
	    Task task = new Task();
	    task.setCallback(new ResumeAndSyncAction(services));
	    return task;
	}
	
	public static Task signOut()
	{
	    Task task = new Task();
	    task.setCallback(new SignOutAction(services));	    
	    return task;
	}
	
	public static boolean isSignedIn()
	{
	    // Needs both a selected player and a signed-in main authenticator. After sign-out clears
	    // the player, this is false.
	    boolean playerIn = currentPlayer != null;
        boolean serviceIn = auth.isAuthenticated();
        
	    return playerIn && serviceIn;
	}
	
	public static Achievement[] getAchievements()
	{
	    return currentPlayer.getAchievements();
	}
	
	public static void completeAchievement(String id)
	{
	    // Does nothing when not signed in. 100 is the value Achievement.isComplete treats as
	    // unlocked.
	    if (isSignedIn())
	    {
	        Achievement a = currentPlayer.getAchievement(id);
	        if (a != null)
	        {
	            a.setPercent(100);
	            savePlayers();
	        }
	        else
	        {
	            String message = "Unable to unlock achievement, ID invalid: " + id;
	        }
	    }
	}
	
	/**
     * Unlock achievement.
     * @param id
     * @return
     */
    public static Task unlockAchievement(String id, long current)
    {
        // currentPlayer is read now, when the Task is built, not when its callback runs, so a
        // player must already be current.
        ScoreInfo score = currentPlayer.getScore(id);
        
        Task task = new Task();
        task.setCallback(new UnlockAchievementAction(services, score, current));
        
        return task;
    }
    
	private static Player currentPlayer; 
	
	public static ObjectTask fetchLeaderboard(String id, boolean friendsOnly)
	{
	    ObjectTask task = new ObjectTask();
	    // Requests 50 entries starting at offset 0.
	    task.setCallback(new LeaderboardFetchAction(services, id, 0, 50, friendsOnly));
	    return task;
	}
}
