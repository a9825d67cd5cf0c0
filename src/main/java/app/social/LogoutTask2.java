/*
 * Completion step of ActivityDispatcher.logout: it forgets the user, wipes the saved session
 * preferences and logs the session out, then succeeds.
 */
package app.social;

import android.content.Context;
import android.content.SharedPreferences;

import async.task.CompletionListener;
import async.task.Task;
import dk.torlatro.android.PMActivity;

final class LogoutTask2 implements CompletionListener
{
    private ActivityDispatcher service;

    LogoutTask2(ActivityDispatcher service)
    {
        this.service = service;
    }

    public final void onFinished(Task task)
    {
        try {
            // Cleared first so isAuthenticated turns false even if a later step throws; any
            // Exception is swallowed and the task still succeeds.
            service.userId = null;
            service.userName = null;

            SharedPreferences settings = PMActivity.instance.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.clear();
            editor.commit();

            service.facebook.logout(PMActivity.instance);
        } catch (Exception e) {
            // do nothing
        }

        task.succeed();
    }
}
