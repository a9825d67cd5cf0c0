package social.achievements;

import social.achievements.facebook.Facebook;
import social.achievements.facebook.FacebookInitializer;
import task.ArrayTask;
import task.AsyncTask;
import task.TaskQueue;

/**
 * Logged-in state lives only in userId. Login and resume set it, and logout clears it.
 */
public final class FacebookService implements SocialService, FriendsService {
	// Stored to speed up access.
	String userName;
	/**
	 * Package-private so the session actions can write the name and ID.
	 */
	String userId;
	
	/** The queue the service's tasks run on */
	public TaskQueue taskQueue;
	
	/** Access to the facebook client for platform specific functions */
	public Facebook facebook;
	
	/**
	 * Sets up the facebook service.
	 */
	public FacebookService() {
		// Every task this service creates runs on this one queue.
		this.taskQueue = new TaskQueue();
		this.facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        new FacebookInitializer(); // Constructed only for its side effects.
	}

	@Override
	public final AsyncTask login() {
		AsyncTask task = new AsyncTask();
		task.setQueue(this.taskQueue);
		task.setCallback(new LoginAction(this));
		return task;
	}


	@Override
	public final AsyncTask logout() {
		AsyncTask task = new AsyncTask();
		task.setQueue(this.taskQueue);
		task.setCallback(new ClearSessionAction(this));
		return task;
	}	
		
	@Override
	public final AsyncTask resume() {
		AsyncTask task = new AsyncTask();
		task.setQueue(this.taskQueue);
		task.setCallback(new ResumeSessionAction(this));
		return task;		
	}
	
	@Override
	public final boolean isAuthenticated() {
		// The access token is not checked here. Only a stored user ID counts.
		return this.userId != null;
	}
	
	@Override 
	public final String getUserId() {
		return this.userId;
	}
	
	@Override
	public final String getUserName() {
		return this.userName;
	}
	
	@Override
	public final ArrayTask getFriends() {
		ArrayTask task = new ArrayTask();
		task.setQueue(this.taskQueue);
		task.setCallback(new FetchFriendsAction(this));
		return task;
	}
	
}
