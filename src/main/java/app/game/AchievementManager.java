package app.game;

import app.task.ArrayTask;
import app.task.Task;

/**
 * Provides a central application layer connection to needed social services.
 */
public final class AchievementManager
{
    /** Array of services in use */
    private static GameSession[] services;
        
    /** Primary social service */
    public static AuthProvider     primaryService;

    /** Array of user profiles to save and load details */
    private static PlayerProfile[]      users;

    /** Static holder for persistant user storage */
    private static ProfileStore   userStore;
    
    /** Current user profile we're  using */
    private static PlayerProfile currentUser;
    
    /** Static initializer. */
    static
    {
        // Create one service
        services = new GameSession[] { ServiceFactory.createClient() };
        
        // The primary service is the social service of the first entry
        primaryService = services[0].social;
        
        // Setup user storage instance to be used
        userStore = new ProfileStore();
        
        // Load in any user profiles we have locally
        users = userStore.loadProfiles();
    }
    
    /** Getting the top leaderboard scores.
     * 
     * @param n leaderboard name
     * @param bFriendsOnly true for get friends only
     * @return task completion object
     */
    public static ArrayTask fetchLeaderboard(String n, boolean bFriendsOnly)
    {
        // Requests the first 50 entries, starting at index 0.
        ArrayTask t = new ArrayTask();
        t.setCompletionListener(new FixedMath(services, n, 0, 50, bFriendsOnly));
        return t;
    }
    
    /** Sync services.
     * 
     * @return task completion object
     */
    public static Task syncServices()
    {
        // None of the task methods here dispatches its task; the caller must do that.
        Task t = new Task();
        t.setCompletionListener(new SyncAchievementsTask(services));
        return t;
    }

    /** Submit the score to the leaderboards.
    *
    * @param n leaderboard name
    * @param l new score value
    * @return request to dispatch to complete
    */
    public static Task submitScore(String n, long l)
    {
        // Needs a current user and throws NullPointerException if none is set. The score entry is
        // looked up now, before the task runs.
        ScoreEntry store = currentUser.getScore(n);
        Task t = new Task();
        t.setCompletionListener(new SubmitScoreTask(services, store, l));
        return t;
    }
    
    /** Publish new score feed to supported services.
     * 
     * @param szActionlink action link
     * @param szName name
     * @param szCaption caption
     * @param szPic picture
     * @return task completion object
     */
    public static Task publishFeed(String szActionlink, String szName, String szCaption, String szPic)
    {
        Task t = new Task();
        t.setCompletionListener(new PublishScoreTask(services, szActionlink, szName, szCaption, szPic));
        return t;
    }
    
    /** Resumes saved sessions and synchronizes the users.
     * 
     * @return task completion object
     **/
    public static Task loadAchievements()
    {
        Task t = new Task();
        t.setCompletionListener(new LoadAchievementsTask(services));
        return t;
    }
    
