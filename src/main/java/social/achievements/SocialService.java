package social.achievements;

import task.AsyncTask;

/**
 * Represents a service that allows any kind of social action to occur. Logins should be supported, as well as 
 * data be stored with the caller if necessary.
 */
public interface SocialService {	
	/**
	 * Attempts to login the user.
	 * @return A task that completes when the login is done.
	 */
	public AsyncTask login();

	/**
	 * Logs out, first clearing out any local cache so we don't think we still have a user.
	 */
	public AsyncTask logout();	

	/**
	 * Resumes a previously saved session.
	 * Fail status on the task can indicate that no session can be resumed. Use this status to prompt the
	 * user to login (if necessary), or to fail quietly.
	 */
	public AsyncTask resume();	
		
	/**
	 * Simply gets a result as to what the status of this service is right now.
	 * @return True if we have successfully logged in and activated the service, false otherwise.
	 */
	public boolean isAuthenticated();
	
	/**
	 * Gets an ID for the current user. These are social network specifics.
	 * @return The id of the currently logged in user.
	 */
	public String getUserId();
	
	/**
	 * Gets a name for the user, if it exists
	 * @return The current username, or null if it doesn't have one.
	 */
	public String getUserName();
}
