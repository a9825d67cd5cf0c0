/*
 * Callback of a Task from FacebookPublisher.publish. If the dispatcher holds a user ID, it posts a
 * PublishRunnable to the UI thread and waits on that same task. Otherwise it fails with code 1,
 * the same not-signed-in code LeaderboardFetchAction uses.
 */
package app.social2;

import dk.torlatro.android.PMActivity;

import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;

final class PublishAction implements TaskCallback
{
    final FacebookPublisher publisher;
    final String name, caption, link, picture; 
    
    PublishAction(FacebookPublisher publisher, String link, String name, String caption, String picture)
    {
        this.publisher = publisher;
        this.link = link;
        this.name = name;
        this.caption = caption;
        this.picture = picture;
    }
    
    @Override
    public final void onDone(Task task)
    {
        if (publisher.service.isAuthenticated())
        {
            // The dialog is posted to the UI thread, and its listener finishes the task.
            PMActivity.instance.runOnUiThread(new PublishRunnable(this, task));
            task.waitUntilFinished();
        }
        else
        {
            task.finishWithError(1, "Unable to publish, facebook not logged in!");
        }
    }
}
