/*
 * Resumes a Facebook sign-in from the "facebook-session" preferences that LoginListener writes: it
 * loads the saved token and expiry into the session and, if the session reports valid, lets
 * requestMe fill in the user and finish the task.
 */
package app.social;

import android.content.Context;
import android.content.SharedPreferences;

import app.social.facebook.FacebookSession;
import async.task.CompletionListener;
import async.task.Task;
import dk.torlatro.android.PMActivity;

final class LeaderboardRegistry implements CompletionListener
{
    private ActivityDispatcher service;

    LeaderboardRegistry(ActivityDispatcher service)
    {
        this.service = service;
    }

    public final void onFinished(Task task)
    {
        final FacebookSession temp = service.facebook;
        SharedPreferences settings = PMActivity.instance.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);

        // Missing entries default to a null token and an expiry of 0; code 4 is used when these do
        // not make a valid session.
        temp.setAccessToken(settings.getString("access_token", null));
        temp.setExpiresIn(settings.getLong("expires_in", 0));

        if (temp.isSessionValid()) {
            ActivityDispatcher.requestMe(service, task);
        } else {
            task.fail(4, "Unable to resume, no credentials saved.");
        }
    }
}
