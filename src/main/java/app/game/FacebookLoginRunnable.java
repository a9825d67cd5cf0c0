/*
 * Opens the authorization dialog on the UI thread when FacebookLoginAction posts it, asking for
 * publish and offline permissions. FacebookLoginListener later finishes the task held in callback.
 */
package app.game;

import dk.torlatro.android.PMActivity;

import app.task.Task;

/** FacebookLoginRunnable */
final class FacebookLoginRunnable implements Runnable
{
    final Task callback;
    final FacebookLoginAction parent;
    
    FacebookLoginRunnable(FacebookLoginAction p_action, Task p_callback)
    {
        this.parent = p_action;
        this.callback = p_callback;
    }
    
    public final void run()
    {
        final String permissions[] = {"publish_stream", "offline_access"};
             parent.facebook.session.authorize(PMActivity.instance, permissions, new FacebookLoginListener(this));
    }
}
