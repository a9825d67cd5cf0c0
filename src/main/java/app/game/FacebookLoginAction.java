package app.game;

import dk.torlatro.android.PMActivity;

import app.task.Task;
import app.task.TaskCallback;

/** Login action that runs the Facebook authorization on the UI thread
 * 
 *
 */
final class FacebookLoginAction implements TaskCallback
{
    final FacebookService facebook;
    
    FacebookLoginAction(FacebookService p_facebookService)
    {
        this.facebook = p_facebookService;
    }
    
    public final void onComplete(Task t)
    {
        // Authorization has to run on the UI thread. This thread then blocks until the listener
        // finishes the task.
        PMActivity.instance.runOnUiThread(new FacebookLoginRunnable(this, t));
        t.waitUntilFinished();
    }
}
