package app.game;

import app.task.Task;

/**
 * This interface defines the basic social life-cycle tasks.
 * 
 */
public interface AuthProvider
{
    /** Perform a basic authentication with the preferred social service.
     * @return task completion object
     */
    public Task login();
    
    /** Log out from the preferred social service.
     * @return task completion object
     */
    public Task logout();

    /** Re-open user session if saved.
     * @return task completion object
     */
    public Task resume();

    /** Get true if we have a current connection with service.
     * @return true if logged in
     */
    public boolean isLoggedIn();

    /** Get the user id.
     * @return user id
     */
    public String getUserId();

    /** Get the user name.
     * @return user name
     */
    public String getUserName();
}
