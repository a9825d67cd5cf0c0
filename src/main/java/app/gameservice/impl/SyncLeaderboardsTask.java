/*
 * Succeeds when the owner's authenticator is signed in and fails with code 1 otherwise; it sends
 * no request.
 */
package app.gameservice.impl;

import com.game.live.sdk.task.CompletionListener;
import async.task.Task;

public final class SyncLeaderboardsTask implements CompletionListener {
    private GameService owner;
    
    public SyncLeaderboardsTask(GameService owner) {
        this.owner = owner;
    }
    
    @Override
    public final void onFinished(Task task) {
        if (!owner.authenticator.isAuthenticated()) {
            task.fail(1, "Could not sync leaderboards.");
        } else {
            task.succeed();
        }
    }
}
