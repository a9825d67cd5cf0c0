/*
 * Sign-in contract: login, logout and resume return tasks for the caller to submit, while the
 * getters report the current sign-in state.
 */
package app.social;

import async.task.Task;

public interface Authenticator
{  
    public Task login();
    public Task logout();
    public Task resume();
    
    public boolean isAuthenticated();
    public String getUserId();
    public String getUserName();
}
