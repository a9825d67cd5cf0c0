package social.achievements;

import task.ArrayTask;
import task.AsyncTask;

/**
 * Represents the controller class in the system. This controller acts as a higher level interface
 * on top of all the platform services, and handles updating multiple platforms at once. It
 * also keeps the profiles known to the device.
 * 
 * The class supports the following:
 * 
 * 1. Achievement unlocking
 * 2. Login/Logout
 * 3. Leaderboard submissions
 * 4. Feed publishing
 */
public final class AchievementManager {
	/** The user profiles currently known to the device. This list grows as users login on the same device. */
	private static Profile[] profiles;
	
	/** The profile of the currently logged in user */
	private static Profile currentProfile;
	
	/** The primary social service */
	public static SocialService primaryService;
	
	/** The services currently enabled */
	private static ServiceEntry[] services;
	
	/** The profile store in use */
	private static ProfileStore profileStore;

    static {
		// Build the services we support at the moment.
		services = new ServiceEntry[] { ServiceFactory.createEntry() };

        // Find the primary service.
		primaryService = AchievementManager.services[0].socialService;

        // Build an initial profile store, this hold data about the users, achievements and scores.
		profileStore = new ProfileStore();
		// Runs after the services are built. syncServices reads profiles.length, so load must
		// return an array, possibly empty.
		profiles = AchievementManager.profileStore.load();
    }

	/**
	 * Gets the scores for the leaderboard, as determined by the last service that supports that functionality.
	 * 
	 * @param leaderboardID
	 *            ID of the leaderboard, by design the ids must be synced across platforms.
	 * @return A task that delivers the leaderboard entries.
	 */
	public static ArrayTask getLeaderboard(String leaderboardID, boolean scoped) {
		ArrayTask task = new ArrayTask();
		// Always asks for the first 50 entries, limited to friends when scoped is true.
		task.setCallback(new LeaderboardRequest(services, leaderboardID, 0, 50, scoped));
		return task;
	}

	/**
	 * Logs in every unauthenticated service, then runs syncServices. See SyncAction.
	 */
	public static AsyncTask syncAchievements() {
		AsyncTask task = new AsyncTask();
		task.setCallback(new SyncAction(services));
		return task;
	}

	/**
	 * Sets the progress of a score, and submits that score to the available services. The score is also
	 * recorded locally.
	 * 
	 * @param id
	 *            A platform independent ID of the score that has progressed.
	 * @param progress
	 *            The new value of the score.
	 */
	public static AsyncTask recordProgress(String id, long progress) {
		// Requires a current profile, which syncServices sets after a login or resume.
		Score score = AchievementManager.currentProfile.getScore(id);

		// Move handling off to a task.
		AsyncTask task = new AsyncTask();
		task.setCallback(new ProgressAction(services, score, progress));
		return task;
	}
	
	/**
	 * Publishes updates to a feed. Returns an operation that the user can wait on for completion.
	 */
	public static AsyncTask publishToFeed(String link, String caption, String desc, String message) {
		AsyncTask task = new AsyncTask();
		task.setCallback(new PublishAction(services, link, caption, desc, message));
		return task;
	}
	
	/**
	 * Submits the current profile to the leaderboard system. The profile is assumed to have been recently updated.
	 * @param svc The service to submit the profile to.
	 */
	static private void submitScore(ServiceEntry svc) {
		// Skipped without error when no user is known, the service is logged out, or it has no
		// leaderboard.
		if (null == AchievementManager.currentProfile) {
			return;
		}
		if (!svc.socialService.isAuthenticated()) {
			return;
		}
		if (svc.leaderboardService == null) {
			return;
		}
		// Waits for the submission. Its outcome is not checked.
		svc.leaderboardService.submitProfile(AchievementManager.currentProfile).complete();
	}

	public static void unlockAchievement(String achievementId) {
		if (!AchievementManager.isLoggedIn()) {
			return;
		}
		
		Achievement a = AchievementManager.currentProfile.getAchievement(achievementId);
		// An unknown ID is dropped and nothing is saved.
		if (a == null) {
			String message = "Unable to unlock achievement, ID invalid: " + achievementId;
			return;
		}
		// 100 is the value isUnlocked treats as complete.
		a.setProgress(100);
		AchievementManager.saveProfiles();
	}
	
