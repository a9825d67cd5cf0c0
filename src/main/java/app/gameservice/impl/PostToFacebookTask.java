/*
 * Posts a message when its task runs. It first checks this service's sign-in and then the sign-in
 * of the current activity holder. It then forwards the message, link, picture and description to
 * the holder's poster and copies that request's outcome onto the task.
 */
package app.gameservice.impl;

import com.game.live.sdk.gameservice.ActivityHolder;
import com.game.live.sdk.gameservice.ActivityRegistry;
import com.game.live.sdk.task.CompletionListener;
import async.task.Task;

public final class PostToFacebookTask implements CompletionListener {
    
    private FacebookPostProvider owner;
    private String message;
    private String link;
    private String picture;
    private String description;
    
    public PostToFacebookTask(FacebookPostProvider owner, String message, String link, String picture, String description) {
        this.owner = owner;
        this.message = message;
        this.link = link;
        this.picture = picture;
        this.description = description;
    }
    
    @Override
    public final void onFinished(Task task) {
        ActivityHolder holder = ActivityRegistry.current();

        // Both checks fail with code 1 and the same message, so a caller cannot tell which sign-in
        // was missing.
        if (!this.owner.auth.isAuthenticated()) {
            task.fail(1, "Could not post to facebook.");
        } else if (holder == null || !holder.authenticator.isAuthenticated()) {
            task.fail(1, "Could not post to facebook.");
        } else {
            Task request = holder.facebookPoster.postToFacebook(this.message, this.link, this.picture, this.description);

            // Success is read right after submit, so this relies on submit finishing the post
            // before it returns.
            request.submit();
        
            if (request.isSucceeded()) {
                task.succeed();
            } else {
                task.fail(request.getResultCode(), request.getMessage());
            }
        }
    }
}
