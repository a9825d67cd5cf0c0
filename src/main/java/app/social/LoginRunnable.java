/*
 * Runs on the UI thread to start Facebook authorization for the LoginTask2's dispatcher, asking
 * for publish_stream and offline_access, with a LoginListener that finishes result.
 */
package app.social;

import async.task.Task;
import dk.torlatro.android.PMActivity;

final class LoginRunnable implements Runnable
{
    final LoginTask2 loginTask;
    final Task result;

    LoginRunnable(
        LoginTask2 loginTask,
        Task result
    ) {
        this.loginTask = loginTask;
        this.result = result;
    }
    
    public final void run()
    {
        loginTask.service.facebook.authorize(PMActivity.instance,
        new String[] { "publish_stream", "offline_access" },
        new LoginListener(this));
    }
}
