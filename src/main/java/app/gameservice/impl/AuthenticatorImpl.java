/*
 * Holds the game service's sign-in state, which is a flag and a token, and hands out sign-in,
 * sign-out and retry tasks that all run on its own taskQueue. The listeners of those tasks call
 * authenticate or clear to change the state. getToken and getSessionToken return the same stored
 * token, and only while the flag is set.
 */
package app.gameservice.impl;

import com.game.live.sdk.gameservice.Authenticator;
import async.task.Task;
import async.task.TaskQueue;

public final class AuthenticatorImpl implements Authenticator {
    
    /**
     * Public so the providers built on this authenticator can put their tasks on the same queue.
     */
    public TaskQueue taskQueue = new TaskQueue();

    private boolean authenticated;
    private String token;
    
    @Override
    public final Task signIn() {
        Task task = new Task();
        task.setExecutor(taskQueue);
        task.setCompletion(new SignInTask(this));
        return task;
    }
    
    public final void authenticate(String token) {
        this.authenticated = true;
        this.token = token;
    }

    @Override
    public final Task signOut() {
        Task task = new Task();
        task.setExecutor(taskQueue);
        task.setCompletion(new SignOutTask(this));
        return task;
    }

    @Override
    public final Task retrySignIn() {
        Task task = new Task();
        task.setExecutor(taskQueue);
        task.setCompletion(new RetrySignInTask(this));
        return task;
    }

    @Override
    public final boolean isAuthenticated() {
        return this.authenticated;
    }

    @Override
    public final String getToken() {
        // Returns null whenever the flag is unset, so a caller gets no token until authenticate
        // has run.
        return !this.authenticated ? null : this.token;
    }

    @Override
    public final String getSessionToken() {
        return !this.authenticated ? null : this.token;
    }
    
    public final void clear() {
        this.authenticated = false;
        this.token = null;
    }
}
