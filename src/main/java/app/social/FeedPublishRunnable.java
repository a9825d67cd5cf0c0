/*
 * Runs on the UI thread: it copies the post's four fields from its FeedPublishTask into a bundle
 * and opens the feed dialog, whose listener later finishes result.
 */
package app.social;

import android.os.Bundle;

import async.task.Task;
import dk.torlatro.android.PMActivity;

final class FeedPublishRunnable implements Runnable
{
    private FeedPublishTask task;
    /**
     * Package-visible so that FeedDialogListener can succeed or fail it.
     */
    final Task result;

    FeedPublishRunnable(FeedPublishTask task, Task result)
    {
        this.task = task;
        this.result = result;
    }

    public final void run()
    {
        Bundle parameters = new Bundle();
        parameters.putString("link", task.link);
        parameters.putString("name", task.name);
        parameters.putString("caption", task.caption);
        parameters.putString("picture", task.picture);
        task.publisher.service.facebook.showDialog(PMActivity.instance, "feed", parameters,
        new FeedDialogListener(this));
    }
}
