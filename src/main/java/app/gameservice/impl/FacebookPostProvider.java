/*
 * Posts a message through the poster of the current activity holder, gated on this service's own
 * sign-in. canPost checks both sign-in states at once. postToFacebook only builds a task on the
 * authenticator's queue and leaves the checks to PostToFacebookTask when that task runs.
 */
package app.gameservice.impl;

import com.game.live.sdk.gameservice.ActivityHolder;
import com.game.live.sdk.gameservice.ActivityRegistry;
import com.game.live.sdk.gameservice.FacebookPoster;
import async.task.Task;

public final class FacebookPostProvider implements FacebookPoster {
    
    public AuthenticatorImpl auth;
    
    public FacebookPostProvider(AuthenticatorImpl auth) {
        this.auth = auth;
    }

    @Override
    public final boolean canPost() {
        ActivityHolder holder = ActivityRegistry.current();
        // The && order matters here: holder is tested for null before its poster is read.
        return this.auth.isAuthenticated() && holder != null && holder.facebookPoster.canPost();
    }

    @Override
    public final Task postToFacebook(String message, String link, String picture, String description) {
        PostToFacebookTask task = new PostToFacebookTask(this, message, link, picture, description);
        Task schedulable = new Task();
        schedulable.setExecutor(auth.taskQueue);
        schedulable.setCompletion(task);
        return schedulable;
    }
}
