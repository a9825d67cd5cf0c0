/*
 * Static entry point for the social features: it keeps the service holders, the primary
 * authenticator (the first holder's service), the stored users and the current user. Public
 * operations build Task objects around completion listeners (LoginTask, LogoutTask, ResumeTask,
 * ScorePublishTask, LeaderboardFetchTask, ProgressUpdateTask) for the caller to submit; unlike
 * ActivityDispatcher's tasks, these get no executor here. currentUser is set only by syncServices
 * after login or resume and cleared by LogoutTask, so updateProgress, getAchievements and
 * getCurrentUserId need a completed login or resume first.
 */
package app.social;

import async.task.ResultTask;
import async.task.Task;

public final class SocialService
{
    private static SocialUser currentUser; 
    private static ActivityHolder[] services;
    public static Authenticator primaryService;
    private static UserStore storage;
    /**
     * Every known user, loaded once from storage; syncServices may append the primary user, and
     * saveUsers writes the whole array back.
     */
    private static SocialUser[] users;
    
    static {
        // The first holder's service becomes primary; its login or resume result is the one the
        // multi-service tasks report.
        services = new ActivityHolder[] { ServiceFactory.create() };
        primaryService = services[0].service;
        
        storage = new UserStore();
        users = storage.load();
    }
    
    public static Task login()
    {
        Task task = new Task();
        task.setCompletion(new LoginTask(services));
        return task;
    }

    public static Task logout()
    {
        Task task = new Task();
        task.setCompletion(new LogoutTask(services));
        return task;
    }

    public static Task resume()
    {
        Task task = new Task();
        task.setCompletion(new ResumeTask(services));
        return task;
    }
    
    public static Task publish(
        String link,
        String message,
        String caption,
        String picture
    ) {
        Task task = new Task();
        task.setCompletion(new ScorePublishTask(services, link, message, caption, picture));
        return task;
    }
    
    public static ResultTask loadLeaderboard(String leaderboardId, boolean cached)
    {
        ResultTask task = new ResultTask();
        // Requests entries starting at 0 with a count of 50, passing cached in the includeFriends
        // position.
        task.setCompletion(new LeaderboardFetchTask(services, leaderboardId, 0, 50, cached));
        return task;
    }
    
    public static Task updateProgress(String id, long progress)
    {
        // The score is looked up when the task is created, so the task keeps that score object;
        // with no current user this throws NullPointerException.
        Score progressStore = currentUser.getScore(id);

        Task task = new Task();
        task.setCompletion(new ProgressUpdateTask(services, progressStore, progress));
        return task;
    }
    
    public static boolean isReady()
    {
        // False before the first sync and after logout, because currentUser is null then.
        return currentUser != null && primaryService.isAuthenticated();
    }
    
    public static FriendEntry[] getAchievements()
    {
        return currentUser.getAchievements();
    }
    
    public static void clearCurrentUser()
    {
        currentUser = null;
    }
    
    public static String getCurrentUserId()
    {
        return currentUser.getId();
    }

    /**
     * Does nothing unless ready; an unknown id changes nothing, otherwise the entry is set to 100
     * percent and every user is saved.
     */
    public static void unlockAchievement(String achievementId) {
        if (isReady()) {
            FriendEntry update = currentUser.getAchievement(achievementId);
            if (null == update) {
                String msg = "Unable to unlock achievement, ID invalid: " + achievementId;
            } else {
                update.setPercent(100);
                saveUsers();
            }
        }
    }
    
    private static void loadAchievements(ActivityHolder holder) {
        // sync the current user with this holder's leaderboard, if it has one and is signed in
        if (currentUser != null && holder.service.isAuthenticated() && holder.leaderboard != null) {
            holder.leaderboard.syncUser(currentUser).submit();
        }
    }
    
    /**
     * Merges state after login or resume: it makes the primary service's user current (adding that
     * user if unknown), syncs each holder's leaderboard, collects each holder's friends into one
     * FriendList, then saves friends and users.
     */
    public static void syncServices(ActivityHolder[] services)
    {
        FriendList friends = new FriendList();
        
        int ii;
        
        for (ii = 0; ii < services.length; ++ii) {
            ActivityHolder service = services[ii];
            
            if (service.service == primaryService) {
                // ensure primary user exists in list
                String userId = primaryService.getUserId();
                boolean found = false;
                
                // lookup user by id
                for (int jj = 0; jj < users.length; ++jj) {
                    // Ids are compared with equals, and the first stored user with a matching id
                    // is reused.
                    if (users[jj].getId().equals(userId)) {
                        currentUser = users[jj];
                        found = true;
                        break;
                    }
                }
                
                if (found == false) {
                    // user not found, create it
                    SocialUser[] temp = new SocialUser[users.length + 1];
                    
                    for (int kk = 0; kk < users.length; ++kk) {
                        temp[kk] = users[kk];
                    }
                    
                    // The array grows by one: with 2 stored users, the new user goes at index 2
                    // and becomes current.
                    currentUser = new SocialUser(userId);
                    temp[temp.length - 1] = currentUser;
                    users = temp;
                }  
                
                // Both branches sync the holder; only the primary selects the current user first.
                loadAchievements(service);
            } else {
                loadAchievements(service);
            }

            Friend[] result;
            
            // merge friends into centralized list
            if (service.friends != null) {
                // Submitted and read at once; a failed load or null results count as no friends,
                // so one holder's failure does not stop the sync.
                ResultTask task = service.friends.loadFriends();
                task.submit();   
                
                if (task.isSucceeded()) {
                    result = (Friend[]) task.getResults();
                    
                    if (result == null) {
                        result = new Friend[0];
                    }
                } else {
                    result = new Friend[0];
                }
            } else {
                result = new Friend[0];
            }
            
            // Each holder adds exactly one array, possibly empty.
            friends.add(result);
        }
        
        // save updated friends
        friends.save();
        
        // save updated progress for all users in list
        saveUsers();
    }

    public static void saveUsers()
    {
        // Writes the full users array, not only the current user.
        storage.save(users);
    }

    public static boolean hasAuthenticatedPublisher()
    {
        // True as soon as any holder has a publisher that reports authenticated; holders without a
        // publisher are skipped.
        boolean result = false;

        for (int ii = 0; ii < services.length; ++ii) {
            if (services[ii].publisher != null && services[ii].publisher.isAuthenticated()) {
                result = true;
                break;
            }
        }
        
        return result;
    }
}
