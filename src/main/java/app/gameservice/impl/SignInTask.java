/*
 * Signs this service in through the current activity holder. It signs the holder's authenticator
 * in when needed, then trades the holder's tokens through networkSignIn for this service's token.
 * The task fails with code 1 unless this service is authenticated at the end.
 */
package app.gameservice.impl;

import com.game.live.sdk.gameservice.ActivityHolder;
import com.game.live.sdk.gameservice.ActivityRegistry;
import com.game.live.sdk.gameservice.Authenticator;
import com.game.live.sdk.gameservice.GameApi;
import com.game.live.sdk.task.CompletionListener;
import async.task.Task;
import async.task.TextTask;

public final class SignInTask implements CompletionListener {

    private AuthenticatorImpl authenticator;
    
    public SignInTask(AuthenticatorImpl authenticator) {
        this.authenticator = authenticator;
    }
    
    @Override
    public final void onFinished(Task task) {
        TextTask request;
        
        ActivityHolder holder = ActivityRegistry.current();
        if (holder != null) {
            Authenticator auth = holder.authenticator;

            if (!auth.isAuthenticated()) {
                // The result of the holder's sign-in is seen only through the isAuthenticated
                // check that follows.
                auth.signIn().submit();
            }
            
            if (auth.isAuthenticated()) {
                request = GameApi.soap.networkSignIn(1, auth.getToken(), auth.getSessionToken(), authenticator.getToken());
                request.submit();
                if (request.isSucceeded()) {
                    // A null or empty reply leaves the earlier state as it was, so a previous
                    // token stays in place.
                    if (request.getText() != null && !request.getText().equals("")) {
                        authenticator.authenticate(request.getText());
                    }
                }
            }
        }
        
        // Success depends only on this service's flag, so an earlier sign-in still succeeds when
        // the holder is missing.
        if (authenticator.isAuthenticated()) {
            task.succeed();
        } else {
            task.fail(1, "Unable to authenticate.");
        }
    }
}
