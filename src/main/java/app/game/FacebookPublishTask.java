/*
 * Holds the feed post fields. As a task callback it fails with code 1 when the service has no user
 * id. Otherwise it posts FacebookFeedRunnable to the UI thread to open the feed dialog, then
 * blocks until that dialog's listener finishes the task.
 */
package app.game;

import dk.torlatro.android.PMActivity;

import app.task.Task;
import app.task.TaskCallback;

final class FacebookPublishTask implements TaskCallback
{
    final String name;
    final String link;
    final String caption;
    final String picture;
    final FacebookPublisher service;

    /** Constructor */
    FacebookPublishTask(FacebookPublisher publisher, String link, String name, String caption, String picture)
    {
        this.service = publisher;
        this.link = link;
        this.name = name;
        this.caption = caption;
        this.picture = picture;
    }

    public final void onComplete(Task t)
    {
        // TEST FOR CREDENTIALS
        if (!service.facebook.isLoggedIn())
        {
            t.fail(1, "Unable to publish, facebook not logged in!");
            return;
        }

        PMActivity.instance.runOnUiThread(new FacebookFeedRunnable(this, t));
        // The dialog's listener finishes the task; this thread waits for it, as login does.
        t.waitUntilFinished();
    }
}
