/*
 * Signs the activity holder's authenticator out when it is signed in, then clears this service's
 * flag and token and always succeeds.
 */
package app.gameservice.impl;

import com.game.live.sdk.gameservice.ActivityHolder;
import com.game.live.sdk.gameservice.ActivityRegistry;
import com.game.live.sdk.gameservice.Authenticator;
import com.game.live.sdk.task.CompletionListener;
import async.task.Task;

public final class SignOutTask implements CompletionListener {

    private AuthenticatorImpl authenticator;
    
    public SignOutTask(AuthenticatorImpl authenticator) {
        this.authenticator = authenticator;
    }
    
    @Override
    public final void onFinished(Task task) {
        
        ActivityHolder holder = ActivityRegistry.current();
        if (holder != null) {
            Authenticator auth = holder.authenticator;

            if (auth.isAuthenticated()) {
                // The outcome of this sign-out is not read, so the local clear runs whatever the
                // holder's sign-out does.
                auth.signOut().start();
            }
        }
        
        authenticator.clear();

        task.succeed();
    }
}