    /** Synchronizes all online and local accounts according the user account we're logged in.
     * 
     * @param aServices services to sync on
     */
    public static void syncAll(GameSession[] aServices)
    {
        // Only the session whose social provider is the primary service picks the current user.
        // Other sessions sync against whatever current user is already set. Friend lists from
        // every session are gathered, and all profiles are saved at the end even when no profile
        // was added.
        ItemList m = new ItemList();
        for (int cc=0; cc<aServices.length; cc++)
        {
            GameSession p = aServices[cc];
            // This is an identity comparison, so only the exact primary provider instance selects
            // the user.
            if (p.social == primaryService)
            {
                // GET PLAYER ID
                String playerId = primaryService.getUserId();

                // NOW THAT WE HAVE THE USER TAKE A LOOK TO SEE IF RECOGNISE THEM LOCALLY IN OUR STORAGE OF USER DATA
                boolean bFoundUser = false;
                // Profiles are matched by player id, and the first match wins.
                for (int us=0; us<users.length; us++)
                {
                    // DOES THE USER resolve?
                    if (users[us].getPlayerId().equals(playerId))
                    {
                        // THIS IS OUR CURRENT USER
                        currentUser = users[us];

                        // NOW SYNC THE CURRENT USERS ACHIEVEMENT PROGRESS
                        syncSlot(p);

                        // TELL OURSELVES THAT WE FIND THE USER LOCALLY
                        bFoundUser = true;
                        break;
                    }
                }

                // DID WE FIND USER LOCALLY?
                if (!bFoundUser)
                {
                    // ADD A NEW USER PROFILE
                    PlayerProfile[] newUsers = new PlayerProfile[users.length+1];
                    // The array grows by one with the existing order kept, so the new profile
                    // always goes last.
                    for (int us=0; us<users.length; us++)
                        newUsers[us] = users[us];

                    currentUser = new PlayerProfile(playerId);
                    newUsers[users.length] = currentUser;

                    // ADD TO THE USERS LIST
                    users = newUsers;

                    // SYNC THE NEW USER TOO
                    syncSlot(p);
                }
            }
            else
                syncSlot(p);
    
            ArrayTask lt;
            LeaderboardInfo[] saLeaderboards;
            
            // FETCH THE SESSION PROVIDER'S LIST
            if (p.sessionProvider!=null)
            {
                // The result is read right after dispatch, so this relies on dispatch returning
                // only once the request has finished.
                lt = p.sessionProvider.getRequest();
                lt.dispatch();
                // A failed request and a null item list both count as an empty list, so one
                // failing session does not stop the sync.
                if (lt.isSucceeded())
                {
                    saLeaderboards = (LeaderboardInfo[]) lt.getItems();
                    if (saLeaderboards == null)
                        saLeaderboards = new LeaderboardInfo[0];
                }
                else
                    saLeaderboards = new LeaderboardInfo[0];
            }
            else
                saLeaderboards = new LeaderboardInfo[0];

            // COLLECT
            m.addAll(saLeaderboards);
        }

        // GET FRIENDS
        m.toArray();

        // NOW SAVE USERS
        // AS WE MAY HAVE SYNCED WITH OTHER SERVICES
        // AND LOADED DIFFERENT DATA
        saveUsers();
    }
    
    /** Synchronizes a single location slot. */
    private static void syncSlot(GameSession slot)
    {
        // ARE WE LOGGED IN TO THE SERVICES?
        if (currentUser == null || !slot.social.isLoggedIn()) return;
        // Sessions without a leaderboard service have nothing to sync.
        if (slot.leaderboards == null) return;
        
        // MATCH LOCAL DATA WITH REMOTE DATA
        Task t = slot.leaderboards.syncProfile(currentUser);
        t.dispatch();
    }

    /** Unlocks an achievement if not already unlocked
     * @param achievementId achievement to unlock
     */
    public static void unlockAchievement(String achievementId)
    {
        // Does nothing if there is no current user or the primary service is logged out; the
        // unlock is not kept for later.
        if (!isReady()) return;
        Achievement a = currentUser.getAchievement(achievementId);
        // An unknown id leaves the profiles unchanged and skips the save.
        if (a == null)
        {
            String szMkDebug = "Unable to unlock achievement, ID invalid: "+achievementId;
            return;
        }
        // isComplete tests for exactly this value, and the change is saved at once.
        a.setPercent(100);
        saveUsers();
    }

    /** Returns true if there is a current user and the primary service is logged in.
     * @return true if ready, false otherwise
     */
    public static boolean isReady()
    {
        // Only the primary service is checked; other sessions may still be logged out.
        return currentUser!=null && primaryService.isLoggedIn();
    }

    /** Retrieve current user achievements.
     * 
     * @return array with achievements
     */
    public static Achievement[] getAchievements()
    {
        // Throws NullPointerException when no current user is set.
        return currentUser.getAchievements();
    }
    
    /** Clears the current user. */
    public static void clearCurrentUser()
    {
        currentUser = null;
    }

    /** Get current user id.
     * 
     * @return id of currently logged in user.
     */
    public static String getCurrentUserId()
    {
        // Throws NullPointerException when no current user is set.
        return currentUser.getPlayerId();
    }
    
    /** Save the users. */
    public static void saveUsers()
    {
        // Writes the whole profile array, not just the current user.
        userStore.saveProfiles(users);
    }
    
    /** Check whether a service is ready for publishing feed
     * 
     * @return true if a publishing service is ready
     */
    public static boolean hasPublishingService()
    {
        // Returns true as soon as any session has a publisher that reports ready. Sessions without
        // a publisher are skipped.
        for (int cc=0; cc<services.length; cc++)
        {
            if (services[cc].publisher != null && services[cc].publisher.isReady())
            {
                return true;
            }
        }
        
        return false;
    }
    
    /** Reset services.
     * 
     * @return task completion object
     */
    public static Task resetServices()
    {
        Task t = new Task();
        // When run, this logs out every session and clears the current user.
        t.setCompletionListener(new ResetServicesTask(services));
        return t;
    }
}
