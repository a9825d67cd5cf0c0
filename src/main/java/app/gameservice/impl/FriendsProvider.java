/*
 * Friends source that uses the shared authenticator. getFriends returns a result task on the
 * authenticator's queue, and its FetchFriendsTask reads auth through this provider's field.
 */
package app.gameservice.impl;

import com.game.live.sdk.gameservice.FriendsSource;
import async.task.ResultTask;

public final class FriendsProvider implements FriendsSource {
    
    public AuthenticatorImpl auth;
    
    public FriendsProvider(AuthenticatorImpl auth) {
        this.auth = auth;
    }

    @Override
    public final ResultTask getFriends() {
        ResultTask task = new ResultTask();
        task.setExecutor(auth.taskQueue);
        task.setCompletion(new FetchFriendsTask(this));
        return task;
    }
}
