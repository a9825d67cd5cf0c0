/*
 * Follows the SignInTask flow but asks the activity holder's authenticator to retry its sign-in.
 * If the holder ends up signed in, its token and session token go to networkSignIn along with this
 * service's current token, and a non-empty reply becomes the new token. The task's outcome depends
 * only on whether this service is authenticated at the end.
 */
package app.gameservice.impl;

import com.game.live.sdk.gameservice.ActivityHolder;
import com.game.live.sdk.gameservice.ActivityRegistry;
import com.game.live.sdk.gameservice.Authenticator;
import com.game.live.sdk.gameservice.GameApi;
import com.game.live.sdk.task.CompletionListener;
import async.task.Task;
import async.task.TextTask;

public final class RetrySignInTask implements CompletionListener {

    private AuthenticatorImpl authenticator;
    
    public RetrySignInTask(AuthenticatorImpl authenticator) {
        this.authenticator = authenticator;
    }
    
    @Override
    public final void onFinished(Task task) {
        TextTask request;
        
        ActivityHolder holder = ActivityRegistry.current();
        if (holder != null) {
            Authenticator auth = holder.authenticator;

            if (!auth.isAuthenticated()) {
                // The retry's own result is not read; the check below sees it only through
                // isAuthenticated.
                auth.retrySignIn().submit();
            }
            
            if (auth.isAuthenticated()) {
                // Before this service's first sign-in its token is null, and escape sends that as
                // "null".
                request = GameApi.soap.networkSignIn(1, auth.getToken(), auth.getSessionToken(), authenticator.getToken());
                request.submit();
                if (request.isSucceeded()) {
                    if (request.getText() != null && !request.getText().equals("")) {
                        authenticator.authenticate(request.getText());
                    }
                }
            }
        }
        
        // With no holder, an earlier sign-in still lets this task succeed.
        if (authenticator.isAuthenticated()) {
            task.succeed();
        } else {
            task.fail(1, "Unable to authenticate.");
        }
    }
}
