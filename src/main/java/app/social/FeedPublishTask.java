package app.social;

import async.task.CompletionListener;
import async.task.Task;
import dk.torlatro.android.PMActivity;

final class FeedPublishTask implements CompletionListener
{
    final String link;
    final String name;
    final String caption;
    final String picture;
    final FeedPublisher publisher;

    FeedPublishTask(
        FeedPublisher publisher,
        String link,
        String name,
        String caption,
        String picture
    ) {
        this.publisher = publisher;
        this.link = link;
        this.name = name;
        this.caption = caption;
        this.picture = picture;
    }
    
    public final void onFinished(Task task)
    {
        if (!publisher.service.isAuthenticated()) {
            task.fail(1, "Unable to publish, facebook not logged in!");
        } else {
            // Code 1 when not signed in. Otherwise the dialog is queued on the UI thread, and
            // its listener finishes the task.
            PMActivity.instance.runOnUiThread(new FeedPublishRunnable(this, task));
            task.await();
        }
    }
}
