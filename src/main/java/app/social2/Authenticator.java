package app.social2;

import d.a.a.a.events.Task;

/**
 * An interface that defines a service that handles
 * authentication for the game.
 */
public interface Authenticator
{
    /**
     * Starts a login. 
     * @return  A task that is completed when the login operation is completed.
     * The code and message can be obtained if there was a failure.
     */
    Task login();
    
    /**
     * Log out.
     * @return
     */
    Task logout();
    
    /**
     * Return the login ID.
     * @return A login ID, or null if the user is not logged in.
     */
    String getUserId();
    
    /**
     * Get the nickname of the user.
     * @return The screen name of the user, or null, if the user is not logged in.
     */
    String getUserName();
    
    /**
     * Try to resume a previous session.
     * @return
     */
    Task resume();
    
    /**
     * Check if the service is in the logged in state.
     * @return
     */
    boolean isAuthenticated();
}
