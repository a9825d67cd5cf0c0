/*
 * Static hub for the achievement and leaderboard layer: a class initializer builds one service
 * group, records its game service as the primary one, and loads the saved player list. The public
 * job methods only attach a task listener and return the job, while syncServices and the state
 * helpers update shared static state: the players array, the current player, and the store they
 * are written back to. currentPlayer is set only by syncServices, so methods that read it without
 * a check throw NullPointerException until an authenticate or signIn task has synced.
 */
package app.achievement;

import app.jobs.Job;
import app.jobs.ObjectJob;

public final class Achievements
{
    public static GameService primaryService;
    private static ServiceGroup[] services;
    
    /**
     * Current local player and all known players. {@link Achievements#saveState()}
     * writes {@link Achievements#players} to {@link Achievements#store}.
     */
    private static Player currentPlayer;
    private static Player[] players;
    
    /** Persistent storage for {@link Achievements#players}. */
    private static PlayerStore store;
    
    /**
     * Runs once on class load; services holds a single group, so each task given this array visits
     * one group.
     */
    static
    {
        services = new ServiceGroup[1];
        services[0] = ServiceGroupFactory.create();
        primaryService = services[0].gameService;
        store = new PlayerStore();
        players = store.load();
    }
    
    public static void clearCurrentPlayer()
    {
        currentPlayer = null;
    }
    public static void saveState()
    {
        store.save(players);
    }
    
    /**
     * True as soon as any group has a publishing service that reports itself available; false when
     * none does.
     */
    public static boolean isPublishingSupported()
    {
        for (int i = 0; i < services.length; i++) {
            if (null != services[i].publishingService)
                if (services[i].publishingService.isAvailable())
                    return true;
        }
        return false;
    }
    
    /**
     * Always asks for the range starting at 0 with at most 50 entries; nothing is loaded here, the
     * work sits in the listener attached to the returned job.
     */
    public static ObjectJob loadLeaderboard(String leaderboardId,
        boolean friendsOnly)
    {
        ObjectJob job = new ObjectJob();
        job.setListener(new LoadLeaderboardTask(
            services, leaderboardId, 0, 50, friendsOnly));
        return job;
    }
    
    public static Job authenticate()
    {
        Job job = new Job();
        job.setListener(new AuthenticateTask(services));
        return job;
    }
    
    /**
     * Reads currentPlayer before any check, so it throws NullPointerException if no player has
     * been synced or after signOut cleared it.
     */
    public static Job reportProgress(String leaderboardId, long score)
    {
        ProgressStore progressStore = currentPlayer.progressFor(leaderboardId);
        Job job = new Job();
        job.setListener(new ReportProgressTask(
            services, progressStore, score));
        return job;
    }
    
    public static Job publishScore(String description, String imageUrl, String title, String summary)
    {
        Job job = new Job();
        job.setListener(new PublishScoreTask(
            services, description, imageUrl, title, summary));
        return job;
    }
    
    /**
     * Skips without error when there is no current player, the group's game service is not
     * authenticated, or the group has no leaderboard service; otherwise it calls finish() on the
     * score load job.
     */
    private static void loadScores(ServiceGroup services)
    {
        if (currentPlayer == null)
            return;
        if (!services.gameService.isAuthenticated())
            return;
        if (services.leaderboardService == null)
            return;
        services.leaderboardService.loadScores(currentPlayer).finish();
    }
    
    /**
     * Does nothing unless a current player exists and the primary service is authenticated. A
     * known identifier is set to 100 percent and all players are persisted at once; an unknown
     * identifier leaves state unchanged.
     */
    public static void unlockAchievement(String identifier)
    {
        if (!isAuthenticated())
        {
            return;
        }
        Achievement achievement = currentPlayer.getAchievement(identifier);
        if (achievement == null) {
            final String message =
                "Unable to unlock achievement, ID invalid: " + identifier;
        } else {
            achievement.setPercentComplete(100);
            saveState();
        }
    }
    
    /**
     * For the primary group it first makes sure currentPlayer points at an entry in players,
     * appending a new Player when the id is absent; every group then loads scores and its
     * achievement list into the batch. One flush and one save at the end write the store once per
     * sync.
     */
    public static void syncServices(ServiceGroup[] serviceGroups)
    {
        SyncBatch sync = new SyncBatch();
        for (int i = 0; i < serviceGroups.length; i++)
        {
            ServiceGroup serviceGroup = serviceGroups[i];
            if (serviceGroup.gameService == primaryService)
            {
                // make sure players has entry for this id and
                // currentPlayer is set
                String playerId = primaryService.getErrorTitle();
                int p = 0;
                while (p < players.length)
                {
                    if (players[p].getId().equals(playerId))
                    {
                        // found
                        currentPlayer = players[p];
                        break;
                    }
                    p++;
                }
                // p reaches players.length only when the loop ended without a break; with two
                // stored players and no match p is 2, and the array grows to 3 with the new player
                // last.
                if (p == players.length)
                {
                    // not found, we need to create entry
                    Player[] newPlayers = new Player[players.length + 1];
                    for (int j = 0; j < players.length; j++)
                    {
                        newPlayers[j] = players[j];
                    }
                    currentPlayer = new Player(playerId);
                    newPlayers[players.length] = currentPlayer;
                    players = newPlayers;
                }
                loadScores(serviceGroup);
            }
            else
            {
                loadScores(serviceGroup);
            }
            // Starts empty so a group without an achievement service, a failed load or a null
            // result still adds an empty array to the batch.
            FixedMath[] achievements = new FixedMath[0];
            if (null != serviceGroup.achievementService)
            {
                ObjectJob results = serviceGroup.achievementService.load();
                results.finish();
                if (results.isSucceeded())
                {
                    achievements  = (FixedMath[])results.getData();
                    if (null == achievements)
                    {
                        achievements = new FixedMath[0];
                    }
                }
            }
            sync.add(achievements);
        }
        sync.flush();
        saveState();
    }
    
    public static Job signIn()
    {
        Job job = new Job();
        job.setListener(new SignInTask(services));
        return job;
    }
    
    public static Job signOut()
    {
        Job job = new Job();
        job.setListener(new SignOutTask(services));
        return job;
    }
    
    /**
     * False with no current player, even if the primary service is signed in.
     */
    public static boolean isAuthenticated()
    {
        if (null == currentPlayer)
        {
            return false;
        }
        return primaryService.isAuthenticated();
    }
    
    public static Achievement[] getAchievements()
    {
        return currentPlayer.getAchievements();
    }
    
    public static String getCurrentPlayerId()
    {
        return currentPlayer.getId();
    }
}