	/**
	 * Forcibly syncs the services up. This will trigger a profile load, and friends update as well.
	 */
	public static void syncServices(ServiceEntry[] newServices) {
		// Now we start building a friends list for each service, along with our scores.
		FriendListBuilder builder = new FriendListBuilder();
		
		for (int i = 0; i < newServices.length; i++) {
			// Find the local user profile and sync it.
			ServiceEntry serviceEntry = newServices[i];
			// Only the primary service decides the current profile. Other services just get the
			// score submitted.
			if (serviceEntry.socialService == primaryService) {
				String idSearch = newServices[i].socialService.getUserId();
				boolean found = false;
				// Profiles are matched by the primary service's user ID, and the first match wins.
				for (int j = 0; j < AchievementManager.profiles.length; j++) {
					if (AchievementManager.profiles[j].getId().equals(idSearch)) {
						currentProfile = AchievementManager.profiles[j];
						found = true;
						break;
					}
				}

                if (!found)
                {
                    // Create a new one.
                    Profile newProfile = new Profile(idSearch);
                    // Grows the array by exactly one slot and appends the new profile at the end,
                    // so existing indices stay put.
                    Profile[] newProfileArray = new Profile[profiles.length + 1];
                    for (int j = 0; j < AchievementManager.profiles.length; j++) {
                        newProfileArray[j] = AchievementManager.profiles[j];
                    }

                    currentProfile = newProfile;
                    newProfileArray[AchievementManager.profiles.length] = AchievementManager.currentProfile;
                    AchievementManager.profiles = newProfileArray;
                }
				
				AchievementManager.submitScore(serviceEntry);
			} else {
				AchievementManager.submitScore(serviceEntry);
			}
			
			Friend[] friends = null;			
			// A missing friends service, a failed fetch or a null result all become an empty
			// array, so addAll never sees null.
			if (serviceEntry.friendsService != null) {
				ArrayTask copy = serviceEntry.friendsService.getFriends();
				copy.complete();
				if (copy.isSucceeded()) {
					friends = (Friend[]) copy.getValues();
					if (friends == null) {
						friends = new Friend[0];
					}
				} else {
					friends = new Friend[0];
				}
			} else {
				friends = new Friend[0];
			}
			
			// Add it so we can capture it.
			builder.addAll(friends);
		}
		
		builder.toArray();
		
		// Saves even when no new profile was added.
		AchievementManager.saveProfiles();
	}
	
	public static AsyncTask resumeSession() {
		AsyncTask task = new AsyncTask();
		task.setCallback(new ResumeAndSyncAction(services));
		return task;
	}

	public static AsyncTask logout() {
		AsyncTask task = new AsyncTask();
		task.setCallback(new LogoutAction(services));
		return task;		
	}

	public static boolean isLoggedIn() {
		// Needs both a known profile and an authenticated primary service.
		return AchievementManager.currentProfile != null && AchievementManager.primaryService.isAuthenticated();
	}
	
	/**
	 * Gets the achievements for the current user. This call may fail. There is a convenience call
	 * to determin is the current user is logged in.
	 * 
	 * @return The achivements for the current user
	 */
	static public Achievement[] getAchievements() {
		// Requires a current profile. Check isLoggedIn first.
		return AchievementManager.currentProfile.getAchievements();
	}
		
	/**
	 * Clears the profile of the current user.
	 */
	public static void resetProfile() {
		// Only forgets the profile. Service sessions stay as they are.
		AchievementManager.currentProfile = null;
	}
	
	/**
	 * Gets the id of the current user.
	 * @return The currently logged in user id.
	 */
	public static String getCurrentUserId() {
		// Requires a current profile. Check isLoggedIn first.
		return AchievementManager.currentProfile.getId();
	}
	
	/**
	 * Save all the profiles, along with any new profiles that have been discovered.
	 */
	public static void saveProfiles() {
		profileStore.save(AchievementManager.profiles);
	}
	
	
	public static boolean hasActivePublisher() {
		// True as soon as any service has a feed publisher whose user is authenticated.
		for (int i =0; i < services.length; i++) {
			if (services[i].feedService != null) {
                if (!services[i].feedService.isAuthenticated()) {
                    continue;
                }
				return true;
			}
		}
		return false;
	}
}
